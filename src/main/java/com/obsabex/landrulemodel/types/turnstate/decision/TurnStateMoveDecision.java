/*
 * Records one move of units between two territories, or a skipped move, as two territory names, a
 * unit count and a flag. The copy constructor, the JSON constructor and toJson all cover the same
 * four fields. reset returns the object to the state the no-argument constructor gives.
 */
package com.obsabex.landrulemodel.types.turnstate.decision;

import json.JsonException;
import json.JsonObject;

public class TurnStateMoveDecision extends TurnStateDecision {

	private boolean mSkip;
	private String  mTerritoryFrom;
	private String  mTerritoryTo;
	private int     mNumUnitsToMove;
	
	public TurnStateMoveDecision() {
		super();
		mSkip = false;
	}
	
	/**
	 * Copies all four fields, so a copy equals its source field by field.
	 */
	public TurnStateMoveDecision( final TurnStateMoveDecision copy ) {
		mTerritoryFrom  = copy.getTerritoryFrom();
		mTerritoryTo    = copy.getTerritoryTo();
		mNumUnitsToMove = copy.getNumUnitsToMove();
		mSkip           = copy.getSkip();
 	}

	
	public TurnStateMoveDecision( final JsonObject json ) {
		// Read with opt accessors; the keys match those that toJson writes.
		mTerritoryFrom  = json.optString( "territory-from"  );
		mTerritoryTo    = json.optString( "territory-to"    );
		mNumUnitsToMove = json.optInt( "num-units-to-move" );
		mSkip           = json.optBoolean( "skip"            );
	}
	
	public int getNumUnitsToMove() {
		return mNumUnitsToMove;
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
		// Sets null, null, 0 and false, the values a new object has.
		mTerritoryFrom  = null;
		mTerritoryTo    = null;
		mNumUnitsToMove = 0;
		mSkip           = false;
	}

	public void setNumUnitsToMove( final int num_units_to_move ) {
		mNumUnitsToMove = num_units_to_move;
	}

	public void setSkip( final boolean skip ) {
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
		// Unlike the attack decision's text, this includes the skip flag.
		return "Territory-from[" + mTerritoryFrom + "] to[" + mTerritoryTo + "], num units[" + mNumUnitsToMove + "] skip[" + mSkip + "].";
	}

	@Override
	public JsonObject toJson() throws JsonException {
		JsonObject json = super.toJson();
		json.put( "type",            this.getType() );
		json.put( "territory-from",  mTerritoryFrom  );
		json.put( "territory-to",    mTerritoryTo    );
		json.put( "num-units-to-move", mNumUnitsToMove  );
		json.put( "skip",            mSkip           );
		
		return json;
	}
	
	
}
