/*
 * Records one attack choice: source and target territory names, the number of units to send, and a
 * skip flag. It round-trips through JSON under a "type" key that TurnStateDecision.factory uses to
 * pick this class. reset returns it to the empty state.
 */
package com.obsabex.landrulemodel.types.turnstate.decision;

import json.JsonException;
import json.JsonObject;

public class TurnStateAttackDecision extends TurnStateDecision {

	public static final int ATTACK_ALL = -1;
	
	private String mTerritoryFrom;
	private String mTerritoryTo;
	private int    mNumUnitsToAttackWith;
	private boolean mSkip;
	
	/**
	 * Fields stay at their Java defaults (null, null, 0 and false), which is the same state reset
	 * produces.
	 */
	public TurnStateAttackDecision() {
		super();
	}
	
	public TurnStateAttackDecision( final TurnStateAttackDecision copy ) {
		mTerritoryFrom        = copy.getTerritoryFrom();
		mTerritoryTo          = copy.getTerritoryTo();
		mNumUnitsToAttackWith = copy.getNumUnitsToAttackWith();
		mSkip				  = copy.getSkip();
	}
	
	public TurnStateAttackDecision( final JsonObject json ) {
		super(json);
		// Fields are read with opt accessors, and this constructor declares no JsonException.
		mTerritoryFrom        = json.optString( "territory-from" );
		mTerritoryTo          = json.optString( "territory-to"   );
		mNumUnitsToAttackWith = json.optInt( "num-units-to-attack-with" );
		mSkip					= json.optBoolean("skip");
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
	public JsonObject toJson() throws JsonException {
		JsonObject json = super.toJson();
		// The "type" value is the simple class name, which TurnStateDecision.factory compares to
		// choose this class when reading the JSON back.
		json.put( "type",                    this.getType()        );
		json.put( "territory-from",          mTerritoryFrom        );
		json.put( "territory-to",            mTerritoryTo          );
		json.put( "num-units-to-attack-with",mNumUnitsToAttackWith );
		json.put( "skip",                    mSkip                 );
		
		return json;
	}
}
