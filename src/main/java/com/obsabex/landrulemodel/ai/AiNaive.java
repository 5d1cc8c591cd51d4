package com.obsabex.landrulemodel.ai;

import com.obsabex.landrulemodel.types.Continent;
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
import com.obsabex.landrulemodel.util.TerritoryNeighborConnections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

/**
 * A naive Ai. This Ai will take actions that seem reasonable to it.
 */
public class AiNaive extends Ai {
    static final private String TAG = "AiNaive";

    /**
     * This is our view of one continent. Sorting puts the continents with the fewest unowned
     * territories first, and ties go to the continent with more distinct owners.
     */
    static private class OutlookContinent implements Comparable<OutlookContinent>{
        private String mName;          //Name of the continent.
        private int mTerritoriesUnowned; //Number of territories on this continent that are not owned by us.
        private int mNumUnitsOwned;    //Number of units owned by you on this continent.
        private int mNumUnitsUnOwned;  //Number of units owned by your opponents on this continent.
        private float mPercentOwned;    //Percentage of the continent owned.
        private int mNumPlayersOnContinent; //Number of distinct owners on this continent.

        @Override
        public int compareTo(OutlookContinent other) {
            //Territories unowned is the number one metric.
            if(this.mTerritoriesUnowned < other.mTerritoriesUnowned) {
                return -1;
            } else if(this.mTerritoriesUnowned > other.mTerritoriesUnowned) {
                return 1;
            }
            else {
                //Second metric is the number of players on the continent, more players sort first.
                if(this.mNumPlayersOnContinent > other.mNumPlayersOnContinent) {
                    return -1;
                } else if(this.mNumPlayersOnContinent < other.mNumPlayersOnContinent) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }

        @Override
        public String toString() {
            return "Name[" + mName + "] UnitsOwned[" + mNumUnitsOwned + "] UnitsUnOwned[" + mNumUnitsUnOwned + "]" +
                    " PercentOwned[" + mPercentOwned + "]";
        }
    }

    /**
     * This is one candidate attack. After sorting ascending, index 0 is the preferred attack.
     */
    static private class OutlookTerritoryAttack implements Comparable<OutlookTerritoryAttack> {
        private int mContextBonus; //This bonus determines the priority of this attack in relation to
                                   // other possible attacks, its bonus is more important than the unit
                                   // count and chokepoint metrics. High number is good.
        private String mNameFrom; //Name of the origin attacking territory.
        private String mNameTo;   //Name of the terrority we will attempt to take.
        private float mNumTerritoriesUnowned; //Number of territories not owned by us on the target's continent.
        private int mUnitCountFrom; //Unit count of the attacking territory.
        private int mUnitCountTo;   //Unit count of the territory we are attacking.

        /** Chokepoint rating of the target territory, taken from the board's chokepoints. */
        private int mChokepointRating;

        @Override
        public int compareTo(OutlookTerritoryAttack other) {
            //Number of unowned territories on the target continent, fewer is better.
            if(this.mNumTerritoriesUnowned > other.mNumTerritoriesUnowned) {
                return 1;
            } else if(this.mNumTerritoriesUnowned < other.mNumTerritoriesUnowned) {
                return -1;
            }

            //Context bonus, high score is better.
            if(this.mContextBonus < other.mContextBonus) {
                return 1;
            } else if(this.mContextBonus > other.mContextBonus) {
                return -1;
            }

            //Unit count difference.
            int mUnitCountDifference = this.mUnitCountFrom - this.mUnitCountTo;
            int otherUnitCountDifference = other.mUnitCountFrom - other.mUnitCountTo;

            if(mUnitCountDifference > otherUnitCountDifference) {
                return -1;
            } else if(mUnitCountDifference < otherUnitCountDifference) {
                return 1;
            }

            if (mChokepointRating > other.mChokepointRating) {
                return 1;
            } else if (mChokepointRating < other.mChokepointRating) {
                return -1;
            }

            return 0;
        }

        @Override
        public String toString() {
            return mNameFrom + " -> " + mNameTo + ", " + mNumTerritoriesUnowned + "%%, " +
                    mUnitCountFrom + " -> " + mUnitCountTo + ", " + mChokepointRating + ", " +
                    mContextBonus;
        }
    }


    /**
     * Refers to a territory that we would like to reinforce. This is used to evaluate what areas
     * need the most help.
     */
    static private class OutlookTerritoryReinforcement
            implements Comparable<OutlookTerritoryReinforcement> {
        /** Name of the territory. */
        private String mName;

        /**
         * Enemy units on the neighboring territories minus our units on this territory. A higher
         * value is higher priority.
         */
        private int mNeighboringEnemyUnitCountDiff;

        /**
         * A positive value means the enemy neighbors outnumber us on this territory.
         */
        public OutlookTerritoryReinforcement(String name, int neighboringEnemyUnitCountDiff) {
            mName = name;
            mNeighboringEnemyUnitCountDiff = neighboringEnemyUnitCountDiff;
        }

        @Override
        public int compareTo(OutlookTerritoryReinforcement other) {
            //Higher score is higher priority.
            if (mNeighboringEnemyUnitCountDiff < other.mNeighboringEnemyUnitCountDiff) {
                return 1;
            } else if (mNeighboringEnemyUnitCountDiff > other.mNeighboringEnemyUnitCountDiff) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Used for determining territories we may move our units to.
     */
    static private class OutlookTerritoryMoveTo implements Comparable<OutlookTerritoryMoveTo> {
        /** Context score, higher score is a better territory to move to. */
        private int mContextBonus;
        /** Name of the territory we would like to move to. */
        private String mNameTo;
        /** The number of territories that are not owned by us on this territories continent. */
        private int mNumTerritoriesUnowned;
        /** Unit count at the to territory. A lower unit count is treated as more desirable. */
        private int mUnitCountTo;
        /** The number of enemy units on this territories continent. */
        private int mEnemyNeighborCount;
        /** Chokepoint rating of this territory. */
        private int mChokepointRating;


        @Override
        public int compareTo(OutlookTerritoryMoveTo other) {
            //Context bonus.
            if (mContextBonus > other.mContextBonus) {
                return 1;
            } else if (mContextBonus < other.mContextBonus) {
                return -1;
            }

            if (mNumTerritoriesUnowned > other.mNumTerritoriesUnowned) {
                return 1;
            } else if (mNumTerritoriesUnowned < other.mNumTerritoriesUnowned) {
                return -1;
            }

            //Enemy units on the continent.
            if (mEnemyNeighborCount > other.mEnemyNeighborCount) {
                return 1;
            } else if (mEnemyNeighborCount < other.mEnemyNeighborCount) {
                return -1;
            }

            //Chokepoint score.
            if (mChokepointRating > other.mChokepointRating) {
                return 1;
            } else if (mChokepointRating < other.mChokepointRating) {
                return -1;
            }

            //Unit count at territory, fewer units sort first.
            if (mUnitCountTo < other.mUnitCountTo) {
                return 1;
            } else if (mUnitCountTo > other.mUnitCountTo) {
                return -1;
            }

            return 0;
        }
    }

    /**
     * Used for determining territories we may move units from.
     */
    static private class OutlookTerritoryMoveFrom implements Comparable<OutlookTerritoryMoveFrom> {
        /** Context score of the territory to move from. */
        private int mContextBonus;
        private String mNameFrom;
        private int mUnitCountFrom;

        @Override
        public int compareTo(OutlookTerritoryMoveFrom other) {
            //Context bonus.
            if (mContextBonus > other.mContextBonus) {
                return 1;
            } else if (mContextBonus < other.mContextBonus) {
                return -1;
            }

            //Units at the from territory.
            if (mUnitCountFrom > other.mUnitCountFrom) {
                return 1;
            } else if (mUnitCountFrom < other.mUnitCountFrom) {
                return -1;
            }

            return 0;
        }
    }

    /**
     * Used when we want to move an army back along an attack path.
     */
    static private class OutlookTerritoryMovePath
            implements Comparable<OutlookTerritoryMovePath> {
        /** Context score of the territory to move from. */
        private int mContextBonus;
        private String mNameFrom;
        private String mNameTo;
        private int mUnitCountFrom;

        @Override
        public int compareTo(OutlookTerritoryMovePath other) {
            //Context bonus.
            if (mContextBonus > other.mContextBonus) {
                return 1;
            } else if (mContextBonus < other.mContextBonus) {
                return -1;
            }

            //Units at the from territory.
            if (mUnitCountFrom > other.mUnitCountFrom) {
                return 1;
            } else if (mUnitCountFrom < other.mUnitCountFrom) {
                return -1;
            }

            return 0;
        }
    }

    /**
     * A linear combination of territories. Note this is not a graph but a line of terrotiries where
     * index 0 is the start and index N is the head of it.
     */
    static private class AttackPath {
        /** List of territory names contained within this path. */
        private List<String> mTerritories;
        /** Sealed paths can no longer be added to. */
        private boolean mSealed;

        public AttackPath() {
            mTerritories = new ArrayList<>();
            mSealed = false;
        }


        /**
         * Get the territory name at the head of some path.
         * @return
         *      Name of the head territory of this path, or null if the path is empty.
         */
        public String getHead() {
            // An empty path returns null, so callers that use the head must start each path with a
            // territory, as addNewPath does.
            if(mTerritories.size() > 0) {
                return mTerritories.get(mTerritories.size() - 1);
            } else {
                return null;
            }
        }

        /**
         * Append territory to the head of this path.
         * @param territory
         *      Name of the new head territory.
         */
        public void add(String territory) {
            mTerritories.add(territory);
        }

        public int size() {
            return mTerritories.size();
        }

        /**
         * Restores the territory list in order, together with the sealed flag.
         */
        public AttackPath(JsonObject jo) throws JsonException {
            mTerritories = new ArrayList<>();
            JsonArray jsonTerritories = jo.getJsonArray("territories");
            for(int t = 0; t < jsonTerritories.length(); t++) {
                mTerritories.add(jsonTerritories.getString(t));
            }
            mSealed = jo.getBoolean("sealed");
        }

        public JsonObject toJson() throws JsonException {
            JsonArray joTerritories = new JsonArray();
            for (String territory : mTerritories) {
                joTerritories.put(territory);
            }

            JsonObject jo = new JsonObject();
            jo.put("territories", mTerritories);
            jo.put("sealed", mSealed);
            return jo;
        }
    }

    static private class AttackPaths {
        private List<AttackPath> mPaths;

        public AttackPaths() {
            mPaths = new ArrayList<>();
        }


        /**
         * Create a new path and add it to this.
         * @param territory
         *      The first territory in this new path.
         *
         * @return
         *      Returns the new path that was created.
         */
        public AttackPath addNewPath(String territory) {
            // Only the most recent path can be open. Sealing it here means getCurrentPath returns
            // null for it from now on.
            if (mPaths.size() > 0) {
                //Seal the most recently added path preventing future additions to it.
                AttackPath backPath = mPaths.get(mPaths.size()-1);
                backPath.mSealed = true;
            }

            AttackPath newPath = new AttackPath();
            newPath.add(territory);

            mPaths.add(newPath);
            return newPath;
        }

        /** Clear all attack paths. */
        public void clear() {
            mPaths.clear();
        }

        /**
         * Returns the latest path or null if there is no current path or the current path is
         * sealed.
         * @return
         *      If there is a path that is not sealed, then we return it. If there are no paths
         *      or the latest path is sealed, then we return null meaning there is no path that is
         *      usable.
         */
        public AttackPath getCurrentPath() {
            // The result is null both when no path exists and when the latest path is sealed.
            if (mPaths.size() > 0) {
                AttackPath backPath = mPaths.get(mPaths.size() - 1);
                if (!backPath.mSealed) {
                    return backPath;
                }
            }

            return null;
        }

        /**
         * Tells you if this territory is already used in a path somewhere within this class.
         * @param territory
         *      The territory to match against all territories registered as part of an attack path
         *      within this class.
         *
         * @return
         *      If there is an attack path who contains territory we return true. If no path
         *      contains territory we return false.
         */
        public boolean getHasUsedTerritoryInPath(String territory) {
            // This is a linear scan over every path. Each territory may appear in at most one path
            // this turn, both as a start and as a target.
            for (AttackPath path : mPaths) {
                if (path.mTerritories.contains(territory)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the number of paths that are contained in this.
         * @return
         *      Value &ge; 0. 0 is returned if no paths exist within this.
         */
        public int getNumberOfPaths() {
            return mPaths.size();
        }


        /**
         * Restores the paths in their stored order. Only the last path is considered for
         * continuation.
         */
        public AttackPaths(JsonObject jo) throws JsonException {
            mPaths = new ArrayList<>();
            JsonArray jsonPaths = jo.getJsonArray("paths");
            for(int p = 0; p < jsonPaths.length(); p++) {
                mPaths.add(new AttackPath(jsonPaths.getJsonObject(p)));
            }
        }

        public JsonObject toJson() throws JsonException {
            JsonArray joPaths = new JsonArray();
            for(AttackPath path : mPaths) {
                joPaths.put(path.toJson());
            }

            JsonObject jo = new JsonObject();
            jo.put("paths", joPaths);
            return jo;
        }
    }

    //Paths that we have attacked, or may attack.
    private AttackPaths mPaths;
    //True until the first move phase; while set, attack path starts are chosen more carefully.
    private boolean mIsFirstAttack;
    private Random mRandom;


    public AiNaive(AiNaive copy) {
        super(copy);
        mRandom = new Random();
        mPaths = new AttackPaths();
        // A copy keeps only the first-attack flag. It starts with no attack paths and a fresh
        // Random.
        mIsFirstAttack = copy.mIsFirstAttack;
    }


    @Override
    public JsonObject toJson() throws JsonException {
        JsonObject jo = super.toJson();

        jo.put("attack-paths", mPaths.toJson());
        // Attack paths and the first-attack flag are stored next to the base AI fields, under keys
        // that the JSON constructor reads back.
        jo.put("is-first-attack", mIsFirstAttack);

        return jo;
    }


    public AiNaive(String name) {
        super(name);
        mRandom = new Random();
        this.mPaths = new AttackPaths();
        mIsFirstAttack = true;
    }


    public AiNaive(JsonObject jo) throws JsonException {
        super(jo);
        this.mRandom = new Random();

        this.mPaths = new AttackPaths(jo.getJsonObject("attack-paths"));
        mIsFirstAttack = jo.getBoolean("is-first-attack");
    }

    /**
     * Does attack logic.
     * @param board
     *        Instance of the board state containing all game data including
     *        complex structures.
     * @param ts
     *        The current attack turn state.
     * @return
     *        {@link TurnStateAttackDecision}
     */
    private TurnStateAttackDecision attack(SellaVex board, TurnStateAttack ts) {
        //Map out the continents based on how they look to us.
        Map<String, OutlookContinent> outlookContinent = getOutlookContinent(board, ts.getTerritoryStates());

        TurnStateAttackDecision decision = new TurnStateAttackDecision();
        AttackPath curPath = mPaths.getCurrentPath();
        String[] territyNames;
        if (curPath != null) {
            //Try to continue the current path from its head.
            territyNames = attackFindPathContinue(
                    board,
                    ts,
                    outlookContinent,
                    ts.getNumUnitsAtTerritory(board, curPath.getHead()),
                    curPath);

            if (territyNames == null) {
                //The current path cannot be continued, try to start a new one.
                territyNames =
                        attackFindPathStart(
                                board,
                                ts.getTerritoryStates(),
                                outlookContinent);

                if(territyNames == null) {
                    //No good plays, time to end turn.
                    decision.setSkip(true);
                    return decision;
                }
                else {
                    // Adding a new path seals the previous one, so it can never be continued
                    // again.
                    curPath = mPaths.addNewPath(territyNames[0]);
                }
            }
        }
        else {
            //Find a good place to start our path.
            territyNames =
                    attackFindPathStart(
                            board,
                            ts.getTerritoryStates(),
                            outlookContinent);
            if (territyNames != null) {
                curPath = mPaths.addNewPath(territyNames[0]);
            } else {
                //No good plays, end the turn.
                decision.setSkip(true);
                return decision;
            }
        }

        //Register the attack with our current path, it will be submitted to the game by the caller.
        curPath.add(territyNames[1]);

        decision.setSkip(false);
        decision.setTerritoryFrom(territyNames[0]);
        decision.setTerritoryTo(territyNames[1]);
        decision.setNumUnitsToAttackWith(-1);
        return decision;
    }

    /**
     * Returns the from and to names of the best attack out of the path head, or null to end the
     * path.
     */
    private String[] attackFindPathContinue(
            SellaVex board,
            TurnState state,
            Map<String, OutlookContinent> outlookContinent,
            int remainingUnits,
            AttackPath curPath) {
        List<OutlookTerritoryAttack> attackOutlookTerritories =
                new ArrayList<OutlookTerritoryAttack>();
        TerritoryStates territoryState = state.getTerritoryStates();
        String[] territoryOwners = territoryState.getOwners();
        int[] territoryUnits = territoryState.getUnitCounts();

        //The head of the current path must still be ours.
        String head = curPath.getHead();
        int sanityHeadIndex = board.getTerritoryIndex(head);
        // The attack at the path head may have failed since the last call, in which case the head
        // is no longer ours. Returning null here ends the path, and the caller then looks for a
        // new start.
        if (!territoryOwners[sanityHeadIndex].equals(mUsername)) {
            return null;
        }

        //The chokepoint value for the territory we are trying to attack from.
        int curTerritoryChokepointRating = board.getChokepoints().get(head);
        Territory neighborHead = board.getTerritory(head);
        for (String name : neighborHead.getNeighbors()) {
            int territoryIndex = board.getTerritoryIndex(name);

            //Make sure this isnt our own territory as well as make sure we havent used it for something else.
            if (territoryOwners[territoryIndex].equals(mUsername) ||
                    mPaths.getHasUsedTerritoryInPath(name)) {
                continue;
            }

            //By default we need two more units than the opponent to attack.
            int adjustedTerritoryUnits = 2 + territoryUnits[territoryIndex];
            //Chokepoints, high adjustment
            if (curTerritoryChokepointRating > 1) {
                adjustedTerritoryUnits += 7;
                //From a strong chokepoint only attack into continents that the defender fully owns.
                if (state.getPercentageContinentOwnedBy(
                        board,
                        board.getTerritoryParentContinent(name),
                        territoryOwners[territoryIndex]) < .99f) {
                    continue;
                }
            } else if (curTerritoryChokepointRating > 0) {
                adjustedTerritoryUnits += 3;
            }

            if (remainingUnits > adjustedTerritoryUnits) {
                //Register this as a possible attack candidate.
                OutlookContinent fromTerritoryContinent = outlookContinent.get(board.getTerritoryParentContinent(head).getName());
                OutlookContinent toTerritoryContinent = outlookContinent.get(board.getTerritoryParentContinent(name).getName());

                OutlookTerritoryAttack outAttack = new OutlookTerritoryAttack();
                outAttack.mNameFrom = head;
                outAttack.mNameTo = name;
                outAttack.mUnitCountFrom = remainingUnits;
                outAttack.mUnitCountTo = territoryUnits[territoryIndex];
                outAttack.mNumTerritoriesUnowned = toTerritoryContinent.mTerritoriesUnowned;
                outAttack.mChokepointRating = board.getChokepoints().get(name);

                outAttack.mContextBonus = 0;
                if (toTerritoryContinent.mName.equals(fromTerritoryContinent.mName)) {
                    //Attacks on the same continent get a bonus once most of it is ours.
                    if(fromTerritoryContinent.mPercentOwned > 0.65f) {
                        outAttack.mContextBonus += 2;
                    }
                }

                attackOutlookTerritories.add(outAttack);
            }
        }

        String[] highestPotentialAttack = null;
        if (attackOutlookTerritories.size() > 0) {
            Collections.sort(attackOutlookTerritories);

            highestPotentialAttack = new String[] {attackOutlookTerritories.get(0).mNameFrom, attackOutlookTerritories.get(0).mNameTo};

            //Paths longer than one territory only continue when our units on the from continent are strong
            // enough compared to the enemy units on the to continent.
            int fromPathSize = 1;
            // A path holding only its start territory has not attacked yet, so the strength check
            // is skipped.
            if (curPath.size() > fromPathSize) {
                Continent fromContinent = board.getTerritoryParentContinent(highestPotentialAttack[0]);
                Continent toContinent = board.getTerritoryParentContinent(highestPotentialAttack[1]);

                OutlookContinent outFromContinent = outlookContinent.get(fromContinent.getName());
                OutlookContinent outToContinent = outlookContinent.get(toContinent.getName());

                // For example, if we hold 20 units on the from continent and the enemy holds 12 on
                // the to continent, this is 8. With more than 2 unowned territories, 20 is
                // compared against (int)(8 * 1.3) = 10.
                int remainingEnemyCount = outFromContinent.mNumUnitsOwned - outToContinent.mNumUnitsUnOwned;

                // A target continent with 0 or 1 unowned territories skips both strength checks.
                if (outToContinent.mTerritoriesUnowned > 2) {
                    if (outFromContinent.mNumUnitsOwned < (int) (remainingEnemyCount * 1.3)) {
                        return null;
                    }
                } else if(outToContinent.mTerritoriesUnowned > 1) {
                    if (outFromContinent.mNumUnitsOwned < (int) (remainingEnemyCount * 1.2f)) {
                        return null;
                    }
                }
            }
        }

        if (highestPotentialAttack != null) {
            return highestPotentialAttack;
        } else {
            return null;
        }
    }

    /**
     * Candidate starts come from owned territories that are not used in any path yet. They are
     * scanned continent by continent in outlook order.
     */
    private String[] attackFindPathStart(
            SellaVex board,
            TerritoryStates territoryStates,
            Map<String, OutlookContinent> outlookContinent) {
        List<OutlookTerritoryAttack> attackOutlookTerritories = new ArrayList<OutlookTerritoryAttack>();

        //How many more units our territory needs than the enemy before we consider an attack.
        int unitAdvantageNeeded = mPaths.getNumberOfPaths() > 0 ? 6 : 2;

        String[] territoryOwners = territoryStates.getOwners();
        int[] territoryUnits = territoryStates.getUnitCounts();

        //Loop through the territories that we own.
        for (Map.Entry<String, OutlookContinent> entry : outlookContinent.entrySet()) {
            //Find territories we own on it.
            Continent continent = board.getContinent(entry.getValue().mName);
            for (Map.Entry<String, Territory> curTerritory : continent.getTerritories().entrySet()) {
                int curCountryIndex = board.getTerritoryIndex(curTerritory.getValue().getName());

                if (territoryOwners[curCountryIndex].equals(mUsername)) {
                    //Prevent attack paths that use the same territory multiple times.
                    if (mPaths.getHasUsedTerritoryInPath(curTerritory.getValue().getName())) {
                        continue;
                    }

                    //Find territories we can attack.
                    Territory curNeighbors = board.getTerritory(curTerritory.getValue().getName());
                    for (String neighbor : curNeighbors.getNeighbors()) {
                        //We must have a 'unitAdvantageNeeded' unit advantage and not be fighting our own.
                        int neighborIndex = board.getTerritoryIndex(neighbor);
                        if (!territoryOwners[neighborIndex].equals(mUsername) &&
                                territoryUnits[curCountryIndex] > territoryUnits[neighborIndex] + unitAdvantageNeeded) {
                            OutlookContinent toTerritoryContinent = outlookContinent.get(board.getTerritoryParentContinent(neighbor).getName());

                            OutlookTerritoryAttack outAttack = new OutlookTerritoryAttack();
                            outAttack.mNameFrom = curTerritory.getValue().getName();
                            outAttack.mNameTo = neighbor;
                            outAttack.mUnitCountFrom = territoryUnits[curCountryIndex];
                            outAttack.mUnitCountTo = territoryUnits[neighborIndex];
                            outAttack.mNumTerritoriesUnowned = toTerritoryContinent.mTerritoriesUnowned;
                            outAttack.mChokepointRating = board.getChokepoints().get(neighbor);

                            //If this move will complete the continent, apply a bonus.
                            outAttack.mContextBonus = 0;

                            if (outAttack.mUnitCountFrom > outAttack.mUnitCountTo + 2) {
                                int toContinentCount = toTerritoryContinent.mTerritoriesUnowned;
                                // A value of 1 means this capture would complete the continent for
                                // us.
                                if (toContinentCount == 1) {
                                    outAttack.mContextBonus += 1;
                                }
                            }

                            attackOutlookTerritories.add(outAttack);
                        }
                    }
                }
            }
        }

        if (attackOutlookTerritories.size() > 0) {
            // After sorting, index 0 is the preferred attack. The order is: fewer unowned
            // territories on the target continent, then a higher context bonus, then a larger unit
            // gap, then a lower chokepoint rating.
            Collections.sort(attackOutlookTerritories);

            String[] potentialAttacks;
            // Candidates are checked in sorted order, and the first valid seed wins. If none is
            // valid, the code falls back to the top-sorted attack below.
            if (mIsFirstAttack) {
                for (OutlookTerritoryAttack curAttack : attackOutlookTerritories) {
                    OutlookContinent outlookTo = outlookContinent.get(board.getTerritoryParentContinent(curAttack.mNameTo).getName());

                    //When the enemy has at least as many units on the target continent, the seed is only
                    // valid if no enemy territory there has more than 2 units.
                    boolean isValidSeedFound = true;
                    // When we have more units on the target continent than the enemy, every
                    // candidate counts as a valid seed.
                    if (outlookTo.mNumUnitsUnOwned >= outlookTo.mNumUnitsOwned) {
                        for (Map.Entry<String, Territory> terr : board.getTerritoryParentContinent(curAttack.mNameTo).getTerritories().entrySet()) {
                            int terrIndex = board.getTerritoryIndex(terr.getValue().getName());
                            if (!territoryOwners[terrIndex].equals(mUsername) &&
                                    territoryUnits[terrIndex] > 2) {
                                isValidSeedFound = false;
                                break;
                            }
                        }
                    }

                    if (isValidSeedFound) {
                        potentialAttacks = new String[] {curAttack.mNameFrom, curAttack.mNameTo};
                        return potentialAttacks;
                    }
                }
            }

            //The highest priority attack possible.
            potentialAttacks = new String[] {attackOutlookTerritories.get(0).mNameFrom, attackOutlookTerritories.get(0).mNameTo};
            return potentialAttacks;
        }

        return null;
    }

    //This returns an outlook view for the World, continents are sorted by their importance.
    private Map<String, OutlookContinent> getOutlookContinent(
            SellaVex board,
            TerritoryStates territoryState) {
        List<OutlookContinent> outContinents = new ArrayList<>();
        Set<String> usernames = new HashSet<String>();
        for (Map.Entry<String, Continent> entry : board.getContinents().entrySet()) {
            // The owner set is reused, so it must be cleared for every continent. Otherwise owners
            // from earlier continents would be counted.
            usernames.clear();

            OutlookContinent curContinent = new OutlookContinent();

            int territoryCountOwnedByYou = 0;
            int territoryUnitCountOwnedByYou = 0;
            int territoryUnitCountNotOwnedByYou = 0;

            for (Map.Entry<String, Territory> curTerritory : entry.getValue().getTerritories().entrySet()) {
                int curCountryIndex = board.getTerritoryIndex(curTerritory.getValue().getName());
                String territoryOwner = territoryState.getOwners()[curCountryIndex];
                int territoryCount = territoryState.getUnitCounts()[curCountryIndex];

                usernames.add(territoryOwner);
                if (territoryOwner.equals(mUsername)) {
                    territoryCountOwnedByYou++;

                    //Keep a count of army size.
                    territoryUnitCountOwnedByYou += territoryCount;
                } else {
                    //Territory is enemy controlled.
                    territoryUnitCountNotOwnedByYou += territoryCount;
                }
            }

            curContinent.mName = entry.getValue().getName();
            curContinent.mTerritoriesUnowned = entry.getValue().getTerritories().size() - territoryCountOwnedByYou;
            // This count includes us whenever we own any territory on the continent.
            curContinent.mNumPlayersOnContinent = usernames.size();
            curContinent.mNumUnitsOwned = territoryUnitCountOwnedByYou;
            curContinent.mNumUnitsUnOwned = territoryUnitCountNotOwnedByYou;
            // For example, 3 owned out of 4 territories gives 0.75. The float casts are needed,
            // because integer division would give 0.
            curContinent.mPercentOwned = (float)territoryCountOwnedByYou / (float)entry.getValue().getTerritories().size();
            outContinents.add(curContinent);
        }

        Collections.sort(outContinents);
        // A LinkedHashMap keeps the sorted order, so callers that iterate it see the continents
        // with the fewest unowned territories first. Ties go to the continent with more distinct
        // owners.
        Map<String, OutlookContinent> outlookContinents = new LinkedHashMap<>();
        for(OutlookContinent outlookContinent : outContinents) {
            outlookContinents.put(outlookContinent.mName, outlookContinent);
        }

        return outlookContinents;
    }


    private TurnStateDecision handleTurnStateAttack(
            SellaVex board,
            TurnStateAttack ts) {
        return attack(board, ts);
    }

    /**
     * Handles logic to run during {@link TurnStateAttackVictoryLeaveBehind}.
     * @param board
     *      The instance of the board state containing all game data including
     *      complex structures.
     * @param ts
     *      The turn state holding the territory names of the attack that became a victory.
     *
     * @return
     *      Instance of {@link TurnStateAttackVictoryLeaveBehindDecision}
     */
    private TurnStateDecision handleTurnStateAttackVictoryLeaveBehind(
            SellaVex board,
            TurnStateAttackVictoryLeaveBehind ts) {
        TurnStateAttackVictoryLeaveBehindDecision tsd = new TurnStateAttackVictoryLeaveBehindDecision();

        int fromThreatenedCount = ts.getEnemyNeighborCount(
                board,
                mUsername,
                ts.getTerritoryFrom(),
                board.getTerritory(ts.getTerritoryFrom()).getNeighbors());
        int toThreatenedCount   = ts.getEnemyNeighborCount(
                board,
                mUsername,
                ts.getTerritoryTo(),
                board.getTerritory(ts.getTerritoryTo()).getNeighbors());

        int chokepoint = board.getChokepoints().get(ts.getTerritoryFrom());

        int unitsToMove = 0;
        if (toThreatenedCount >= 1) {
            if (fromThreatenedCount >= 1) {
                //Both sides are threatened, keep one unit behind per enemy neighbor.
                int territoryIndex = board.getTerritoryIndex(ts.getTerritoryFrom());
                // Leave one unit per enemy neighbor of the source. For example, 8 units with 3
                // enemy neighbors moves 5. If the result is 0 or less, the minimum is used.
                unitsToMove = ts.getTerritoryStates().getUnitCounts()[territoryIndex] - fromThreatenedCount;
                if (unitsToMove <= 0) {
                    unitsToMove = ts.getMinNumberOfArmiesToMove();
                }
            } else {
                unitsToMove = ts.getMaxNumberOfArmiesToMove();

                //Keep 2 around on a chokepoint.
                if (chokepoint > 1) {
                    // On a strong chokepoint, 2 units are held back from the maximum that can be
                    // moved.
                    unitsToMove = ts.getMaxNumberOfArmiesToMove() - 2;
                }
            }
        } else {
            //The conquered territory is not threatened, move the least required number.
            unitsToMove = ts.getMinNumberOfArmiesToMove();
        }

        // The final clamp keeps the value within the turn state's allowed range, whichever branch
        // set it.
        if (unitsToMove < ts.getMinNumberOfArmiesToMove()) {
            unitsToMove = ts.getMinNumberOfArmiesToMove();
        }
        if (unitsToMove > ts.getMaxNumberOfArmiesToMove()) {
            unitsToMove = ts.getMaxNumberOfArmiesToMove();
        }

        tsd.setNumUnitsToMove(unitsToMove);
        return tsd;
    }


    /**
     * Run our logic for the move. We do at most a single move of units per turn.
     * @param board
     *      The instance of the board state containing all game data.
     * @param ts
     *      The current move turn state.
     */
    private TurnStateDecision handleTurnStateMove(
            SellaVex board,
            TurnStateMove ts) {
        TurnStateMoveDecision tsd = new TurnStateMoveDecision();
        tsd.setSkip(true);

        List<OutlookTerritoryMovePath> movePathOutlooks = new ArrayList<>();

        // The first-attack flag is cleared at the first move phase. It is also serialized, so a
        // restored AI keeps it.
        if (mIsFirstAttack) {
            mIsFirstAttack = false;
        }

        TerritoryStates tState = ts.getTerritoryStates();
        String[] territoryOwners = tState.getOwners();
        int[] territoryUnits = tState.getUnitCounts();

        //Look for attack paths whose start needs its units back.
        for (AttackPath path : mPaths.mPaths) {
            String toTerritory = path.mTerritories.get(path.mTerritories.size() - 1);
            String fromTerritory = path.mTerritories.get(0);
            int toTerritoryIndex = board.getTerritoryIndex(toTerritory);

            int fromTerritoryIndex = board.getTerritoryIndex(path.mTerritories.get(0));

            //Both ends must still be ours; the start of the path must be a chokepoint and the end of the path must not be one.
            if(mUsername.equals(territoryOwners[toTerritoryIndex]) && mUsername.equals(territoryOwners[fromTerritoryIndex]) &&
                    board.getChokepoints().get(fromTerritory) > 1 &&
                    board.getChokepoints().get(toTerritory) < 2 &&
                    territoryUnits[toTerritoryIndex] > 1) {
                //Move back if the start has more enemy neighbors than units.
                if (ts.getEnemyNeighborCount(board, mUsername, fromTerritory, board.getTerritory(fromTerritory).getNeighbors()) > territoryUnits[fromTerritoryIndex]) {
                    OutlookTerritoryMovePath outMove = new OutlookTerritoryMovePath();

                    outMove.mNameFrom = toTerritory;
                    outMove.mNameTo = fromTerritory;
                    outMove.mUnitCountFrom = territoryUnits[toTerritoryIndex];
                    outMove.mContextBonus = 1;

                    movePathOutlooks.add(outMove);
                }
            }
        }

        //Clear the attack paths so we dont run paths anymore.
        mPaths.clear();

        if (movePathOutlooks.size() > 0) {
            //Run the best of the candidates.
            Collections.sort(movePathOutlooks);
            OutlookTerritoryMovePath move = movePathOutlooks.get(0);

            tsd.setSkip(false);
            tsd.setTerritoryFrom(move.mNameFrom);
            tsd.setTerritoryTo(move.mNameTo);
            // Move everything but one unit, because a territory must keep at least one.
            tsd.setNumUnitsToMove(move.mUnitCountFrom - 1);
        } else {
            List<OutlookTerritoryMoveFrom> territoryFromOutlooks = new ArrayList<>();

            //Look through owned territories for territories that can be moved from.
            for (int t = 0; t < territoryOwners.length; t++) {
                if (territoryOwners[t].equals(mUsername)) {
                    if (territoryUnits[t] <= 1) {
                        //There is not enough to move around anyway.
                        continue;
                    }

                    Territory territory = board.getTerritory(board.getTerritoriesAlpha()[t]);

                    // A territory whose neighbors are all friendly is an interior territory. Its
                    // units are candidates to move out.
                    if (ts.getAreNeighborsFriendly(
                            board,
                            mUsername,
                            territoryOwners[t],
                            territory.getNeighbors())) {
                        OutlookTerritoryMoveFrom moveOut = new OutlookTerritoryMoveFrom();
                        moveOut.mNameFrom = territory.getName();
                        moveOut.mUnitCountFrom = territoryUnits[t];

                        territoryFromOutlooks.add(moveOut);
                    }
                }
            }

            if (territoryFromOutlooks.size() == 0) {
                //Not moving anything around here.
                tsd.setSkip(true);
                return tsd;
            }

            Map<String, OutlookContinent> outlookContinents = getOutlookContinent(
                    board,
                    ts.getTerritoryStates());

            //Look through owned territories that border enemies for territories that can be moved to.
            List<OutlookTerritoryMoveTo> territoryToOutlooks = new ArrayList<>();
            for (int t = 0; t < territoryOwners.length; t++) {
                if (territoryOwners[t].equals(mUsername)) {
                    Territory territory = board.getTerritory(board.getTerritoriesAlpha()[t]);

                    // Destinations are owned territories with at least one non-friendly neighbor.
                    if (!ts.getAreNeighborsFriendly(
                            board,
                            mUsername,
                            territoryOwners[t],
                            territory.getNeighbors())) {
                        OutlookContinent outlookContinent = outlookContinents.get(board.getTerritoryParentContinent(territory.getName()).getName());

                        OutlookTerritoryMoveTo toOut = new OutlookTerritoryMoveTo();
                        toOut.mNameTo = territory.getName();
                        toOut.mUnitCountTo = territoryUnits[t];
                        toOut.mNumTerritoriesUnowned = outlookContinent.mTerritoriesUnowned;
                        toOut.mEnemyNeighborCount = outlookContinent.mNumUnitsUnOwned;
                        toOut.mChokepointRating = board.getChokepoints().get(territory.getName());

                        territoryToOutlooks.add(toOut);
                    }
                }
            }

            if (territoryToOutlooks.size() == 0) {
                //No good landing pads around here.
                tsd.setSkip(true);
                return tsd;
            }

            Collections.sort(territoryFromOutlooks);
            Collections.sort(territoryToOutlooks);
            boolean foundMovement = false;
            //Move from the first 'from' territory that is connected to a 'to' territory.
            for (OutlookTerritoryMoveFrom fromEntry : territoryFromOutlooks) {
                // Connectivity is rebuilt from each candidate source, and the first reachable
                // destination is used.
                TerritoryNeighborConnections territoryConnectivity = new TerritoryNeighborConnections(
                        board,
                        ts.getTerritoryStates(),
                        mUsername,
                        fromEntry.mNameFrom);

                for (OutlookTerritoryMoveTo toEntry : territoryToOutlooks) {
                    if (!territoryConnectivity.getIsConnected(toEntry.mNameTo)) {
                        continue;
                    }

                    //Move all units except one.
                    tsd.setSkip(false);
                    tsd.setTerritoryFrom(fromEntry.mNameFrom);
                    tsd.setTerritoryTo(toEntry.mNameTo);
                    // Leave one unit behind. Sources were filtered to more than one unit, so this
                    // moves at least 1.
                    tsd.setNumUnitsToMove(fromEntry.mUnitCountFrom - 1);
                    foundMovement = true;
                    break;
                }

                if (foundMovement) {
                    break;
                }
            }

            if (!foundMovement) {
                //No movement found for this state.
                tsd.setSkip(true);
                return tsd;
            }
        }

        return tsd;
    }


    private TurnStateDecision handleTurnStatePlaceUnits(
            SellaVex board,
            TurnStatePlaceUnits ts) {
        Map<String, OutlookContinent> outlookContinents = getOutlookContinent(
                board,
                ts.getTerritoryStates());

        // If there are no continents at all, no placement can be computed.
        if (outlookContinents.size() == 0) {
            throw new IllegalStateException("Error for ai, no OutlookContinent instances found, are we completely dead?");
        }

        TurnStatePlaceUnitsDecision tsd = new TurnStatePlaceUnitsDecision();
        List<String> placements = placeUnits(
                board,
                ts.getTerritoryStates(),
                outlookContinents,
                ts.getNumUnitsToPlace());
        for (String placement : placements) {
            tsd.placeUnit(placement, 1);
        }

        return tsd;
    }


    private TurnStateDecision handleTurnStatePlaceUnitsGameStart(
            SellaVex board,
            TurnStatePlaceUnitsGameStart ts) {
        TurnStatePlaceUnitsGameStartDecision tsd = new TurnStatePlaceUnitsGameStartDecision();
        tsd.setUsername(mUsername);

        Map<String, OutlookContinent> outlookContinents = getOutlookContinent(
                board,
                ts.getTerritoryStates());

        if (outlookContinents.size() == 0) {
            throw new IllegalStateException("Error for ai, no OutlookContinent instances found, are we completely dead?");
        }

        List<String> placements = placeUnits(
                board,
                ts.getTerritoryStates(),
                outlookContinents,
                ts.getNumUnitsToPlace());
        for (String placement : placements) {
            tsd.placeUnit(placement, 1);
        }

        return tsd;
    }


    private TurnStateDecision handleTurnStateTurnInCardsOption(
            SellaVex board,
            TurnStateTurnInCardsOption ts) {
        TurnStateTurnInCardsOptionDecision tsd = new TurnStateTurnInCardsOptionDecision();
        // The AI always agrees to turn in cards when offered.
        tsd.setAgreed(true);
        return tsd;
    }


    /**
     * Returns one territory name per unit, so the list length equals unitCount whenever a snoozed
     * territory was found.
     */
    private List<String> placeUnits(
            SellaVex board,
            TerritoryStates territoryState,
            Map<String, OutlookContinent> outlookContinents,
            int unitCount) {
        List<String> territoriesToPlace = new ArrayList<>();
        // A bare Territory is used as a mutable holder for one name. The first helper to find a
        // border territory sets it, and later helpers keep that name.
        Territory territoriesSnoozed = new Territory();

        placeUnitsReinforceOwnedContinents(
                board,
                territoryState,
                outlookContinents,
                unitCount,
                territoriesToPlace,
                territoriesSnoozed);
        // If the owned-continent reinforcement already used the whole budget, the remaining steps
        // are skipped.
        if (territoriesToPlace.size() == unitCount) {
            return territoriesToPlace;
        }

        placeUnitsAtMostOwnedContinent(
                board,
                territoryState,
                outlookContinents,
                unitCount,
                territoriesToPlace,
                territoriesSnoozed);
        if (territoriesToPlace.size() == unitCount) {
            return territoriesToPlace;
        }

        //Place all of the remaining units on the snoozed territory.
        int snoozableCount = unitCount - territoriesToPlace.size();
        for(int i = 0; i < snoozableCount; i++) {
            territoriesToPlace.add(territoriesSnoozed.getName());
        }

        return territoriesToPlace;
    }


    /**
     * Place some units on our border territories of the continents that we do not fully own yet.
     * @param board
     *      Instance of the board state containing complex data including all game data.
     * @param territoryState
     *      The current board sate, we can take the ownership of the territories and unit
     *      counts from here.
     * @param outlookContinents
     *      Outlook describing the continents known on the board.
     * @param unitCountMax
     *      The maximum number of units that we can place.
     * @param territoriesToPlace
     *      The territories that we want to place our units on is added to this, one entry per
     *      unit. The same territory may be added mutiple times.
     * @param territoriesSnoozed
     *      Receives the name of a territory that we can place remaining units on, if not set yet.
     */
    private void placeUnitsAtMostOwnedContinent(
            SellaVex board,
            TerritoryStates territoryState,
            Map<String, OutlookContinent> outlookContinents,
            int unitCountMax,
            List<String> territoriesToPlace,
            Territory territoriesSnoozed) {
        List<OutlookTerritoryReinforcement> territoriesToPlaceOutlooks = new ArrayList<>();

        String[] territoryOwners = territoryState.getOwners();
        int[] territoryUnits = territoryState.getUnitCounts();

        for (Map.Entry<String, OutlookContinent> entry : outlookContinents.entrySet()) {
            territoriesToPlaceOutlooks.clear();

            OutlookContinent curContinent = entry.getValue();

            //Only continents that are not fully owned by us.
            if (curContinent.mTerritoriesUnowned > 0) {
                Continent continent = board.getContinent(curContinent.mName);

                for (Map.Entry<String, Territory> curTerritory : continent.getTerritories().entrySet()) {
                    int curCountryIndex = board.getTerritoryIndex(curTerritory.getValue().getName());

                    //If this territory is owned by us then we will queue it up to be reinforced.
                    if (territoryOwners[curCountryIndex].equals(mUsername)) {
                        //Sum up the enemy units on the neighboring territories.
                        int enemyNeighbors = 0;
                        Territory territory = curTerritory.getValue();
                        for (String neighbor : territory.getNeighbors()) {
                            int neighborIndex = board.getTerritoryIndex(neighbor);
                            if (!territoryOwners[neighborIndex].equals(mUsername)) {
                                enemyNeighbors += territoryUnits[neighborIndex];
                            }
                        }

                        //If there are enemies then, we see how much advantage they have against us here.
                        if (enemyNeighbors > 0) {
                            if (territoriesSnoozed.getName() == null) {
                                //Register this as a safe place to keep on snoozed units.
                                territoriesSnoozed.setName(territory.getName());
                            }

                            int advantage = enemyNeighbors - territoryUnits[curCountryIndex];
                            territoriesToPlaceOutlooks.add(new OutlookTerritoryReinforcement(territory.getName(), advantage));
                        }
                    }
                }

                if (territoriesToPlaceOutlooks.size() > 0) {
                    Collections.sort(territoriesToPlaceOutlooks);
                    //Place a chunk of units on each territory until we hit the unit limit.
                    for (OutlookTerritoryReinforcement outlook : territoriesToPlaceOutlooks) {
                        // The chunk size depends on the sign of the gap. If enemies outnumber us
                        // by 3, the chunk is 3 + 4 = 7. If we lead by 2 (diff -2), it is 2 + 5 =
                        // 7. If the two sides are even (diff 0), it is 0 + 5 = 5.
                        int maxChunk = outlook.mNeighboringEnemyUnitCountDiff > 0 ? outlook.mNeighboringEnemyUnitCountDiff + 4 : Math.abs(outlook.mNeighboringEnemyUnitCountDiff) + 5;

                        // Clamp the chunk to the units still available. Once the list is full this
                        // becomes 0 or less, so the loop below adds nothing.
                        maxChunk = Math.min(unitCountMax - territoriesToPlace.size(), maxChunk);

                        for (int i = 0; i < maxChunk; i++) {
                            territoriesToPlace.add(outlook.mName);
                        }
                    }
                }

                // Continents are visited in the order of the LinkedHashMap returned by
                // getOutlookContinent. Continents earlier in that order take the units first, and
                // later ones only get what is left.
                if (territoriesToPlace.size() >= unitCountMax) {
                    break;
                }
            }
        }
    }

    /**
     * Places units on the border territories of the continents that we fully own, where the
     * neighboring enemy territories have at least as many units as ours.
     * @param board
     *      Instance of the board state containing complex data including all game data.
     * @param territoryState
     *      The current board sate, we can take the ownership of the territories and unit
     *      counts from here.
     * @param outlookContinents
     *      Outlook describing the continents known on the board.
     * @param unitCountMax
     *      The maximum number of units that we can place.
     * @param territoriesToPlace
     *      The territories that we want to place our units on is added to this, one entry per
     *      unit. The same territory may be added mutiple times.
     * @param territoriesSnoozed
     *      Receives the name of a territory that we can place remaining units on, if not set yet.
     */
    private void placeUnitsReinforceOwnedContinents(
            SellaVex board,
            TerritoryStates territoryState,
            Map<String, OutlookContinent> outlookContinents,
            int unitCountMax,
            List<String> territoriesToPlace,
            Territory territoriesSnoozed) {
        String[] territoryOwners = territoryState.getOwners();
        int[] territoryUnits = territoryState.getUnitCounts();

        for (Map.Entry<String, OutlookContinent> entry : outlookContinents.entrySet()) {
            OutlookContinent curContinent = entry.getValue();

            if (curContinent.mTerritoriesUnowned <= 0) {
                //All territories are owned on this continent, run through them and pick territories on the outside.
                Continent continent = board.getContinent(curContinent.mName);
                for (Map.Entry<String, Territory> curTerritory : continent.getTerritories().entrySet()) {
                    int curCountryIndex = board.getTerritoryIndex(curTerritory.getValue().getName());

                    Territory territory = curTerritory.getValue();
                    for (String neighbor : territory.getNeighbors()) {
                        int neighborIndex = board.getTerritoryIndex(neighbor);
                        //This is only risk if they are not owned by us.
                        if (!territoryOwners[neighborIndex].equals(mUsername)) {
                            if (territoriesSnoozed.getName() == null) {
                                territoriesSnoozed.setName(territory.getName());
                            }
                            //How much more one has over us.
                            int advantage = territoryUnits[neighborIndex] - territoryUnits[curCountryIndex];

                            if (advantage >= 0) {
                                //Place at least the advantage, or a random 1~5 units.
                                int maxChunk = Math.max(advantage, mRandom.nextInt(5) + 1);
                                // This clamp keeps the list from ever growing past unitCountMax,
                                // so the equality check below is enough to stop.
                                maxChunk = Math.min(maxChunk, unitCountMax - territoriesToPlace.size());
                                for (int i = 0; i < maxChunk; i++) {
                                    territoriesToPlace.add(curTerritory.getValue().getName());
                                }
                            }
                        }

                        // Checked inside the neighbor loop so placement stops the moment the
                        // budget is used up, even partway through a territory's neighbors.
                        if (territoriesToPlace.size() == unitCountMax) {
                            return;
                        }
                    }
                }
            }
        }

        // When this point is reached, the list is always shorter than unitCountMax, because the
        // loop above returns as soon as the two are equal. That means the first add below cannot
        // overshoot.
        if (mRandom.nextInt(100) < 50) {
            //Half of the time also place a unit on each chokepoint of the continents we fully own.
            for(Map.Entry<String, OutlookContinent> entry : outlookContinents.entrySet()) {
                OutlookContinent curContinent = entry.getValue();

                if (curContinent.mTerritoriesUnowned > 0) {
                    continue;
                }

                Continent continent = board.getContinent(curContinent.mName);
                for (Map.Entry<String, Territory> curTerritory : continent.getTerritories().entrySet()) {
                    int chokepoint = board.getChokepoints().get(curTerritory.getValue().getName());
                    // Only territories with a chokepoint rating above 1 get a unit here. A rating
                    // of exactly 1 is not enough.
                    if(chokepoint > 1) {
                        territoriesToPlace.add(curTerritory.getValue().getName());
                    }

                    if (territoriesToPlace.size() == unitCountMax) {
                        break;
                    }
                }

                if (territoriesToPlace.size() == unitCountMax) {
                    break;
                }
            }
        }
    }

    @Override
    public TurnStateDecision handleTurnState(
            SellaVex board,
            TurnState ts) {
        // A game-over state leaves the decision null.
        TurnStateDecision tsd = null;

        if (ts instanceof TurnStatePlaceUnitsGameStart) {
            tsd = handleTurnStatePlaceUnitsGameStart(
                    board,
                    (TurnStatePlaceUnitsGameStart)ts);
        }
        else if (ts instanceof TurnStatePlaceUnits) {
            tsd = handleTurnStatePlaceUnits(
                    board,
                    (TurnStatePlaceUnits)ts);
        }
        else if (ts instanceof TurnStateTurnInCardsOption) {
            tsd = handleTurnStateTurnInCardsOption(
                    board,
                    (TurnStateTurnInCardsOption)ts);
        }
        else if (ts instanceof TurnStateAttack) {
            tsd = handleTurnStateAttack(
                    board,
                    (TurnStateAttack)ts);
        }
        else if (ts instanceof TurnStateAttackVictoryLeaveBehind) {
            tsd = handleTurnStateAttackVictoryLeaveBehind(
                    board,
                    (TurnStateAttackVictoryLeaveBehind)ts);
        }
        else if (ts instanceof TurnStateMove) {
            tsd = handleTurnStateMove(
                    board,
                    (TurnStateMove)ts);
        }
        else if (ts instanceof TurnStateGameOver) {
            //Nothing to decide once the game is over.
        }
        else {
            // Any turn state type not handled above is an error.
            throw new IllegalStateException("AiNaive: Unknown turn state type [" + ts.getType() + "] encountered.");
        }

        return tsd;
    }
}
