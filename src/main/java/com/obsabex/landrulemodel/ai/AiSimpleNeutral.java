/*
 * Passive player that spreads placed units over its own territories in a shuffled order, always
 * accepts card turn-ins, and never attacks or makes a free move. handleTurnState sends each turn
 * state to a handler that builds the matching decision, and the game-over state yields null.
 * Ownership is read from the owners array with the same index used for map.getTerritoriesAlpha().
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
import com.obsabex.landrulemodel.util.Shuffler;

import java.util.ArrayList;
import java.util.List;

import json.JsonException;
import json.JsonObject;

public class AiSimpleNeutral extends Ai
{

	public AiSimpleNeutral( String username )
	{
		super( username );
	}
	
	public AiSimpleNeutral( AiSimpleNeutral ai )
	{
		super( ai );
	}	
	
	public AiSimpleNeutral( JsonObject json ) throws JsonException
	{
		super( json );
	}

	/**
	 * Builds one entry per unit to place. Owned territories are collected, shuffled by Shuffler,
	 * and then cycled through in turn. For example, with 3 owned territories shuffled to B, A, C
	 * and 7 units, the result is B, A, C, B, A, C, B, so the per-territory counts differ by at
	 * most one.
	 */
	private List<String> placeUnits( SellaVex map, TerritoryStates ts_current, int units_to_place )
	{		
		List<String> ts = new  ArrayList<String>();
		List<String> territories_owned_by_me = new  ArrayList<String>();
		
		// get all territories owned by me
		String[] ts_current_owners = ts_current.getOwners();		
		for ( int i = 0; i < ts_current_owners.length; i++ )
		{
			if ( ts_current_owners[i].equals( this.mUsername ) )
			{
				String territory_name = map.getTerritoriesAlpha()[i];
				Territory owned_territory = map.getTerritory( territory_name );
				territories_owned_by_me.add( owned_territory.getName() );
			}
		}
		
		// randomly order them now
		Shuffler.shuffle( territories_owned_by_me );
		
		// select territories, cycling through owned territories until all units are placed
		while( ts.size() < units_to_place )
		{
			for ( String name : territories_owned_by_me )
			{
				ts.add( name );
				if ( ts.size() == units_to_place )
					break;
			}
		}
				
		if ( ts.size() != units_to_place )
		{
			throw new IllegalStateException ( "Error constructing unit placements for AI user[" + this.mUsername + "]!" );
		}
				
		return ts;
	}


	// returns a decision, possibly a skip, for every turn state except game over
	@Override
	public TurnStateDecision handleTurnState( SellaVex map, TurnState ts )
	{
		// Dispatches on the runtime type of the turn state. Game over yields null, and any type
		// not listed here throws IllegalStateException.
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
		
		throw new IllegalStateException( "AiSimpleNeutral: Unknown turn state type [" + ts.getType() + "] encountered." );
	}

	// this ai never decides to skip anything, for now.
	private TurnStateDecision handleTurnStatePlaceUnitsGameStart( SellaVex map, TurnStatePlaceUnitsGameStart ts_place )
	{
		TurnStatePlaceUnitsGameStartDecision decision = new TurnStatePlaceUnitsGameStartDecision();
		// Only the game-start decision is given the username here.
		decision.setUsername( mUsername );
		
		// Each list entry becomes one placeUnit call with a count of 1, so a territory listed
		// twice gets two calls.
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
		
		// The same per-entry placement as at game start, using a fresh shuffle on each call.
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

	// a neutral ai always skips any attack opportunity.
	private TurnStateDecision handleTurnStateAttack( SellaVex map, TurnStateAttack ts )
	{
		// NEVER attack.
		
		TurnStateAttackDecision dec = new TurnStateAttackDecision();
		// Skips whatever the board state is, so this player never starts a fight.
		dec.setSkip( true );

		return dec;
	}

	// move all units
	private TurnStateDecision handleTurnStateAttackVictoryLeaveBehind( SellaVex map, TurnStateAttackVictoryLeaveBehind ts )
	{
		TurnStateAttackVictoryLeaveBehindDecision dec = new TurnStateAttackVictoryLeaveBehindDecision();
		// Takes the upper bound the state reports and moves as many units as allowed.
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
