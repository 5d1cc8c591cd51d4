/*
 * Holds the turn step in which cards may be turned in, together with whether passing is allowed, a
 * carry-over bonus count and the single decision for the step. The copy constructor and the JSON
 * constructor cover the same three fields, and toJson writes them under the keys the JSON
 * constructor reads, so a state survives a JSON round trip.
 */
package com.obsabex.landrulemodel.types.turnstate;

import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateTurnInCardsOptionDecision;

import json.JsonException;
import json.JsonObject;

public class TurnStateTurnInCardsOption extends TurnState {

	private boolean mHasOptionToPass; 
	private int mCarryOverBonus;
	private TurnStateTurnInCardsOptionDecision mDecision;
	
	public TurnStateTurnInCardsOption() {
		super();
		// A fresh state allows passing and starts with no carry-over bonus and an empty decision.
		mHasOptionToPass = true;
		mCarryOverBonus  = 0;
		mDecision        = new TurnStateTurnInCardsOptionDecision();
	}
	
	public TurnStateTurnInCardsOption( final TurnStateTurnInCardsOption copy ) {
		super( copy );
		mHasOptionToPass = copy.getHasOptionToPass();
		mCarryOverBonus  = copy.getCarryOverBonus();
		// The decision is rebuilt through its copy constructor, so the copy does not share the
		// decision object with the source.
		mDecision        = new TurnStateTurnInCardsOptionDecision( copy.getDecision() );
	}
	
	public TurnStateTurnInCardsOption( final JsonObject json ) throws JsonException {
		super( json );
		mHasOptionToPass = json.getBoolean( "has-option-to-pass" );
		mCarryOverBonus  = json.getInt( "carry-over-bonus"   );
		mDecision        = new TurnStateTurnInCardsOptionDecision( json.getJsonObject( "decision" ) );
	}

	public int getCarryOverBonus() {
		return mCarryOverBonus;
	}

	public TurnStateTurnInCardsOptionDecision getDecision() {
		return mDecision;
	}

	@Override
	public boolean getDecisionMatches( final TurnStateDecision decision ) {
		// Matching is by type only: any turn-in-cards decision matches, and null does not.
		if ( decision == null ) {
			return false;
		}
		
		if ( !(decision instanceof TurnStateTurnInCardsOptionDecision) ) {
			return false;
		}
		
		return true;
	}

	public boolean getHasOptionToPass() {
		return mHasOptionToPass;
	}

	public void setCarryOverBonus( final int carry_over_bonus ) {
		mCarryOverBonus = carry_over_bonus;
	}

	public void setDecision( final TurnStateTurnInCardsOptionDecision decision ) {
		// Stores the given object itself, without copying it.
		mDecision = decision;
	}

	public void setHasOptionToPass( final boolean has_option_to_pass ) {
		mHasOptionToPass = has_option_to_pass;
	}
	
	public String toString( String offset ) {
		if (  ( offset == null ) || ( offset.length() == 0 )  ) { offset = "  "; }
		
		final StringBuilder string_builder = new StringBuilder( super.toString( offset, false ) );
		
		// Only the decision is printed beyond the superclass output; the pass flag and the
		// carry-over bonus are not included.
		string_builder.append( offset );
		string_builder.append( offset );
		string_builder.append( offset );
		string_builder.append( mDecision.toString() );
		string_builder.append( "\n" );
		
		return string_builder.toString();
	}

	@Override
	public JsonObject toJson() throws JsonException {
		final JsonObject json = super.toJson();
		json.put( "has-option-to-pass", mHasOptionToPass    );
		json.put( "carry-over-bonus",   mCarryOverBonus     );
		json.put( "decision",           mDecision.toJson()  );
		
		return json;
	}

	@Override
	public String toString() {
		return this.toString( "" );
	}

}
