package com.obsabex.landrulemodel.ai;

import com.obsabex.landrulemodel.types.Continent;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.Territory;
import com.obsabex.landrulemodel.types.TerritoryState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;
import com.obsabex.landrulemodel.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import json.JsonException;
import json.JsonObject;

/**
 * Base for computer players, keyed by username and serialised as JSON with its simple class name
 * as the type.
 */
public abstract class Ai
{
	protected String mUsername;
	protected String mType;
	protected String mReplacedHumanUsername;
	
	/**
	 * The copy does not set mType.
	 */
	public Ai( Ai ai )
	{
		mUsername = ai.getUsername();
		mReplacedHumanUsername = ai.getReplacedHumanUsername();
	}
	
	// cloning Ai
	public static Ai factory( Ai ai )
	{
		// erm, i guess we could use some generics here. no?
		Ai aiNew = null;
		// Exact subclasses are listed, so any subclass of these would take the first branch it
		// matches.
		if ( ai instanceof AiNaive )
			aiNew = new AiNaive( (AiNaive) ai );
		else if ( ai instanceof AiSimple )
			aiNew = new AiSimple( (AiSimple) ai );
		else if ( ai instanceof AiSimpleNeutral )
			aiNew = new AiSimpleNeutral( (AiSimpleNeutral) ai );
		else if ( ai instanceof AiNaiveCluster )
			aiNew = new AiNaiveCluster( (AiNaiveCluster) ai );
		else if ( ai instanceof AiNaiveClusterMedium )
			aiNew = new AiNaiveClusterMedium( (AiNaiveClusterMedium) ai );		
		
		return aiNew;
	}
	
	public Ai( String username )
	{
		this.mUsername = username;
		mReplacedHumanUsername = null;
	}
	
	/**
	 * Returns null when the type matches none of the known class names.
	 */
	public static Ai factory( JsonObject json ) throws JsonException
	{
		String type = json.getString( "type" );

		// erm, i guess we could use some generics here. no?
		if ( Util.isSameClassSimpleName( type, AiNaive.class ) )
			return new AiNaive( json );
		else if ( Util.isSameClassSimpleName( type, AiSimple.class ) ) 	
			return new AiSimple( json );
		else if ( Util.isSameClassSimpleName( type, AiSimpleNeutral.class ) ) 	
			return new AiSimpleNeutral( json );
		else if ( Util.isSameClassSimpleName( type, AiNaiveCluster.class ) ) 	
			return new AiNaiveCluster( json );
		else if ( Util.isSameClassSimpleName( type, AiNaiveClusterMedium.class ) ) 	
			return new AiNaiveClusterMedium( json );		

		return null;
	}	
	
	public Ai( JsonObject json ) throws JsonException
	{
		mUsername = json.getString( "username" );
		mReplacedHumanUsername = json.optString( "replaced-human-username", null );
	}
	
	public JsonObject toJson() throws JsonException
	{
		JsonObject json = new JsonObject();
		
		// The type written here is what factory reads back, so renaming a subclass breaks old
		// saved data.
		json.put( "type", this.getType() );
		json.put( "username", mUsername );
		json.put( "replaced-human-username", mReplacedHumanUsername );
		
		return json;
	}
	
	
	// subclasses implementations must always return a decision even though
	// it be one that results in a skip.
	// return null if there is really was no turn state to handle because
	// the AI knows the game is over, for example.
	abstract public TurnStateDecision handleTurnState( SellaVex map, TurnState ts );

	/**
	 * Lists continents where this player owns at least one territory, in ascending order of the
	 * fraction owned.
	 */
	public List<String> getUnitDistributionOnContinents( SellaVex map, Map<String, TerritoryState> territoryStates )
	{		
		// Keyed by fraction, so continents with the same fraction share one list.
		Map<Float, List<String>> map_continents_fraction_owner = new TreeMap<Float, List<String>>();
		
		// for all Continents
		for ( Map.Entry<String, Continent> entry_continent : map.getContinents().entrySet() )
		{
			int num_owned = 0;
			
			// for all Territories in Continent
			for ( Map.Entry<String, Territory> entry_territory : entry_continent.getValue().getTerritories().entrySet() )
			{
				// if owned by player
				if ( territoryStates.get( entry_territory.getKey() ).getUsername().equals( mUsername ) )
				{
					num_owned++;
				}
			}
			
			// if player owns a territory on this continent, include it in table
			if ( num_owned > 0 ) 
			{
				// Example: 3 owned of 4 territories gives 0.75.
				float fraction_owned = (float)num_owned / entry_continent.getValue().getTerritories().size();				
				List<String> names = map_continents_fraction_owner.get( new Float( fraction_owned ) );
				if ( names == null )
				{
					names = new ArrayList<String>();
					map_continents_fraction_owner.put( new Float( fraction_owned ), names );
				}
				names.add( entry_continent.getValue().getName() );
			}
		}
		
		// take map and return list, ordered by ascending fraction owned
		List<String> l = new ArrayList<String>();
		for ( Map.Entry<Float, List<String>> entry : map_continents_fraction_owner.entrySet() )
		{
			l.addAll( entry.getValue() );
		}
		return l;
	}
	
	/**
	 * The neighbour maps are filled but the list returned is always empty.
	 */
	public List<TerritoryState> getEnemyNeighborTerritoriesFromContinent( SellaVex map, Map<String, TerritoryState> territoryStates, String continent_name, String this_username )
	{
		Map<String, Integer> map_neighbor_continent = new TreeMap<String, Integer>();
		Map<String, Integer> map_neighbor_other = new TreeMap<String, Integer>();

		// for all territories in continent in territoryStates
		Continent ct = map.getContinent( continent_name );
		for ( Map.Entry<String, Territory> entry : ct.getTerritories().entrySet() )
		{
			// if territory is owned by the current player
			if ( territoryStates.get( entry.getValue().getName() ).getUsername().equals( this_username ) )
			{
				// search list of neighbors
				for ( String territory_neighbor_name : entry.getValue().getNeighbors() )
				{
					TerritoryState ts_neighbor = territoryStates.get( territory_neighbor_name );
					
					// for all neighbors of territory, owned by other player
					if (!ts_neighbor.getUsername().equals( this_username ) )
					{
						// Null means the neighbour lies outside this continent.
						Territory tn = ct.getTerritory( territory_neighbor_name );
						Integer unit_count = ts_neighbor.getUnitCount();
						
						// remember enemy neighbor
						// if exists in continent sub-view of board
						if ( tn != null )
						{
							map_neighbor_continent.put( territory_neighbor_name, unit_count );
						}
						else
						{
							map_neighbor_other.put( territory_neighbor_name, unit_count );
						}
					}
				}			
			}
		}
		
		List<TerritoryState> l = new ArrayList<TerritoryState>();
		return l;
	}
	public String getUsername()
	{
		return mUsername;
	}

	public String getType()
	{
		return Util.getClassSimpleName( this );
	}

	public String getReplacedHumanUsername()
	{
		return mReplacedHumanUsername;
	}

	public void setReplacedHumanUsername( String replacedHumanUsername )
	{
		this.mReplacedHumanUsername = replacedHumanUsername;
	}
}
