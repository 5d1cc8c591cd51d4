package com.obsabex.landrulemodel.types.turnstate;

import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateTurnInCardsOptionDecision;

import t4.b_2;
import t4.c_2;

/**
 * Turn state in which the player decides about turning in cards, holding whether passing is
 * allowed and a bonus carried over.
 */
public class TurnStateTurnInCardsOption extends TurnState {

	private boolean mHasOptionToPass; 
	private int mCarryOverBonus;
	private TurnStateTurnInCardsOptionDecision mDecision;
	
	public TurnStateTurnInCardsOption() {
		super();
		// A fresh state allows passing by default.
		mHasOptionToPass = true;
		mCarryOverBonus  = 0;
		mDecision        = new TurnStateTurnInCardsOptionDecision();
	}
	
	public TurnStateTurnInCardsOption( final TurnStateTurnInCardsOption copy ) {
		super( copy );
		mHasOptionToPass = copy.getHasOptionToPass();
		mCarryOverBonus  = copy.getCarryOverBonus();
		// The decision is copied, so changes to the copy stay separate from the original.
		mDecision        = new TurnStateTurnInCardsOptionDecision( copy.getDecision() );
	}
	
	public TurnStateTurnInCardsOption( final c_2 json ) throws b_2 {
		super( json );
		mHasOptionToPass = json.b( "has-option-to-pass" );
		mCarryOverBonus  = json.d( "carry-over-bonus"   );
		mDecision        = new TurnStateTurnInCardsOptionDecision( json.f( "decision" ) );
	}

	public int getCarryOverBonus() {
		return mCarryOverBonus;
	}

	public TurnStateTurnInCardsOptionDecision getDecision() {
		return mDecision;
	}

	@Override
	public boolean getDecisionMatches( final TurnStateDecision decision ) {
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
		// The decision is stored by reference, not copied.
		mDecision = decision;
	}

	public void setHasOptionToPass( final boolean has_option_to_pass ) {
		mHasOptionToPass = has_option_to_pass;
	}
	
	public String toString( String offset ) {
		if (  ( offset == null ) || ( offset.length() == 0 )  ) { offset = "  "; }
		
		final StringBuilder string_builder = new StringBuilder( super.toString( offset, false ) );
		
		string_builder.append( offset );
		string_builder.append( offset );
		string_builder.append( offset );
		string_builder.append( mDecision.toString() );
		string_builder.append( "\n" );
		
		return string_builder.toString();
	}

	@Override
	public c_2 toJson() throws b_2 {
		final c_2 json = super.toJson();
		// The keys here must match the ones read in the JSON constructor.
		json.C( "has-option-to-pass", mHasOptionToPass    );
		json.y( "carry-over-bonus",   mCarryOverBonus     );
		json.A( "decision",           mDecision.toJson()  );
		
		return json;
	}

	@Override
	public String toString() {
		return this.toString( "" );
	}

}
