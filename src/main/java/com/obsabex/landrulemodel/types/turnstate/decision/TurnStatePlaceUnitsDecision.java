/*
 * Records a player's unit placements as a map from territory name to the units placed there, plus
 * a running total of all units placed. placeUnit adds to both at once, keeping the total equal to
 * the sum of the map, and reset empties both. The copy constructor, the JSON constructor and
 * toJson all carry the same two pieces of data.
 */
package com.obsabex.landrulemodel.types.turnstate.decision;

import java.util.HashMap;
import java.util.Map;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class TurnStatePlaceUnitsDecision extends TurnStateDecision {

	/**
	 * Running total. It equals the sum of mPlacements as long as changes go through placeUnit and
	 * reset.
	 */
	private int mNumUnitsPlaced;
	private Map< String, Integer > mPlacements; // Territory name as key and Integer value as number of units placed there
	
	public TurnStatePlaceUnitsDecision() {
		super();
		mNumUnitsPlaced = 0;
		mPlacements     = new HashMap< String, Integer >();
	}
	
	public TurnStatePlaceUnitsDecision( final TurnStatePlaceUnitsDecision copy ) {
		mNumUnitsPlaced = copy.getNumUnitsPlaced();
		// A new HashMap is filled from the source's entries, so later placements on the copy leave
		// the source's map unchanged.
		mPlacements     = new HashMap< String, Integer >();
		
		for ( Map.Entry< String, Integer > entry : copy.getPlacements().entrySet() ) {
			mPlacements.put( entry.getKey(), entry.getValue().intValue() ); 
		}
	}
	
	public TurnStatePlaceUnitsDecision( final String username ) {
		super();
		mNumUnitsPlaced = 0;
		mPlacements     = new HashMap< String, Integer >();
	}
	
	public TurnStatePlaceUnitsDecision( final JsonObject json ) throws JsonException {
		// The total is read as given and not recomputed from the placements. placements must be an
		// array of objects, each with a name and a count.
		mNumUnitsPlaced = json.optInt( "num-units-placed" );
		mPlacements     = new HashMap< String, Integer >();
		final JsonArray   placements_json = json.getJsonArray( "placements" );
		
		for ( int i = 0; i < placements_json.length(); ++i ) {
			final JsonObject placement_json = placements_json.getJsonObject( i );
			mPlacements.put( placement_json.getString( "name" ), placement_json.getInt( "count" ) );
		}
	}

	public int getNumUnitsPlaced() {
		return mNumUnitsPlaced;
	}

	public Map< String, Integer > getPlacements() {
		return mPlacements;
	}

	public void placeUnit( final String territory_name, final int num_units ) {
		// Increase number of units placed for given territory name in hash table
		if ( mPlacements.containsKey( territory_name ) ) {
			mPlacements.put( territory_name, mPlacements.get( territory_name ) + num_units );
		} else {
			mPlacements.put( territory_name, num_units );
		}
		
		mNumUnitsPlaced += num_units;
	}

	/**
	 * The placements are cleared and mNumUnitsPlaced is set back to zero, so the total matches
	 * the sum of placements afterwards.
	 */
	public void reset() {
		mPlacements.clear();
		mNumUnitsPlaced = 0;
	}
	
	@Override
	public String toString() {
		StringBuilder string_builder = new StringBuilder();
		
		string_builder.append(  "Decision: " );
		string_builder.append(  " Num Units Placed: " );
		string_builder.append(  mNumUnitsPlaced  );
		string_builder.append(  ", Placed At: [" );
		
		if( mPlacements.size() < 1 ) {
			string_builder.append(  "no units placed yet]"  );
		} else {
			// HashMap iteration order is unspecified, so entries can print in any order. The
			// countdown puts "]" after the last entry instead of ", ".
			int remaining = mPlacements.size();
			for (  Map.Entry< String, Integer > entry : mPlacements.entrySet()  ) {
				string_builder.append(  entry.getKey()  );
				string_builder.append(  ": "            );
				string_builder.append(  entry.getValue()  );
				string_builder.append(      --remaining > 0 ? ", " : "]"  );
			}
		}
		
		return string_builder.toString();
	}
	
	@Override
	public JsonObject toJson() throws JsonException {
		JsonObject    json            = super.toJson();
		json.put( "type", this.getType() );

		final JsonArray   placements_json = new JsonArray();
		
		// Each entry becomes an object with "name" and "count", the shape the JSON constructor
		// reads back.
		for ( Map.Entry< String, Integer > entry : mPlacements.entrySet() ) {
			final JsonObject placement_json = new JsonObject();
			placement_json.put( "name",  entry.getKey() );
			placement_json.put( "count", entry.getValue() );
			placements_json.put( placement_json );
		}
		
		json.put( "num-units-placed", mNumUnitsPlaced );
		json.put( "placements",       placements_json  );
		
		return json;
	}
}
