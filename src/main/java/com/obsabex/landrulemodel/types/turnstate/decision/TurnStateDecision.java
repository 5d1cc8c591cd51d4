package com.obsabex.landrulemodel.types.turnstate.decision;

import com.obsabex.landrulemodel.util.Util;

import json.JsonException;
import json.JsonObject;

public abstract class TurnStateDecision {

	// Determines type of decision found in JSON and instantiates a decision object of correct type
	public static TurnStateDecision factory( final JsonObject json ) throws JsonException {
		final String     type     = json.getString( "type" );
		TurnStateDecision decision = null;
		
		// Matching is done on the simple class name, so renaming a decision class breaks reading
		// JSON that was already saved.
		if (  Util.isSameClassSimpleName( type, TurnStatePlaceUnitsGameStartDecision.class )  ) {
			decision = new TurnStatePlaceUnitsGameStartDecision( json );
		} else if (  Util.isSameClassSimpleName( type, TurnStateTurnInCardsOptionDecision.class  )  ) {
			decision = new TurnStateTurnInCardsOptionDecision( json );
		} else if (  Util.isSameClassSimpleName( type, TurnStatePlaceUnitsDecision.class  )  ) {
			decision = new TurnStatePlaceUnitsDecision( json );
		} else if (  Util.isSameClassSimpleName( type, TurnStateAttackDecision.class  )  ) {
			decision = new TurnStateAttackDecision( json );
		} else if (  Util.isSameClassSimpleName( type, TurnStateAttackVictoryLeaveBehindDecision.class  )  ) {
			decision = new TurnStateAttackVictoryLeaveBehindDecision( json );
		} else if (  Util.isSameClassSimpleName( type, TurnStateMoveDecision.class  )  ) {
			decision = new TurnStateMoveDecision( json );
		}
		
		return decision;
	}
	
	public TurnStateDecision() {
		// Empty constructor since generic Decision class has no attributes
	}
	
	public TurnStateDecision( final JsonObject json ) {
		// Empty constructor since generic Decision class has no attributes
	}

	// Simple class name, written as the "type" of the decision in JSON
	public String getType() {
		return Util.getClassSimpleName( this );
	}

	public JsonObject toJson() throws JsonException {
		// Subclasses add their own fields to this empty object and then write "type".
		return new JsonObject();
	}
	
}
