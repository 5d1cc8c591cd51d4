/*
 * Holds a single unit count, written under "num-units-to-move" together with the "type" that
 * TurnStateDecision.factory uses to pick this class.
 */
package com.obsabex.landrulemodel.types.turnstate.decision;

import json.JsonException;
import json.JsonObject;

public class TurnStateAttackVictoryLeaveBehindDecision extends TurnStateDecision {

	private int mNumUnitsToMove;
	
	public TurnStateAttackVictoryLeaveBehindDecision() {
		super();
	}
	
	public TurnStateAttackVictoryLeaveBehindDecision( final TurnStateAttackVictoryLeaveBehindDecision copy ) {
		mNumUnitsToMove = copy.getNumUnitsToMove();
 	}

	
	public TurnStateAttackVictoryLeaveBehindDecision( final JsonObject json ) {
		// Read with optInt. The superclass JSON constructor is not called here; the implicit
		// no-argument one runs instead, and both base constructors are empty.
		mNumUnitsToMove = json.optInt( "num-units-to-move" );
	}
	
	public int getNumUnitsToMove() {
		return mNumUnitsToMove;
	}

	public void setNumUnitsToMove( final int num_units_to_move ) {
		mNumUnitsToMove = num_units_to_move;
	}

	@Override
	public JsonObject toJson() throws JsonException {
		JsonObject json = super.toJson();
		json.put( "type",            this.getType() );
		json.put( "num-units-to-move", mNumUnitsToMove  );
		
		return json;
	}

}
