/*
 * Rule-based player that builds a matching decision object for each turn state passed to
 * handleTurnState. Placement puts every unit on one owned territory: the first one, in index
 * order, that borders a territory held by another username. An attack starts from the first owned
 * territory that holds more than one unit and has such a neighbour. Card turn-ins are always
 * accepted, a won attack moves the largest allowed number of units, and free moves are always
 * skipped. The owners array from TerritoryStates is read with the same index as
 * map.getTerritoriesAlpha(), so both must list territories in the same order.
 */
package com.obsabex.landrulemodel.ai;

import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.Territory;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttack;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttackVictoryLeaveBehind;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import com.obsabex.landrulemodel.types.turnstate.TurnStateMove;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackVictoryLeaveBehindDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateMoveDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsGameStartDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateTurnInCardsOptionDecision;

import java.util.ArrayList;
import java.util.List;

import json.JsonException;
import json.JsonObject;

public class AiSimple extends Ai
{

	public AiSimple( String username )
	{
		super( username );
	}
	
	public AiSimple( AiSimple ai )
	{
		super( ai );
	}	
	
	public AiSimple( JsonObject json ) throws JsonException
	{
		super( json );
	}

	/**
	 * Returns one territory name per unit to place. Owned territories are scanned by index, and
	 * the first one with a neighbour owned by someone else receives all units_to_place entries;
	 * for example, 3 units with first border territory T give [T, T, T]. Throws
	 * IllegalStateException when no owned territory borders an opponent and at least one unit must
	 * be placed.
	 */
	private List<String> placeUnits( SellaVex map, TerritoryStates ts_current, int units_to_place )
	{		
		List<String> list_territories_to_place_on = new  ArrayList<String>();
		
		// for all owned territories
		String[] ts_current_owners = ts_current.getOwners();

		for ( int i = 0; i < ts_current_owners.length; i++ )
		{
			// if mine
			if ( ts_current_owners[i].equals( this.mUsername ) )
			{
				String territory_name = map.getTerritoriesAlpha()[i];
				Territory owned_territory = map.getTerritory( territory_name );
				for( String neighbor_name : owned_territory.getNeighbors() )
				{
					// if neighbor is enemy owned, place units here, break out
					int neighbor_index = map.getTerritoryIndex( neighbor_name );
					// The neighbour's owner is looked up through map.getTerritoryIndex in the same
					// owners array.
					if ( !( ts_current_owners[ neighbor_index ].equals( this.mUsername ) ) )
					{
						for ( int j = 0; j < units_to_place; j++)
						{
							list_territories_to_place_on.add( owned_territory.getName() );
						}
						break;
					}
					else
					{
						continue;
					}
				}
				
				// Stops at the first filled territory, so later border territories add nothing;
				// with zero units to place, the scan also ends at the first owned territory.
				if ( list_territories_to_place_on.size() == units_to_place )
					break;
			}
		}
		
		if ( list_territories_to_place_on.size() != units_to_place )
		{
			throw new IllegalStateException( "No placements could be constructed for ai user(" + this.mUsername + ")!" );
		}
		
		return list_territories_to_place_on;
	}


	// returns a decision, possibly a skip, for every turn state except game over
	@Override
	public TurnStateDecision handleTurnState( SellaVex map, TurnState ts )
	{
		if ( ts instanceof TurnStatePlaceUnitsGameStart )
			return handleTurnStatePlaceUnitsGameStart( map, (TurnStatePlaceUnitsGameStart) ts );
		else if ( ts instanceof TurnStatePlaceUnits )
			return handleTurnStatePlaceUnits( map, (TurnStatePlaceUnits) ts );
		else if ( ts instanceof TurnStateTurnInCardsOption )
			return handleTurnStateTurnInCardsOption( map, (TurnStateTurnInCardsOption) ts );
		else if ( ts instanceof TurnStateAttack )
			return handleTurnStateAttack( map, (TurnStateAttack) ts );
		else if ( ts instanceof TurnStateAttackVictoryLeaveBehind )
			return handleTurnStateAttackVictoryLeaveBehind( map, (TurnStateAttackVictoryLeaveBehind) ts );
		else if ( ts instanceof TurnStateMove )
			return handleTurnStateMove( map, (TurnStateMove) ts );
		else if ( ts instanceof TurnStateGameOver )
			return null;
		
		throw new IllegalStateException( "NaiveAI: Unknown turn state type [" + ts.getType() + "] encountered." );
	}

	// this ai never decides to skip anything, for now.
	private TurnStateDecision handleTurnStatePlaceUnitsGameStart( SellaVex map, TurnStatePlaceUnitsGameStart ts_place )
	{
		TurnStatePlaceUnitsGameStartDecision decision = new TurnStatePlaceUnitsGameStartDecision();
		// Only the game-start decision is given the username here.
		decision.setUsername( mUsername );
		
		// Each list entry becomes one placeUnit call with a count of 1, so a territory listed
		// three times gets three calls.
		for ( String territory_to_place_on : placeUnits( map, ts_place.getTerritoryStates(), ts_place.getNumUnitsToPlace() ) )
		{
			decision.placeUnit( territory_to_place_on, 1 );
		}
		
		return decision;
	}
	
	// this ai never decides to skip anything, for now.
	private TurnStateDecision handleTurnStatePlaceUnits( SellaVex map, TurnStatePlaceUnits ts )
	{
		TurnStatePlaceUnitsDecision decision = new TurnStatePlaceUnitsDecision();
		
		// The same per-entry placement as at game start, with one call of 1 unit for each name in
		// the list.
		for ( String territory_to_place_on : placeUnits( map, ts.getTerritoryStates(), ts.getNumUnitsToPlace() ) )
		{
			decision.placeUnit( territory_to_place_on, 1 );	
		}
		
		return decision;	
	}
	
	// agree to cash in if this option is given
	private TurnStateDecision handleTurnStateTurnInCardsOption( SellaVex map, TurnStateTurnInCardsOption ts )
	{
		TurnStateTurnInCardsOptionDecision dec = new TurnStateTurnInCardsOptionDecision();
		
		// Accepts unconditionally and does not check which cards are held.
		dec.setAgreed( true );
		return dec;
	}


	private boolean mAttackTerritory = false;

	// if there is an opportunity, get one territory, then stop
	private TurnStateDecision handleTurnStateAttack( SellaVex map, TurnStateAttack ts )
	{

		mAttackTerritory = true;

		TurnStateAttackDecision dec = new TurnStateAttackDecision();

		if ( mAttackTerritory )
		{
			TerritoryStates ts_current = ts.getTerritoryStates();

			// for all owned territories
			String[] ts_current_owners = ts_current.getOwners();
			int[] ts_current_unit_counts = ts_current.getUnitCounts();
	
			// Returns on the first match, so the attack always comes from the lowest-index owned
			// territory with more than one unit and an opposing neighbour. It targets the first
			// such neighbour in getNeighbors order.
			for ( int i = 0; i < ts_current_owners.length; i++ )
			{
				// if mine
				if ( ts_current_owners[i].equals( this.mUsername ) && ts_current_unit_counts[ i ] > 1 )
				{
					String territory_name = map.getTerritoriesAlpha()[i];
					Territory owned_territory = map.getTerritory( territory_name );
					for( String neighbor_name : owned_territory.getNeighbors() )
					{
						// if neighbor is enemy owned, attack it from here
						int neighbor_index = map.getTerritoryIndex( neighbor_name );
						if ( !( ts_current_owners[ neighbor_index ].equals( this.mUsername ) ) )
						{
							dec.setTerritoryFrom( owned_territory.getName() );
							dec.setTerritoryTo( neighbor_name );
							dec.setNumUnitsToAttackWith( -1 );
							dec.setSkip( false );
							return dec;
						}
					}
					
				}
			}
		}
		
		// Reached only when no owned territory with more than one unit borders an opponent.
		dec.setSkip( true );
		
		return dec;
	}


	// move all units
	private TurnStateDecision handleTurnStateAttackVictoryLeaveBehind( SellaVex map, TurnStateAttackVictoryLeaveBehind ts )
	{
		TurnStateAttackVictoryLeaveBehindDecision dec = new TurnStateAttackVictoryLeaveBehindDecision();
		// Takes the upper bound the state reports, so as many units as allowed advance into the
		// conquered territory.
		dec.setNumUnitsToMove( ts.getMaxNumberOfArmiesToMove() );
		return dec;
	}

	// this ai skips any move opportunity.
	private TurnStateDecision handleTurnStateMove( SellaVex map, TurnStateMove ts )
	{
		TurnStateMoveDecision dec = new TurnStateMoveDecision();
		// A skip carries zero units.
		dec.setNumUnitsToMove( 0 );
		dec.setSkip( true );

		return dec;
	}	
}
