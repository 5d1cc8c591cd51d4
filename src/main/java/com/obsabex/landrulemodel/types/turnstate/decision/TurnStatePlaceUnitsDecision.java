package com.obsabex.landrulemodel.types.turnstate.decision;

import java.util.HashMap;
import java.util.Map;

import t4.a_2;
import t4.b_2;
import t4.c_2;

/**
 * Records where a player has placed units; mNumUnitsPlaced is the running total across all
 * territories.
 */
public class TurnStatePlaceUnitsDecision extends TurnStateDecision {

	private int mNumUnitsPlaced;
	private Map< String, Integer > mPlacements; // Territory name as key and Integer value as number of units placed there
	
	public TurnStatePlaceUnitsDecision() {
		super();
		mNumUnitsPlaced = 0;
		mPlacements     = new HashMap< String, Integer >();
	}
	
	public TurnStatePlaceUnitsDecision( final TurnStatePlaceUnitsDecision copy ) {
		mNumUnitsPlaced = copy.getNumUnitsPlaced();
		mPlacements     = new HashMap< String, Integer >();
		
		for ( Map.Entry< String, Integer > entry : copy.getPlacements().entrySet() ) {
			// The value is unboxed and boxed again; Integer values cannot be changed, so this is a
			// true copy.
			mPlacements.put( entry.getKey(), entry.getValue().intValue() ); 
		}
	}
	
	/**
	 * The username is not stored here; it is only accepted as a parameter.
	 */
	public TurnStatePlaceUnitsDecision( final String username ) {
		super();
		mNumUnitsPlaced = 0;
		mPlacements     = new HashMap< String, Integer >();
	}
	
	public TurnStatePlaceUnitsDecision( final c_2 json ) throws b_2 {
		mNumUnitsPlaced = json.p( "num-units-placed" );
		mPlacements     = new HashMap< String, Integer >();
		final a_2   placements_json = json.e( "placements" );
		
		for ( int i = 0; i < placements_json.h(); ++i ) {
			final c_2 placement_json = placements_json.e( i );
			mPlacements.put( placement_json.h( "name" ), placement_json.d( "count" ) );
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
			// Placements add up per territory, e.g. 2 and then 3 units on one territory give 5.
			mPlacements.put( territory_name, mPlacements.get( territory_name ) + num_units );
		} else {
			mPlacements.put( territory_name, num_units );
		}
		
		// The total grows by num_units without any check, so negative or oversized counts go
		// straight into it.
		mNumUnitsPlaced += num_units;
	}

	/**
	 * Only the placements are cleared; mNumUnitsPlaced keeps its value, so the total and the sum
	 * of placements can disagree afterwards.
	 */
	public void reset() {
		mPlacements.clear();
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
			int remaining = mPlacements.size();
			for (  Map.Entry< String, Integer > entry : mPlacements.entrySet()  ) {
				string_builder.append(  entry.getKey()  );
				string_builder.append(  ": "            );
				string_builder.append(  entry.getValue()  );
				// Uses a countdown so the last entry ends with "]" and not ", ".
				string_builder.append(      --remaining > 0 ? ", " : "]"  );
			}
		}
		
		return string_builder.toString();
	}
	
	@Override
	public c_2 toJson() throws b_2 {
		c_2    json            = super.toJson();
		json.A( "type", this.getType() );

		final a_2   placements_json = new a_2();
		
		// Placements go into JSON as a list of name/count objects; this order comes from the
		// HashMap and is not fixed.
		for ( Map.Entry< String, Integer > entry : mPlacements.entrySet() ) {
			final c_2 placement_json = new c_2();
			placement_json.A( "name",  entry.getKey() );
			placement_json.y( "count", entry.getValue() );
			placements_json.m( placement_json );
		}
		
		json.y( "num-units-placed", mNumUnitsPlaced );
		json.A( "placements",       placements_json  );
		
		return json;
	}
}
