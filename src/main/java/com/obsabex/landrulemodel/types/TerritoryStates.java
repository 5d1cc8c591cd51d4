/*
 * Holds the changing state of a board as two parallel arrays, one owner name and one unit count
 * per territory, both indexed by the position the board reports for a territory name. Query
 * methods walk the board's continents, territories and neighbor lists and read these arrays to
 * answer questions about ownership, enemy contact, unit totals and fully held continents. A few
 * mutators assign owners and move or place units. Two recursive searches build PathNode chains
 * from a starting territory: one finds the longest run of territories not held by the player
 * within its continent, the other finds routes into other continents. The arrays can be written to
 * JSON and read back under the keys "owners" and "unit-counts", and can be copied into an
 * independent instance.
 */
package com.obsabex.landrulemodel.types;

import com.obsabex.landrulemodel.util.PathNode;
import com.obsabex.landrulemodel.util.PathTree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import json.JsonException;
import json.JsonArray;
import json.JsonObject;

/**
 * Most queries call equals on an owner slot, so every slot they read must hold a non-null owner.
 * Only getOwner, and checks that call equals on the player instead, work on unassigned slots.
 */
@SuppressWarnings("rawtypes")
public class TerritoryStates {
	
	public TerritoryStates() {
		this.mOwners = null;
		this.mUnitCounts = null;
	}
	
	/**
	 * Carrier of a from/to pair and a number. Depending on the caller, mUnitDiff holds a unit
	 * difference (getUnitDiffs), a unit count (getOwnedTerritoryUnitCounts), or zero with mTo null
	 * (getTerritoriesWithEnemyNeighbors).
	 */
	public static class UnitDiff {		
		public UnitDiff() {
			
		}
		public UnitDiff(String territory, String neighbor, int unitDiff) {
			this.mFrom 	 	= territory;
			this.mTo   		= neighbor;
			this.mUnitDiff  = unitDiff;
		}
		
		/**
		 * attack option comparator.  descending order by unit count.
		 */
		public static Comparator<UnitDiff> getAttackOptionComparator() {
			// Compares with explicit branches rather than subtraction, so extreme values cannot
			// overflow. The larger mUnitDiff sorts first: diffs 2, 5, 3 sort to 5, 3, 2, and equal
			// values compare as 0.
			return new Comparator<UnitDiff>() {
				public int compare(UnitDiff one, UnitDiff two) {
					if ( one.mUnitDiff > two.mUnitDiff ) {
						return -1; 
					} else if ( one.mUnitDiff < two.mUnitDiff ) {
						return 1; 
					}
					return 0; 
				}
			};
		}
		public String toString() {
			return mFrom + " -> " + mTo + ", " + mUnitDiff;	
		}
		public String mFrom;
		public String mTo;
		public int    mUnitDiff; 
	}
	
	/**
	 * 
	 * @param board
	 * @param player
	 * @param territoryName
	 * @return path to territory with longest chain of consecutive enemy units.
	 */
	public List<String> getPathToLongestEnemyChain(SellaVex board, final String player, final Territory territoryName, boolean debug) {
		// The seed node is the root of the path tree, so a non-empty result starts with the
		// starting territory. The list stays empty if no neighbor in the same continent is held by
		// someone else, because a depth of 0 never passes the length test.
		final PathNode<Territory> seed = new PathNode<Territory>();
		seed.setData(territoryName);
		List<String> allPaths = new ArrayList<String>();
		getPathToLongestEnemyChain(board, player, board.getTerritoryParentContinent(territoryName.getName()), seed, allPaths, 0, debug);
		return allPaths;
	}	
	
	/**
	 * Depth-first over every simple path. A neighbor is followed only if it lies in the same
	 * continent, is not owned by player and is not already an ancestor of seed. numEnemyUnits
	 * counts the territories entered so far, not units. No visited set is shared across branches,
	 * so the number of paths explored grows quickly in densely connected continents.
	 */
	private void getPathToLongestEnemyChain(SellaVex board, final String player, final Continent continent, final PathNode<Territory> seed, List<String> allPaths, int numEnemyUnits, boolean debug) { 
		for (String neighbor : seed.getData().getNeighbors()) {
			final Continent neighborParentContinent = board.getTerritoryParentContinent(neighbor);
			if (continent.getName().equals(neighborParentContinent.getName())) {
				Territory neighborTerritory = board.getTerritory(neighbor);
				if (!player.equals(getOwner(board, neighborTerritory.getName()))) {
					if (isTerritoryUsedInPath(neighborTerritory, seed) == false) {
						PathNode<Territory> child = new PathNode<Territory>();
						child.setParent(seed);
						child.setData(neighborTerritory);
						seed.addChild(child);						
						getPathToLongestEnemyChain(board, player, continent, child, allPaths, numEnemyUnits+1, debug);		
					} else {
						// A chain that runs back into a territory already on this path ends here;
						// it replaces the best path only when its depth beats the depth of the
						// best path kept so far.
						if (numEnemyUnits > Math.max(allPaths.size() - 1, 0)) {
							// buildLongestPathPath clears and refills the same list object it was
							// given. The caller's list therefore sees the new path, even though
							// only this frame's parameter is reassigned.
							allPaths = buildLongestPathPath(seed, allPaths);
						}
					}
				} else {
					// A neighbor owned by player ends the chain; the path to seed is kept if
					// seed's depth exceeds the depth of the path held so far.
					if (numEnemyUnits > Math.max(allPaths.size() - 1, 0)) {
						allPaths = buildLongestPathPath(seed, allPaths);		
					}
				}
			} else {
				// A neighbor in another continent also ends the chain, with the same depth test.
				if (numEnemyUnits > Math.max(allPaths.size() - 1, 0)) {
					allPaths = buildLongestPathPath(seed, allPaths);		
				}
			}
		}
	}
	
	
	
	/**
	 * Rebuilds allPaths as the names from the tree root down to seed by prepending each ancestor.
	 * For root A with child B and grandchild C, a seed of C gives [A, B, C].
	 */
	private List<String> buildLongestPathPath(PathNode<Territory> seed, List<String> allPaths) {
		allPaths.clear();
		allPaths.add(seed.getData().getName());
		PathNode<Territory> parent = seed.getParent();
		while (parent != null) {
			allPaths.add(0, parent.getData().getName());
			parent = parent.getParent();
		}
		return allPaths;
	}
	
	/**
	 * Walks the parent links from seed to the root comparing names. It checks only the current
	 * branch, not territories reached on other branches.
	 */
	private boolean isTerritoryUsedInPath(Territory neighborTerritory, final PathNode<Territory> seed) {
		if (seed.getData().getName().equals(neighborTerritory.getName())) {
			return true;
		}
		if (seed.getParent() != null) {
			return isTerritoryUsedInPath(neighborTerritory, seed.getParent());
		}
		return false;
	}
	
	/**
	 * Scans every continent's territory map, so the result covers the whole board.
	 */
	public Map<String, Territory> getTerritoriesOwned(SellaVex board, String player) {
		Map<String, Territory> result = new HashMap<String, Territory>();
		for (Map.Entry<String, Continent> e : board.getContinents().entrySet()) {
			Continent c = e.getValue();
			for (Map.Entry<String, Territory> t : c.getTerritories().entrySet() ) {
				int idx  = board.getTerritoryIndex(t.getValue().getName());
				if (mOwners[idx].equals(player)) {
					result.put(t.getValue().getName(), t.getValue());
				}
			}
		}
		return result;		
	}
	
	/**
	 * Flood fill across the territories owned by player that connect to territory. Putting 0 into
	 * result before visiting neighbors marks territory as visited, so a cycle of owned territories
	 * stops instead of recursing forever. The final stored value is the sum of unit counts on
	 * neighbors not owned by player, not a count of edges: a territory beside enemies holding 3
	 * and 2 units ends with 5. The starting territory is included whatever its owner.
	 */
	@SuppressWarnings("all")
	private void getTerritoriesWithUnfriendlyEdges(SellaVex board, final String player, final String territory, Map<String, Integer> result) {
		int numUnfriendlyEdges = 0; 
		result.put(territory, numUnfriendlyEdges);
		for (String neighbor : board.getTerritory(territory).getNeighbors()) {
			final int neighborIdx = board.getTerritoryIndexMapping().get(neighbor);
			if (!mOwners[neighborIdx].equals(player)) {
				numUnfriendlyEdges += mUnitCounts[neighborIdx];
			} else {
				if (!result.containsKey(neighbor)) {
					getTerritoriesWithUnfriendlyEdges(board, player, neighbor, result);
				}
			}
		}
		result.put(territory, numUnfriendlyEdges);
	}
	
	
	/**
	 * One entry per reached territory, keyed by name; an entry of 0 has no neighbor held by
	 * another owner.
	 */
	public Map<String, Integer> getTerritoriesWithUnfriendlyEdges(SellaVex board, String player, String territory) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		getTerritoriesWithUnfriendlyEdges(board, player, territory, result);
		return result;
	}
	
	/**
	 * Returns all territories owned by player in a particular continent.
	 * @param board
	 * @param player
	 * @param continentName
	 * @return
	 */
	public Map<String, Territory> getTerritoriesOwned(SellaVex board, String player, String continentName) {
		Map<String, Territory> result = new HashMap<String, Territory>();
		Continent continent = board.getContinent(continentName);
		for (Map.Entry<String, Territory> t : continent.getTerritories().entrySet() ) {
			int idx  = board.getTerritoryIndex(t.getValue().getName());
			if (mOwners[idx].equals(player)) {
				result.put(t.getValue().getName(), t.getValue());
			}
		}
		return result;		
	}
	
	/**
	 * Starting max at -1 lets an owned territory with zero units be chosen. The result is null
	 * when player owns nothing in the continent. On ties the first territory in the map's
	 * iteration order is kept, since only a strictly larger count replaces it.
	 */
	public Territory getTerritoryWithMostUnits(SellaVex board, String player, String continentName) {
		Territory result = null; 
		int max = -1;
		Continent continent = board.getContinent(continentName);
		for (Map.Entry<String, Territory> t : continent.getTerritories().entrySet() ) {
			if (player.equals(getOwner(board, t.getValue().getName()))) {
				int numUnitsThisTerritory = getNumUnitsAtTerritory(board, t.getValue().getName());
				if (numUnitsThisTerritory > max) {
					max = numUnitsThisTerritory;
					result = t.getValue();
				}
			}
		}
		return result;	
	}

	/**
	 * Scans the arrays directly, treating position x as the territory named
	 * getTerritoriesAlpha()[x]. Because max and idxMax both start at 0, a player who owns nothing,
	 * or whose territories all hold 0 units, gets the territory at position 0 whoever owns it.
	 */
	public Territory getTerritoryWithMostUnits(SellaVex board, String player) {
		int max = 0;
		int idxMax = 0;
		for (int x = 0; x < mOwners.length; ++x) {
			if (mOwners[x].equals(player)) {
				if (mUnitCounts[x] > max) {
					max    = mUnitCounts[x];
					idxMax = x;
				}
			}
		}	
		return board.getTerritory(board.getTerritoriesAlpha()[idxMax]);
	}
	
	/**
	 * These return the internal arrays themselves, so writes through them change this object.
	 */
	public String[] getOwners() {return mOwners;}
	public int[]    getUnitCounts() {return mUnitCounts;}
	
	/**
	 * Builds new arrays, so later changes to one object's slots do not show in the other. The
	 * unit-count loop runs to mOwners.length, so it relies on both arrays in ts having the same
	 * length.
	 */
	public TerritoryStates(TerritoryStates ts) {
		this.mOwners      = new String[ts.getOwners().length];
		for (int x = 0; x < mOwners.length; ++x) {
			mOwners[x] = ts.getOwners()[x];
		}
		this.mUnitCounts = new int[ts.getUnitCounts().length];
		for (int x = 0; x < mOwners.length; ++x) {
			mUnitCounts[x] = ts.getUnitCounts()[x];
		}
	}
	
	
	
	
	/**
	 * Reads the layout written by toJson. Each array takes its length from its own JSON array, so
	 * position x in both must describe the territory the board indexes at x.
	 */
	public TerritoryStates(JsonObject root) throws JsonException {
		JsonArray jsonOwners = root.getJsonArray("owners");
		mOwners = new String[jsonOwners.length()];
		for (int x = 0; x < mOwners.length; ++x) {
			mOwners[x] = jsonOwners.getString(x);
		}
		
		JsonArray jsonUnitCounts = root.getJsonArray("unit-counts");
		mUnitCounts = new int[jsonUnitCounts.length()];
		for (int x = 0; x < mUnitCounts.length; ++x) {
			mUnitCounts[x] = jsonUnitCounts.getInt(x);
		}
	}
	
	/**
	 * Sizes both arrays to the board's territory count and leaves every slot unowned with 0 units.
	 * Owners must be set, for example through assignTerritory, before using methods that call
	 * equals on an owner slot.
	 */
	public TerritoryStates(SellaVex board) {
		final String[] territories = board.getTerritoriesAlpha();
		this.mOwners      = new String[territories.length];
		this.mUnitCounts  = new int[territories.length];
		for (int x = 0; x < mOwners.length; ++x) {
			mOwners[x] = null;
			mUnitCounts[x] = 0;
		}
	}
	
	/**
	 * returns all paths through territories not owned by the player that lead
	 * from the territory into a neighboring continent.
	 * @param board
	 * @param player
	 * @param territoryName
	 * @return
	 */
	public List<List<Territory>> getPathsToNeighboringContinents(SellaVex board, final String player, final Territory territoryName, final Set<String> continentNames, boolean debug) {
		// This search shares one visited set across the whole traversal, so each territory is
		// entered once. A foreign territory reachable by two routes yields only the route found
		// first. Each path starts with the given territory and ends at the first territory reached
		// outside its continent; a null continentNames accepts any other continent.
		if (debug) {
			System.out.println("Ok doing RECURSION.... seed = " + territoryName.getName() + "...");
		}
		final PathNode<Territory> seed = new PathNode<Territory>();
		seed.setData(territoryName);
		Set<String> continentsVisited = new HashSet<String>();
		List<List<Territory>> allPaths = new ArrayList<List<Territory>>();
		getPathsToNeighboringContinents(board, player, seed, board.getTerritoryParentContinent(territoryName.getName()).getName(), continentsVisited, allPaths, continentNames, 0, debug);
		// The tree wraps the nodes the search already linked; it is read only by the debug print
		// below.
		final PathTree<Territory> tree = new PathTree<Territory>();
		tree.setRootElement(seed);
		if (debug) {
			System.err.println(tree.toString());
		}
		return allPaths;
	}
	
	/**
	 * whenever we visit a territory, we mark it as visited.
	 * territories owned by the player are not visited; once a territory of
	 * another continent is reached, the path to it is recorded.
	 * 
	 * @param board
	 * @param player
	 * @param seed  starting territory
	 * @param continentsVisited territories already visited (no loops)
	 */
	@SuppressWarnings("all")
	private void getPathsToNeighboringContinents(SellaVex board, final String player, final PathNode<Territory> seed, String originContinentName, 
			                                     Set<String> continentsVisited, List<List<Territory>> allPaths, final Set<String> continentNames, int indent, boolean debug) { 
		// A seed outside the origin continent is a leaf. Its path is recorded when continentNames
		// allows its continent, and its neighbors are not explored, so paths never pass through a
		// foreign continent. Inside the origin continent, each unvisited neighbor not owned by
		// player becomes a child node and is searched. A neighbor owned by player is marked
		// visited without being entered.
		final String prefix = indent(indent);
		if (debug) {
			System.out.println(indent(indent) + "Working on: " + seed.getData().getName() + "...");
		}
		// Marking on entry, before any neighbor is examined, stops the search from returning to
		// seed along a cycle.
		continentsVisited.add(seed.getData().getName());

		String seedContinentName = board.getTerritoryParentContinent(seed.getData().getName()).getName();
		if (!seedContinentName.equals(originContinentName)) {
			if (continentNames == null || continentNames.contains(seedContinentName)) {
				// we are a different continent, build the path by climbing our parents until we get seed 
				if (debug) {
					System.out.println(prefix + "we a diff continent, building path!");
				}
				// Prepending each ancestor yields root-first order: origin A, enemy B and foreign
				// C give [A, B, C].
				List<Territory> result = new ArrayList<Territory>();
				result.add(seed.getData());
				PathNode<Territory> parent = seed.getParent();
				while (parent != null) {
					result.add(0, parent.getData());
					parent = parent.getParent();
				}
				allPaths.add(result);
			}
		} else {
			// same continent, keep iterating 
			for (String neighbor : seed.getData().getNeighbors()) {
				if (debug) {
					System.out.print(indent(indent) 	   + "looking at neighbor " + neighbor + ", ");
				}
				if (!continentsVisited.contains(neighbor)) {
					if (debug) {
						System.out.print("haven't visited, ");
					}
					Territory neighborTerritory = board.getTerritory(neighbor);
					if (!player.equals(getOwner(board, neighbor))) {
						if (debug) {
							System.out.print("we don't own this territory, we'll visit!\n");
						}
						PathNode<Territory> child = new PathNode<Territory>();
						child.setParent(seed);
						child.setData(neighborTerritory);
						seed.addChild(child);
						getPathsToNeighboringContinents(board, player, child, originContinentName, continentsVisited, allPaths, continentNames, indent+1, debug);
					} else {
						if (debug) {
							System.out.print("we own this territory, won't visit.\n");
						}
						// Once player's own territory is in the visited set, later neighbors skip
						// it at the visited check without looking up its owner again.
						continentsVisited.add(neighbor);
					}
				} else {
					if (debug) {
						System.out.print("already visited, won't visit again.\n");
					}
				}
			}
		}
		
	}	
	
	/**
	 * Returns indent spaces for the debug output; 0 gives an empty string.
	 */
	private String indent(int indent) {
		StringBuilder result = new StringBuilder(indent);
		for (int x = 0; x < indent; ++x) {
			result.append(" ");
		}
		return result.toString();
	}
	
	/**
	 * Writes both arrays by position under the keys the JSON constructor reads, so a round trip
	 * keeps the territory order.
	 */
	public JsonObject toJson() throws JsonException {
		JsonArray owners = new JsonArray();
		for (int x = 0; x < mOwners.length; ++x) {
			owners.put(x, mOwners[x]);
		}
		
		JsonArray unitCounts = new JsonArray();
		for (int x = 0; x < mUnitCounts.length; ++x) {
			unitCounts.put(x, mUnitCounts[x]);
		}
		
		JsonObject result = new JsonObject();
		result.put("owners", owners);
		result.put("unit-counts", unitCounts);
		return result;
	}
	
	public void assignTerritory(SellaVex board, String player, String territoryName) {
		// Overwrites any previous owner and count, starting the territory at one unit.
		final int idx = board.getTerritoryIndex(territoryName);
		mOwners[idx] = player;
		mUnitCounts[idx] = 1;
	}
		
	public TerritoryState createTerritoryState(SellaVex board, String territoryName) {
		final int idx = board.getTerritoryIndexMapping().get(territoryName);
		return new TerritoryState(territoryName, mOwners[idx], mUnitCounts[idx]);
	}
	
	/**
	 * Replaces owner and count outright, unlike placeUnit and moveUnits, which add to the existing
	 * count.
	 */
	public void setTerritoryOwnerAndUnitCount(SellaVex board, String player, String territoryName, int unitCount) {
		int idx = board.getTerritoryIndexMapping().get(territoryName);
		mOwners[idx] = player;
		mUnitCounts[idx] = unitCount;
	}
	
	
	/**
	 * returns the unit count *at* this territory.
	 * 
	 * @param board
	 * @param territoryName
	 * @return
	 */
	public int getNumUnitsAtTerritory(SellaVex board, String territoryName) {
		int idx = board.getTerritoryIndexMapping().get(territoryName).intValue();
		return mUnitCounts[idx];
	}
	
	public int getNumTerritoriesForPlayer(String player) {
		int result = 0;
		for (int x = 0; x < mOwners.length; ++x) {
			if (mOwners[x].equals(player)) {
				++result;
			}
		}
		return result;
	}
	
	public int getNumUnitsForPlayer(String player) {
		int result = 0;
		for (int x = 0; x < mOwners.length; ++x) {
			if (mOwners[x].equals(player)) {
				result += mUnitCounts[x];
			}
		}
		return result;
	}
	
	/**
	 * Groups the whole board by owner; a null owner becomes its own key, since HashMap accepts
	 * null. For owners [a, b, a] with counts [2, 3, 4], the result is {a=6, b=3}.
	 */
	public Map<String, Integer> getNumUnitsForPlayers() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (int x = 0; x < mOwners.length; ++x) {
			Integer cur = result.get(mOwners[x]);
			if (cur == null) {
				cur = new Integer(0);
			}
			result.put(mOwners[x], new Integer(cur.intValue()+mUnitCounts[x]));
		}
		return result;
	}
	
	/**
	 * informs us if these neighbors are friendly to the player
	 * @param board
	 * @param player
	 * @param neighbors
	 * @return
	 */
	public boolean getAreNeighborsFriendly(SellaVex board, String player, String territoryName, Set<String> neighbors) {
		// An empty neighbor set gives true. The loop stops at the first neighbor owned by someone
		// else.
		boolean result = true;
		for (String neighbor : neighbors) {
			final int neighborIdx = board.getTerritoryIndex(neighbor);
			if (!mOwners[neighborIdx].equals(player)) {
				result = false;
				break;
			}
		}
		return result;	
	}
	
	/**
	 * returns all neighbors owned by the player
	 * @param board
	 * @param player
	 * @param territory
	 * @return
	 */
	public Set<String> getOwnedNeighbors(SellaVex board, String player, Territory territory) {
		Set<String> result = new HashSet<String>();
		for (String neighbor : territory.getNeighbors()) {
			if (getOwner(board, neighbor).equals(player)) {
				result.add(neighbor);
			}
		}
		return result;
	}
	
	/**
	 * 
	 * returns total number of enemy units in all these neighbors.
	 * 
	 * @param board
	 * @param player
	 * @param territoryName
	 * @param neighbors
	 * @return
	 */
	public int getNumEnemyUnitsNeighbors(SellaVex board, String player, String territoryName, Set<String> neighbors) {
		// Example: neighbors holding 4 units for one enemy, 2 for player and 3 for another enemy
		// give 7.
		int result = 0;
		for (String neighbor : neighbors) {
			final int neighborIdx = board.getTerritoryIndex(neighbor);
			if (!mOwners[neighborIdx].equals(player)) {
				result += mUnitCounts[neighborIdx];
			}
		}
		return result;
	}

	public Set<String> getMutualNeighbor(SellaVex board, String player, List<Territory> territories) {
		// Exactly two territories are required. A result entry is a neighbor of the first
		// territory, owned by player, that is also listed among the second territory's neighbors.
		if (territories.size() != 2) {
			throw new IllegalArgumentException("mutual neighbor size != 2, " + territories.size());
		}
		final Set<String> 	result 	   = new HashSet<String>();
		final Territory firstTerritory = territories.get(0);
		for (String neighbor : firstTerritory.getNeighbors()) {
			if (getOwner(board, neighbor).equals(player)) {
				boolean isMutual = true; 
				for (int x = 1; x < territories.size(); ++x) {
					if (!territories.get(x).getNeighbors().contains(neighbor)) {
						isMutual = false;
						break;
					}
				}
				if (isMutual) {
					result.add(neighbor);
				}
			}
		}
		return result;
	}
	
	/**
	 * returns all the owned territories that have unfriendly neighbors
	 * 
	 * @param board
	 * @param player
	 * @return
	 */
	public List<UnitDiff> getTerritoriesWithEnemyNeighbors(SellaVex board, String player) {
		// Each entry names an owned territory in mFrom, with mTo null and mUnitDiff 0, so the list
		// carries names only. Its order follows the maps' iteration order.
		List<UnitDiff> result = new ArrayList<UnitDiff>();
		for (Map.Entry<String, Continent> e : board.getContinents().entrySet()) {
			Continent c = e.getValue();
			for (Map.Entry<String, Territory> t : c.getTerritories().entrySet() ) {
				if (player.equals(getOwner(board, t.getValue().getName()))) {
					boolean hasUnfriendly = false;
					for (String neighbor : t.getValue().getNeighbors()) {
						if (!player.equals(getOwner(board, neighbor))) {
							hasUnfriendly = true;
							break;
						}
					}
					if (hasUnfriendly) {
						result.add(new UnitDiff(t.getValue().getName(), null, 0));
					}
				}
			}
		}
		return result;		
	}
	
	/**
	 * returns the owned territory in the continent with the most units
	 * among those that have unfriendly neighbors
	 * @param board
	 * @param player
	 * @return
	 */
	public Territory getTerritoryWithMostUnitsThatHasEnemyNeighbors(SellaVex board, String player, String continentName) {
		// MIN_VALUE lets any count qualify. The result is null when no owned territory in the
		// continent touches another owner, and ties keep the first one found.
		int max     = Integer.MIN_VALUE;
		Territory result  = null;
		for (Map.Entry<String, Territory> t : board.getContinent(continentName).getTerritories().entrySet() ) {
			if (player.equals(getOwner(board, t.getValue().getName()))) {
				boolean hasEnemy = false;
				for (String neighbor : t.getValue().getNeighbors()) {
					if (!player.equals(getOwner(board, neighbor))) {
						hasEnemy = true;
						break;
					}
				}
				if (hasEnemy) {
					final int numUnits = getNumUnitsAtTerritory(board, t.getValue().getName());
					if (numUnits > max ) {
						max = numUnits;
						result = t.getValue();
					}
				}
			}
		}
		return result;		
	}
	

	
	/**
	 * 
	 * @param board
	 * @param player
	 * @param territoryName
	 * @return the continent of a neighbor in another continent that is fully
	 * owned by player, where that neighbor's synonymous territory is this
	 * territory; null if there is none.
	 */
	public Continent getIsTerritorySynonmyousGuardForAnyone(SellaVex board, String player, Territory territoryName) {
		Continent result;

		// Checks each neighbor in a different continent. When player holds every territory there,
		// and the board names this territory as that neighbor's synonymous territory, the
		// neighbor's continent is returned at once, so the first match in neighbor order wins.
		final Continent thisTerritoriesContinent = board.getTerritoryParentContinent(territoryName.getName());
		for (String neighbor : territoryName.getNeighbors()) {
			final Continent neighborsContinent = board.getTerritoryParentContinent(neighbor);
			if (!neighborsContinent.getName().equals(thisTerritoriesContinent.getName())) {
				if (getNumTerritoriesLeftToConquerInContinent(board, player, neighborsContinent.getName()) == 0) {
					String neighborSynonmyous = board.getSynonymousTerritory(neighbor);	
					if ( neighborSynonmyous != null && neighborSynonmyous.equals(territoryName.getName())) {
						result = neighborsContinent;
						return result;
					}
				}
			}
		}
		return null;		
	}
	
	/**
	 * 
	 * @param board
	 * @param player
	 * @param territory
	 * @param other
	 * @return
	 */
	public boolean getIsTerritorySynonymous(SellaVex board, String player, Territory territory, Territory other) {
		// Checks one direction only: territory's synonymous territory must be other. A null from
		// the board gives false.
		boolean result = false;
		final String synonymousTerritory = board.getSynonymousTerritory(territory.getName());
		if (null != synonymousTerritory) {
			result = synonymousTerritory.equals(other.getName());
		}
		return result;	
	}
	
	/**
	 * returns whether the territory is owned by the player and has unfriendly neighbors
	 * @param board
	 * @param player
	 * @return
	 */
	public boolean getIsTerritoryOwnedByAndHasEnemyNeighbors(SellaVex board, String player, Territory t) {
		boolean result 	 = false;
		// Calling equals on player rather than on the owner keeps this working for unassigned
		// territories.
		if (player.equals(getOwner(board, t.getName()))) {
			boolean hasEnemy = false;
			for (String neighbor : t.getNeighbors()) {
				if (!player.equals(getOwner(board, neighbor))) {
					hasEnemy = true;
					break;
				}
			}
			if (hasEnemy) {
				result = true;
			}
		}
		return result;		
	}
	
	
	/**
	 * gets the territories in the continent not owned by the player
	 * @param continentName
	 */
	public Map<String, Territory> getTerritoriesLeftToConquerInContinent(SellaVex board, String player, String continentName) {
		// Yields the same entries as getTerritoriesUnowned. An empty map means player holds the
		// whole continent.
		Map<String, Territory> result = new HashMap<String, Territory>();
		for (Map.Entry<String, Territory> t : board.getContinent(continentName).getTerritories().entrySet()) {
			int idx = board.getTerritoryIndex(t.getValue().getName());
			if (!mOwners[idx].equals(player)) {
				result.put(t.getValue().getName(), t.getValue());
			}
		}
		return result;
	}
	
	/**
	 * Returns all territories not owned by player in a particular continent.
	 * @param board
	 * @param player
	 * @param continentName
	 * @return
	 */
	public Map<String, Territory> getTerritoriesUnowned(SellaVex board, String player, String continentName) {
		Map<String, Territory> result = new HashMap<String, Territory>();
		Continent continent = board.getContinent(continentName);
		for (Map.Entry<String, Territory> t : continent.getTerritories().entrySet() ) {
			int idx  = board.getTerritoryIndex(t.getValue().getName());
			if (!mOwners[idx].equals(player)) {
				result.put(t.getValue().getName(), t.getValue());
			}
		}
		return result;		
	}
	
	/**
	 * gets the number of territories in the continent not owned by the player
	 * @param continentName
	 */
	public int getNumTerritoriesLeftToConquerInContinent(SellaVex board, String player, String continentName) {
		// A result of 0 means player owns every territory of the continent.
		// getIsTerritorySynonmyousGuardForAnyone and getEnemyNeighborOfOwnedContinent use this as
		// their test for a fully held continent.
		int numFound = 0;
		for (Map.Entry<String, Territory> t : board.getContinent(continentName).getTerritories().entrySet()) {
			int idx = board.getTerritoryIndex(t.getValue().getName());
			if (!mOwners[idx].equals(player)) {
				++numFound;
			}
		}
		return numFound;		
	}
	
	/**
	 * gets, for each continent, the number of territories not owned by the player
	 */
	public Map<String, Integer> getNumTerritoriesLeftToConquerInContinents(SellaVex board, String player) {
		// Keyed by the board's continent keys; a continent with no territories maps to 0.
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (Map.Entry<String, Continent> e : board.getContinents().entrySet()) {
			int numRemaining = 0;
			final Continent c = e.getValue();
			for (Map.Entry<String, Territory> t : c.getTerritories().entrySet()) {
				int idx = board.getTerritoryIndex(t.getValue().getName());
				if (!mOwners[idx].equals(player)) {
					++numRemaining;
				}
			}
			result.put(e.getKey(), new Integer(numRemaining));
		}
		return result;
	}
	
	/**
	 * @param board
	 * @param territoryName
	 * @return the owner of the specified territory, or null if the territory is unowned.
	 */
	public String getOwner(SellaVex board, String territoryName) {
		// Returns the raw slot, which is null until an owner is assigned.
		final int idx = board.getTerritoryIndex(territoryName);
		return mOwners[idx];
	}
	
	/**
	 * Only ownership changes; unit counts on the reassigned territories stay as they were.
	 */
	public void userLeave(String oldPlayerName, String neutralPlayerName) {
		for (int x = 0; x < mOwners.length; ++x) {
			if (mOwners[x].equals(oldPlayerName)) {
				mOwners[x] = neutralPlayerName;
			}
		}
	}
	
	public void moveUnits(SellaVex board, String source, String target, int numUnits) {
		int targetIdx = board.getTerritoryIndexMapping().get(target).intValue();
		int sourceIdx = board.getTerritoryIndexMapping().get(source).intValue();
		// Adds to target and subtracts from source with no floor, so callers must keep numUnits
		// within the source's count. When source equals target, the two steps cancel.
		mUnitCounts[targetIdx] += numUnits;
		mUnitCounts[sourceIdx] -= numUnits;
	}
	
	public void placeUnit(SellaVex board, String territoryName, int numUnits) {
		int idx = board.getTerritoryIndexMapping().get(territoryName).intValue(); 
		mUnitCounts[idx] += numUnits;
	}
	
	/**
	 * get the fraction of territories in this continent that the player owns. 
	 * @param board
	 * @param continent
	 * @param player
	 * @return
	 */
	@SuppressWarnings("all")
	public float getPercentageContinentOwnedBy(SellaVex board, Continent continent, String player) {
		// Example: 3 owned out of 4 gives 0.75. A continent with no territories divides 0 by 0 in
		// float arithmetic and gives NaN rather than throwing.
		final int numCountryies = continent.getTerritories().size();
		int numPossessed        = 0;
		for (Map.Entry<String, Territory> t : continent.getTerritories().entrySet()) { 
			final int idx = board.getTerritoryIndexMapping().get(t.getValue().getName());
			if (mOwners[idx].equals(player)) {
				++numPossessed;
			}
		}
		return (float)(numPossessed) / numCountryies;		
	}
	
	
	public List<UnitDiff> getUnitDiffs(SellaVex board, TerritoryStates original, String player, List<Territory> territories, final int minThreshold) {
		// Reads owners and counts from original, not from this object. For each territory t and
		// each neighbor owned by player, diff is the neighbor's units minus t's. With 7 and 3 the
		// diff is 4, which is kept when minThreshold is 4 or less and recorded as neighbor -> t.
		// Sorting with getAttackOptionComparator then puts the largest advantage first.
		List<UnitDiff> result = new ArrayList<UnitDiff>();	
		for (Territory t : territories) {
			int currentNum = original.getNumUnitsAtTerritory(board, t.getName());
			for (String neighbor : t.getNeighbors()) {
				if (player.equals(original.getOwner(board, neighbor))) {
					int num = original.getNumUnitsAtTerritory(board, neighbor);
					int diff = num - currentNum;
					if (diff >= minThreshold) {
						result.add(new UnitDiff(neighbor, t.getName(), diff));
					}
				}
			}
		}
		return result;
	}
	
	public List<UnitDiff> getOwnedTerritoryUnitCounts(SellaVex board, String player) {
		List<UnitDiff> result = new ArrayList<UnitDiff>();
		for (int x = 0; x < mOwners.length; ++x) {
			if (mOwners[x].equals(player)) {
				// Position x is taken as getTerritoriesAlpha()[x], and the territory's unit count
				// goes into mUnitDiff.
				result.add(new UnitDiff(board.getTerritoriesAlpha()[x], null, mUnitCounts[x]));
			}
		}
		return result;
	}
	
	public Map<String, Territory> getOwnedTerritoriesOfSet(SellaVex board, String player, Map<String, Territory> territories) {
		Map<String, Territory> possession = new HashMap<String, Territory>();
		for (Map.Entry<String, Territory> t : territories.entrySet()) {
			if (getOwner(board, t.getValue().getName()).equals(player)) {
				possession.put(t.getValue().getName(), t.getValue());
			}
		}
		return possession;
	}
	
	/**
	 * gets all the continents that are full owned by the player
	 * @return
	 */
	public List<Continent.ContinentDescriptor> getContinentsOwnedBy(SellaVex board, String player) {
		final List<Continent.ContinentDescriptor> result = new ArrayList<Continent.ContinentDescriptor>();
		
		for (Map.Entry<String, Continent> e : board.getContinents().entrySet()) {
			Continent c = e.getValue();
			int numTerritoriesInPossession = 0;
			for (Map.Entry<String, Territory> t : c.getTerritories().entrySet()) {
				int idx = board.getTerritoryIndex(t.getValue().getName());
				if (mOwners[idx].equals(player)) {
					++numTerritoriesInPossession;
				}
			}
			// A continent with no territories passes this test, since 0 equals its size.
			if (numTerritoriesInPossession == c.getTerritories().size()) {
				result.add( c.toContinentDescriptor() );
			}
		}
		return result;
	}
	/**
	 * gets all the continents that are full owned by the player
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Continent> getContinentsOwned(SellaVex board, String player) {
		final Map<String, Continent> result = new HashMap<String, Continent>();
		
		for (Map.Entry<String, Continent> e : board.getContinents().entrySet()) {
			Continent c = e.getValue();
			int numTerritoriesInPossession = 0;
			for (Map.Entry<String, Territory> t : c.getTerritories().entrySet()) {
				int idx = board.getTerritoryIndex(t.getValue().getName());
				if (mOwners[idx].equals(player)) {
					++numTerritoriesInPossession;
				}
			}
			if (numTerritoriesInPossession == c.getTerritories().size()) {
				// Unlike getContinentsOwnedBy, this keeps the Continent objects keyed by the
				// board's continent key instead of descriptors.
				result.put(e.getKey(), e.getValue());
			}
		}
		return result;
	}
	
	/**
	 * Returns the first neighbor, in neighbor order, that is held by someone other than player and
	 * whose owner holds every territory of that neighbor's continent. Returns null when none
	 * qualifies.
	 */
	public String getEnemyNeighborOfOwnedContinent(SellaVex board, String player, Territory fromTerritory) {
		String result = null;
		for (String neighbor : fromTerritory.getNeighbors()) {
			String owner = getOwner(board, neighbor);
			if (!player.equals(owner)) {
				if (getNumTerritoriesLeftToConquerInContinent(board, owner, board.getTerritoryParentContinent(neighbor).getName()) == 0) {
					result = neighbor;
					break;
				}
			}
		}
		return result;
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		for (int x = 0; x < mOwners.length; ++x) {
			result.append("{ ");
			result.append(mOwners[x]);
			result.append(", ");
			result.append(mUnitCounts[x]);
			result.append("}, ");
		}
		// Removes the trailing ", " after the last entry, so two slots print as "{ a, 2}, { b,
		// 3}". With no slots the builder is empty and nothing is removed.
		if (result.length() > 1) {
			result.delete(result.length()-2, result.length());
		}
		return result.toString();
	}
	/**
	 * Parallel arrays: slot x of each describes the same territory, at the index the board assigns
	 * its name. A null owner marks an unassigned territory.
	 */
	private String[] mOwners;
	private int[]	   mUnitCounts;
	
}
