package com.obsabex.landrulemodel.types.turnstate.decision;

import t4.b_2;
import t4.c_2;

/**
 * Number of units to move into a territory that was just conquered.
 */
public class TurnStateAttackVictoryLeaveBehindDecision extends TurnStateDecision {

	private int mNumUnitsToMove;
	
	public TurnStateAttackVictoryLeaveBehindDecision() {
		super();
	}
	
	public TurnStateAttackVictoryLeaveBehindDecision( final TurnStateAttackVictoryLeaveBehindDecision copy ) {
		mNumUnitsToMove = copy.getNumUnitsToMove();
 	}

	
	public TurnStateAttackVictoryLeaveBehindDecision( final c_2 json ) {
		mNumUnitsToMove = json.p( "num-units-to-move" );
	}
	
	public int getNumUnitsToMove() {
		return mNumUnitsToMove;
	}

	public void setNumUnitsToMove( final int num_units_to_move ) {
		mNumUnitsToMove = num_units_to_move;
	}

	@Override
	public c_2 toJson() throws b_2 {
		c_2 json = super.toJson();
		// The type name is what factory uses to pick this class when reading the JSON back.
		json.A( "type",            this.getType() );
		json.y( "num-units-to-move", mNumUnitsToMove  );
		
		return json;
	}

}
