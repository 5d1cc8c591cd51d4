package com.obsabex.landrulemodel.types.turnstate.decision;

import t4.b_2;
import t4.c_2;

public class TurnStateAttackDecision extends TurnStateDecision {

	/**
	 * Sentinel value for mNumUnitsToAttackWith meaning attack with all available units.
	 */
	public static final int ATTACK_ALL = -1;
	
	private String mTerritoryFrom;
	private String mTerritoryTo;
	private int    mNumUnitsToAttackWith;
	private boolean mSkip;
	
	public TurnStateAttackDecision() {
		super();
	}
	
	/**
	 * The base constructor takes no state, so leaving out super() loses nothing.
	 */
	public TurnStateAttackDecision( final TurnStateAttackDecision copy ) {
		mTerritoryFrom        = copy.getTerritoryFrom();
		mTerritoryTo          = copy.getTerritoryTo();
		mNumUnitsToAttackWith = copy.getNumUnitsToAttackWith();
		mSkip				  = copy.getSkip();
	}
	
	public TurnStateAttackDecision( final c_2 json ) {
		super(json);
		mTerritoryFrom        = json.v( "territory-from" );
		mTerritoryTo          = json.v( "territory-to"   );
		// The JSON constructor reads with p, v and m, while the game-start state reads with d and
		// h; the exact difference between these readers is not shown.
		mNumUnitsToAttackWith = json.p( "num-units-to-attack-with" );
		mSkip					= json.m("skip");
	}

	public int getNumUnitsToAttackWith() {
		return mNumUnitsToAttackWith;
	}
	
	public boolean getSkip() {
		return mSkip;
	}

	public String getTerritoryFrom() {
		return mTerritoryFrom;
	}

	public String getTerritoryTo() {
		return mTerritoryTo;
	}

	/**
	 * Puts the decision back to its unset state, so the next attack starts with nothing from the
	 * previous one.
	 */
	public void reset() {
		mTerritoryFrom        = null;
		mTerritoryTo          = null;
		mNumUnitsToAttackWith = 0;
		mSkip				  = false;
	}

	public void setNumUnitsToAttackWith( final int num_units_to_attack_with ) {
		mNumUnitsToAttackWith = num_units_to_attack_with;
	}
	
	public void setSkip(final boolean skip){
		mSkip = skip;
	}

	public void setTerritoryFrom( final String territory_from ) {
		mTerritoryFrom = territory_from;
	}

	public void setTerritoryTo( final String territory_to ) {
		mTerritoryTo = territory_to;
	}
	
	/**
	 * mSkip is left out of this text, unlike in TurnStateMoveDecision.
	 */
	@Override
	public String toString() {
		StringBuilder string_builder = new StringBuilder();
		
		string_builder.append(  "From[" );
		string_builder.append(  mTerritoryFrom  );
		string_builder.append(  "] to[" );
		string_builder.append(  mTerritoryTo  );
		string_builder.append(  "] with[" );
		string_builder.append(  mNumUnitsToAttackWith  );
		string_builder.append(  "] "  );
		
		return string_builder.toString();
	}

	@Override
	public c_2 toJson() throws b_2 {
		c_2 json = super.toJson();
		json.A( "type",                    this.getType()        );
		json.A( "territory-from",          mTerritoryFrom        );
		json.A( "territory-to",            mTerritoryTo          );
		json.y( "num-units-to-attack-with",mNumUnitsToAttackWith );
		json.C( "skip",                    mSkip                 );
		
		return json;
	}
}
