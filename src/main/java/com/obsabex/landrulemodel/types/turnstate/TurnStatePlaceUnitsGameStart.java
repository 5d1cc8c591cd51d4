/*
 * Tracks the opening placement round, where every player must place the same number of units,
 * mNumUnitsToPlace. Each player's progress is kept in a decision object keyed by username.
 * placeUnit updates both that decision and the shared territory states, and the completion checks
 * compare each decision's placed count with the quota. While any player is unfinished, filter
 * strips other players' unit counts and placements for a per-player view. The state round-trips
 * through toJson and the JsonObject constructor, and userLeave re-keys decisions when a player is
 * replaced.
 */
package com.obsabex.landrulemodel.types.turnstate;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsGameStartDecision;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class TurnStatePlaceUnitsGameStart extends TurnState {

	/**
	 * Per-player quota. A player is done only when their placed count equals it exactly, so
	 * placing more than this also counts as not done.
	 */
	private int mNumUnitsToPlace;
	/**
	 * Keyed by username. The LinkedHashMap keeps insertion order, which fixes the order of
	 * decisions in toJson, toString and toStringWaitingStates.
	 */
	private Map< String, TurnStatePlaceUnitsGameStartDecision > mDecisions;
	
	public TurnStatePlaceUnitsGameStart() {
		super();
		mNumUnitsToPlace = 0;
		mDecisions       = new LinkedHashMap< String, TurnStatePlaceUnitsGameStartDecision >();
	}
	
	public TurnStatePlaceUnitsGameStart( final SellaVex map_board ) {
		super( map_board );
		mNumUnitsToPlace = 0;
		mDecisions       = new LinkedHashMap< String, TurnStatePlaceUnitsGameStartDecision >();
	}
	
	public TurnStatePlaceUnitsGameStart( final TurnStatePlaceUnitsGameStart copy ) {
		super( copy );
		mNumUnitsToPlace = copy.getNumUnitsToPlace();
		// A new decision object is built for each entry, so the copy gets its own map and its own
		// decision objects rather than the source's.
		mDecisions       = new LinkedHashMap< String, TurnStatePlaceUnitsGameStartDecision >();
		
		for (  Map.Entry< String, TurnStatePlaceUnitsGameStartDecision > entry : copy.getDecisions().entrySet() ) {
			mDecisions.put( entry.getKey(), new TurnStatePlaceUnitsGameStartDecision( entry.getValue() ) );
		}
	}
	
	public TurnStatePlaceUnitsGameStart( final JsonObject json ) throws JsonException {
		super( json );
		
		// Each decision is keyed by its own username, so if two array entries share a username,
		// the later one replaces the earlier.
		mNumUnitsToPlace = json.getInt( "num-units-to-place" );
		mDecisions       = new LinkedHashMap< String, TurnStatePlaceUnitsGameStartDecision >();
		final JsonArray decisions_json = json.getJsonArray( "decisions" );
		
		for ( int i = 0; i < decisions_json.length(); ++i ) {
			final TurnStatePlaceUnitsGameStartDecision decision = new TurnStatePlaceUnitsGameStartDecision( decisions_json.getJsonObject( i ) );
			mDecisions.put( decision.getUsername(), decision );
		}
	}

	/**
	 * Map.put replaces any existing decision for this username, so calling this again discards
	 * that player's recorded placements and count.
	 */
	public void addDecisionForUsername( final String username ) {
		mDecisions.put( username, new TurnStatePlaceUnitsGameStartDecision( username ) );
	}
	
	public void assignTerritory( final SellaVex map_board, final String territory_name, final String username ) {
		getTerritoryStates().assignTerritory( map_board, territory_name, username );
	}
	
	// Remove all info that should not be visible to particular player
	@Override
	public void filter( final String username ) {
		super.filter( username );
		
		// Hide other players' placements until everyone is done placing units
		if ( !getAreAllPlayersDonePlacingUnits() ) {
			// The changes below are made to this object itself, so the hidden counts and
			// placements cannot be recovered from it afterwards.
			final TerritoryStates territory_states = getTerritoryStates();
			final String[] owners                  = territory_states.getOwners();
			
			// Only show a player the unit counts of their own territories, change count of other territories to 1
			for ( int i = 0; i < owners.length; ++i ) {
				// Owners and unit counts are treated as parallel arrays by index. For example,
				// owners [alice, null, bob] filtered for alice keeps index 0 and sets indexes 1
				// and 2 to 1. A null username matches no owner, so every count becomes 1.
				final String owner = owners[ i ];
				
				if ( ( owner == null ) || !owner.equals( username ) ) {
					territory_states.getUnitCounts()[ i ] = 1;
				}
			}
			
			// Clear placements of every decision that does not belong to the caller
			for ( Map.Entry< String, TurnStatePlaceUnitsGameStartDecision > entry : mDecisions.entrySet() ) {
				// A null username clears the placements of every decision.
				if ( ( username == null ) || ( !username.equals( entry.getValue().getUsername() ) ) ) {
					entry.getValue().getPlacements().clear();
				}
			}
		}
	}
	
	public boolean getAreAllPlayersDonePlacingUnits() {
		// Returns true for an empty map, because the loop then has no decision that can fail.
		for ( Map.Entry< String, TurnStatePlaceUnitsGameStartDecision > entry : getDecisions().entrySet() ) {
			if ( entry.getValue().getNumUnitsPlaced() != mNumUnitsToPlace ) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean getDecisionMatches( final TurnStateDecision decision ) {
		// Accepts any decision of the game-start placement type; its username is not checked here.
		if ( decision == null ) {
			return false;
		}
		
		if ( !( decision instanceof TurnStatePlaceUnitsGameStartDecision ) ) {
			return false;
		}
		
		return true;
	}
	
	public Map< String, TurnStatePlaceUnitsGameStartDecision > getDecisions() {
		return mDecisions;
	}
	
	public int getNumUnitsLeftToPlace( final String username ) {
		// The username must have a decision, otherwise get returns null and the call throws
		// NullPointerException. Example: a quota of 20 with 7 placed gives 13.
		final TurnStatePlaceUnitsGameStartDecision decision = mDecisions.get( username );
		return mNumUnitsToPlace - decision.getNumUnitsPlaced();
	}

	public int getNumUnitsToPlace() {
		return mNumUnitsToPlace;
	}

	public boolean isPlayerDonePlacingUnits( final String username ) {
		// Same precondition as getNumUnitsLeftToPlace. Uses equality, so an over-placed player is
		// not reported as done.
		TurnStatePlaceUnitsGameStartDecision decision = mDecisions.get( username );
		
		return decision.getNumUnitsPlaced() == mNumUnitsToPlace;
	}
	
	public void placeUnit( final SellaVex map_board, final String username, final String territory_name, final int num_units ) {
		// The player's decision is updated before the territory states, and no quota check happens
		// here. An unknown username throws NullPointerException before the board is touched.
		mDecisions.get( username ).placeUnit( territory_name, num_units );
		getTerritoryStates().placeUnit( map_board, territory_name, num_units );
	}

	public void setDecisions( final Map< String, TurnStatePlaceUnitsGameStartDecision > decisions ) {
		// Stores the caller's map itself, so changes through either reference affect this state.
		mDecisions = decisions;
	}

	public void setNumUnitsToPlace( final int num_units_to_place ) {
		mNumUnitsToPlace = num_units_to_place;
	}
	
	
	public String toStringWaitingStates() {
		final StringBuilder string_builder = new StringBuilder();
		
		for ( Map.Entry< String, TurnStatePlaceUnitsGameStartDecision > entry : mDecisions.entrySet() ) {
			string_builder.append( entry.getValue().getUsername() );
			string_builder.append( ":" );
			string_builder.append( entry.getValue().getNumUnitsPlaced() );
			string_builder.append( ", " );
		}
		
		// Trims the trailing ", " after the last entry, so "alice:3, bob:0, " becomes "alice:3,
		// bob:0". With no decisions the builder stays empty and "" is returned.
		if ( string_builder.length() > 2 ) {
			string_builder.delete( string_builder.length() - 2, string_builder.length() );
		}
		
		return string_builder.toString();
	}
	
	public String toString( String offset ) {
		// A null or empty offset falls back to two spaces. Each decision line is the map entry's
		// key=value text at triple indentation.
		if (  ( offset == null ) || ( offset.length() == 0 )  ) { offset = "  "; }
		
		final StringBuilder string_builder = new StringBuilder( super.toString( offset, false ) );
		
		string_builder.append(        offset );
		string_builder.append(        offset );
		string_builder.append( "Num Units To Place: " );
		string_builder.append( mNumUnitsToPlace );
		string_builder.append( "\n" );
		string_builder.append(        offset );
		string_builder.append(        offset );
		string_builder.append( "Decision States:(" );
		string_builder.append( mDecisions.size() );
		string_builder.append( "):\n" );
		
		for ( Map.Entry< String, TurnStatePlaceUnitsGameStartDecision > entry : mDecisions.entrySet() ) {
			string_builder.append( offset );
			string_builder.append( offset );
			string_builder.append( offset );
			string_builder.append( entry.toString() );
			string_builder.append( "\n" );
		}
		
		return string_builder.toString();
	}

	@Override
	public void userLeave( final String old_username, final String new_username, final boolean is_deck_to_be_wiped ) throws LandruleException {
		super.userLeave( old_username, new_username, is_deck_to_be_wiped );
		
		// A key cannot be renamed inside a map, so the values are collected first. The decision
		// for old_username gets new_username, and then the map is rebuilt.
		final List< TurnStatePlaceUnitsGameStartDecision > temp_decisions = new ArrayList< TurnStatePlaceUnitsGameStartDecision >();
		
		for (  Map.Entry< String, TurnStatePlaceUnitsGameStartDecision > entry : mDecisions.entrySet()  ) {
			if (  entry.getKey().equals( old_username )  ) {
				entry.getValue().setUsername( new_username );
			}
			
			temp_decisions.add( entry.getValue() );
		}
		
		// Put all entries back into decisions table, keyed by username.  Will have effect of updating the changed username as key in the hashtable.
		mDecisions.clear();
		
		// Reinserting in the saved order keeps the original sequence. If new_username already had
		// a decision, whichever comes later in that order wins.
		for (  TurnStatePlaceUnitsGameStartDecision decision : temp_decisions  ) {
			mDecisions.put( decision.getUsername(), decision );
		}
	}

	@Override
	public JsonObject toJson() throws JsonException {
		final JsonArray decisions_json = new JsonArray();
		
		for ( Map.Entry< String, TurnStatePlaceUnitsGameStartDecision > entry : mDecisions.entrySet() ) {
			decisions_json.put( entry.getValue().toJson() );
		}
		
		JsonObject json = super.toJson();
		json.put( "type",               this.getType() );
		json.put( "num-units-to-place", mNumUnitsToPlace    );
		json.put( "decisions",          decisions_json      );
		
		return json;
	}

	@Override
	public String toString() {
		return this.toString( "" );
	}

}
