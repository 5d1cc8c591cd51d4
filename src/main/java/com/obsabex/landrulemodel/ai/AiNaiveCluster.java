/*
 * Plays a territory-conquest board game as a computer player. handleTurnState takes each turn
 * state, picks the matching private handler by runtime type, and returns the decision that handler
 * builds from the map and the current territory states. Two fields link the handlers across calls
 * and are saved by toJson. mAttackedAndWonOnceThisRound is cleared by handleTurnStatePlaceUnits,
 * set by handleTurnStateAttackVictoryLeaveBehind, and read by handleTurnStateAttack to raise its
 * bar. mAttackPathOptionState is a queue of territory chains that placement or attack fills and
 * later attacks walk one hop at a time. The placement, attack and move handlers rank continents by
 * how few territories are left to take, and act on the first continent that yields a usable
 * choice.
 */
package com.obsabex.landrulemodel.ai;

import com.obsabex.landrulemodel.types.Continent;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.Territory;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.UserState;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

/**
 * Ai supplies the name, the base JSON fields and mUsername, which every handler here compares
 * against territory owners. This class adds only the per-round flags, the saved attack chains and
 * the decision rules. Any new field that must survive a save has to be written in toJson and read
 * back in the JSON constructor.
 */
public class AiNaiveCluster extends Ai
{
    private static final String TAG = "AiNaiveCluster";

    /**
     * Pairs a count of enemy units bordering a territory with its chokepoint rating; these are the
     * two keys ordered by getTerritoryPlacementWithinContinentComparator.
     */
    private static class TerritoryInfo
    {
        private int mNumUnitsEnemyBordering;
        private int mChokepointRating;
    }

    /**
     * Gates every trace line sent to standard error. It starts false, has no setter here and is
     * not written by toJson, so a player restored from JSON or copied starts with tracing off. The
     * one message printed without this check is the game-start "did not place all units" warning.
     */
    private boolean mDebug = false;

    /**
     * A fresh generator is made in each constructor and its state is never saved, so a restored or
     * copied player draws a different sequence. Only game-start placement rolls dice with it.
     */
    private Random mRandom;

    /**
     * Copied by the copy constructor and saved under "is-first-attack". The JSON constructor reads
     * it back with getBoolean, while the round flag beside it uses optBoolean.
     */
    private boolean mIsFirstAttack;
    /**
     * True once this player has won an attack since its last normal placement: the leave-behind
     * handler sets it and handleTurnStatePlaceUnits clears it. While it is true,
     * handleTurnStateAttack demands a larger lead from border and guard territories. It also skips
     * the simple fallback attacks on weakly held continents and the final map-wide scan for any
     * positive attack.
     */
    private boolean mAttackedAndWonOnceThisRound;

    /**
     * One candidate attack, from an owned territory into a neighbor held by someone else, scored
     * by mUnitDiff: the attacker's unit count minus the defender's. A fully owned continent's
     * border with 7 units facing 3 gives 4. Lists of these are sorted by getAttackOptionComparator
     * so the largest lead comes first.
     */
    private static class AttackOption
    {
        private String mFrom;
        private String mTo;
        private int mUnitDiff;

        public AttackOption(String from, String to, int unitDiff)
        {
            mFrom = from;
            mTo = to;
            mUnitDiff = unitDiff;
        }

        /**
         * Debug text such as "A -> B, 4", used only in trace output.
         */
        @Override
        public String toString()
        {
            return(mFrom + " -> " + mTo + ", " + mUnitDiff);
        }
    }

    /**
     * A route from one of our territories into a continent owned by the target player. mCost is
     * the total of units on every hop after the first. Placement sorts these cheapest first and
     * funds a route only when the units still to place cover its cost.
     */
    private static class AttackPathOption
    {
        private List<Territory> mPath;
        private int mCost;

        public AttackPathOption(int cost, List<Territory> path)
        {
            mCost = cost; mPath = path;
        }

        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder();
            b.append("Cost: "); b.append(mCost); b.append(",   ");
            for (Territory t : mPath)
            {
                b.append(t.getName()); b.append(", ");
            }
            // Drops the final trailing character of the name list before the text is returned.
            b.delete(b.length()-1, b.length());
            return (b.toString());
        }
    }

    /* The idea is that let's say there's a path of length 4. Then in the subsequent attack leave behind
     * we can keep track of the state on the paths until they are exhausted, and then continue with the
     *  usual attack-leave-behind. We need to remember the paths between when the player attacks and
     *   when they get asked to move units for victory. */
    private static class AttackPathOptionState
    {
        /**
         * Each inner list is a chain of territory names in attack order, so neighbouring entries
         * form one attack: the chain A, B, C means A attacks B, then B attacks C.
         */
        private List<List<String> > mPaths;
        private int mListIdx; // therefore mPaths.get(mListIdx) is the list we're at
        /**
         * Index, within the current chain, of the territory that attacks next. While a chain is
         * active it stays below that chain's last index, since the last name only ever receives an
         * attack.
         */
        private int mListInnerIdx;

        /**
         * Starts with no chains and both indexes at zero; callers add chains with addPath before
         * any pair is drawn.
         */
        public AttackPathOptionState()
        {
            mPaths = new ArrayList<List<String> >();
            mListIdx = 0;
            mListInnerIdx = 0;
        }

        /**
         * Chains are stored as the same list objects that were passed in, and are consumed in the
         * order they were added.
         */
        public void addPath(List<String> path)
        {
            mPaths.add(path);
        }

        /**
         * Writes the chains and both read positions so a saved game resumes mid-chain. The JSON
         * constructor reads back exactly the keys "paths", "list-idx" and "list-inner-idx".
         */
        public JsonObject toJson() throws JsonException
        {
            JsonArray allPathsArray = new JsonArray();
            for (List<String> list : mPaths)
            {
                JsonArray path = new JsonArray();
                for (String s : list)
                {
                    path.put(s);
                }
                allPathsArray.put(path);
            }

            JsonObject obj = new JsonObject();
            obj.put("paths", allPathsArray);
            obj.put("list-idx", mListIdx);
            obj.put("list-inner-idx", mListInnerIdx);

            return(obj);
        }

        /**
         * Rebuilds the chains in their saved order. The two index reads sit inside the chain loop,
         * so with an empty "paths" array they are never read and both keep their default of zero.
         */
        public AttackPathOptionState(JsonObject obj) throws JsonException
        {
            mPaths = new ArrayList<List<String> >();
            JsonArray allPathsArray = obj.getJsonArray("paths");
            for (int i = 0; i < allPathsArray.length(); ++i)
            {
                List<String> path = new ArrayList<String>();
                JsonArray pathArray = allPathsArray.getJsonArray(i);
                for (int j = 0; j < pathArray.length(); ++j)
                {
                    path.add(pathArray.getString(j));
                }
                mPaths.add(path);
                mListIdx = obj.getInt("list-idx");
                mListInnerIdx = obj.getInt("list-inner-idx");
            }
        }

        // returns a two element array of from/to territories, or null when all paths are exhausted
        public String[] getNextAttackPair()
        {
            // Returns null when every chain is used up, or when the current index sits on the last
            // name of its chain, which has no following territory to attack.
            if (mListIdx >= mPaths.size() || mListInnerIdx >= mPaths.get(mListIdx).size()-1)
            {
                return(null);
            }

            // Hands out the current hop and moves on. Take chains [A, B, C] and [D, E]. The first
            // call returns A->B, leaving the inner index at 1. The second returns B->C; the inner
            // index reaches 2, equal to size minus one, so the outer index moves to 1 and the
            // inner resets. The third returns D->E and moves the outer index to 2, and the fourth
            // returns null.
            String[] out = new String[2];
            out[0] = mPaths.get(mListIdx).get(mListInnerIdx);
            out[1] = mPaths.get(mListIdx).get(mListInnerIdx+1);
            ++mListInnerIdx;
            // The move to the next chain happens as soon as a chain's last hop is handed out, not
            // on the following call. So getIsFinishedTestForAttackLeaveBehind already reports true
            // while the final hop's attack is being resolved.
            if (mListInnerIdx == mPaths.get(mListIdx).size()-1)
            {
                ++mListIdx;
                mListInnerIdx = 0;
            }
            return(out);
        }

        /**
         * True once the outer index has passed the last chain. Because advancing is eager, this is
         * already true once the last hop is handed out. The leave-behind for that final capture
         * therefore uses the normal unit-splitting rules rather than moving everything forward.
         */
        public boolean getIsFinishedTestForAttackLeaveBehind()
        {
            return(mListIdx >= mPaths.size());
        }
    }

    /**
     * Null when no plan is queued. handleTurnStatePlaceUnits sets it to null at the start of
     * placement and may then build a new one from funded routes. handleTurnStateAttack creates
     * one, or appends a chain, after choosing a long enemy chain. toJson writes it only when it is
     * non-null.
     */
    private AttackPathOptionState mAttackPathOptionState;

    /**
     * Takes both round flags from copy but not its queued attack chains, so the copy starts with
     * mAttackPathOptionState null and its own generator.
     */
    public AiNaiveCluster(AiNaiveCluster copy)
    {
        super(copy);
        mRandom = new Random();

        mIsFirstAttack = copy.mIsFirstAttack;
        mAttackedAndWonOnceThisRound = copy.mAttackedAndWonOnceThisRound;
    }

    /**
     * A new player has not attacked yet and has no queued chains.
     */
    public AiNaiveCluster(String name)
    {
        super(name);

        mRandom = new Random();
        mIsFirstAttack = true;
        mAttackedAndWonOnceThisRound = false;
        mAttackPathOptionState = null;
    }

    /**
     * The attack-chain state is rebuilt only when its key is present, mirroring toJson, which
     * omits it when null. Otherwise the field stays null and the next attack uses the normal
     * strategies.
     */
    public AiNaiveCluster(JsonObject obj) throws JsonException
    {
        super(obj);
        mRandom = new Random();

        mIsFirstAttack = obj.getBoolean("is-first-attack");
        mAttackedAndWonOnceThisRound = obj.optBoolean("attacked-and-won-once-this-round");
        if (obj.has("attack-path-option-state"))
        {
            mAttackPathOptionState = new AttackPathOptionState(obj.getJsonObject("attack-path-option-state"));
        }
    }

    @Override
    public JsonObject toJson() throws JsonException
    {
        // Builds on the base player's object so both levels of state share one JSON object.
        JsonObject json = super.toJson();

        json.put("is-first-attack", mIsFirstAttack);
        json.put("attacked-and-won-once-this-round", mAttackedAndWonOnceThisRound);
        if (mAttackPathOptionState != null)
        {
            json.put("attack-path-option-state", mAttackPathOptionState.toJson());
        }

        return(json);
    }

    /**
     * Spreads units one at a time over the given territories, in the map's iteration order, until
     * the decision's total reaches the number to place. Units already placed by earlier steps
     * count toward that total, so only the remainder is spread: with 2 already placed, 7 to place
     * and territories {A, B}, it places A, B, A, B, A. The map must not be empty while units
     * remain, because the outer loop only ends through the labelled break.
     */
    private void distributeUnitsAcross(TurnStatePlaceUnitsGameStart turnState, TurnStatePlaceUnitsGameStartDecision decision, Map<String, Territory> territories)
    {
        distribute:
        while (decision.getNumUnitsPlaced() < turnState.getNumUnitsToPlace())
        {
            for (Map.Entry<String, Territory> e : territories.entrySet())
            {
                decision.placeUnit(e.getValue().getName(), 1);
                if (decision.getNumUnitsPlaced() == turnState.getNumUnitsToPlace())
                {
                    break distribute;
                }
            }
        }
    }

    /**
     * Orders AttackOption by mUnitDiff from largest to smallest, so diffs 1, 5, -2 sort as 5, 1,
     * -2. Equal diffs compare as 0, and Collections.sort, being stable, keeps them in input order.
     */
    public static Comparator<AttackOption> getAttackOptionComparator()
    {
        return new Comparator<AttackOption>()
        {
            @Override
            public int compare(AttackOption a, AttackOption b)
            {
                if (a.mUnitDiff > b.mUnitDiff) return -1;
                if (a.mUnitDiff < b.mUnitDiff) return 1;
                return(0);
            }
        };
    }

    /**
     * Orders routes by mCost from cheapest to dearest, so the route placement checks first is the
     * one needing the fewest units to break through.
     */
    public static Comparator<AttackPathOption> getAttackPathOptionComparator()
    {
        return new Comparator<AttackPathOption>()
        {
            @Override
            public int compare(AttackPathOption a, AttackPathOption b)
            {
                if (a.mCost < b.mCost) return -1;
                if (a.mCost > b.mCost) return 1;
                return(0);
            }
        };
    }

    /**
     * Per-continent summary built by every handler from
     * getNumTerritoriesLeftToConquerInContinents. mNumTerritoriesUnowned is that map's value for
     * the continent and mNumTerritories its total size, so 0 means we hold all of it and equality
     * means we hold none of it.
     */
    private static class ContinentInfo
    {
        private String mName;
        private int mNumTerritoriesUnowned;
        private int mNumTerritories;
    }

    /**
     * Despite its name, this ranks continents for every phase: fewest unowned territories first,
     * with ties broken by the smaller continent. For X with 0 of 4 unowned, Y with 1 of 6 and Z
     * with 1 of 4, the order is X, Z, Y. Handlers therefore look at continents they nearly hold
     * before ones they barely touch.
     */
    public static Comparator<ContinentInfo> getPlaceUnitsGameStartComparator()
    {
        return new Comparator<ContinentInfo>()
        {
            @Override
            public int compare(ContinentInfo a, ContinentInfo b)
            {
                // lowest number top
                if (a.mNumTerritoriesUnowned < b.mNumTerritoriesUnowned) return -1;
                if (a.mNumTerritoriesUnowned > b.mNumTerritoriesUnowned) return 1;

                if (a.mNumTerritories < b.mNumTerritories) return -1;
                if (a.mNumTerritories > b.mNumTerritories) return 1;

                return(0);
            }
        };
    }

    /**
     * Ranks by enemy units bordering, most first, then by chokepoint rating, highest first. A full
     * tie returns 0, so a stable sort keeps input order.
     */
    public static Comparator<TerritoryInfo> getTerritoryPlacementWithinContinentComparator()
    {
        return new Comparator<TerritoryInfo>()
        {
            @Override
            public int compare(TerritoryInfo a, TerritoryInfo b)
            {
                // highest number enemy bordering top
                if (a.mNumUnitsEnemyBordering > b.mNumUnitsEnemyBordering) return -1;
                if (a.mNumUnitsEnemyBordering < b.mNumUnitsEnemyBordering) return 1;

                // highest chokepoint rating top
                if (a.mChokepointRating < b.mChokepointRating) return 1;
                if (a.mChokepointRating > b.mChokepointRating) return -1;

                return(0);
            }

        };
    }

    /**
     * Collects the names of the start territory and of every territory reachable from it through
     * neighbors owned by username, staying inside continentName when it is non-null. The start is
     * included whether or not username owns it. handleTurnStateMove uses the result as the set of
     * places a surplus can move to.
     */
    private Set<String> getAllConnectedTerritories(SellaVex map, TerritoryStates territoryState, String username, Territory from, String continentName)
    {
        Set<String> open = new HashSet<String>();
        Set<String> closed = new HashSet<String>();
        getAllConnectedTerritories(map, territoryState, username, from, open, closed, continentName);
        return(open);
    }

    /**
     * Depth-first recursion. Each reached territory joins out, and a neighbor is followed only if
     * it is not yet closed, is owned by username and, when a continent is named, lies in that
     * continent. The recursion depth can grow to the size of the connected region.
     */
    private void getAllConnectedTerritories(SellaVex map, TerritoryStates territoryState, String username, Territory from, Set<String> out, Set<String> closed, String continentName)
    {
        out.add(from.getName());
        closed.add(from.getName());
        for (String t : from.getNeighbors())
        {
            if (closed.contains(t)) { continue; }
            if (!username.equals(territoryState.getOwner(map, t)))
            {
                closed.add(from.getName());
                continue;
            }
            if (continentName != null)
            {
                Continent c = map.getTerritoryParentContinent(t);
                if (!c.getName().equals(continentName))
                {
                    closed.add(from.getName());
                    continue;
                }
            }
            getAllConnectedTerritories(map, territoryState, username, map.getTerritory(t), out, closed, continentName);
        }
    }

    /**
     * Places the opening units by walking the continents we have a foothold in, fewest unowned
     * first, and committing all units to the first continent whose rules place them. Most branches
     * end the loop with break or return once placed. Continents without any owned territory are
     * dropped before sorting.
     */
    private TurnStateDecision handleTurnStatePlaceUnitsGameStart(SellaVex map, TurnStatePlaceUnitsGameStart turnState)
    {
        if (mDebug) { System.err.println("handleTurnStatePlaceUnitsGameStart(): " + mUsername); }

        TurnStatePlaceUnitsGameStartDecision decision = new TurnStatePlaceUnitsGameStartDecision();
        decision.setUsername(mUsername);

        TerritoryStates territoryState = turnState.getTerritoryStates(); // to ensure a consistent unit count while we place them
        // The counts come from the turn state's territory states as they stand before any of this
        // decision's placements.
        Map<String, Integer> continentStatus = turnState.getTerritoryStates().getNumTerritoriesLeftToConquerInContinents(map, mUsername);
        List<ContinentInfo> continentsInfo = new ArrayList<ContinentInfo>();
        for (Map.Entry<String, Integer> e : continentStatus.entrySet())
        {
            ContinentInfo info = new ContinentInfo();
            info.mName = e.getKey(); info.mNumTerritoriesUnowned = e.getValue();
            info.mNumTerritories = map.getContinent(e.getKey()).getTerritories().size();

            // Dropping continents where every territory is unowned means each continent reaching
            // the loop below holds at least one of our territories.
            if (info.mNumTerritoriesUnowned != info.mNumTerritories)
            {
                continentsInfo.add(info);
            }
        }
        Collections.sort(continentsInfo, getPlaceUnitsGameStartComparator());

        for (int i = 0; i < continentsInfo.size(); ++i)
        {
            if (mDebug) { System.err.println("  Continent Info: " + continentsInfo.get(i).mName); }

            ContinentInfo info = continentsInfo.get(i);
            // We hold the whole continent, so placement shifts to defending its borders. Border
            // territories with a neighbor owned by anyone else are exposed; the rest are safe.
            if (info.mNumTerritoriesUnowned == 0)
            {
                Continent continent = map.getContinent(info.mName);
                if (mDebug) { System.err.println("    I own all territories here on " + continent.getName() + "..."); }

                Map<String, Territory> borderTerritories = map.getContinentBorderTerritories().get(continent.getName());

                Map<String, Territory> bordersWithEnemy = new HashMap<String, Territory>();
                Map<String, Territory> bordersSafe = new HashMap<String, Territory>();
                for (Map.Entry<String, Territory> e : borderTerritories.entrySet())
                {
                    // Counts neighbors not owned by us. Since we own every territory of this
                    // continent, any such neighbor lies on another continent.
                    int numEnemyNeighbors = 0;
                    for (String t : e.getValue().getNeighbors())
                    {
                        if (!mUsername.equals(turnState.getOwner(map, t)))
                        {
                            ++numEnemyNeighbors;
                        }
                    }
                    String key = e.getValue().getName(); Territory value = e.getValue();
                    if (numEnemyNeighbors > 0)
                    {
                        bordersWithEnemy.put(key, value);
                    }
                    else
                    {
                        bordersSafe.put(key, value);
                    }
                }

                // based on the "safe" border territories, calculate who is the target on the other continent
                // that should be reinforced.
                Map<String, Territory> outsideSafe = new HashMap<String, Territory>();
                // A safe border has no foreign neighbors, so every outside-continent neighbor
                // collected here is one of ours. The size of that set decides whether a single
                // outside territory guards this exit.
                for (Map.Entry<String, Territory> e : bordersSafe.entrySet())
                {
                    Set<String> outsideFriendlyTerritories = new HashSet<String>();
                    for (String s : e.getValue().getNeighbors())
                    {
                        Continent c = map.getTerritoryParentContinent(s);
                        if (!c.getName().equals(continent.getName()))
                        {
                            outsideFriendlyTerritories.add(s);
                        }
                    }
                    String key; Territory value; // the objective for this exit
                    if (outsideFriendlyTerritories.size() == 1)
                    {
                        // since this is the only territory an enemy can use to get into our continent, place
                        // army units onto that territory in preparation for the enemy attack
                        Territory t = map.getTerritory(outsideFriendlyTerritories.iterator().next());
                        key = t.getName(); value = t;
                    }
                    else // multiple possible border entry points, choose self
                    {
                        key = e.getValue().getName(); value = e.getValue();
                    }
                    // Entries are keyed by the chosen target's name. Two safe borders sharing the
                    // same single outside neighbor therefore add just one entry, and that neighbor
                    // gets one unit per round, not two.
                    outsideSafe.put(key, value);
                }

                // Alternates rounds of one unit per exposed border and one unit per safe-exit
                // target until all are placed. With exposed {A}, targets {X, Y} and 7 units, the
                // order is A, X, Y, A, X, Y, A. At least one of the two maps must be non-empty,
                // because the loop only ends through the labelled break.
                outer:
                while (decision.getNumUnitsPlaced() < turnState.getNumUnitsToPlace())
                {
                    for (Map.Entry<String, Territory> e : bordersWithEnemy.entrySet())
                    {
                        decision.placeUnit(e.getValue().getName(), 1);
                        if (decision.getNumUnitsPlaced() == turnState.getNumUnitsToPlace())
                        {
                            break outer;
                        }
                    }

                    for (Map.Entry<String, Territory> e : outsideSafe.entrySet())
                    {
                        decision.placeUnit(e.getValue().getName(), 1);
                        if (decision.getNumUnitsPlaced() == turnState.getNumUnitsToPlace())
                        {
                            break outer;
                        }
                    }
                }

                // All units are placed, so the continent loop ends here and the decision is
                // returned after it.
                break; // we have consumed all units
            }
            else if (info.mNumTerritoriesUnowned != info.mNumTerritories)
            {
                // We own part of this continent. The branches below look at how many enemy
                // territories remain and place everything near them.
                if (mDebug) { System.err.println("    I don't own them all, but I own at least one territory..."); }
                Continent continent = map.getContinent(info.mName);

                // On a 4-territory continent where we hold just one territory, with more than two
                // players alive, a roll decides whether to try it. nextInt(100) gives 0 to 99:
                // values 51 to 99 (49 of 100) skip to the next continent, and 0 to 50 (51 of 100)
                // go ahead.
                if (continent.getTerritories().size() == 4 && info.mNumTerritoriesUnowned == continent.getTerritories().size() - 1 && turnState.getNumLivePlayers() > 2)
                {
                    int roll = mRandom.nextInt(100);

                    if (roll > 50)
                    {
                        if (mDebug) { System.err.println("    I only own one territory on this 4-territory continent, chance was > 50 (" + roll + "), skipping."); }
                        continue;
                    }
                    else
                    {
                        if (mDebug) { System.err.println("    I only own one territory on this 4-territory continent, chance was <= 50 (" + roll + "), gonna go for it."); }
                    }
                }

                if (mDebug) { System.err.println("    Placing all in this continent [" + continent.getName() + "]..."); }

                // Enemy territories left in this continent; whether there are one, two or more of
                // them picks the branch below.
                Map<String, Territory> otherTerritories = turnState.getTerritoryStates().getTerritoriesLeftToConquerInContinent(map, mUsername, info.mName);

                if (mDebug) { System.err.println("    This continent has ["+ otherTerritories.size() +"] enemy territories in it."); }

                Map<String, Territory> borderTerritories = map.getContinentBorderTerritories().get(continent.getName());
                Map<String, Territory> myTerritories = turnState.getTerritoryStates().getTerritoriesOwned(map, mUsername, info.mName);

                // One enemy territory remains. Since it is the only unowned territory here, every
                // other territory of the continent, including every other border, is ours.
                if (otherTerritories.size() == 1)
                {
                    Territory enemy = otherTerritories.entrySet().iterator().next().getValue();
                    // The enemy is an inner territory; next we check whether it touches any of the
                    // continent's border territories.
                    if (!borderTerritories.containsKey(enemy.getName()))
                    {
                        boolean isEnemyNeighborBorderTerritory = false;
                        isEnemyNeighborBorderTerritory:
                        {
                            for (Map.Entry<String, Territory> e : borderTerritories.entrySet())
                            {
                                if (enemy.getNeighbors().contains(e.getValue().getName()))
                                {
                                    isEnemyNeighborBorderTerritory = true;
                                    break isEnemyNeighborBorderTerritory;
                                }
                            }
                        }
                        // The enemy touches no border. Before spreading over the borders, we stack
                        // 3 or 4 units on one same-continent neighbor of it, the first found in
                        // its neighbor order, which must be ours.
                        if (!isEnemyNeighborBorderTerritory)
                        {
                            if (mDebug) { System.err.println("    Distributing on borders plus one satellite neighbor."); }
                            String satellite = null;
                            for (String s : enemy.getNeighbors())
                            {
                                Continent c = map.getTerritoryParentContinent(s);
                                if (c.getName().equals(continent.getName()))
                                {
                                    satellite = s;
                                    break;
                                }
                            }
                            if (satellite != null)
                            {
                                if (mDebug) { System.err.println("    Distributing on satellite border [" + satellite + "]."); }
                                int numToDump;
                                // roll > 50 (49 of 100 values) gives 3 units, otherwise 4. These
                                // count toward the total, so the borders share only what is left.
                                int roll = mRandom.nextInt(100);
                                if (roll > 50)
                                {
                                    numToDump = 3;
                                }
                                else
                                {
                                    numToDump = 4;
                                }
                                decision.placeUnit(satellite, numToDump);
                            }
                        }
                        else
                        {
                            if (mDebug) { System.err.println("    Distributing only on border."); }
                        }
                        // Every border is ours here, so the spread never lands on the enemy. With
                        // 10 to place and 4 already on the satellite, the remaining 6 are spread
                        // one by one across the borders.
                        distributeUnitsAcross(turnState, decision, borderTerritories);
                        break;
                    }
                    else
                    {
                        // The last enemy territory is itself a border, so it is also an entry
                        // point from outside the continent.
                        if (mDebug) { System.err.println("    The unowned territory ["+ enemy.getName() +"] is a border."); }

                        // Checks whether the enemy border touches another border of the continent;
                        // those other borders are ours.
                        boolean isFriendlyNeighborBorderTerritory = false;
                        isFriendlyNeighborBorderTerritory:
                        {
                            for (String te : enemy.getNeighbors())
                            {
                                if (borderTerritories.containsKey(te))
                                {
                                    isFriendlyNeighborBorderTerritory = true;
                                    break isFriendlyNeighborBorderTerritory;
                                }
                            }
                        }
                        if (isFriendlyNeighborBorderTerritory)
                        {
                            if (mDebug) { System.err.println("    One of our owned border territories is neighbors with the unowned territory, distribute evenly."); }
                            // Spreads over the borders that getOwnedTerritoriesOfSet returns for
                            // this continent's border set.
                            Map<String, Territory> imNeighbors = territoryState.getOwnedTerritoriesOfSet(map, mUsername, borderTerritories);
                            distributeUnitsAcross(turnState, decision, imNeighbors);
                            break;
                        }
                        else
                        {
                            // The enemy border touches only inner territories, so the first
                            // neighbor of it that we own inside this continent becomes the staging
                            // point.
                            if (mDebug) { System.err.println("    We have to pick an inner neighbor of the enemy border territory."); }
                            String innerTerritory = null;
                            for (String te : enemy.getNeighbors())
                            {
                                if (territoryState.getOwner(map, te).equals(mUsername) &&
                                        map.getTerritoryParentContinent(te).getName().equals(info.mName))
                                {
                                    innerTerritory = te;
                                    break;
                                }
                            }
                            Map<String, Territory> imNeighbors = territoryState.getOwnedTerritoriesOfSet(map, mUsername, borderTerritories);
                            if (mDebug) { System.err.println("    Picked inner territory [" + innerTerritory + "]."); }
                            // With no owned borders, everything goes to the staging point.
                            // Otherwise it gets 3 and the rest is spread over the owned borders,
                            // so 10 units become 3 there and 7 round-robin across borders.
                            if (imNeighbors.size() == 0)
                            {
                                decision.placeUnit(innerTerritory, turnState.getNumUnitsToPlace());
                                if (mDebug) { System.err.println("    Dumped all units at [" + innerTerritory + "] because we own no borders."); }
                            }
                            else
                            {
                                decision.placeUnit(innerTerritory, 3);
                                distributeUnitsAcross(turnState, decision, imNeighbors);
                                if (mDebug) { System.err.println("    Dumped 3 units at [" + innerTerritory + "], then the rest across borders we own."); }
                            }
                            break;
                        }
                    }
                }
                else if (otherTerritories.size() == 2)
                {
                    // Two enemy territories remain, taken in the map's iteration order as
                    // enemies[0] and enemies[1].
                    if (mDebug) { System.err.println("    Unowned 2.."); }

                    Iterator<Map.Entry<String, Territory> > iter = otherTerritories.entrySet().iterator();
                    Territory[] enemies =
                            { iter.next().getValue(), iter.next().getValue()
                            };

                    Set<String> mutual = territoryState.getMutualNeighbor(map, mUsername, Arrays.asList(enemies));

                    // getMutualNeighbor is asked for our territories next to both enemies. If
                    // there is one, all units go on the first, placed one at a time by
                    // distributeUnitsAcross on a single-entry map.
                    if (mutual.size() > 0)
                    {
                        String mutualNeighbor = mutual.iterator().next();
                        if (mDebug) { System.err.println("    oh, mutual neighbah of both, dump all here.. " + mutualNeighbor); }
                        Map<String, Territory> m = new HashMap<String, Territory>();
                        m.put(mutualNeighbor, map.getTerritory(mutualNeighbor));
                        distributeUnitsAcross(turnState, decision, m);
                        break;
                    }
                    else
                    {
                        if (mDebug) { System.err.println("    no mutual territories, continuing on..."); }

                        // Small continent: stage next to whichever enemy is a border, checking
                        // enemies[0] first. Units go on the first neighbor of it that we own,
                        // which may lie on another continent.
                        if (continent.getTerritories().size() <= 4)
                        {
                            if (mDebug) { System.err.println("    this continent has up to 4 teritories..."); }
                            // we're gonna assume we want to attack borders here
                            Territory tborder = null;
                            if (borderTerritories.containsKey(enemies[0].getName()))
                            {
                                tborder = enemies[0];
                            }
                            if (tborder == null && borderTerritories.containsKey(enemies[1].getName()))
                            {
                                tborder = enemies[1];
                            }
                            if (tborder != null)
                            {
                                for (String border : tborder.getNeighbors())
                                {
                                    if (territoryState.getOwner(map, border).equals(mUsername))
                                    {
                                        if (mDebug) { System.err.println("    this enemy territory("+ tborder.getName() +") is a border, we own a neighbor("+ border +"), dumping all here..."); }
                                        decision.placeUnit(border, turnState.getNumUnitsToPlace());
                                        break;
                                    }
                                }
                            }
                            // Nothing is staged yet, so all remaining units go on our first
                            // territory in this continent that has a neighbor we do not own. The
                            // inner break leaves the neighbor loop after placing, and the
                            // remaining-units check then leaves the territory loop.
                            if (decision.getNumUnitsPlaced() == 0)
                            {
                                if (mDebug) { System.err.println("    we still haven't placed all units, we'll pick a random enemy territory we border and dump everything next to it!"); }

                                for (Map.Entry<String, Territory> t : myTerritories.entrySet())
                                {
                                    for (String n : t.getValue().getNeighbors())
                                    {
                                        if (territoryState.getOwner(map, n).equals(mUsername)) { continue; }
                                        if (mDebug) { System.err.println("    we own territory("+ t.getValue().getName() + "), it has an enemy neighbor(" + n + "), dumping all units there!"); }
                                        decision.placeUnit(t.getValue().getName(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                                        break;
                                    }
                                    if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0)
                                    {
                                        break;
                                    }
                                }

                                if (decision.getNumUnitsPlaced() == 0)
                                {
                                    if (mDebug) { System.err.println("    still no good..."); }
                                }
                            }

                        }
                        else
                        {

                            // Larger continent: for each enemy we record whether it is a border
                            // and which of our territories neighbor it (im1 for enemies[0], im2
                            // for enemies[1]).
                            if (mDebug) { System.err.println("    this continent has more than 4 territories..."); }
                            boolean [] borders =
                                    {borderTerritories.containsKey(enemies[0].getName()),
                                    borderTerritories.containsKey(enemies[1].getName())
                                    };

                            Set<String> im1 = territoryState.getOwnedNeighbors(map, mUsername, enemies[0]);
                            Set<String> im2 = territoryState.getOwnedNeighbors(map, mUsername, enemies[1]);

                            // Taken when both enemies are borders or at least one has no neighbor
                            // of ours; otherwise exactly one or neither is a border and both have
                            // our neighbors.
                            if ((borders[0] && borders[1]) || im1.size() == 0 || im2.size() == 0)
                            {
                                // both locations are on the border, or at least one has no owned neighbor
                                if (mDebug) { System.err.println("    the only two enemy territories in this continent are borders..."); }
                                // Both enemies have our neighbors, so the units split in half by
                                // integer division, with the odd unit going to the second. 7 to
                                // place gives 3 next to enemies[0] and 4 next to enemies[1].
                                if (im1.size() > 0 && im2.size() > 0)
                                {
                                    if (mDebug) { System.err.println("    we have two targets."); }
                                    // we have two targets
                                    String t = im1.iterator().next();
                                    int toDump = turnState.getNumUnitsToPlace() / 2;
                                    decision.placeUnit(t, toDump);

                                    t = im2.iterator().next();
                                    toDump = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                                    decision.placeUnit(t, toDump);
                                }
                                else
                                {
                                    if (im1.size() > 0)
                                    {
                                        String t = im1.iterator().next();
                                        decision.placeUnit(t, turnState.getNumUnitsToPlace());
                                    }
                                    else if (im2.size() > 0)
                                    {
                                        String t = im2.iterator().next();
                                        decision.placeUnit(t, turnState.getNumUnitsToPlace());
                                    }
                                    else
                                    {
                                        // spread one unit at a time over myTerritories
                                        while (decision.getNumUnitsPlaced() < turnState.getNumUnitsToPlace())
                                        {
                                            // Neither enemy has an owned neighbor, so units are
                                            // spread one per owned territory of this continent.
                                            // That set must not be empty, since the while loop
                                            // ends only when the total is reached. The break here
                                            // only leaves the for-loop; the while condition then
                                            // ends the spreading.
                                            for (Map.Entry<String, Territory> e : myTerritories.entrySet())
                                            {
                                                if (decision.getNumUnitsPlaced() == turnState.getNumUnitsToPlace())
                                                {
                                                    break;
                                                }
                                                decision.placeUnit(e.getValue().getName(), 1);
                                            }
                                        }
                                    }
                                }
                            }
                            else // at most one of the two is a border territory
                            {
                                // Here both im1 and im2 are non-empty, since the earlier test sent
                                // any empty one to the other branch.
                                if (!borders[0])
                                {
                                    if (borders[1])
                                    {
                                        if (mDebug) { System.err.println("    oh 3333333333333333..."); }
                                        String t = im2.iterator().next();
                                        // The side next to the border enemy gets (units / 4) * 3
                                        // by integer division, and the other side gets the rest.
                                        // 10 gives 6 and 4, but 7 gives 3 and 4, so for small
                                        // counts the border side can receive less than half.
                                        int toDump = turnState.getNumUnitsToPlace() / 4 * 3;
                                        decision.placeUnit(t, toDump);

                                        t = im1.iterator().next();
                                        toDump = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                                        decision.placeUnit(t, toDump);
                                    }
                                    else
                                    {
                                        if (mDebug) { System.err.println("    oh 44444444444444444..."); }
                                        // neither is a border, dump all here
                                        String t = im1.iterator().next();
                                        // Neither enemy is a border, so everything goes next to
                                        // enemies[0].
                                        decision.placeUnit(t, turnState.getNumUnitsToPlace());
                                    }
                                }
                                else
                                {
                                    if (mDebug) { System.err.println("    oh 2222222222222222..."); }
                                    // territory0 is a border
                                    String t = im1.iterator().next();
                                    // Mirror of the case above with enemies[0] as the border: 10
                                    // units give 6 next to it and 4 next to enemies[1].
                                    int toDump = turnState.getNumUnitsToPlace() / 4 * 3;
                                    decision.placeUnit(t, toDump);

                                    t = im2.iterator().next();
                                    toDump = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                                    decision.placeUnit(t, toDump);
                                }
                            }

                        }

                    }

                    // Printed even with debugging off, since a short placement here means the
                    // two-enemy rules did not cover this layout.
                    if (decision.getNumUnitsPlaced() < turnState.getNumUnitsToPlace())
                    {
                        System.err.println("Fatal, did not place all units on game start.");
                    }

                    break;
                }
                else // three or more enemy territories on this continent
                {
                    // Three or more enemy territories remain; instead of using break, both
                    // outcomes return the decision directly.
                    if (mDebug) { System.err.println("    Unowned 3 or more, will just dump all somewhere.."); }
                    // This roll uses unbounded nextInt(), so it ranges over all int values, unlike
                    // the nextInt(100) rolls above.
                    int roll = mRandom.nextInt();

                    if (roll < 75)
                    {
                        // Puts every unit on the first territory we own in the continent's
                        // iteration order, and returns at once.
                        for (Map.Entry<String, Territory> e : continent.getTerritories().entrySet())
                        {
                            Territory t = e.getValue();
                            if (territoryState.getOwner(map, t.getName()).equals(mUsername))
                            {
                                decision.placeUnit(t.getName(), turnState.getNumUnitsToPlace());
                                return(decision);
                            }
                        }
                        return(decision);
                    }
                    else
                    {
                        // Otherwise spreads units one at a time over all our territories on this
                        // continent; this set is non-empty whenever we own a territory here.
                        Map<String, Territory> m = new HashMap<String, Territory>();

                        for (Map.Entry<String, Territory> e : continent.getTerritories().entrySet())
                        {
                            if (territoryState.getOwner(map, e.getKey()).equals(mUsername))
                            {
                                m.put(e.getKey(), e.getValue());
                            }
                        }

                        distributeUnitsAcross(turnState, decision, m);
                        return(decision);
                    }
                }
            }
            else // I own no territory on this continent
            {
                if (mDebug) { System.err.println("    I don't own any territory here, ignoring..."); }
            }
        }

        return(decision);
    }

    /**
     * Normal per-turn placement. First, if a target player is picked, it funds cheap routes into
     * that player's continents and queues them for the attack phase. Then it walks the continents
     * fewest-unowned first, with a rule for each level of ownership. Finally it spreads anything
     * left over across territories with enemy neighbors.
     */
    private TurnStateDecision handleTurnStatePlaceUnits(SellaVex map, TurnStatePlaceUnits turnState)
    {
        if (mDebug) { System.err.println("handleTurnStatePlaceUnits: " + mUsername + ", " + turnState.getNumUnitsToPlace()); }

        TurnStatePlaceUnitsDecision decision = new TurnStatePlaceUnitsDecision();
        // Clearing the round flag here means the raised attack thresholds and skipped fallbacks in
        // handleTurnStateAttack apply only after a win made since this placement.
        mAttackedAndWonOnceThisRound = false;
        mAttackPathOptionState = null; // since our freshly new turn just started, remove any path fun

        TerritoryStates territoryState = turnState.getTerritoryStates(); // to ensure a consistent unit count while we place them
        // Unlike game start, continents with no owned territory are kept here; the walk below just
        // places nothing for them.
        Map<String, Integer> continentStatus = turnState.getTerritoryStates().getNumTerritoriesLeftToConquerInContinents(map, mUsername);
        List<ContinentInfo> continentsInfo = new ArrayList<ContinentInfo>();
        for (Map.Entry<String, Integer> e : continentStatus.entrySet())
        {
            ContinentInfo info = new ContinentInfo();
            info.mName = e.getKey(); info.mNumTerritoriesUnowned = e.getValue();
            info.mNumTerritories = map.getContinent(e.getKey()).getTerritories().size();
            continentsInfo.add(info);
        }
        Collections.sort(continentsInfo, getPlaceUnitsGameStartComparator());

        // Read once and reused by the target choice and by the super-reinforcement rule further
        // down.
        int numLivePlayers = turnState.getNumLivePlayers();
        {
            String target = null;
            List<String> humanNames = turnState.getHumanPlayers();
            List<String> liveHumans = new ArrayList<String>();

            // Keeps, in getHumanPlayers order, only humans whose UserState reports them alive;
            // only the first of them is checked below.
            for (String s : humanNames)
            {
                UserState state = turnState.getUserStates().get(s);
                if (state.getAlive())
                {
                    liveHumans.add(s);
                }
            }

            // With two players left, the first name from getUsernamesExcluding becomes the target.
            // Otherwise, with three or more live players, the first live human becomes the target
            // once they own at least two continents, since the second test covers every case the
            // first one does.
            if (numLivePlayers == 2)
            {
                target = turnState.getUsernamesExcluding(mUsername).get(0);
            }
            else if (liveHumans.size() > 0)
            {
                // is human winning?
                Map<String, Continent> humanContinents = territoryState.getContinentsOwned(map, liveHumans.get(0));
                if (numLivePlayers >= 6 && humanContinents.size() > 2)
                {
                    target = liveHumans.get(0);
                }
                if (numLivePlayers >= 3 && humanContinents.size() > 1)
                {
                    target = liveHumans.get(0);
                }
            }

            if (target != null) // only two players alive, or a human owns too many continents
            {
                if (mDebug) { System.err.println("  Game has only two players left, or human is winning with too many continents owned. Target: " + target); }

                // If the target owns no continent there is nothing to break, and placement falls
                // through to the continent walk.
                List<Continent.ContinentDescriptor> enemyContinents = turnState.getContinentsOwnedBy(map, target);

                if (mDebug) { System.err.println("  Enemy owns " + enemyContinents.size() + " continents."); }

                if (enemyContinents.size() > 0)
                {
                    // let's loop over all our territories, finding the cheapest path between our territories and
                    // each enemy continent!

                    if (mDebug) { System.err.println("  Enemy owns at least one continent, going to see if we can break their advantage, following are all computed paths:"); }

                    Map<String, Territory> myTerritories = territoryState.getTerritoriesOwned(map, mUsername);
                    Set<String> enemyContinentNames = new HashSet<String>();
                    for (Continent.ContinentDescriptor d : enemyContinents)
                    {
                        enemyContinentNames.add(d.getName());
                    }

                    // Keyed by the destination continent, the continent of each route's last
                    // territory. Each enemy continent therefore keeps only its cheapest route
                    // across all our starting territories; on equal cost, the route found first
                    // stays.
                    Map<String, AttackPathOption> discoveredPaths = new HashMap<String, AttackPathOption>(); // so we don't discover a certain continent from multiple paths
                    for (Map.Entry<String, Territory> t : myTerritories.entrySet())
                    {
                        List<List<Territory> > paths =
                                territoryState.getPathsToNeighboringContinents(map, mUsername, t.getValue(), enemyContinentNames, false);
                        for (List<Territory> path : paths)
                        {
                            if (mDebug)
                            {
                                System.err.print("    ");
                                for (int i = 0; i < path.size(); ++i)
                                {
                                    System.err.print(path.get(i));
                                    if (i < path.size()-1)
                                    {
                                        System.err.print(", ");
                                    }
                                    else
                                    {
                                        System.err.print("\n");
                                    }
                                }
                            }

                            // Cost counts the units on every hop after the starting territory:
                            // [ours 5, E1 2, E2 3] costs 2 + 3 = 5.
                            int cost = 0;

                            // add up number of units under each territory, except the first one (that's on my side)
                            for (int i = 1; i < path.size(); ++i)
                            {
                                cost += territoryState.getNumUnitsAtTerritory(map, path.get(i).getName());
                            }

                            Continent enemyContinent = map.getTerritoryParentContinent(path.get(path.size()-1).getName());
                            String continentName = enemyContinent.getName();
                            AttackPathOption foundPath = discoveredPaths.get(continentName);
                            if (foundPath != null)
                            {
                                if (cost < foundPath.mCost)
                                {
                                    discoveredPaths.put(enemyContinent.getName(), new AttackPathOption(cost, path));
                                }
                            }
                            else
                            {
                                discoveredPaths.put(enemyContinent.getName(), new AttackPathOption(cost, path));
                            }
                        }
                    }

                    // We have explored all paths possible. Let's now go over the options and see how we can tear them down.
                    {
                        // Sorting the cheapest routes first means the units go to the routes that
                        // can be broken with the fewest losses.
                        List<AttackPathOption> attackPaths = new ArrayList<AttackPathOption>();
                        for (Map.Entry<String, AttackPathOption> e : discoveredPaths.entrySet())
                        {
                            attackPaths.add(e.getValue());
                        }
                        Collections.sort(attackPaths, getAttackPathOptionComparator());

                        if (mDebug) { System.err.println("  Iterating over exhaustive sorted paths:"); }

                        List<List<String> > acceptedAttackPaths = new ArrayList<List<String> >();
                        // Routes are funded cheapest first, as long as the running remainder still
                        // covers a route's full cost. A route that costs more is skipped, but
                        // later, dearer routes are still checked.
                        for (AttackPathOption option : attackPaths)
                        {
                            if (mDebug) { System.err.println("    " + option.toString()); }

                            int unitsLeftToPlace = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                            if (option.mCost <= unitsLeftToPlace)
                            {
                                if (mDebug) { System.err.println("      Cost is ok, going with it!"); }

                                // Puts up to cost + 6 units on the route's first territory, fewer
                                // if the remainder runs out. With 10 left and cost 3 it places 9
                                // and leaves 1; a next route costing 1 then gets that 1 unit.
                                int rounds = 0;
                                while (unitsLeftToPlace > 0 && rounds < option.mCost + 6)
                                {
                                    --unitsLeftToPlace;
                                    ++rounds;
                                    decision.placeUnit(option.mPath.get(0).getName(), 1);
                                }

                                // accept this path
                                List<String> acceptedPath = new ArrayList<String>();
                                // A funded route is queued as names in order, so its consecutive
                                // names become the attack pairs drawn by getNextAttackPair.
                                for (Territory t : option.mPath)
                                {
                                    acceptedPath.add(t.getName());
                                }
                                acceptedAttackPaths.add(acceptedPath);
                            }
                            else
                            {
                                if (mDebug) { System.err.println("      Sorry, we don't have enough units for this path!"); }
                            }
                        }

                        // The queue lists the funded routes cheapest first, which is the order the
                        // attack phase walks them. Without any funded route, the field stays null
                        // from the reset above.
                        if (acceptedAttackPaths.size() > 0)
                        {
                            if (mDebug) { System.err.println("  Ok, AttackPathOptionState created and set!"); }
                            mAttackPathOptionState = new AttackPathOptionState();
                            for (List<String> ap : acceptedAttackPaths)
                            {
                                mAttackPathOptionState.addPath(ap);
                            }
                        }
                        else
                        {
                            if (mDebug) { System.err.println("  Sorry, no decent paths found, going with usual placement routine!"); }
                        }
                    }
                }
            }
        }

        // Each continent, fewest unowned first, gets at most one of the ownership rules below. A
        // rule may place only part of the units; the remainder then carries on to the next
        // continent or to the final spread.
        for (int i = 0; i < continentsInfo.size(); ++i)
        {
            if (mDebug) { System.err.println("  Continent Info: " + continentsInfo.get(i).mName); }

            // Stops the walk as soon as the route funding or an earlier continent has used every
            // unit.
            int numPlacementsLeft = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
            if (numPlacementsLeft == 0)
            {
                break;
            }

            ContinentInfo info = continentsInfo.get(i);
            Continent continent = map.getContinent(info.mName);
            // We own the whole continent. Exposed borders are matched against stronger neighbors,
            // then borders with a single unit get one more, then, in a larger game, a
            // one-continent player builds up its borders.
            if (info.mNumTerritoriesUnowned == 0)
            {
                if (mDebug) { System.err.println("    I own all territories here on " + continent.getName() + ", will try to do some reinforcement action if enemies massing on our borders."); }

                Map<String, Territory> borderTerritories = map.getContinentBorderTerritories().get(continent.getName());

                Map<String, Territory> bordersWithEnemy = new HashMap<String, Territory>();
                Map<String, Territory> bordersSafe = new HashMap<String, Territory>();
                for (Map.Entry<String, Territory> e : borderTerritories.entrySet())
                {
                    int numEnemyNeighbors = 0;
                    for (String t : e.getValue().getNeighbors())
                    {
                        // Any neighbor we do not own lies outside this continent, since we own
                        // every territory inside it.
                        if (!mUsername.equals(turnState.getOwner(map, t)))
                        {
                            ++numEnemyNeighbors;
                        }
                    }
                    if (numEnemyNeighbors > 0)
                    {
                        if (mDebug) { System.err.println("    Territory " + e.getValue().getName() + " has an enemy neighbor and should be reinforced."); }
                        bordersWithEnemy.put(e.getValue().getName(), e.getValue());
                    }
                    else
                    {
                        if (mDebug) { System.err.println("    Territory " + e.getValue().getName() + " does not have enemy neighbors, we can optimize by growing out here."); }
                        bordersSafe.put(e.getValue().getName(), e.getValue());
                    }
                }

                // based on the "safe" border territories, calculate who is the target on the other continent
                // that should be reinforced.
                Map<String, Territory> reinforcementTargets = new HashMap<String, Territory>();
                for (Map.Entry<String, Territory> e : bordersSafe.entrySet())
                {
                    Set<String> outsideFriendlyTerritories = new HashSet<String>();
                    for (String s : e.getValue().getNeighbors())
                    {
                        Continent c = map.getTerritoryParentContinent(s);
                        if (!c.getName().equals(continent.getName()))
                        {
                            outsideFriendlyTerritories.add(s);
                        }
                    }
                    if (outsideFriendlyTerritories.size() == 1)
                    {
                        // since this is the only territory an enemy can use to get into our continent, place
                        // army units onto that territory in preparation for the enemy attack
                        if (mDebug) { System.err.println("    Territory " + e.getValue().getName() + " has only one friendly neighbor on a different continent, good choice."); }
                        Territory t = map.getTerritory(outsideFriendlyTerritories.iterator().next());
                        reinforcementTargets.put(t.getName(), t);
                    }
                    else
                    {
                        if (mDebug) { System.err.println("    Territory " + e.getValue().getName() + " has more than one friendly neighbor on a different continent, not implemented."); }
                    }
                }

                for (Map.Entry<String, Territory> e : bordersWithEnemy.entrySet())
                {
                    reinforcementTargets.put(e.getKey(), e.getValue());
                }

                // for each border with enemy, place units on it to match stronger enemy neighbors.
                for (Map.Entry<String, Territory> e : bordersWithEnemy.entrySet())
                {
                    // For each exposed border and each foreign neighbor, adds up to the amount by
                    // which the neighbor outnumbers the border, capped by what is left. The
                    // border's count is read from territoryState, not from decision, so two
                    // stronger neighbors each add their own gap: a border at 2 facing 5 and 4 gets
                    // 3, then 2 more.
                    int numPlacementsLeft_ = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                    if (numPlacementsLeft_ <= 0) break;
                    for (String t : e.getValue().getNeighbors())
                    {
                        if (!mUsername.equals(turnState.getOwner(map, t)))
                        {
                            int enemyUnitsAtTerritory = territoryState.getNumUnitsAtTerritory(map, t);
                            int friendlyUnitsAtTerritory = territoryState.getNumUnitsAtTerritory(map, e.getValue().getName());
                            int unitDiff = enemyUnitsAtTerritory - friendlyUnitsAtTerritory;
                            if (unitDiff > 0)
                            {
                                int toPlace = Math.min(turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced(), unitDiff);
                                decision.placeUnit(e.getValue().getName(), toPlace);
                                if (mDebug) { System.err.println("    Territory " + e.getValue().getName() + " has enemy neighbor " + t + " with more units (" + friendlyUnitsAtTerritory + " vs " + enemyUnitsAtTerritory + "), placing " + toPlace + " units to reinforce."); }
                            }
                            else if (unitDiff == 0)
                            {
                                if (mDebug) { System.err.println("    Territory " + e.getValue().getName() + " has enemy neighbor " + t + " with equal units (" + friendlyUnitsAtTerritory + " vs " + enemyUnitsAtTerritory + "), so won't place anything there."); }
                            }
                            else
                            {
                                if (mDebug) { System.err.println("    Territory " + e.getValue().getName() + " has enemy neighbor " + t + " with fewer units (" + friendlyUnitsAtTerritory + " vs " + enemyUnitsAtTerritory + "), so won't place anything there."); }
                            }
                        }
                        numPlacementsLeft_ = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                        if (numPlacementsLeft_ == 0) break;
                    }
                }

                // Out of units, so the continent walk ends here.
                if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() <= 0)
                {
                    if (mDebug) { System.err.println("    No more reinforcements left, done."); }
                    break;
                }

                if (mDebug) { System.err.println("    We still have reinforcements, will make sure each of our border territories has at least two units."); }
                // Raises each owned border that has exactly one unit by one; borders with two or
                // more are left alone, and the loop stops when units run out.
                for (Map.Entry<String, Territory> e : borderTerritories.entrySet())
                {
                    if (mUsername.equals(territoryState.getOwner(map, e.getValue().getName())))
                    {
                        if (territoryState.getNumUnitsAtTerritory(map, e.getValue().getName()) == 1)
                        {
                            if (mDebug) { System.err.println("      territory " + e.getValue().getName() + " only has one unit, reinforcing."); }
                            decision.placeUnit(e.getValue().getName(), 1);
                        }
                        else
                        {
                            if (mDebug) { System.err.println("      territory " + e.getValue().getName() + " already has more than one unit, not doing anything."); }
                        }
                    }
                    numPlacementsLeft = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                    if (numPlacementsLeft == 0)
                    {
                        if (mDebug) { System.err.println("      ran out of reinforcements, breaking."); }
                        break;
                    }
                }

                // super reinforcement case
                if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() > 0 && numLivePlayers > 3)
                {
                    // Super-reinforcement needs units left, more than three players alive and this
                    // as our only whole continent. Up to three passes over its borders then add
                    // one unit per border whose count is under 10, so two borders take at most 6
                    // units this way.
                    if (territoryState.getContinentsOwned(map, mUsername).size() == 1)
                    {
                        if (mDebug) { System.err.println("    We still have reinforcements and more than 3 players alive! This is our only owned continent, super-reinforcing!"); }
                        // go over all our border territories 3 times, maxing out at units 10
                        for (int j = 0; j < 3; ++j)
                        {
                            for (Map.Entry<String, Territory> e : borderTerritories.entrySet())
                            {
                                String unitToPlaceTerritory = e.getValue().getName();
                                // When a border has a synonymous territory that we own, the unit
                                // goes there instead of on the border itself.
                                String synon = map.getSynonymousTerritory(unitToPlaceTerritory);
                                if (synon != null)
                                {
                                    if (mUsername.equals(territoryState.getOwner(map, synon)))
                                    {
                                        unitToPlaceTerritory = synon;
                                    }
                                }
                                if (territoryState.getNumUnitsAtTerritory(map, unitToPlaceTerritory) < 10)
                                {
                                    if (mDebug) { System.err.println("      Dumping another unit on: " + unitToPlaceTerritory); }
                                    decision.placeUnit(unitToPlaceTerritory, 1);

                                    if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0)
                                    {
                                        break;
                                    }
                                }
                            }
                            if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0)
                            {
                                break;
                            }
                        }
                    }
                }
            }
            else if (info.mNumTerritoriesUnowned == 1 && info.mNumTerritories > 1)
            {
                // Exactly one territory of a multi-territory continent is not ours; placement aims
                // to take it this turn.
                if (mDebug) { System.err.println("    I own all but one territory here on this continent..."); }

                Map<String, Territory> borderTerritories = map.getContinentBorderTerritories(continent.getName());
                // Collects every territory of the continent that someone else owns. By the branch
                // test that is a single territory, passed to getUnitDiffs as a one-element list.
                List<Territory> enemyTerritories = new ArrayList<Territory>();
                for (Map.Entry<String, Territory> e : continent.getTerritories().entrySet())
                {
                    if (!mUsername.equals(territoryState.getOwner(map, e.getValue().getName())))
                    {
                        enemyTerritories.add(e.getValue());
                    }
                }

                // getUnitDiffs scores our territories against the listed enemy ones;
                // Integer.MIN_VALUE is passed as its final argument here.
                List<TerritoryStates.UnitDiff> diffs = territoryState.getUnitDiffs(map, territoryState, mUsername, enemyTerritories, Integer.MIN_VALUE);
                // With no option returned, break ends the whole continent walk, so any leftover
                // units go to the final spread over territories with enemy neighbors.
                if (diffs.size() == 0)
                {
                    if (mDebug)
                    {
                        System.err.println("    I don't own the whole continent, but no owned territories border enemy territories.");
                        System.err.println("    This can happen for example when a continent has a capital territory, which cuts off access between territories.");
                        System.err.println("    I won't do anything here.");
                    }
                    break;
                }
                // After sorting with the UnitDiff comparator, the first entry is taken as the
                // staging point (mFrom) and the target (mTo).
                Collections.sort(diffs, TerritoryStates.UnitDiff.getAttackOptionComparator());
                TerritoryStates.UnitDiff enemyTerritory = diffs.get(0);

                if (mDebug) { System.err.println("    Best place to dump units at to attack " + enemyTerritory.mTo + " is: " + enemyTerritory.mFrom + " which currently has a " + enemyTerritory.mUnitDiff + " diff advantage."); }

                // if the enemyTerritory is a border, simple simple simple. otherwise be smarter
                if (borderTerritories.containsKey(enemyTerritory.mTo))
                {
                    // If even every remaining unit leaves us behind (diff + units < 0), three are
                    // held back for use elsewhere. Diff -8 with 5 units puts 2 on mFrom and keeps
                    // 3; with 3 units, 3 - 3 = 0, so all 3 go on mFrom anyway.
                    int dumpUnits = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                    if (enemyTerritory.mUnitDiff + dumpUnits < 0)
                    {
                        if (mDebug) { System.err.println("    Usually we'd place all our units at " + enemyTerritory.mFrom + ", but we still won't have an advantage over " + enemyTerritory.mTo + ", so we'll reserve 3 units to place elsewhere so we can have one successful attack this round."); }
                        int numToReserveElsewhere = 3;
                        dumpUnits -= numToReserveElsewhere;
                        if (dumpUnits > 0)
                        {
                            if (mDebug) { System.err.println("    Ok we'll place all-3 here."); }
                            decision.placeUnit(enemyTerritory.mFrom, dumpUnits);
                        }
                        else
                        {
                            if (mDebug) { System.err.println("    We tried to reserve 3 units to place elsewhere, but we only have "+ (dumpUnits + numToReserveElsewhere) +" units left. Not implemented, just placing all."); }
                            decision.placeUnit(enemyTerritory.mFrom, turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                        }
                    }
                    else
                    {
                        if (mDebug) { System.err.println("    The one unowned territory " + enemyTerritory.mTo + " is a border, so all units next door is wise. We have an advantage there too so we should win it on the attack phase."); }
                        decision.placeUnit(enemyTerritory.mFrom, turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                    }
                }
                else // The one unowned territory is not a border, therefore we have a lot of leeway to deal with the situation in any way we like.
                {
                    if (mDebug) { System.err.println("    The one unowned territory is not a border, deciding what to do..."); }

                    // When we hold every territory on the map but one, that last one is the
                    // target, so everything goes next to it.
                    if (territoryState.getNumTerritoriesForPlayer(mUsername) == map.getTerritoryCount() - 1)
                    {
                        if (mDebug) { System.err.println("    This is the last unowned territory on the map, dumping all here."); }
                        decision.placeUnit(enemyTerritory.mFrom, turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                    }
                    else if (enemyTerritory.mUnitDiff < 4)
                    {
                        // With a lead under 4, mFrom gets four more units, one at a time, stopping
                        // early if units run out.
                        int reinforceAmount = 4;

                        if (mDebug) { System.err.println("    We have less than a +4 advantage on the enemy, will reinforce " + enemyTerritory.mFrom + " with " + reinforceAmount + " more units."); }

                        for (int j = 0; j < reinforceAmount; ++j)
                        {
                            decision.placeUnit(enemyTerritory.mFrom, 1);
                            if ((turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced()) == 0)
                            {
                                break;
                            }
                        }
                    }
                    else if (mDebug)
                    {
                        System.err.println("    We already have a +4 advantage on the enemy, not going to place any reinforcements here.");
                    }
                }

                // if we still have armies, try to reinforce borders leading into enemy territory
                int unitsLeft = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                // Units still left go to owned borders of this continent that lead into enemy
                // land, in preparation for holding the continent once taken.
                if (unitsLeft > 0)
                {
                    if(mDebug) { System.err.println("    We haven't exhausted all reinforcements, going to see if we should dump some across our borders in preparation for capturing the continent."); }

                    List<TerritoryStates.UnitDiff> bestBorderDiffs = new ArrayList<TerritoryStates.UnitDiff>();
                    for (Map.Entry<String, Territory> e : borderTerritories.entrySet())
                    {
                        if (!mUsername.equals(territoryState.getOwner(map, e.getValue().getName()))) { continue; }

                        // Starting best at -1 and replacing it only on a strictly larger diff
                        // keeps each owned border's widest lead over a single foreign neighbor.
                        // Only leads of 0 or more survive the check below.
                        TerritoryStates.UnitDiff best = new TerritoryStates.UnitDiff(null, null, -1);

                        int friendlyUnits = territoryState.getNumUnitsAtTerritory(map, e.getValue().getName());
                        for (String t : e.getValue().getNeighbors())
                        {
                            if (!mUsername.equals(territoryState.getOwner(map, t)))
                            {
                                int diff = (friendlyUnits- territoryState.getNumUnitsAtTerritory(map, t));
                                if (diff > best.mUnitDiff)
                                {
                                    best.mFrom = e.getValue().getName();
                                    best.mTo = t;
                                    best.mUnitDiff = diff;
                                }
                            }
                        }

                        if (best.mUnitDiff > -1)
                        {
                            bestBorderDiffs.add(best);
                        }
                    }
                    Collections.sort(bestBorderDiffs, TerritoryStates.UnitDiff.getAttackOptionComparator());

                    if (mDebug)
                    {
                        System.err.println("    Following are border diffs sorted (might be empty), we'll try to match each diff.");
                        for (TerritoryStates.UnitDiff diff : bestBorderDiffs)
                        {
                            System.err.println("      " + diff.toString());
                        }
                    }

                    // Each positive lead gets that many extra units while they fit; otherwise the
                    // remainder is placed. With 5 left and leads 3 and 2: 3 < 5 places 3, leaving
                    // 2; then 2 is not < 2, so the last 2 are placed. unitsLeft tracks the
                    // decision's remainder, so both tests see the same number.
                    for (TerritoryStates.UnitDiff best : bestBorderDiffs)
                    {
                        if (best.mUnitDiff > 0)
                        {
                            if (best.mUnitDiff < turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced())
                            {
                                // actually fulfill the total request
                                if (mDebug) { System.err.println("     We can fulfill total request for " + best.mFrom + " of " + best.mUnitDiff + "."); }
                                decision.placeUnit(best.mFrom, best.mUnitDiff);
                                unitsLeft -= best.mUnitDiff;
                            }
                            else
                            {
                                // only place what units we have left
                                if (mDebug) { System.err.println("     We can fulfill total request for " + best.mFrom + " of " + best.mUnitDiff + "."); }
                                decision.placeUnit(best.mFrom, unitsLeft);
                                unitsLeft -= unitsLeft;
                            }
                        }
                        if (unitsLeft == 0) break;
                    }
                    if (unitsLeft > 0)
                    {
                        if (mDebug) { System.err.println("    We still haven't finished placing all units! " + unitsLeft + " units left! Onto another iteration of main loop."); }
                    }
                }
            }
            else if (info.mNumTerritoriesUnowned == 2)
            {
                // Two territories are not ours here; all units go either next to both at once or
                // to the best single staging point.
                if (mDebug) { System.err.println("    I own all but two territories here on " + continent.getName() + "..."); }

                // The two territories on this continent not owned by us, as returned by
                // getTerritoriesUnowned; getMutualNeighbor then looks for one of our territories
                // touching both.
                ArrayList<Territory> enemyTerritories = new ArrayList<Territory>(territoryState.getTerritoriesUnowned(map, mUsername, info.mName).values());
                Set<String> mutual = territoryState.getMutualNeighbor(map, mUsername, enemyTerritories);
                if (mutual.size() > 0)
                {
                    String neighbor = mutual.iterator().next();
                    if (mDebug) { System.err.println("    Found a mutual neighbor to dump all units at: " + neighbor + ", " + (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced())); }
                    decision.placeUnit(neighbor, turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                }
                else // no mutual neighbors, best course of precedure would be to determine the best attack option, and dump most units across the enemy border territories that attack option uses!
                {
                    if (mDebug) { System.err.println("    Could not find a mutual neighbor between the two territories, looking for a best-dump location."); }

                    // Here 0 is passed as getUnitDiffs' final argument. The first option after
                    // sorting is used only if its lead exceeds 2; otherwise nothing is placed for
                    // this continent and the walk moves on.
                    List<TerritoryStates.UnitDiff> diffs = territoryState.getUnitDiffs(map, territoryState, mUsername, enemyTerritories, 0);
                    Collections.sort(diffs, TerritoryStates.UnitDiff.getAttackOptionComparator());

                    if (diffs.size() > 0 && diffs.get(0).mUnitDiff > 2)
                    {
                        TerritoryStates.UnitDiff best = diffs.get(0);
                        if (mDebug) { System.err.println("    Best place to dump all units is then " + best.mFrom + " to eventually attack: " + best.mTo + ", so dumping: " + (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced())); }
                        decision.placeUnit(best.mFrom, turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                    }
                    else
                    {
                        if (mDebug) { System.err.println("    We didn't find any advantages from our borders for launching an attack, not implemented."); }
                    }
                }
            }
            else if (info.mNumTerritoriesUnowned < continent.getTerritories().size())
            {
                // We own some, but not all, of this continent; the number of whole continents we
                // already own picks the rule.
                if (mDebug) { System.err.println("    I only own " + info.mNumTerritoriesUnowned + " territories here..."); }

                Map<String, Territory> unownedTerritories = territoryState.getTerritoriesUnowned(map, mUsername, info.mName);
                Map<String, Continent> myContinents = territoryState.getContinentsOwned(map, mUsername);
                if (myContinents.size() == 0)
                {
                    if (mDebug) { System.err.println("    I don't own a single continent! Doesn't really mean anything just yet, we might have just started the game, or unit distribution is patchy."); }
                    // In round 0, everything goes on our territory here with the most units. In
                    // later rounds it goes on the territory with the most units among those with
                    // enemy neighbors, and nothing is placed if there is none.
                    if (turnState.getRoundCounter() == 0L)
                    {
                        Territory mostUnits = territoryState.getTerritoryWithMostUnits(map, mUsername, info.mName);
                        if (mDebug) { System.err.println("    It's the 0th round, just got started. Will dump all at our territory with most units: " + mostUnits.getName()); }
                        decision.placeUnit(mostUnits.getName(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                    }
                    else
                    {
                        Territory mostUnits = territoryState.getTerritoryWithMostUnitsThatHasEnemyNeighbors(map, mUsername, info.mName);
                        if (mDebug) { System.err.println("    It's not the 0th round, it's round " + turnState.getRoundCounter() + ", some settling should have occurred. Dumping units on most-owned territory with an enemy neighbor."); }
                        if (mostUnits != null)
                        {
                            decision.placeUnit(mostUnits.getName(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                        }
                    }
                }

                // These checks are not chained to the block above, so they also run when we own no
                // continent. On a map with three or more continents the final else is then taken,
                // placing whatever remains.
                if (myContinents.size() == map.getContinents().size() - 1)
                {
                    if (mDebug) { System.err.println("    This is the last continent I don't own! I am probably winning, will try to terminate enemies on this round. Doing dumb dump of one unit per territory."); }

                    // owned neighbor of an unowned territory -> {number of unowned territories it borders, units on it}
                    Map<String, int[]> attackers = new HashMap<String, int[]>();
                    // Collects our territories inside this continent that touch a remaining enemy
                    // territory. counts[0] is how many enemy territories each one touches, and
                    // counts[1] is its unit count when first seen.
                    for (Map.Entry<String, Territory> e : unownedTerritories.entrySet())
                    {
                        for (String n : e.getValue().getNeighbors())
                        {
                            if (info.mName.equals(map.getTerritoryParentContinent(n).getName()) && mUsername.equals(territoryState.getOwner(map, n)))
                            {
                                int[] counts = attackers.get(n);
                                if (counts == null)
                                {
                                    attackers.put(n, new int[] { 1, territoryState.getNumUnitsAtTerritory(map, n) });
                                }
                                else
                                {
                                    ++counts[0];
                                }
                            }
                        }
                    }

                    // Units are spread round-robin over owned neighbours of the remaining enemy
                    // territories. If there are no such neighbours, nothing is placed here.
                    while (attackers.size() > 0 && turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() > 0)
                    {
                        for (Map.Entry<String, int[]> e : attackers.entrySet())
                        {
                            if (mDebug) { System.err.println("      Dumping single unit on: " + e.getKey()); }
                            decision.placeUnit(e.getKey(), 1);
                            if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0)
                            {
                                break;
                            }
                        }
                    }
                }
                else if (myContinents.size() == map.getContinents().size() - 2)
                {
                    // Two continents short of holding all: everything goes on our territory here
                    // with the most units among those with enemy neighbors, if there is one.
                    if (mDebug) { System.err.println("    I own all but two continents - that's pretty good but I should still play it safe."); }
                    Territory mostUnits = territoryState.getTerritoryWithMostUnitsThatHasEnemyNeighbors(map, mUsername, info.mName);
                    if (mostUnits != null)
                    {
                        if (mDebug) { System.err.println("    Not yet implemented, just again umping units on most-owned territory: " + mostUnits.getName()); }
                        decision.placeUnit(mostUnits.getName(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                    }
                }
                else
                {
                    if (mDebug) { System.err.println("    I [" + mUsername + "] own at least one continent (" + myContinents.size() + "),  now examining candidate continent (" + info.mName + ")."); }
                    // With no territory here having enemy neighbors, break ends the continent walk
                    // and the leftover spread below takes over.
                    Territory mostUnits = territoryState.getTerritoryWithMostUnitsThatHasEnemyNeighbors(map, mUsername, info.mName);
                    if (mostUnits == null)
                    {
                        if (mDebug)
                        {
                            System.err.println("    I don't own the whole continent, but no owned territories border enemy territories.");
                            System.err.println("    This can happen for example when a continent has a capital territory, which cuts off access between territories.");
                            System.err.println("    I won't do anything here.");
                        }
                        break;
                    }
                    if (mDebug) { System.err.println("    Not yet implemented, just again dumping units on most-owned territory: " + mostUnits.getName()); }
                    decision.placeUnit(mostUnits.getName(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                }
            }
            else if (mDebug)
            {
                System.err.println("    I don't own a single territory here, not yet implemented.");
            }

            // Once every unit is placed, the walk stops; otherwise the next continent in order is
            // tried.
            if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0)
            {
                break;
            }
        }

        // Any units not placed by the rules above are spread one at a time, cycling through the
        // mFrom territories from getTerritoriesWithEnemyNeighbors. That list must not be empty,
        // because the loop ends only through the labelled break.
        if (turnState.getNumUnitsToPlace() != decision.getNumUnitsPlaced()) // we must've messed up above placement decision
        {
            int unitsLeft = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
            if (mDebug) { System.err.println("  We still have " + unitsLeft + " units to place, doing dumb dump."); }
            List<TerritoryStates.UnitDiff> diffs = territoryState.getTerritoriesWithEnemyNeighbors(map, mUsername);
            outer:
            while (unitsLeft > 0)
            {
                for (TerritoryStates.UnitDiff diff : diffs)
                {
                    if (mDebug) { System.err.println("    Placing at: " + diff.mFrom); }
                    decision.placeUnit(diff.mFrom, 1);
                    --unitsLeft;
                    if (unitsLeft == 0)
                    {
                        break outer;
                    }
                }
            }
        }

        return(decision);
    }

    /**
     * Chooses at most one attack per call. First comes the next hop of a queued chain, if it still
     * makes sense. Next come the per-continent rules, in fewest-unowned order. Last, if nothing
     * was chosen and we have not won this round, the first positive option found anywhere on the
     * map is used.
     */
    private TurnStateDecision handleTurnStateAttack(SellaVex map, TurnStateAttack turnState)
    {
        if (mDebug) { System.err.println("handleTurnStateAttack: " + mUsername); }

        TurnStateAttackDecision decision = new TurnStateAttackDecision();
        // The decision starts as a skip. Every branch that chooses an attack clears the skip, sets
        // both territories and passes -1 as the number of attacking units.
        decision.setSkip(true);

        // The first bar is passed as getUnitDiffs' final argument in the weak-continent branches;
        // the second is the lead needed to attack out of a continent we fully own.
        final int MIN_UNITS_DIFF_FOR_ATTACK = 3;
        final int MIN_UNITS_DIFF_FOR_ATTACK_OWN_ALL_CONTINENT = 8;

        TerritoryStates territoryStates = turnState.getTerritoryStates();

        if (mAttackPathOptionState != null)
        {
            if (mDebug) { System.err.println("  AttackPathOptionState is not null, seeing if we can continue."); }
            // Drawing a pair advances the queue even if the attack is then rejected below. A hop
            // that no longer makes sense is dropped, and the next call tries the following pair.
            String[] pair = mAttackPathOptionState.getNextAttackPair();
            if (pair != null)
            {
                if (mDebug) { System.err.println("  Oh attack pair found: " + pair[0] + " -> " + pair[1] + ", checking if still sensible.."); }
                // The hop is used only if we still own its start, do not yet own its end and have
                // more than one unit there; otherwise the normal rules run for this call.
                if (mUsername.equals(territoryStates.getOwner(map, pair[0])))
                {
                    if (!mUsername.equals(territoryStates.getOwner(map, pair[1])))
                    {
                        int myUnits = territoryStates.getNumUnitsAtTerritory(map, pair[0]);
                        int enemyUnits = territoryStates.getNumUnitsAtTerritory(map, pair[1]);
                        if (myUnits > 1 && myUnits >= enemyUnits) // only if our continue territory has >= units than the enemy territory we're trying to conquer, otherwise we're just risking a flip
                        {
                            if (mDebug) { System.err.println("  Yes I own: " + pair[0] + ", and we have an advantage against " + pair[1] + " (" + myUnits + " vs " + enemyUnits + ", going for it."); }
                            decision.setSkip(false);
                            decision.setTerritoryFrom(pair[0]); decision.setTerritoryTo(pair[1]);
                            decision.setNumUnitsToAttackWith(-1);
                            return(decision);
                        }
                        else
                        {
                            if (mDebug) { System.err.println("  Yes I own: " + pair[0] + ", but we don't have an advantage against " + pair[1] + " (" + myUnits + " vs " + enemyUnits + ")."); }
                        }
                    }
                    else
                    {
                        if (mDebug) { System.err.println("  I own: " + pair[1] + ", I must have captured it in some other branch logic."); }
                    }
                }
                else
                {
                    if (mDebug) { System.err.println("  No I don't own: " + pair[0] + ", " + territoryStates.getOwner(map, pair[0]) + " owns it, previous attack must have failed, bummer!"); }
                }
            }
            else
            {
                if (mDebug) { System.err.println("  Oh pair is null, must have exhausted, continuing on as usual."); }
            }
        }
        else
        {
            if (mDebug) { System.err.println("  AttackPathOptionState is null, using the usual attack strategies."); }
        }

        // Continents are looked at fewest-unowned first, and the first one that yields an attack
        // ends the loop.
        Map<String, Integer> continentStatus = territoryStates.getNumTerritoriesLeftToConquerInContinents(map, mUsername);
        List<ContinentInfo> continentsInfo = new ArrayList<ContinentInfo>();
        for (Map.Entry<String, Integer> e : continentStatus.entrySet())
        {
            ContinentInfo info = new ContinentInfo();
            info.mName = e.getKey(); info.mNumTerritoriesUnowned = e.getValue();
            info.mNumTerritories = map.getContinent(e.getKey()).getTerritories().size();
            continentsInfo.add(info);
        }
        Collections.sort(continentsInfo, getPlaceUnitsGameStartComparator());

        int numLivePlayers = turnState.getNumLivePlayers();
        for (int i = 0; i < continentsInfo.size(); ++i)
        {
            if (mDebug) { System.err.println("  Continent Info: " + continentsInfo.get(i).mName); }

            ContinentInfo info = continentsInfo.get(i);
            Continent continent = map.getContinent(info.mName);
            // We own the whole continent, so attacks can only go out from its borders into
            // neighbors owned by others.
            if (info.mNumTerritoriesUnowned == 0)
            {
                if (mDebug) { System.err.println("    We own all territories on this continent, can we start to branch out?"); }

                // go over ALL continental border territories, calculating how many units they can each support... to roll magic attacks off of.

                Map<String, Territory> borderTerritories = map.getContinentBorderTerritories(continent.getName());
                // Filled with every pairing of one of this continent's borders and a neighbor
                // owned by someone else, each scored by unit difference.
                List<AttackOption> attackOptions = new ArrayList<AttackOption>();

                for (Map.Entry<String, Territory> e : borderTerritories.entrySet())
                {
                    // The border's own unit count is read once and compared with each foreign
                    // neighbor in turn.
                    int unitsAtBorder = territoryStates.getNumUnitsAtTerritory(map, e.getValue().getName());
                    for (String t : e.getValue().getNeighbors())
                    {
                        if (!mUsername.equals(territoryStates.getOwner(map, t)))
                        {
                            int unitsAtNeighbor = territoryStates.getNumUnitsAtTerritory(map, t);
                            AttackOption option = new AttackOption(e.getValue().getName(), t, unitsAtBorder-unitsAtNeighbor);
                            attackOptions.add(option);
                        }
                    }
                }

                if (attackOptions.size() == 0)
                {
                    if (mDebug) { System.err.println("    None of our borders have enemy neighbors, no attacks possible from here."); }
                    continue;
                }

                if (mDebug) { System.err.println("    " + attackOptions.size() + " of our borders have enemy neighbors, iterating over options."); }

                Collections.sort(attackOptions, getAttackOptionComparator());
                AttackOption bestAttackOptionForContinent = null;
                // Options are tried in order of lead. Each is judged by ourAdvantage: the border's
                // units minus getNumEnemyUnitsNeighbors over all its neighbors, not just the
                // target's units.
                for (AttackOption option : attackOptions)
                {
                    Territory from = map.getTerritory(option.mFrom);
                    int myUnits = territoryStates.getNumUnitsAtTerritory(map, from.getName());
                    int ourAdvantage = myUnits - territoryStates.getNumEnemyUnitsNeighbors(map, mUsername, from.getName(), from.getNeighbors());
                    if (mDebug) { System.err.println("      Looking at: " + option.mFrom + " -> " + option.mTo + ", overall enemy neighbors to me diff is: " + ourAdvantage); }
                    final int MAX_MIN_UNIT_ADVANTAGE_NEEDED1 = 4;
                    final int MIN_UNIT_ADVANTAGE_NEEDED2 = 3;
                    final int MIN_UNIT_ADVANTAGE_NEEDED3 = 2;
                    int currentMinAdvantageNeeded;
                    // The bar is 3 with more than three players alive, or 4 if this is then our
                    // only whole continent and the border belongs to it. With three or fewer
                    // players it is 2.
                    if (numLivePlayers > 3)
                    {
                        if (mDebug) { System.err.println("      More than 3 players alive, making min attack advantage = " + MIN_UNIT_ADVANTAGE_NEEDED2); }
                        currentMinAdvantageNeeded = MIN_UNIT_ADVANTAGE_NEEDED2;
                        int myContinentCount = territoryStates.getContinentsOwned(map, mUsername).size();
                        if (myContinentCount == 1 && continent.getTerritories().containsKey(option.mFrom))
                        {
                            currentMinAdvantageNeeded = MAX_MIN_UNIT_ADVANTAGE_NEEDED1;
                            if (mDebug)
                            {
                                System.err.println("      I'm attacking out from my only-owned continent, making min attack advantage = " + currentMinAdvantageNeeded);
                            }
                        }
                    }
                    else // 3 players or less
                    {
                        currentMinAdvantageNeeded = MIN_UNIT_ADVANTAGE_NEEDED3;
                    }

                    // After a win this round, the bar rises by 1 for a border and by 2 more if the
                    // territory is a synonymous guard. Five players, one continent owned, a border
                    // and a guard gives 4 + 1 + 2 = 7.
                    if (mAttackedAndWonOnceThisRound)
                    {
                        if (borderTerritories.containsKey(from.getName()))
                        {
                            ++currentMinAdvantageNeeded;
                            if (mDebug)
                            {
                                System.err.println("      We already attacked once this round and this is a border territory, incrementing min advantage needed: " + currentMinAdvantageNeeded);
                            }
                        }

                        Continent isTerritorySynonymousTo = territoryStates.getIsTerritorySynonmyousGuardForAnyone(map, mUsername, map.getTerritory(from.getName()));
                        if (isTerritorySynonymousTo != null)
                        {
                            ++currentMinAdvantageNeeded; ++currentMinAdvantageNeeded;
                            if (mDebug)
                            {
                                System.err.println("      We already attacked once this round and this territory is acting as a synon guard for " + isTerritorySynonymousTo.getName() + ", incrementing min advantage needed: " + currentMinAdvantageNeeded);
                            }
                        }
                    }

                    // Below the bar, an attack is still made if three things hold: the starting
                    // territory has more than one unit, the attack would break the target owner's
                    // hold on a continent, and ourAdvantage is at least 0. Otherwise the next
                    // option is tried.
                    if (ourAdvantage < currentMinAdvantageNeeded)
                    {
                        if (mDebug) { System.err.println("      " + option.mFrom + " -> " + option.mTo + " has a " + option.mUnitDiff + " diff, which does not meet the current min advantage needed, " + currentMinAdvantageNeeded + ". Will see if it'd break enemy ownership of a continent though."); }

                        if (myUnits <= 1)
                        {
                            if (mDebug)
                            {
                                System.err.println("      " + option.mFrom + " only has 1 unit, can't launch an attack from here at all.");
                            }
                            continue;
                        }

                        // Reads the target's owner and asks whether that owner has anything left
                        // to take on the target's continent; an empty answer means the attack
                        // would break their hold.
                        Continent toContinent = map.getTerritoryParentContinent(option.mTo);
                        Map<String, Territory> toContinentOtherTerritories = territoryStates.getTerritoriesLeftToConquerInContinent(map, territoryStates.getOwner(map, option.mTo), toContinent.getName());
                        if (toContinentOtherTerritories.size() == 0)
                        {
                            if (ourAdvantage >= 0)
                            {
                                if (mDebug)
                                {
                                    System.err.println("      " + option.mFrom + " -> " + option.mTo + " has a " + option.mUnitDiff + " diff, which is risky, but would break ownership of continent, going for it.");
                                }
                            }
                            else
                            {
                                if (mDebug)
                                {
                                    System.err.println("      " + option.mFrom + " -> " + option.mTo + " has a " + option.mUnitDiff + " diff, which is risky, but would break ownership of continent.. it's just too risky though, bailing.");
                                }
                                continue;
                            }
                        }
                        else
                        {
                            if (mDebug)
                            {
                                System.err.println("      " + option.mFrom + " -> " + option.mTo + " wouldn't break ownership of a continent, so ignoring.");
                            }
                            continue;
                        }
                    }
                    else
                    {
                        if (mDebug)
                        {
                            System.err.println("      " + option.mFrom + " -> " + option.mTo + " has a " + option.mUnitDiff + " diff, which is pretty good.");
                        }
                    }

                    // Options were sorted, so the first to pass is the one with the largest lead
                    // among those allowed.
                    bestAttackOptionForContinent = option;
                    break;
                }

                if (bestAttackOptionForContinent != null)
                {
                    if (mDebug) { System.err.println("    So the best attack we could come up with is: " + bestAttackOptionForContinent.mFrom + " to " + bestAttackOptionForContinent.mTo); }

                    decision.setSkip(false);
                    decision.setTerritoryFrom(bestAttackOptionForContinent.mFrom);
                    decision.setTerritoryTo(bestAttackOptionForContinent.mTo);
                    decision.setNumUnitsToAttackWith(-1);

                    break; // out of the continent for-loop
                }
            }
            else if (info.mNumTerritoriesUnowned == 1) // our one level of logical aggressiveness!
            {
                // One territory is left. The first option after sorting must start from a
                // territory with more than one unit, or this continent is skipped with continue.
                if (mDebug) { System.err.println("    We own all but one territory on this continent."); }

                Map<String, Territory> unownedTerritories = territoryStates.getTerritoriesUnowned(map, mUsername, info.mName);
                List<TerritoryStates.UnitDiff> attackOptions = territoryStates.getUnitDiffs(map, territoryStates, mUsername, new ArrayList<Territory>(unownedTerritories.values()), 0);
                Collections.sort(attackOptions, TerritoryStates.UnitDiff.getAttackOptionComparator());
                // getUnitDiffs is given the one remaining territory, with 0 as its final argument.
                if (attackOptions.size() > 0 && territoryStates.getNumUnitsAtTerritory(map, attackOptions.get(0).mFrom) > 1)
                {
                    Map<String, Territory> continentBorderTerritories = map.getContinentBorderTerritories(info.mName);

                    TerritoryStates.UnitDiff attackOption = attackOptions.get(0);
                    if (continentBorderTerritories.containsKey(attackOptions.get(0).mFrom)) // buggy, this will only check to see if there's another choice if the *best* option is a border
                    {
                        if (mDebug) { System.err.println("    Our best advantage (" + attackOptions.get(0).mFrom + ") is a border territory, going to see if any other viable options which are inner territories exist."); }
                        // Looks for a later option with a lead above 2 from a non-border
                        // territory, so the border keeps its units; the first such option replaces
                        // the top one.
                        for (int j = 1; j < attackOptions.size(); ++j)
                        {
                            TerritoryStates.UnitDiff unitDiff = attackOptions.get(j);
                            if (unitDiff.mUnitDiff > 2 && !continentBorderTerritories.containsKey(unitDiff.mFrom))
                            {
                                if (mDebug) { System.err.println("      Inner territory (" + attackOptions.get(0).mFrom + ") found which is NOT a border, and has a > 2 advantage, going to switch to this one instead!"); }
                                attackOption = unitDiff;
                                break;
                            }
                            else
                            {
                                if (mDebug) { System.err.println("      Nah, inner territory (" + attackOptions.get(0).mFrom + ") only had an advantage of " + unitDiff.mUnitDiff + " and was a border? (" + continentBorderTerritories.containsKey(unitDiff.mFrom) + ")."); }
                            }
                        }
                    }
                    else
                    {
                        if (mDebug) { System.err.println("    Our best advantage (" + attackOptions.get(0).mFrom + ") is not a border territory, so an ideal attack, going with it."); }
                    }

                    if (mDebug) { System.err.println("    So going with: " + attackOption.mFrom + " -> " + attackOption.mTo); }

                    decision.setSkip(false);
                    decision.setTerritoryFrom(attackOption.mFrom);
                    decision.setTerritoryTo(attackOption.mTo);
                    decision.setNumUnitsToAttackWith(-1);
                    break;
                }
                else // no owned neighbor with a >= 0 advantage and more than one unit, skip!
                {
                    if (mDebug) { System.err.println("    We didn't have a >= 0 advantage anywhere, holding off attack..."); }
                    continue;
                }
            }
            else if (info.mNumTerritoriesUnowned == 2)
            {
                // Two territories are left. Every owned neighbor, on any continent, of either
                // enemy territory that outnumbers it becomes an option, and options are tried in
                // order of lead.
                if (mDebug) { System.err.println("    We own all but two territories here."); }

                List<AttackOption> attackOptions = new ArrayList<AttackOption>();
                for (Map.Entry<String, Territory> e : continent.getTerritories().entrySet())
                {
                    Territory enemyTerritory = e.getValue();
                    int defendingUnits = territoryStates.getNumUnitsAtTerritory(map, e.getValue().getName());
                    if (mUsername.equals(territoryStates.getOwner(map, e.getValue().getName())))
                    {
                        continue;
                    }
                    else
                    {
                        for (String friendlyNeighbor : enemyTerritory.getNeighbors())
                        {
                            if (mUsername.equals(territoryStates.getOwner(map, friendlyNeighbor)))
                            {
                                int attackingUnits = territoryStates.getNumUnitsAtTerritory(map, friendlyNeighbor);
                                int diff = attackingUnits - defendingUnits;
                                if (diff > 0)
                                {
                                    AttackOption option = new AttackOption(friendlyNeighbor, enemyTerritory.getName(), diff);
                                    attackOptions.add(option);
                                }
                            }
                        }
                    }
                }

                // Sorted so the option with the widest lead is checked first against the safety
                // rules below.
                Collections.sort(attackOptions, getAttackOptionComparator());

                for (AttackOption option : attackOptions)
                {
                    if (mDebug) { System.err.println("    Option: " + option.toString()); }

                    boolean ok;

                    // now check if removing units from the attacker would have negative consequences and if we can't do them then just remove this pair
                    Continent fromContinent = map.getTerritoryParentContinent(option.mFrom);
                    Territory from = map.getTerritory(option.mFrom);
                    int numEnemyNeighbors = territoryStates.getNumEnemyUnitsNeighbors(map, mUsername, from.getName(), from.getNeighbors());
                    int friendlyUnits = territoryStates.getNumUnitsAtTerritory(map, from.getName());
                    // Zero territories left on the starting territory's own continent means we own
                    // it fully, which calls for the stricter 8-unit lead.
                    int fromContinentTerritoriesLeft = territoryStates.getNumTerritoriesLeftToConquerInContinent(map, mUsername, fromContinent.getName());

                    // Attacking out of a continent we fully own needs our units minus the
                    // getNumEnemyUnitsNeighbors total to be at least 8; 12 units against 5 gives 7
                    // and is refused.
                    if (fromContinentTerritoriesLeft == 0)
                    { // really ensure that we're more unit-wise powerful than enemy neighbors
                        if (mDebug) { System.err.println("      We completely own the -from- continent, be careful about attacking."); }
                        if (friendlyUnits - numEnemyNeighbors >= MIN_UNITS_DIFF_FOR_ATTACK_OWN_ALL_CONTINENT)
                        {
                            if (mDebug) { System.err.println("      Diff between us an neighbor enemy counts is " + (friendlyUnits-numEnemyNeighbors) + ", so gonna try it."); }
                            ok = true;
                        }
                        else
                        {
                            if (mDebug) { System.err.println("      Diff between us an neighbor enemy counts is " + (friendlyUnits-numEnemyNeighbors) + ", so not gonna try it."); }
                            ok = false;
                        }
                    }
                    else
                    { // basically anything goes
                        if (mDebug) { System.err.println("      We don't completely own the -from- continent, "+ fromContinentTerritoriesLeft +" unowned, we can be more agressive."); }
                        // A starting territory counts as a synonymous guard when some owned
                        // neighbor of it, in a continent we fully own, names it as its synonymous
                        // territory. Such a territory needs a lead of more than 8 over its enemy
                        // neighbors.
                        boolean fromIsSynonymousGuard = false;
                        for (String te : from.getNeighbors())
                        {
                            if (!mUsername.equals(territoryStates.getOwner(map, te)))
                            {
                                continue;
                            }
                            Continent c = map.getTerritoryParentContinent(te);
                            int synonymousCheckContinentSize = territoryStates.getNumTerritoriesLeftToConquerInContinent(map, mUsername, c.getName());
                            if (synonymousCheckContinentSize == 0)
                            {
                                String syn = map.getSynonymousTerritory(te);
                                if (syn != null)
                                {
                                    if (syn.equals(option.mFrom))
                                    {
                                        fromIsSynonymousGuard = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (fromIsSynonymousGuard)
                        {
                            if (friendlyUnits-numEnemyNeighbors > 8)
                            {
                                if (mDebug) { System.err.println("      The -from- territory is acting as a synonymous guard, but we have a > 8 advantage (" + (friendlyUnits-numEnemyNeighbors) + "), going for it!"); }
                                ok = true;
                            }
                            else
                            {
                                if (mDebug) { System.err.println("      The -from- territory is acting as a synonymous guard, and we have a <= 8 advantage, bailing on it."); }
                                ok = false;
                            }
                        }
                        else
                        {
                            if (mDebug) { System.err.println("      Diff between us an neighbor enemy counts is " + (friendlyUnits-numEnemyNeighbors) + ", gonna try it."); }
                            ok = true;
                        }
                    }

                    if (ok)
                    {
                        decision.setSkip(false);
                        decision.setTerritoryFrom(option.mFrom);
                        decision.setTerritoryTo(option.mTo);
                        decision.setNumUnitsToAttackWith(-1);
                        break;
                    }
                }

                // Only a chosen attack ends the continent loop; otherwise the next continent is
                // examined.
                if (!decision.getSkip())
                {
                    break;
                }
            }
            else if (info.mNumTerritoriesUnowned > 0)
            {
                // Three or more territories here are not ours. Continents of three or more
                // territories where we own nothing also land here; myUnits is then 0, and the
                // outnumbered branch below looks for attacks into them.
                if (mDebug) { System.err.println("    We hardly own any territories here, if we have a large cluster available and can take the continent in one hit, might do it."); }

                List<TerritoryStates.UnitDiff> ourClusterUnits = new ArrayList<TerritoryStates.UnitDiff>();

                int myUnits = 0; int enemyUnits = 0;
                int biggestOwnCluster = 0; int biggestEnemyCluster = 0;
                // Sums our units and the enemy units on this continent. Each owned territory
                // becomes a UnitDiff whose mUnitDiff holds its unit count, to be sorted as chain
                // seeds.
                for (Map.Entry<String, Territory> e : continent.getTerritories().entrySet())
                {
                    int units = territoryStates.getNumUnitsAtTerritory(map, e.getValue().getName());
                    if (mUsername.equals(territoryStates.getOwner(map, e.getValue().getName())))
                    {
                        myUnits += units;
                        TerritoryStates.UnitDiff c = new TerritoryStates.UnitDiff(e.getValue().getName(), null, units);
                        ourClusterUnits.add(c);
                        if (units > biggestOwnCluster)
                        {
                            biggestOwnCluster = units;
                        }
                    }
                    else
                    {
                        enemyUnits += units;
                        if (units > biggestEnemyCluster)
                        {
                            biggestEnemyCluster = units;
                        }
                    }
                }

                if (mDebug) { System.err.println("    We have " + myUnits + " on this continent, enemies have: " + enemyUnits + ", my largest cluster = " + biggestOwnCluster + ", enemy largest cluster = " + biggestEnemyCluster); }

                if (myUnits > enemyUnits)
                {
                    if (mDebug) { System.err.println("    We outnumber the enemy here, refining..."); }
                    // With more than twice the enemy's units here, the plan is one long chain of
                    // captures.
                    if (myUnits > enemyUnits * 2)
                    {
                        if (mDebug) { System.err.println("    We have 2x more units than the enemy, going to go for it."); }

                        // go over all clusters and find a long path that would decimate the rest of the enemies

                        Collections.sort(ourClusterUnits, TerritoryStates.UnitDiff.getAttackOptionComparator());

                        // search for the most complicated enemy attack path with the best advantages
                        List<String> bestEnemyPath = new ArrayList<String>();
                        int bestEnemyPathAdvantage = Integer.MIN_VALUE;
                        for (TerritoryStates.UnitDiff seed : ourClusterUnits)
                        {
                            if (mDebug) { System.err.println("      Trying to build path for: " + seed.toString()); }

                            // A seed with one unit cannot attack, so only seeds with 2 or more ask
                            // getPathToLongestEnemyChain for a chain.
                            if (seed.mUnitDiff > 1) // need to have more than one unit to pull off a path
                            {
                                List<String> enemyPath = territoryStates.getPathToLongestEnemyChain(map, mUsername, map.getTerritory(seed.mFrom), false);
                                // A chain is scored as the seed's units minus the units on every
                                // later territory: a seed of 10, then 2, 3 and 1, scores 4. It
                                // replaces the best only if it is at least as long and its score
                                // beats the best score so far.
                                if (enemyPath.size() >= bestEnemyPath.size())
                                {
                                    int units = 0;
                                    for (int j = 1; j < enemyPath.size(); ++j)
                                    {
                                        units += territoryStates.getNumUnitsAtTerritory(map, enemyPath.get(j));
                                    }
                                    int ourAdvantage = territoryStates.getNumUnitsAtTerritory(map, seed.mFrom) - units;
                                    if (ourAdvantage > bestEnemyPathAdvantage)
                                    {
                                        if (mDebug) { System.err.println("        this is the longest path so far: " + enemyPath.size() + ", and its cost was the best: " + ourAdvantage + ", " + ourAdvantage + "!"); }
                                        bestEnemyPathAdvantage = ourAdvantage;
                                        bestEnemyPath = enemyPath;
                                    }
                                    else
                                    {
                                        if (mDebug) { System.err.println("        this is the longest path so far: " + enemyPath.size() + ", but its cost was not the best: " + ourAdvantage + ", " + bestEnemyPathAdvantage); }
                                    }
                                }
                                else
                                {
                                    if (mDebug) { System.err.println("        ok it had a length of: " + enemyPath.size() + ", which is not the longest path yet, so ignoring it."); }
                                }
                            }
                            else
                            {
                                if (mDebug) { System.err.println("        oh it doesn't even have 2 units at the seed, don't bother trying."); }
                            }
                        }

                        // Four or more names mean three or more captures in a row. The first hop
                        // is chosen now, and the start is removed so the queued chain begins at
                        // the territory being attacked; the next draw then yields the hop from
                        // that territory onward.
                        if (bestEnemyPath.size() > 3)
                        {
                            if (mDebug) { System.err.println("      cool we found a fancy attack path to use: " + listToString(bestEnemyPath) + ". Starting attack from 0th to 1st now."); }
                            decision.setSkip(false);
                            decision.setTerritoryFrom(bestEnemyPath.get(0));
                            decision.setTerritoryTo(bestEnemyPath.get(1));
                            decision.setNumUnitsToAttackWith(-1);

                            bestEnemyPath.remove(0);

                            // An existing queue is kept, and the chain is appended after any
                            // chains still waiting in it.
                            if (mAttackPathOptionState == null)
                            {
                                mAttackPathOptionState = new AttackPathOptionState();
                            }

                            mAttackPathOptionState.addPath(bestEnemyPath);
                        }
                        else
                        {
                            if (mDebug) { System.err.println("      sorry, we may have found a path, but it wouldn't capture 3 or more territories in a row, just gonna launch a boring high-advantage attack if we can find one."); }

                            // The fallback considers only enemy territories on this continent,
                            // with MIN_UNITS_DIFF_FOR_ATTACK passed to getUnitDiffs.
                            Map<String, Territory> territories = territoryStates.getTerritoriesUnowned(map, mUsername, info.mName);
                            List<TerritoryStates.UnitDiff> attacks = territoryStates.getUnitDiffs(map, territoryStates, mUsername, new ArrayList<Territory>(territories.values()), MIN_UNITS_DIFF_FOR_ATTACK);
                            Collections.sort(attacks, TerritoryStates.UnitDiff.getAttackOptionComparator());
                            // Without a long chain, the first option after sorting is used only if
                            // its lead exceeds 4.
                            if (attacks.size() > 0 && attacks.get(0).mUnitDiff > 4)
                            {
                                if (mDebug) { System.err.println("      Yes found a boring high-advantage attack, " + attacks.get(0).mFrom + " -> " + attacks.get(0).mTo + ", " + attacks.get(0).mUnitDiff); }

                                decision.setSkip(false);
                                decision.setTerritoryFrom(attacks.get(0).mFrom);
                                decision.setTerritoryTo(attacks.get(0).mTo);
                                decision.setNumUnitsToAttackWith(-1);
                                break;
                            }
                            else
                            {
                                if (mDebug) { System.err.println("      Ugh not even one high-advantage attack option found, continent is in a bad configuration to leverage our overall unit count advantage!"); }
                            }
                        }
                    }
                    else if (!mAttackedAndWonOnceThisRound)
                    {
                        // We have less than twice the enemy's units. Before any win this round,
                        // the first option in sorted order that does not start from a continent's
                        // synonymous guard is taken.
                        Map<String, Territory> territories = territoryStates.getTerritoriesUnowned(map, mUsername, info.mName);
                        List<TerritoryStates.UnitDiff> attacks = territoryStates.getUnitDiffs(map, territoryStates, mUsername, new ArrayList<Territory>(territories.values()), MIN_UNITS_DIFF_FOR_ATTACK);
                        if (attacks.size() > 0)
                        {
                            Collections.sort(attacks, TerritoryStates.UnitDiff.getAttackOptionComparator());
                            if (mDebug) { System.err.println("    We have < 2x units than the enemies, but we haven't attacked and won once this round. Will try for a simple attack."); }
                            for (TerritoryStates.UnitDiff attack : attacks)
                            {
                                if (mDebug) { System.err.println("      " + attack.mFrom + " -> " + attack.mTo + ", " + attack.mUnitDiff + " unit diff advantage."); }
                                Continent guardedContinent = territoryStates.getIsTerritorySynonmyousGuardForAnyone(map, mUsername, map.getTerritory(attack.mFrom));
                                if (guardedContinent != null)
                                {
                                    if (mDebug) { System.err.println("        Sorry but this territory " + attack.mFrom + " is acting as a synonymous guard for " + guardedContinent.getName()); }
                                    continue;
                                }
                                if (mDebug) { System.err.println("        Ok " + attack.mFrom + " -> " + attack.mTo + " looks good."); }
                                decision.setSkip(false);
                                decision.setTerritoryFrom(attack.mFrom);
                                decision.setTerritoryTo(attack.mTo);
                                decision.setNumUnitsToAttackWith(-1);
                                break;
                            }
                            if (!decision.getSkip())
                            {
                                break;
                            }
                        }
                        else
                        {
                            if (mDebug) { System.err.println("    We have < 2x units than the enemies. We haven't won once this round, but we don't have an advantage anywhere."); }
                        }
                    }
                    else
                    {
                        if (mDebug) { System.err.println("    We have < 2x units than the enemies. We already attacked and won once this round, so gonna bail here."); }
                    }
                }
                else
                {
                    // We are outnumbered here; only before any win this round is the first
                    // getUnitDiffs option after sorting taken.
                    if (!mAttackedAndWonOnceThisRound)
                    {
                        // we're outnumbered here.
                        Map<String, Territory> territories = territoryStates.getTerritoriesUnowned(map, mUsername, info.mName);
                        List<TerritoryStates.UnitDiff> attacks = territoryStates.getUnitDiffs(map, territoryStates, mUsername, new ArrayList<Territory>(territories.values()), MIN_UNITS_DIFF_FOR_ATTACK);
                        if (attacks.size() > 0)
                        {
                            Collections.sort(attacks, TerritoryStates.UnitDiff.getAttackOptionComparator());
                            if (mDebug) { System.err.println("    We are outnumbered here, but we haven't attacked and won once this round. Will try simple attack: " + attacks.get(0).mFrom + " -> " + attacks.get(0).mTo + ", " + attacks.get(0).mUnitDiff + " unit diff advantage."); }
                            decision.setSkip(false);
                            decision.setTerritoryFrom(attacks.get(0).mFrom);
                            decision.setTerritoryTo(attacks.get(0).mTo);
                            decision.setNumUnitsToAttackWith(-1);
                            break;
                        }
                        else
                        {
                            if (mDebug) { System.err.println("    We are outnumbered here. We haven't won once this round, but we don't have a simple advantage anywhere."); }
                        }
                    }
                    else
                    {
                        if (mDebug) { System.err.println("    We are outnumbered here. We already attacked and won once this round, so gonna bail here."); }
                    }
                }
            }
            else if (mDebug)
            {
                System.err.println("    We don't own any territories here! Hopefully attack-pathing will break it up for us!");
            }
        }

        // Last resort before any win this round. Every owned territory with more than one unit is
        // paired with each neighbor we do not own; after sorting, the first pair is attacked if
        // its lead is positive, as with 6 units against 2.
        if (decision.getSkip() && ! mAttackedAndWonOnceThisRound)
        {
            if (mDebug) { System.err.println("  Didn't find a good attack, and haven't made an attack this turn, looking for a clever random attack."); }

            List<TerritoryStates.UnitDiff> options = new ArrayList<TerritoryStates.UnitDiff>();
            for (Map.Entry<String, Continent> continentEntry : map.getContinents().entrySet())
            {
                for (Map.Entry<String, Territory> territoryEntry : continentEntry.getValue().getTerritories().entrySet())
                {
                    String own = territoryStates.getOwner(map, territoryEntry.getValue().getName());
                    if (mUsername.equals(own))
                    {
                        int myUnits = territoryStates.getNumUnitsAtTerritory(map, territoryEntry.getValue().getName());
                        if (myUnits > 1)
                        {
                            for (String n : territoryEntry.getValue().getNeighbors())
                            {
                                // Any neighbor we do not own is a target, on any continent.
                                // Territories with one unit were already left out, since they
                                // cannot attack.
                                String nown = territoryStates.getOwner(map, n);
                                if (!mUsername.equals(nown))
                                {
                                    int units = territoryStates.getNumUnitsAtTerritory(map, n);
                                    options.add(new TerritoryStates.UnitDiff(territoryEntry.getValue().getName(), n, (myUnits - units)));
                                }
                            }
                        }
                    }
                }
            }

            if (options.size() > 0)
            {
                Collections.sort(options, TerritoryStates.UnitDiff.getAttackOptionComparator());
                if (mDebug)
                {
                    System.err.println("  Here are the options:");
                    for (TerritoryStates.UnitDiff diff : options)
                    {
                        System.err.println("    " + diff.toString());
                    }
                }

                if (options.get(0).mUnitDiff > 0)
                {
                    if (mDebug) { System.err.println("  Ok going with " + options.get(0).toString()); }

                    decision.setSkip(false);
                    decision.setTerritoryFrom(options.get(0).mFrom); decision.setTerritoryTo(options.get(0).mTo);
                    decision.setNumUnitsToAttackWith(-1);
                }
            }
            else
            {
                if (mDebug) { System.err.println("  Wow we really had zero options, we must be in bad shape!"); }
            }
        }

        return(decision);
    }

    /**
     * Sets how many units follow a won attack into the captured territory. While a queued chain is
     * unfinished, the maximum moves so the next hop can start from there. Otherwise the split
     * depends on continents, enemy neighbors, borders and chokepoints, and the result is clamped
     * into the allowed range.
     */
    private TurnStateDecision handleTurnStateAttackVictoryLeaveBehind(SellaVex map, TurnStateAttackVictoryLeaveBehind turnState)
    {
        if (mDebug) { System.err.println("handleTurnStateAttackVictoryLeaveBehind: " + mUsername + " (" + turnState.getTerritoryFrom() + " -> " + turnState.getTerritoryTo() + ")."); }

        TurnStateAttackVictoryLeaveBehindDecision decision = new TurnStateAttackVictoryLeaveBehindDecision();
        // The maximum is the default, kept by every branch that does not lower it.
        decision.setNumUnitsToMove(turnState.getMaxNumberOfArmiesToMove());
        // Set on every call, including the early return for queued chains below.
        mAttackedAndWonOnceThisRound = true;

        if (mAttackPathOptionState != null && !mAttackPathOptionState.getIsFinishedTestForAttackLeaveBehind()) // if there are no attacks left to do, the pair is just going to be null anyway
        {
            if (mDebug) { System.err.println("  We are working on an attack path, so moving max as always."); }
            return(decision);
        }

        // from and to are the territories of the won attack; their parent continents decide
        // between the cross-continent rules and the same-continent rules.
        TerritoryStates territoryState = turnState.getTerritoryStates();
        Territory from = map.getTerritory(turnState.getTerritoryFrom());
        Territory to = map.getTerritory(turnState.getTerritoryTo());
        Continent cf = map.getTerritoryParentContinent(from.getName());
        Continent ct = map.getTerritoryParentContinent(to.getName());
        boolean synon;
        // synon is true only when the from territory's synonymous territory is exactly the
        // territory just captured.
        String syn = map.getSynonymousTerritory(from.getName());
        if (syn != null)
        {
            if (syn.equals(to.getName()))
            {
                synon = true;
            }
            else
            {
                synon = false;
            }
        }
        else
        {
            synon = false;
        }
        int max = turnState.getMaxNumberOfArmiesToMove();
        int min = turnState.getMinNumberOfArmiesToMove();

        // Enemy unit totals around each territory from getNumEnemyUnitsNeighbors; a zero for
        // either marks it as quiet in the rules below.
        int fromEnemyNeighborUnits = territoryState.getNumEnemyUnitsNeighbors(map, mUsername, from.getName(), from.getNeighbors());
        int toEnemyNeighborUnits = territoryState.getNumEnemyUnitsNeighbors(map, mUsername, to.getName(), to.getNeighbors());

        if (mDebug) { System.err.println("  How many to move " + from.getName() +" to "+ to.getName() +", max/min (" + max + ", " + min + ")..."); }

        // The attack crossed between continents; which of the two we now fully own decides the
        // split.
        if (!cf.getName().equals(ct.getName()))
        {
            if (mDebug) { System.err.println("  We attacked into a different continent, " + cf.getName() + " to "+ ct.getName() +", both territories must be a border."); }

            boolean ownsWholeContinentFrom = (territoryState.getTerritoriesLeftToConquerInContinent(map, mUsername, cf.getName()).size() == 0);
            boolean ownsWholeContinentTo = territoryState.getTerritoriesLeftToConquerInContinent(map, mUsername, ct.getName()).size() == 0;

            if (ownsWholeContinentFrom && ownsWholeContinentTo)
            {
                if (mDebug) { System.err.println("  We now own both continents."); }

                // With no enemies around either territory, only the minimum follows, unless to is
                // from's synonymous territory, in which case everything moves.
                if (fromEnemyNeighborUnits == 0 && toEnemyNeighborUnits == 0) // optimize for growth
                {
                    if (mDebug) { System.err.println("  The -from- and -to- territories don't have any enemy neighbors."); }

                    if (!synon)
                    {
                        if (mDebug) { System.err.println("  Territory -to- is not synonymous with -to-, only gonna move min." ); }
                        max = min;
                    }
                    else
                    {
                        if (mDebug) { System.err.println("  Territory -to- is synonymous with -to-, moving all." ); }
                    }
                }
                else // at least one of the territories has enemy neighbors
                {
                    if (fromEnemyNeighborUnits == 0)
                    {
                        if (mDebug) { System.err.println("  The -from- territory has no enemy neighbors, so moving all units." ); }
                    }
                    else
                    {
                        if (mDebug) { System.err.println("  The -from- territory has enemy neighbors, so won't move all units." ); }
                        // The from territory faces enemies, so half the spread above the minimum
                        // is the figure: max 9 and min 3 give 3. Values below the minimum are
                        // raised by the clamp at the end.
                        max = (max - min) / 2;
                    }
                }

                decision.setNumUnitsToMove(max);
            }
            else if (ownsWholeContinentFrom || ownsWholeContinentTo)
            {
                boolean border;
                if (ownsWholeContinentFrom)
                {
                    border = false;
                    if (mDebug) { System.err.println("  We own continent -from-."); }
                }
                else
                {
                    border = true;
                    if (mDebug) { System.err.println("  We own continent -to-."); }
                }

                // We fully own the from continent. With enemies near from, (max - min) / 4 * 3 is
                // the figure, so max 11 and min 3 give 6.
                if (!border)
                {
                    if (fromEnemyNeighborUnits == 0 && toEnemyNeighborUnits == 0)
                    {
                        if (mDebug) { System.err.println("  The -from- and -to- territories don't have any enemy neighbors."); }

                        if (!synon)
                        {
                            if (mDebug) { System.err.println("  Territory -to- is not synonymous with -to-, only gonna move min." ); }
                            max = min;
                        }
                        else
                        {
                            if (mDebug) { System.err.println("  Territory -to- is synonymous with -to-, moving all." ); }
                        }
                    }
                    else
                    {
                        if (fromEnemyNeighborUnits == 0)
                        {
                            if (mDebug) { System.err.println("  The -from- territory has no enemy neighbors, so moving all units." ); }
                        }
                        else
                        {
                            max = (max - min) / 4 * 3;
                            if (mDebug) { System.err.println("  The -from- territory has enemy neighbors, so will only move 1/4 units." ); }
                        }
                    }
                }
                else
                {
                    // We fully own the to continent. Only the minimum moves if the captured
                    // territory has no enemy neighbors; otherwise half the spread moves.
                    if (toEnemyNeighborUnits == 0) // optimize for growth
                    {
                        if (mDebug) { System.err.println("  The -to- territory has no enemy neighbors, so moving min units." ); }
                        max = min;
                    }
                    else // unit focus
                    {
                        if (mDebug) { System.err.println("  The -to- territory has enemy neighbors, so won't move all units." ); }
                        max = (max - min) / 2;
                    }
                }

                decision.setNumUnitsToMove(max);
            }
            else
            {
                // We fully own neither continent. Everything moves when the to continent has fewer
                // territories; otherwise half the spread moves, so max 9 and min 3 give 3.
                if (mDebug) { System.err.println("  We don't own either continent."); }

                // simple heuristic where we move all units if the to-continent is smaller,
                // since it would claim ownership with less units, vice versa.
                if (ct.getTerritories().size() < cf.getTerritories().size())
                {
                    if (mDebug) { System.err.println("  Continent -to- is smaller than -from-, moving all units, not really smartly implemented."); }
                }
                else
                {
                    max = (max - min) / 2;
                    if (mDebug) { System.err.println("  Continent -from- is smaller than -to-, moving half units, not really smartly implemented."); }
                }

                decision.setNumUnitsToMove(max);
            }
        }
        else // ATTACK OF SAME CONTINENT
        {
            if (mDebug) { System.err.println("  We attacked into the same continent, " + cf.getName() + " to "+ ct.getName() +"."); }

            // The border set of the shared continent; whether from, to or both are in it picks one
            // of four cases.
            Map<String, Territory> borders = map.getContinentBorderTerritories(cf.getName());

            // Both territories are borders of the same continent. The side facing enemies, or the
            // one rated as a chokepoint above 1, keeps the larger share.
            if (borders.containsKey(from.getName()) && borders.containsKey(to.getName()))
            {
                if (mDebug) { System.err.println("  Both territories are borders for this continent."); }

                if (fromEnemyNeighborUnits == 0 && toEnemyNeighborUnits == 0) // optimize for growth
                {
                    if (mDebug) { System.err.println("  Neither territory has enemy neighbors, splitting the army."); }

                    max = (max - min) / 2;
                }
                else
                {
                    if (fromEnemyNeighborUnits == 0)
                    {
                        if (mDebug) { System.err.println("  The -from- territory has no enemy neighbors, sending 3/4 along." ); }
                        max = (max - min) / 4 * 3;
                    }
                    else if (toEnemyNeighborUnits == 0) // optimize for growth
                    {
                        if (mDebug) { System.err.println("  The -to- territory has no enemy neighbors, sending only 1/4 along." ); }
                        max = (max - min) / 4 * 1;
                    }
                    else
                    {
                        if (mDebug) { System.err.println("  Both territories have enemy neighbors."); }
                        // Ratings come from map.getChokepoints(), where a rating above 1 marks a
                        // chokepoint. When only from is one, a quarter of the spread moves on,
                        // (max - min) / 4, so 11 and 3 give 2.
                        int chokepointRatingFrom = map.getChokepoints().get(from.getName());
                        int chokepointRatingTo = map.getChokepoints().get(to.getName());

                        if (chokepointRatingFrom > 1 && chokepointRatingTo > 1)
                        {
                            if (mDebug) { System.err.println("  Both territories are chokepoints, splitting army."); }
                            max = (max - min) / 2;
                        }
                        else if (chokepointRatingFrom > 1)
                        {
                            if (mDebug) { System.err.println("  The -from- territory is a chokepoint, sending only 1/4." ); }
                            max = (max - min) / 4 * 1;
                        }
                        else if (chokepointRatingTo > 1)
                        {
                            if (mDebug) { System.err.println("  The -to- territory is a chokepoint, sending 3/4." ); }
                            max = (max - min) / 4 * 3;
                        }
                        else
                        {
                            if (mDebug) { System.err.println("  Neither territory is a chokepoint, splitting army."); }
                            max = (max - min) / 2;
                        }
                    }
                }

                decision.setNumUnitsToMove(max);
            }
            else if (borders.containsKey(from.getName()))
            {
                // Moving from a border into the interior, only the minimum moves, so the border
                // keeps its units.
                if (mDebug) { System.err.println("  Only -from- is a border, moving only min units there."); }
                decision.setNumUnitsToMove(min);
            }
            else if (borders.containsKey(to.getName()))
            {
                // Moving toward a border, everything moves unless from faces enemies. In that case
                // a quarter of the spread moves if the border is quiet, and three quarters if both
                // face enemies.
                if (fromEnemyNeighborUnits == 0 && toEnemyNeighborUnits == 0) // optimize for growth
                {
                    if (mDebug) { System.err.println("  Only -to- is a border and neither have enemy neighbors, moving all there."); }
                }
                else
                {
                    if (fromEnemyNeighborUnits == 0) // optimize for growth
                    {
                        if (mDebug) { System.err.println("  Only -to- is a border and -from- has no enemy neighbors, moving all there."); }
                    }
                    else if (toEnemyNeighborUnits == 0) // unit focus, we don't want all our units out in front on-their-own!!
                    {
                        if (mDebug) { System.err.println("  Only -to- is a border, but it has no enemy neighbors, -from- has enemy neighbors, moving only 1/4 then."); }
                        max = (max - min) / 4 * 1;
                    }
                    else
                    {
                        if (mDebug) { System.err.println("  Only -to- is a border, but both have enemy neighbors, moving 3/4 to the border."); }
                        max = (max - min) / 4 * 3;
                    }
                }

                decision.setNumUnitsToMove(max);
            }
            else
            {
                // Neither is a border. Everything moves when from is quiet. Otherwise the minimum
                // moves if to is quiet, and half the spread if both face enemies.
                if (mDebug) { System.err.println("  Neither -from- or -to- is a border."); }

                if (fromEnemyNeighborUnits == 0 && toEnemyNeighborUnits == 0)
                {
                    if (mDebug) { System.err.println("  Neither have enemy neighbors, just going to move all."); }
                    decision.setNumUnitsToMove(max);
                }
                else if (fromEnemyNeighborUnits == 0)
                {
                    if (mDebug) { System.err.println("  Only -from- has no enemy neighbors, moving all there."); }
                    decision.setNumUnitsToMove(max);
                }
                else if (toEnemyNeighborUnits == 0)
                {
                    if (mDebug) { System.err.println("  Only -to- has no enemy neighbors, only moving min."); }
                    decision.setNumUnitsToMove(min);
                }
                else
                {
                    if (mDebug) { System.err.println("  Both have enemy borders, splitting army."); }

                    max = (max-min)/2;
                    decision.setNumUnitsToMove(max);
                }
            }
        }

        // The figures above work on max - min and can fall below the minimum, as with max 5 and
        // min 3 giving (5 - 3) / 2 = 1. So the result is raised to the minimum, and capped at the
        // maximum, before returning.
        if (decision.getNumUnitsToMove() < turnState.getMinNumberOfArmiesToMove())
        {
            decision.setNumUnitsToMove(turnState.getMinNumberOfArmiesToMove());
        }

        if (decision.getNumUnitsToMove() > turnState.getMaxNumberOfArmiesToMove())
        {
            decision.setNumUnitsToMove(turnState.getMaxNumberOfArmiesToMove());
        }

        return(decision);
    }

    /**
     * Chooses at most one free move. For each continent in fewest-unowned order, it finds owned
     * inner territories with spare units and no foreign neighbors, and sends all but one unit from
     * the best of them toward a territory facing enemies. The first continent that yields a move
     * ends the search.
     */
    private TurnStateDecision handleTurnStateMove(SellaVex map, TurnStateMove turnState)
    {
        if (mDebug) { System.err.println("handleTurnStateMove(), " + mUsername); }

        TurnStateMoveDecision decision = new TurnStateMoveDecision();

        TerritoryStates territoryStates = turnState.getTerritoryStates();

        // A skip with zero units is returned unless some continent sets a move.
        decision.setSkip(true);

        // go over continents we own most of first, moving surplus inner units towards
        // territories that face enemies.

        decision.setNumUnitsToMove(0);

        Map<String, Integer> continentStatus = turnState.getTerritoryStates().getNumTerritoriesLeftToConquerInContinents(map, mUsername);
        List<ContinentInfo> continentsInfo = new ArrayList<ContinentInfo>();
        for (Map.Entry<String, Integer> e : continentStatus.entrySet())
        {
            ContinentInfo info = new ContinentInfo();
            info.mName = e.getKey(); info.mNumTerritoriesUnowned = e.getValue();
            info.mNumTerritories = map.getContinent(e.getKey()).getTerritories().size();
            continentsInfo.add(info);
        }
        Collections.sort(continentsInfo, getPlaceUnitsGameStartComparator());

        // very similar to the placement code above
        Map<String, Map<String, Territory> > borders = map.getContinentBorderTerritories();
        for (int i = 0; i < continentsInfo.size(); ++i)
        {
            ContinentInfo continentInfo = continentsInfo.get(i);

            // collect owned inner territories with surplus units and no enemy neighbors.

            List<TerritoryStates.UnitDiff> continentGoodFrontierTerritories = new ArrayList<TerritoryStates.UnitDiff>();
            Continent continent = map.getContinent(continentInfo.mName);
            // A candidate must be ours, must not be a border of its continent, must hold more than
            // one unit and must have only owned neighbors. Its mUnitDiff holds its unit count, and
            // the first candidate after sorting is the move source.
            for (Map.Entry<String, Territory> territory : continent.getTerritories().entrySet())
            {
                if (mUsername.equals(territoryStates.getOwner(map, territory.getValue().getName())))
                {
                    if (borders.get(continentInfo.mName).containsKey(territory.getValue().getName()))
                    {
                        // we only want to move inner territories around
                        continue;
                    }

                    if (territoryStates.getNumUnitsAtTerritory(map, territory.getValue().getName()) <= 1)
                    {
                        continue;
                    }

                    boolean isGoodForPassage = true;
                    isGoodForPassage:
                    {
                        for (String neighbor : territory.getValue().getNeighbors())
                        {
                            if (!mUsername.equals(territoryStates.getOwner(map, neighbor)))
                            {
                                isGoodForPassage = false;
                                break isGoodForPassage;
                            }
                        }
                    }

                    if (isGoodForPassage)
                    {
                        TerritoryStates.UnitDiff unitdiff = new TerritoryStates.UnitDiff(territory.getValue().getName(), null, territoryStates.getNumUnitsAtTerritory(map, territory.getValue().getName()));
                        continentGoodFrontierTerritories.add(unitdiff);
                    }
                }
            }
            if (continentGoodFrontierTerritories.size() > 0)
            {
                if (mDebug)
                {
                    System.err.println("  Working on continent: " + continentInfo.mName + " with " + continentInfo.mNumTerritoriesUnowned + " unowned territories, and " + continentGoodFrontierTerritories.size() + " options.");
                }
                Collections.sort(continentGoodFrontierTerritories, TerritoryStates.UnitDiff.getAttackOptionComparator());
                if (mDebug)
                {
                    System.err.println("    Options:");
                    for (TerritoryStates.UnitDiff t : continentGoodFrontierTerritories)
                    {
                        System.err.println("      " + t.toString());
                    }
                }
            }
            else
            {
                if (mDebug) { System.err.println("  Working on continent: " + continentInfo.mName + ", but it has no options. We might be able to move units on a border to a synon territory, though."); }
            }

            {
                if (continentInfo.mNumTerritoriesUnowned == 0)
                {
                    // Breaking out of done ends the work for this continent; breaking out of
                    // singleExit leaves only the one-exit special case and falls through to the
                    // neediest-border rule.
                    done:
                    {

                    // ok so here we need to carefully examine the continents exit point, and if that's just one, then we have to make sure there are
                    // adjacent units if that's a synon and we own the synon, otherwise we keep the units within the continent which is slow but conservative
                    Map<String, Territory> continentBorderTerritories = borders.get(continentInfo.mName);
                    singleExit:
                    {
                    // For a continent with one exit whose synonymous territory we own, units go
                    // straight to that synonymous territory.
                    if (continentBorderTerritories.size() == 1)
                    {
                        List<Territory> borderTerritories = new ArrayList<Territory>(borders.get(continentInfo.mName).values());
                        // The single exit's synonymous territory, or null when it has none; the
                        // one-exit rule applies only when it exists and we own it.
                        String synonmyousTerritory = map.getSynonymousTerritory(borderTerritories.get(0).getName());
                        if (synonmyousTerritory != null)
                        {
                            if (mUsername.equals(territoryStates.getOwner(map, synonmyousTerritory)))
                            {
                                if (mDebug) { System.err.println("    Continent has one exit, " + borderTerritories.get(0).getName() + " and it has a synon, " + synonmyousTerritory + ", which we own."); }

                                int myUnitsAtExit = territoryStates.getNumUnitsAtTerritory(map, borderTerritories.get(0).getName());

                                // Compares the exit's units with the best inner candidate's. Exit
                                // 3 and inner 4 move 3 from the inner; exit 6 and inner 4 fall
                                // through to moving 5 from the exit itself.
                                if (continentGoodFrontierTerritories.size() > 0)
                                {
                                    int myUnitsAtFrontierTerritory = territoryStates.getNumUnitsAtTerritory(map, continentGoodFrontierTerritories.get(0).mFrom);
                                    if (myUnitsAtExit <= myUnitsAtFrontierTerritory)
                                    {
                                        if (mDebug) { System.err.println("      Our only border has more units to move than any of the inners."); }
                                        decision.setSkip(false);
                                        decision.setTerritoryFrom(continentGoodFrontierTerritories.get(0).mFrom);
                                        decision.setTerritoryTo(synonmyousTerritory);
                                        decision.setNumUnitsToMove(territoryStates.getNumUnitsAtTerritory(map, continentGoodFrontierTerritories.get(0).mFrom)-1);
                                        break done;
                                    }
                                    else
                                    {
                                        if (mDebug) { System.err.println("      Our only border has more units to move than any of the inners."); }
                                    }
                                }
                                else
                                {
                                    // With no inner candidate, the exit moves its own spare units
                                    // if it has more than one. Otherwise singleExit is left and
                                    // the neediest-border rule runs, which then ends at once
                                    // because there is no candidate.
                                    if (myUnitsAtExit > 1)
                                    {
                                        if (mDebug) { System.err.println("      Our only border has > 1 unit, and none of our inner territories have surplus units, so going with this."); }
                                    }
                                    else
                                    {
                                        if (mDebug) { System.err.println("      Our border territory, nor our inner territories have unit surplus, nothing we can do for this continent."); }
                                        break singleExit;
                                    }
                                }

                                decision.setSkip(false);
                                decision.setTerritoryFrom(borderTerritories.get(0).getName());
                                decision.setTerritoryTo(synonmyousTerritory);
                                decision.setNumUnitsToMove(territoryStates.getNumUnitsAtTerritory(map, borderTerritories.get(0).getName()) - 1);
                                break done;
                            }
                            else
                            {
                                if (mDebug) { System.err.println("    Continent has one exit, " + borderTerritories.get(0).getName() + " and it has a synon, " + synonmyousTerritory + ", but we don't own it. Failing back on normal strategy."); }
                            }
                        }
                        else
                        {
                            if (mDebug) { System.err.println("    Continent has one exit, " + borderTerritories.get(0).getName() + " and it has a synon, " + synonmyousTerritory + ", but we don't own it. Failing back on normal strategy."); }
                        }
                    }
                    else
                    {
                        if (borders.size() > 1)
                        {

                        }
                        else
                        {

                        }
                    }
                    }

                    if (continentGoodFrontierTerritories.size() == 0)
                    {
                        if (mDebug) { System.err.println("    Sorry, we tried to optimize on this owned continent which had zero inner territory surplus, but no good options. Onto the next continent"); }
                        break done;
                    }

                    // send the biggest inner surplus to the border territory (or its owned synon) with the lowest advantage over its enemy neighbors
                    String neediestBorder = null;
                    // Each border, or its synonymous territory when we own that, is scored as its
                    // units minus getNumEnemyUnitsNeighbors, and the lowest score wins. A with 3
                    // against 5 scores -2 and B with 6 against 2 scores 4, so A gets the move.
                    int lowestDiff = Integer.MAX_VALUE;
                    for (Map.Entry<String, Territory> e : continentBorderTerritories.entrySet())
                    {
                        String name = e.getValue().getName();
                        String synon = map.getSynonymousTerritory(name);
                        if (synon != null && mUsername.equals(territoryStates.getOwner(map, synon)))
                        {
                            name = synon;
                        }
                        int diff = territoryStates.getNumUnitsAtTerritory(map, name) - territoryStates.getNumEnemyUnitsNeighbors(map, mUsername, name, map.getTerritory(name).getNeighbors());
                        if (diff < lowestDiff)
                        {
                            neediestBorder = name;
                            lowestDiff = diff;
                        }
                    }

                    if (mDebug) { System.err.println("    Alright, neediest border territory is :" + neediestBorder); }
                    decision.setSkip(false);
                    decision.setTerritoryFrom(continentGoodFrontierTerritories.get(0).mFrom);
                    decision.setTerritoryTo(neediestBorder);
                    decision.setNumUnitsToMove(territoryStates.getNumUnitsAtTerritory(map, continentGoodFrontierTerritories.get(0).mFrom) - 1);
                    break done;
                    }
                }
                else if (continentInfo.mNumTerritoriesUnowned != continentInfo.mNumTerritories)
                {
                    // We own part of this continent. Each candidate, in sorted order, looks at the
                    // owned territories reachable from it inside the continent and targets the one
                    // facing enemies with the lowest units-minus-enemies score.
                    if (continentGoodFrontierTerritories.size() == 0)
                    {
                        if (mDebug) { System.err.println("    Sorry, we have zero inner unit surplus on this continent, onto the next continent!"); }
                    }
                    else
                    {
                        if (mDebug) { System.err.println("    We own at least one territory here, let's see what we can do..."); }

                        for (TerritoryStates.UnitDiff t : continentGoodFrontierTerritories)
                        {
                            // move towards the connected territory that is weakest against its enemy neighbors
                            Set<String> connected = getAllConnectedTerritories(map, territoryStates, mUsername, map.getTerritory(t.mFrom), continentInfo.mName);
                            if (mDebug) { System.err.println("      Looking at seed " + t.mFrom + ", it has " + connected.size() + " connections in this continent."); }
                            String bestTarget = null;
                            int bestDiff = Integer.MAX_VALUE;
                            // The connected set includes the seed itself. Only territories with a
                            // nonzero enemy total are considered, and the lowest score wins: with
                            // X at 2 against 6 (-4) and Y at 5 against 3 (2), the move goes to X.
                            for (String neighbor : connected)
                            {
                                int units = territoryStates.getNumUnitsAtTerritory(map, neighbor);
                                int enemyUnits = territoryStates.getNumEnemyUnitsNeighbors(map, mUsername, neighbor, map.getTerritory(neighbor).getNeighbors());

                                if (enemyUnits > 0)
                                {
                                    int diff = units - enemyUnits;
                                    if (diff < bestDiff)
                                    {
                                        bestTarget = neighbor;
                                        bestDiff = diff;
                                    }
                                    if (mDebug) { System.err.println("        Connected option: " + neighbor + ", diff: " + diff); }
                                }
                                else
                                {
                                    if (mDebug) { System.err.println("        Connected option: " + neighbor + ", has no enemy neighbors, skipping."); }
                                }
                            }
                            if (bestTarget != null)
                            {
                                if (mDebug) { System.err.println("        Ok best diff was for target: " + bestTarget); }
                                decision.setSkip(false);
                                decision.setTerritoryFrom(t.mFrom);
                                decision.setTerritoryTo(bestTarget);

                                // All but one unit leave the source, and the first candidate with
                                // a target ends the search over candidates.
                                decision.setNumUnitsToMove(territoryStates.getNumUnitsAtTerritory(map, t.mFrom) - 1);

                                break;
                            }
                            else
                            {
                                if (mDebug) { System.err.println("      Couldn't find any move connections."); }
                            }
                        }
                    }

                }
                else if (mDebug)
                {
                    System.err.println("    I don't own any territories here, nothing for me to do.");
                }
            }

            // The first continent that produced a move ends the walk.
            if (!decision.getSkip())
            {
                break;
            }
        }

        if (mDebug)
        {
            if (decision.getSkip())
            {
                System.err.println("  Sorry, couldn't find a good move option.");
            }
            else
            {
                System.err.println("  " + decision.toString());
            }
        }

        return(decision);
    }

    /**
     * Accepts every offer to turn in cards, without looking at the map or the turn state.
     */
    private TurnStateDecision handleTurnStateTurnInCardsOption(SellaVex map, TurnStateTurnInCardsOption turnState)
    {
        TurnStateTurnInCardsOptionDecision decision = new TurnStateTurnInCardsOptionDecision();

        decision.setAgreed(true);

        return(decision);
    }

    /**
     * Joins names with ", " and trims the final separator: [A, B] gives "A, B", and an empty list
     * gives "".
     */
    private static String listToString(List<String> list)
    {
        StringBuilder b = new StringBuilder();
        for (String s : list)
        {
            b.append(s);
            b.append(", ");
        }
        if (b.length() > 0)
            b.delete(b.length() - 2, b.length());
        return(b.toString());
    }

    /**
     * Dispatches on the runtime type of turnState. The game-start placement type is tested before
     * the normal one, so even if it extends TurnStatePlaceUnits it reaches its own handler. Game
     * over yields null, and any other type throws IllegalStateException.
     */
    @Override
    public TurnStateDecision handleTurnState(SellaVex map, TurnState turnState)
    {
        TurnStateDecision decision = null;

        if (turnState instanceof TurnStatePlaceUnitsGameStart)
        {
            decision = handleTurnStatePlaceUnitsGameStart(map, (TurnStatePlaceUnitsGameStart)turnState);
        }
        else if (turnState instanceof TurnStatePlaceUnits)
        {
            decision = handleTurnStatePlaceUnits(map, (TurnStatePlaceUnits)turnState);
        }
        else if (turnState instanceof TurnStateTurnInCardsOption)
        {
            decision = handleTurnStateTurnInCardsOption(map, (TurnStateTurnInCardsOption)turnState);
        }
        else if (turnState instanceof TurnStateAttack)
        {
            decision = handleTurnStateAttack(map, (TurnStateAttack)turnState);
        }
        else if (turnState instanceof TurnStateAttackVictoryLeaveBehind)
        {
            decision = handleTurnStateAttackVictoryLeaveBehind(map, (TurnStateAttackVictoryLeaveBehind)turnState);
        }
        else if (turnState instanceof TurnStateMove)
        {
            decision = handleTurnStateMove(map, (TurnStateMove)turnState);
        }
        else if (turnState instanceof TurnStateGameOver)
        {
            decision = null;
        }
        else
        {
            throw new IllegalStateException("AiNaiveCluster: Unknown turn state type [" + turnState.getType() + "] encountered.");
        }

        return(decision);
    }
}
