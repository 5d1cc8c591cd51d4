/*
 * Decides every choice of one computer player in a territory-conquest game: where to place units
 * at game start and each turn, whether to turn in cards, which attack to launch, how many units
 * follow a won attack, and which end-of-turn move to make. handleTurnState hands each turn state
 * to one private handler. Each handler rebuilds a per-continent summary from TerritoryStates and
 * sorts it so continents with the fewest territories left to conquer come first. The only state
 * shared between calls is a won-an-attack flag and a queue of planned attack paths.
 * handleTurnStatePlaceUnits clears both at the start of a turn and may queue new paths; the attack
 * and leave-behind handlers then read and advance them. Both flags and any queued paths survive a
 * save through toJson and the JSON constructor.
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
 * A medium-strength AI which builds up unit clusters and grows outward from them. It can also plan attack paths
 * into continents owned by a targeted player and follows those paths during the attack phase.
 */
public class AiNaiveClusterMedium extends Ai {


    /** The log tag */
    private static final String TAG = AiNaiveClusterMedium.class.getSimpleName();


    /** Debug mode flag */
    private boolean mDebug = false;


    /** Random generator used for game start placement decisions */
    private Random mRandom = new Random();


    /** First-attack flag, persisted with the AI state */
    private boolean mIsFirstAttack;


    /** If true, we have attacked and won once before on this turn */
    private boolean mAttackedAndWonOnceThisRound;


    /** Planned attack paths to follow during the attack phase */
    private AttackPathOptionState mAttackPathOptionState;


    /**
     * Constructor
     * @param username The Username this Ai controls
     */
    public AiNaiveClusterMedium(String username) {
        super(username);

        // A fresh player starts with the first-attack flag raised, no attack won this turn, and no
        // queued attack path. Its first attack phase therefore runs only the per-continent
        // strategies, until placement or a long chain found during an attack queues a path.
        mIsFirstAttack = true;
        mAttackedAndWonOnceThisRound = false;
        mAttackPathOptionState = null;
    }


    /**
     * Constructor
     * @param more The AiNaiveClusterMedium to copy.
     */
    public AiNaiveClusterMedium(AiNaiveClusterMedium more) {
        super(more);

        // Both turn flags are copied. A copy taken in the middle of a turn therefore keeps the
        // stricter attack thresholds and skipped fallbacks that follow a won attack.
        mIsFirstAttack = more.mIsFirstAttack;
        mAttackedAndWonOnceThisRound = more.mAttackedAndWonOnceThisRound;
    }


    /**
     * Constructor
     * @param data The JsonObject representing the AiNaiveClusterMedium.
     * @throws JsonException
     */
    public AiNaiveClusterMedium(JsonObject data) throws JsonException {
        super(data);

        // is-first-attack is read as a required key. The won flag is read with optBoolean, so
        // saves that lack that key still load.
        mIsFirstAttack = data.getBoolean("is-first-attack");
        mAttackedAndWonOnceThisRound = data.optBoolean("attacked-and-won-once-this-round");
        // The path queue is rebuilt only when its key was saved. Otherwise the field keeps its
        // null default, and the attack phase falls back to the per-continent strategies.
        if (data.has("attack-path-option-state")==true) {
            mAttackPathOptionState = new AttackPathOptionState(
                    data.getJsonObject("attack-path-option-state"));
        }
    }


    /**
     * @see Ai#toJson()
     */
    @Override
    public JsonObject toJson() throws JsonException {

        JsonObject user = super.toJson();

        // These keys must match the names the JSON constructor reads, or a reloaded player would
        // lose its turn flags.
        user.put("is-first-attack", mIsFirstAttack);
        user.put("attacked-and-won-once-this-round", mAttackedAndWonOnceThisRound);

        // The key is written only when a queue exists, which matches the constructor's has()
        // check. A null queue therefore round-trips as an absent key rather than an empty object.
        if (mAttackPathOptionState != null) {
            user.put("attack-path-option-state", mAttackPathOptionState.toJson());
        }

        return user;
    }


    /**
     * @see Ai#handleTurnState(com.obsabex.landrulemodel.types.SellaVex, com.obsabex.landrulemodel.types.turnstate.TurnState)
     */
    @Override
    public TurnStateDecision handleTurnState(SellaVex map,
                                             TurnState turnState) {

        // The game-start test comes before the general placement test. If one state type is a
        // subtype of the other, this order still sends game-start placement to its own handler.
        if (turnState instanceof TurnStatePlaceUnitsGameStart) {
            return handleTurnStatePlaceUnitsGameStart(map, (TurnStatePlaceUnitsGameStart) turnState);
        }
        else if (turnState instanceof TurnStatePlaceUnits) {
            return handleTurnStatePlaceUnits(map, (TurnStatePlaceUnits) turnState);
        }
        else if (turnState instanceof TurnStateTurnInCardsOption) {
            return handleTurnStateTurnInCardsOption(map, (TurnStateTurnInCardsOption) turnState);
        }
        else if (turnState instanceof TurnStateAttack) {
            return handleTurnStateAttack(map, (TurnStateAttack) turnState);
        }
        else if (turnState instanceof TurnStateAttackVictoryLeaveBehind) {
            return handleTurnStateAttackVictoryLeaveBehind(map, (TurnStateAttackVictoryLeaveBehind) turnState);
        }
        else if (turnState instanceof TurnStateMove) {
            return handleTurnStateMove(map, (TurnStateMove) turnState);
        }
        else if (turnState instanceof TurnStateGameOver) {
            // Nothing to decide.
            return null;
        }
        else {
            // Every state type this player can answer is handled above. Any other type is a
            // programming error, and it stops the game rather than being answered with a guess.
            throw new IllegalStateException(TAG + ": Unknown turn state type [" + turnState.getType() + "] encountered.");
        }

    }


    /**
     * This method is called when the AI has to decide on a turn in cards option. It always agrees.
     * @param map The SellaVex associated with the game
     * @param turnState The TurnStateTurnInCardsOption to get the decision for
     * @return A TurnStateDecision agreeing to turn in the cards
     */
    private TurnStateDecision handleTurnStateTurnInCardsOption(SellaVex map, TurnStateTurnInCardsOption turnState) {
        // Agreement does not depend on the map or the offered cards; the same decision object is
        // built on every call.
        TurnStateTurnInCardsOptionDecision decision = new TurnStateTurnInCardsOptionDecision();
        decision.setAgreed(true);
        return decision;
    }


    /**
     * This method is called when the AI has to decide on move for the TurnStateMove
     * @param map The SellaVex associated with the game
     * @param turnState The TurnStateMove to get the decision for
     * @return A TurnStateDecision representing the decision on where and how many units to move, or skip it altogether.
     */
    private TurnStateDecision handleTurnStateMove(SellaVex map, TurnStateMove turnState) {

        // All diagnostic output goes to standard error, and only when mDebug is true. The field
        // starts false, so these blocks print nothing in normal play and never change a decision.
        if (mDebug) {
            System.err.println("handleTurnStateMove(), " + mUsername);
        }

        // A skip with zero units is the answer whenever no continent yields a move. Each branch
        // that finds one overwrites skip, both territories and the count, then leaves the
        // continent loop.
        TurnStateMoveDecision decision = new TurnStateMoveDecision();
        TerritoryStates territoryStates = turnState.getTerritoryStates();

        // Skip by default.
        decision.setSkip(true);
        decision.setNumUnitsToMove(0);

        // For each continent, this maps the number of its territories this player does not own.
        // Together with the continent's total, the count puts each continent into one of three
        // cases below: fully owned (0), partly owned, or not owned at all (count equals total).
        Map<String, Integer> unownedCounts = turnState.getTerritoryStates().getNumTerritoriesLeftToConquerInContinents(map, mUsername);

        // Create an array of ContinentInfos so we can sort them
        List<ContinentInfo> continentInfos = new ArrayList<>();
        // The same three-field ContinentInfo list is built in the attack and placement handlers.
        // It lets one comparator order continents the same way in every phase.
        for (Map.Entry<String, Integer> continentUnownCount : unownedCounts.entrySet()) {
            ContinentInfo continentInfo = new ContinentInfo();
            continentInfo.mName = continentUnownCount.getKey();
            continentInfo.mNumTerritoriesUnowned = continentUnownCount.getValue();
            continentInfo.mNumTerritories = map.getContinent(continentUnownCount.getKey()).getTerritories().size();
            continentInfos.add(continentInfo);
        }
        // Sorting uses the game-start comparator: fewest unowned territories first, then the
        // smaller continent. For example, A (0 of 6 unowned), B (0 of 4) and C (2 of 9) are
        // visited B, A, C, so fully owned continents are tidied before partly owned ones.
        Collections.sort(continentInfos, getPlaceUnitsGameStartComparator());

        // Iterate the continent info, try to find a move
        Map<String, Map<String, Territory>> continentBorderTerritoryMap = map.getContinentBorderTerritories();
        // The loop stops at the first continent that yields a move, so the sort order above
        // decides which continent gets this turn's single move.
        for (int i = 0; i < continentInfos.size(); ++i) {
            ContinentInfo continentInfo = continentInfos.get(i);
            // Candidate sources on this continent. Each UnitDiff holds a territory name in mFrom,
            // no target, and that territory's unit count in the diff slot, so sorting the list
            // compares unit counts.
            List<TerritoryStates.UnitDiff> moveOptions = new ArrayList<>();

            Continent continent = map.getContinent(continentInfo.mName);
            for (Map.Entry<String, Territory> continentTerritoryMap : continent.getTerritories().entrySet()) {
                if (!mUsername.equals(territoryStates.getOwner(map, continentTerritoryMap.getValue().getName())))
                {
                    continue;
                }

                // Don't move out of border territories
                if (continentBorderTerritoryMap.get(continentInfo.mName).containsKey(continentTerritoryMap.getValue().getName()))
                {
                    continue;
                }

                // Must have at least one unit available to move
                int numUnitsAtTerritory = territoryStates.getNumUnitsAtTerritory(map, continentTerritoryMap.getValue().getName());
                if (numUnitsAtTerritory <= 1) {
                    continue;
                }

                // Must be an inner territory, all neighbors are ours
                boolean isInnerTerritory = true;
                // A source qualifies only if every neighbor is ours. Draining it to one unit then
                // leaves no enemy beside the weakened territory.
                for (String neighbor : continentTerritoryMap.getValue().getNeighbors()) {
                    if (mUsername.equals(territoryStates.getOwner(map, neighbor)) == false) {
                        isInnerTerritory = false;
                        break;
                    }
                }
                if (isInnerTerritory == true) {
                    TerritoryStates.UnitDiff unitDiff = new TerritoryStates.UnitDiff(continentTerritoryMap.getValue().getName(),
                            null,
                            numUnitsAtTerritory);
                    moveOptions.add(unitDiff);
                }
            }

            // After sorting with the UnitDiff attack-option comparator, the first entry is the
            // source used by every branch below that moves from an inner territory.
            if (moveOptions.size() > 0) {
                if (mDebug) {
                    System.err.println("  Working on continent: " + continentInfo.mName + " with " + continentInfo.mNumTerritoriesUnowned + " unowned territories, and " + moveOptions.size() + " options.");
                }
                // Sort the unit options for later on
                Collections.sort(moveOptions, TerritoryStates.UnitDiff.getAttackOptionComparator());
                if (mDebug) {
                    System.err.println("    Options:");
                    for (TerritoryStates.UnitDiff diff : moveOptions) {
                        System.err.println("      " + diff.toString());
                    }
                }
            }
            else {
                if (mDebug) {
                    System.err.println("  Working on continent: " + continentInfo.mName + ", but it has no options. We might be able to move units on a border to a synon territory, though.");
                }
            }

            // For a fully owned continent with a single exit, the territory matched to that exit
            // by map.getSynonymousTerritory acts as a forward post. When we own it, units are
            // pushed onto it before any other rule is tried.
            if (continentInfo.mNumTerritoriesUnowned == 0) {
                // We own the whole continent. With only one exit which has an owned synon, send units over to it.
                if (continentBorderTerritoryMap.get(continentInfo.mName).size() == 1) {
                    // With exactly one border, this list has one element, and index 0 below is
                    // that exit.
                    List<Territory> continentBorderOwnedTerritories = new ArrayList<>(continentBorderTerritoryMap.get(continentInfo.mName).values());

                    // A null result means the exit has no synonymous territory, and the code falls
                    // back to the weakest-border rule below.
                    String synonTerritory = map.getSynonymousTerritory(continentBorderOwnedTerritories.get(0).getName());
                    if (synonTerritory != null &&
                        mUsername.equals(territoryStates.getOwner(map, synonTerritory))) {

                        if (mDebug) {
                            System.err.println("    Continent has one exit, " + continentBorderOwnedTerritories.get(0).getName() + " and it has a synon, " + synonTerritory + ", which we own.");
                        }

                        String moveFrom = null;
                        // This picks the source for the forward push. Example: the exit holds 3
                        // and the top inner option holds 5; since 3 <= 5, the inner territory
                        // sends 4. If the exit holds 7 instead, the exit itself sends 6 to the
                        // synonymous territory.
                        int numUnitsAtOnlyBorder = territoryStates.getNumUnitsAtTerritory(map, continentBorderOwnedTerritories.get(0).getName());
                        if (moveOptions.size() > 0) {
                            if (numUnitsAtOnlyBorder <= territoryStates.getNumUnitsAtTerritory(map, moveOptions.get(0).mFrom)) {
                                if (mDebug) {
                                    System.err.println("      Our only border has more units to move than any of the inners.");
                                }
                                moveFrom = moveOptions.get(0).mFrom;
                            }
                            else {
                                if (mDebug) {
                                    System.err.println("      Our only border has more units to move than any of the inners.");
                                }
                                moveFrom = continentBorderOwnedTerritories.get(0).getName();
                            }
                        }
                        else {
                            // Without an inner surplus, the exit alone can still send units, but
                            // only if it has at least 2, since one unit must stay.
                            if (numUnitsAtOnlyBorder > 1) {
                                if (mDebug) {
                                    System.err.println("      Our only border has > 1 unit, and none of our inner territories have surplus units, so going with this.");
                                }
                                moveFrom = continentBorderOwnedTerritories.get(0).getName();
                            }
                            else {
                                if (mDebug) {
                                    System.err.println("      Our border territory, nor our inner territories have unit surplus, nothing we can do for this continent.");
                                }
                            }
                        }

                        // Move all units but one over to the synon territory
                        if (moveFrom != null) {
                            // Every move in this method takes all but one unit, so the source
                            // keeps the single unit a territory must hold. The break ends the
                            // continent loop with this decision.
                            decision.setSkip(false);
                            decision.setTerritoryFrom(moveFrom);
                            decision.setTerritoryTo(synonTerritory);
                            decision.setNumUnitsToMove(territoryStates.getNumUnitsAtTerritory(map, moveFrom) - 1);
                            break;
                        }
                    }
                    else {
                        if (mDebug) {
                            System.err.println("    Continent has one exit, " + continentBorderOwnedTerritories.get(0).getName() + " and it has a synon, " + synonTerritory + ", but we don't own it. Failing back on normal strategy.");
                        }
                    }
                }

                // Reached for a fully owned continent when the forward push did not happen. The
                // inner surplus goes to the border (or its owned synonymous territory) that scores
                // lowest on units minus surrounding enemy units. Example: X has 4 units beside 6
                // enemy units (-2), Y has 5 beside 2 (3), so X is chosen.
                if (moveOptions.size() != 0) {
                    // Find the border territory (or its owned synon) with the worst odds against its enemy neighbors
                    String weakestBorderTerritory = null;
                    // Starting at Integer.MAX_VALUE means the first border always replaces it.
                    // weakestBorderTerritory is therefore set whenever the continent has at least
                    // one border.
                    int weakestDiff = Integer.MAX_VALUE;
                    for (Map.Entry<String, Territory> borderMap : continentBorderTerritoryMap.get(continentInfo.mName).entrySet()) {
                        String weakLandAsString = borderMap.getValue().getName();

                        // Check the synon, if it exists
                        String synonTerritory = map.getSynonymousTerritory(weakLandAsString);
                        // When we hold the synonymous territory across this border, that outpost
                        // is scored and reinforced instead of the border itself.
                        if (synonTerritory != null &&
                            mUsername.equals(territoryStates.getOwner(map, synonTerritory))) {
                            weakLandAsString = synonTerritory;
                        }

                        // The score counts units from territoryStates against
                        // getNumEnemyUnitsNeighbors for the chosen territory's own neighbors, so a
                        // lower value means a weaker position.
                        int weakLandDiff = territoryStates.getNumUnitsAtTerritory(map, weakLandAsString)
                                - territoryStates.getNumEnemyUnitsNeighbors(map, mUsername, weakLandAsString,
                                map.getTerritory(weakLandAsString).getNeighbors());
                        if (weakLandDiff < weakestDiff) {
                            weakestBorderTerritory = weakLandAsString;
                            weakestDiff = weakLandDiff;
                        }
                    }
                    if (mDebug) {
                        System.err.println("    Alright, neediest border territory is :" + weakestBorderTerritory);
                    }

                    // The source is the top inner option, and the target is the weakest border or
                    // outpost. The move ends the continent loop.
                    decision.setSkip(false);
                    decision.setTerritoryFrom(moveOptions.get(0).mFrom);
                    decision.setTerritoryTo(weakestBorderTerritory);
                    decision.setNumUnitsToMove(territoryStates.getNumUnitsAtTerritory(map, moveOptions.get(0).mFrom) - 1);
                    break;
                }
                if (mDebug) {
                    System.err.println("    Sorry, we tried to optimize on this owned continent which had zero inner territory surplus, but no good options. Onto the next continent");
                }
            }
            else if (continentInfo.mNumTerritoriesUnowned != continentInfo.mNumTerritories) {

                // A partly owned continent with no inner surplus offers nothing to move, so the
                // next continent in sort order is tried.
                if (moveOptions.size() == 0) {
                    if (mDebug) {
                        System.err.println("    Sorry, we have zero inner unit surplus on this continent, onto the next continent!");
                    }
                    continue;
                }

                if (mDebug) {
                    System.err.println("    We own at least one territory here, let's see what we can do...");
                }

                // For each move option, look at all owned territories connected to it on this continent and pick the
                // one with the worst odds against its enemy neighbors.
                for (TerritoryStates.UnitDiff moveOption : moveOptions) {
                    // For each inner source, in sorted order, every owned territory reachable
                    // through owned territories on this continent is examined. The set always
                    // contains the seed itself, but an inner seed has no enemy neighbors, so the
                    // check below passes it over.
                    Set<String> territoriesThatCanBeMovedUp = getAllConnectedTerritories(map, territoryStates, mUsername,
                                                                                         map.getTerritory(moveOption.mFrom),
                                                                                         continentInfo.mName);

                    if (mDebug) {
                        System.err.println("      Looking at seed " + moveOption.mFrom + ", it has " + territoriesThatCanBeMovedUp.size() + " connections in this continent.");
                    }

                    // Among reachable territories that face an enemy, the one with the lowest
                    // units-minus-enemy score receives the units. Example: T1 has 3 units beside 5
                    // enemy units (-2) and T2 has 6 beside 1 (5), so T1 gets all but one of the
                    // seed's units.
                    String bestLandForTurtling = null;
                    int bestLandDiffAsInt = Integer.MAX_VALUE;
                    for (String mayChooseLandFromThere : territoriesThatCanBeMovedUp) {
                        int mayMoveLandUnitCount = territoryStates.getNumUnitsAtTerritory(map, mayChooseLandFromThere);
                        int mayMoveLandTotalEnemyNeighbor = territoryStates.getNumEnemyUnitsNeighbors(map, mUsername,
                                mayChooseLandFromThere,
                                map.getTerritory(mayChooseLandFromThere).getNeighbors());
                        // Territories without enemy neighbors need no reinforcement and are never
                        // a target here.
                        if (mayMoveLandTotalEnemyNeighbor > 0) {
                            int mayMoveLandDiffAsInt = mayMoveLandUnitCount - mayMoveLandTotalEnemyNeighbor;
                            if (mayMoveLandDiffAsInt < bestLandDiffAsInt) {
                                bestLandForTurtling = mayChooseLandFromThere;
                                bestLandDiffAsInt = mayMoveLandDiffAsInt;
                            }
                            if (mDebug) {
                                System.err.println("        Connected option: " + mayChooseLandFromThere + ", diff: " + mayMoveLandDiffAsInt);
                            }
                        }
                        else {
                            if (mDebug) {
                                System.err.println("        Connected option: " + mayChooseLandFromThere + ", has no enemy neighbors, skipping.");
                            }
                        }
                    }
                    // The first seed that reaches any enemy-facing territory decides the move.
                    // Later seeds are not compared against it.
                    if (bestLandForTurtling!=null) {
                        if (mDebug) {
                            System.err.println("        Ok best diff was for target: " + bestLandForTurtling);
                        }
                        decision.setSkip(false);
                        decision.setTerritoryFrom(moveOption.mFrom);
                        decision.setTerritoryTo(bestLandForTurtling);
                        decision.setNumUnitsToMove(territoryStates.getNumUnitsAtTerritory(map, moveOption.mFrom) - 1);
                        break;
                    }
                    else {
                        if (mDebug) {
                            System.err.println("      Couldn't find any move connections.");
                        }
                    }
                }

                // The break above leaves only the loop over move options, so this check is what
                // ends the continent loop once a move is chosen.
                if (decision.getSkip() == false) {
                    break;
                }
            }
            else {
                if (mDebug) {
                    System.err.println("    I don't own any territories here, nothing for me to do.");
                }
            }
        }

        if (mDebug) {
            if (decision.getSkip()==true) {
                System.err.println("  Sorry, couldn't find a good move option.");
            }
            else {
                System.err.println("  " + decision.toString());
            }
        }

        return decision;
    }


    /**
     * Returns the seed plus every territory owned by userName that can be reached from it through
     * owned neighbors. The search stays on continentName when one is given and crosses continents
     * when it is null. The seed is included even when userName does not own it.
     */
    private Set<String> getAllConnectedTerritories(SellaVex map, TerritoryStates territoryStates, String userName, Territory seed, String continentName) {
        Set<String> connections = new HashSet<>();
        Set<String> visited = new HashSet<>();
        getAllConnectedTerritories(map, territoryStates, userName, seed, connections, visited, continentName);
        return connections;
    }


    /**
     * Depth-first search. connections and visited are shared across the whole recursion. visited
     * stops any territory from being entered twice, so each owned territory recurses at most once,
     * and the recursion is no deeper than the number of reachable territories.
     */
    private void getAllConnectedTerritories(SellaVex map, TerritoryStates territoryStates,
                                            String userName, Territory seed, Set<String> connections,
                                            Set<String> visited, String continentName) {
        // The seed is marked before its neighbors are scanned, so a neighbor that links back to it
        // does not start a second visit.
        connections.add(seed.getName());
        visited.add(seed.getName());

        // A neighbor is followed only if it is unvisited, owned by userName, and, when a continent
        // is given, on that continent.
        for (String neighbor : seed.getNeighbors()) {
            if (!visited.contains(neighbor) &&
                    userName.equals(territoryStates.getOwner(map, neighbor)) == true &&
                    (continentName == null ||
                            map.getTerritoryParentContinent(neighbor).getName().equals(continentName))) {
                getAllConnectedTerritories(map, territoryStates, userName, map.getTerritory(neighbor), connections, visited, continentName);
            }
            else {
                visited.add(seed.getName());
            }
        }

    }


    /**
     * This method is called when the AI has to make a decision for the TurnStateAttackVictoryLeaveBehind.
     * @param map The SellaVex associated with the TurnState
     * @param turnState The TurnStateAttackVictoryLeaveBehind to get the decision for
     * @return A TurnStateDecision instance representing how many units to move along
     */
    private TurnStateDecision handleTurnStateAttackVictoryLeaveBehind(SellaVex map, TurnStateAttackVictoryLeaveBehind turnState) {

        if (mDebug) {
            System.err.println("handleTurnStateAttackVictoryLeaveBehind: " + mUsername + " (" + turnState.getTerritoryFrom() + " -> " + turnState.getTerritoryTo() + ").");
        }

        // The maximum is the starting answer. It stands unless a branch below lowers it, and every
        // path ends at the clamp at the bottom of this method.
        TurnStateAttackVictoryLeaveBehindDecision decision = new TurnStateAttackVictoryLeaveBehindDecision();

        // Move the maximum by default
        decision.setNumUnitsToMove(turnState.getMaxNumberOfArmiesToMove());

        // This state follows an attack that took a territory, so the flag is raised on every call.
        // For the rest of the turn, handleTurnStateAttack raises its thresholds and skips its
        // last-resort fallbacks, until handleTurnStatePlaceUnits clears the flag.
        mAttackedAndWonOnceThisRound = true;

        // While following an attack path, always move the maximum
        if (mAttackPathOptionState != null &&
                mAttackPathOptionState.getIsFinishedTestForAttackLeaveBehind()==false) {
            if (mDebug) {
                System.err.println("  We are working on an attack path, so moving max as always.");
            }
            // While planned steps remain, the next attack starts from the territory just taken, so
            // everything moves forward. The pair for this capture has already been handed out, so
            // for a single path [A, B] the cursor is past the end after A->B, and that capture
            // uses the normal rules below.
            return decision;
        }

        // Everything below reads only territoryStates and the map. No value is stored on the
        // player apart from the flag set above.
        TerritoryStates territoryStates = turnState.getTerritoryStates();
        Territory from = map.getTerritory(turnState.getTerritoryFrom());
        Territory to = map.getTerritory(turnState.getTerritoryTo());

        Continent fromContinent = map.getTerritoryParentContinent(from.getName());
        Continent toContinent = map.getTerritoryParentContinent(to.getName());

        // isToSynon is true only when the captured territory is the synonymous territory of the
        // attacking one. The no-enemy branches use it to choose between the maximum and the
        // minimum.
        String fromTerrSynonTerritory = map.getSynonymousTerritory(from.getName());
        boolean isToSynon = fromTerrSynonTerritory!=null&&
                fromTerrSynonTerritory.equals(to.getName());

        // The fractions below apply to the spare units (max minus min) and do not add min back;
        // the final clamp raises anything below min. Example with max 20 and min 3: a half is 17/2
        // = 8, a quarter is 17/4 = 4, and three quarters is (17/4)*3 = 12, all using integer
        // division.
        int nmaxNumberOfArmiesToMove = turnState.getMaxNumberOfArmiesToMove();
        int nminNumberOfArmiesToMove = turnState.getMinNumberOfArmiesToMove();
        // Each count is the total enemy units around one end, from getNumEnemyUnitsNeighbors. Zero
        // means no enemy touches that territory, and that decides most branches below.
        int nEnemyfrom = territoryStates.getNumEnemyUnitsNeighbors(map, mUsername, from.getName(), from.getNeighbors());
        int nEnemyto = territoryStates.getNumEnemyUnitsNeighbors(map, mUsername, to.getName(), to.getNeighbors());

        if (mDebug) {
            System.err.println("  How many to move " + from.getName() + " to " + to.getName() + ", max/min (" + nmaxNumberOfArmiesToMove + ", " + nminNumberOfArmiesToMove + ")...");
        }

        // Different parent continents mean the attack crossed a continent boundary. The split
        // between the two territories then depends on which continents are fully ours.
        if (fromContinent.getName().equals(toContinent.getName())==false) {
            if (mDebug) {
                System.err.println("  We attacked into a different continent, " + fromContinent.getName() + " to " + toContinent.getName() + ", both territories must be a border.");
            }

            // Each flag is true when territoryStates lists no territory left to conquer on that
            // continent. Despite its name, the second flag refers to the -to- continent.
            boolean fromCompletelyOwnedcurrentContinent = territoryStates.getTerritoriesLeftToConquerInContinent(map, mUsername, fromContinent.getName()).size()==0;
            boolean fromCompletelyOwnedTerritoryContinent = territoryStates.getTerritoriesLeftToConquerInContinent(map, mUsername, toContinent.getName()).size()==0;

            // With both continents fully ours, a quiet pair either splits by the synonymous link
            // or, if an enemy is near, halves the spare units only when -from- faces that enemy.
            if (fromCompletelyOwnedcurrentContinent==true&&
                    fromCompletelyOwnedTerritoryContinent==true) {
                if (mDebug) {
                    System.err.println("  We now own both continents.");
                }

                // If either end faces enemies, half the spare units go when -from- is exposed;
                // otherwise the default maximum stays. The halving is repeated in the non-debug
                // branch, so mDebug does not change the result.
                if (nEnemyfrom!=0||
                        nEnemyto!=0) {
                    if (mDebug) {
                        if (nEnemyfrom != 0) {
                            System.err.println("  The -from- territory has enemy neighbors, so won't move all units.");
                            nmaxNumberOfArmiesToMove = (nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 2;
                        } else {
                            System.err.println("  The -from- territory has no enemy neighbors, so moving all units.");
                        }
                    } else {
                        if (nEnemyfrom != 0) {
                            nmaxNumberOfArmiesToMove = (nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 2;
                        }
                    }
                    decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
                }
                else {
                    if (mDebug) {
                        System.err.println("  The -from- and -to- territories don't have any enemy neighbors.");
                    }

                    // With no enemies on either side, the whole stack moves only when -to- is
                    // -from-'s synonymous territory. Otherwise only the minimum follows.
                    if (isToSynon == false) {
                        if (mDebug) {
                            System.err.println("  Territory -to- is not synonymous with -to-, only gonna move min.");
                        }
                        decision.setNumUnitsToMove(nminNumberOfArmiesToMove);
                    }
                    else {
                        if (mDebug) {
                            System.err.println("  Territory -to- is synonymous with -to-, moving all.");
                        }
                        decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
                    }

                }
            }
            else {
                if (fromCompletelyOwnedcurrentContinent==false) {
                    // Only the -to- continent is fully ours. A quiet -to- gets the minimum, and an
                    // exposed -to- gets half the spare units. Example: max 9, min 3 gives (9-3)/2
                    // = 3.
                    if (fromCompletelyOwnedTerritoryContinent==true) {
                        if (mDebug) {
                            System.err.println("  We own continent -to-.");
                        }

                        if (nEnemyto == 0) {
                            if (mDebug) {
                                System.err.println("  The -to- territory has no enemy neighbors, so moving min units.");
                            }
                            decision.setNumUnitsToMove(nminNumberOfArmiesToMove);
                        }
                        else {
                            if (mDebug) {
                                System.err.println("  The -to- territory has enemy neighbors, so won't move all units.");
                            }
                            nmaxNumberOfArmiesToMove = (nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 2;
                            decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
                        }
                    }
                    else {
                        if (mDebug) {
                            System.err.println("  We don't own either continent.");
                        }

                        // If the gained-to continent is smaller, move all units onto it, otherwise move half.
                        if (toContinent.getTerritories().size() < fromContinent.getTerritories().size()) {
                            if (mDebug) {
                                System.err.println("  Continent -to- is smaller than -from-, moving all units, not really smartly implemented.");
                            }
                        }
                        else {
                            if (mDebug) {
                                System.err.println("  Continent -from- is smaller than -to-, moving half units, not really smartly implemented.");
                            }
                            nmaxNumberOfArmiesToMove = (nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove)/2;
                        }
                        // Neither continent is fully ours, so only the sizes matter. A smaller
                        // -to- continent keeps the default maximum, and an equal or larger one
                        // gets half the spare units. Example: 4 vs 6 territories moves the
                        // maximum, and 6 vs 6 moves (max-min)/2.
                        decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
                    }
                }
                else {
                    if (mDebug) {
                        System.err.println("  We own continent -from-.");
                    }

                    // Only the -from- continent is fully ours. With both ends quiet, the
                    // synonymous link again chooses between maximum and minimum.
                    if (nEnemyfrom==0&&
                            nEnemyto==0) {
                        if (mDebug) {
                            System.err.println("  The -from- and -to- territories don't have any enemy neighbors.");
                        }

                        if (isToSynon == false) {
                            if (mDebug) {
                                System.err.println("  Territory -to- is not synonymous with -to-, only gonna move min.");
                            }
                            decision.setNumUnitsToMove(nminNumberOfArmiesToMove);
                        }
                        else {
                            if (mDebug) {
                                System.err.println("  Territory -to- is synonymous with -to-, moving all.");
                            }
                            decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
                        }
                    }
                    else {
                        // When enemies are near, a quiet -from- lets the maximum go. An exposed
                        // -from- sends three quarters of the spare units. Example: max 11 and min
                        // 3 give (8/4)*3 = 6.
                        if (nEnemyfrom==0) {
                            if (mDebug) {
                                System.err.println("  The -from- territory has no enemy neighbors, so moving all units.");
                            }
                        }
                        else {
                            if (mDebug) {
                                System.err.println("  The -from- territory has enemy neighbors, so will only move 1/4 units.");
                            }
                            nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove)/4)*3;
                        }
                        decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
                    }

                }
            }
        } 
        else {

            // Both territories lie on one continent, so the decision depends on which of them are
            // that continent's borders and which face enemies.
            if (mDebug) {
                System.err.println("  We attacked into the same continent, " + fromContinent.getName() + " to " + toContinent.getName() + ".");
            }

            // This is the shared continent's full border list from the map, whoever owns each
            // entry.
            Map<String, Territory> translationBorderTerritories = map.getContinentBorderTerritories(fromContinent.getName());

            // Both territories guard this continent's edge, so the units are shared between them
            // instead of all going forward.
            if (translationBorderTerritories.containsKey(from.getName())==true&&
                    translationBorderTerritories.containsKey(to.getName())==true) {
                if (mDebug) {
                    System.err.println("  Both territories are borders for this continent.");
                }

                // With no enemy around either end, half the spare units move.
                if (nEnemyfrom==0 &&
                        nEnemyto==0) {
                    if (mDebug) {
                        System.err.println("  Neither territory has enemy neighbors, splitting the army.");
                    }
                    nmaxNumberOfArmiesToMove = (nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 2;
                }
                else {
                    // If only -from- is quiet, three quarters move forward; if only -to- is quiet,
                    // one quarter moves. Each value is computed identically in the debug and
                    // non-debug branches.
                    if (nEnemyfrom == 0) {
                        if (mDebug) {
                            System.err.println("  The -from- territory has no enemy neighbors, sending 3/4 along.");
                            nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 4) * 3;
                        } else {
                            nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 4) * 3;
                        }
                    } else if (nEnemyto == 0) {
                        if (mDebug) {
                            System.err.println("  The -to- territory has no enemy neighbors, sending only 1/4 along.");
                            nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 4) * 1;
                        } else {
                            nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 4) * 1;
                        }
                    } else {
                        if (mDebug) {
                            System.err.println("  Both territories have enemy neighbors.");

                            // Both ends face enemies, so chokepoint values from map.getChokepoints
                            // decide, where a value above 1 counts as a chokepoint. Both
                            // chokepoints: half; only -from-: a quarter; only -to-: three
                            // quarters; neither: half. The Integer casts require an entry for each
                            // territory name.
                            if (((Integer) map.getChokepoints().get(from.getName())).intValue() > 1 &&
                                    ((Integer) map.getChokepoints().get(to.getName())).intValue() > 1) {
                                System.err.println("  Both territories are chokepoints, splitting army.");
                                nmaxNumberOfArmiesToMove = (nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 2;
                            } else {
                                if (((Integer) map.getChokepoints().get(from.getName())).intValue() > 1) {
                                    System.err.println("  The -from- territory is a chokepoint, sending only 1/4.");
                                    nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 4) * 1;
                                } else if (((Integer) map.getChokepoints().get(to.getName())).intValue() > 1) {
                                    System.err.println("  The -to- territory is a chokepoint, sending 3/4.");
                                    nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 4) * 3;
                                } else {
                                    System.err.println("  Neither territory is a chokepoint, splitting army.");
                                    nmaxNumberOfArmiesToMove = (nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 2;
                                }
                            }
                        } else {
                            // This repeats the chokepoint split above without printing, so the
                            // result does not depend on mDebug.
                            if (((Integer) map.getChokepoints().get(from.getName())).intValue() > 1 &&
                                    ((Integer) map.getChokepoints().get(to.getName())).intValue() > 1) {
                                nmaxNumberOfArmiesToMove = (nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 2;
                            } else {
                                if (((Integer) map.getChokepoints().get(from.getName())).intValue() > 1) {
                                    nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 4) * 1;
                                } else if (((Integer) map.getChokepoints().get(to.getName())).intValue() > 1) {
                                    nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 4) * 3;
                                } else {
                                    nmaxNumberOfArmiesToMove = (nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 2;
                                }
                            }
                        }
                    }
                }

                decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
            }
            else if (translationBorderTerritories.containsKey(from.getName())==true) {
                if (mDebug) {
                    System.err.println("  Only -from- is a border, moving only min units there.");
                }

                // Only -from- is a border, so it keeps as much as allowed and the interior capture
                // gets the minimum.
                decision.setNumUnitsToMove(nminNumberOfArmiesToMove);
            }
            else if (translationBorderTerritories.containsKey(to.getName())==true) {
                // Only to is a border..
                if (nEnemyfrom==0&&
                        nEnemyto==0) {
                    if (mDebug) {
                        System.err.println("  Only -to- is a border and neither have enemy neighbors, moving all there.");
                    }
                }
                else {
                    if (nEnemyfrom == 0) {
                        if (mDebug) {
                            System.err.println("  Only -to- is a border and -from- has no enemy neighbors, moving all there.");
                        }
                    } else {
                        if (nEnemyto == 0) {
                            if (mDebug) {
                                System.err.println("  Only -to- is a border, but it has no enemy neighbors, -from- has "
                                                   + "enemy neighbors, moving only 1/4 then.");
                            }
                            nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 4) * 1;
                        } else {
                            if (mDebug) {
                                System.err.println("  Only -to- is a border, but both have enemy neighbors, moving 3/4 "
                                                   + "to the border.");
                            }
                            nmaxNumberOfArmiesToMove = ((nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 4) * 3;
                        }
                    }
                }

                // Only -to- is a border. The default maximum stays when -from- has no enemy
                // neighbors. Otherwise a quarter of the spare units goes when -to- is quiet, and
                // three quarters when both ends face enemies.
                decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
            }
            else {
                if (mDebug) {
                    System.err.println("  Neither -from- or -to- is a border.");
                }

                // Neither is a border. The maximum goes when -from- is quiet, the minimum when
                // only -to- is quiet, and half the spare units when both face enemies.
                if (nEnemyfrom == 0 &&
                        nEnemyto == 0) {
                    if (mDebug) {
                        System.err.println("  Neither have enemy neighbors, just going to move all.");
                    }
                    decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
                }
                else if (nEnemyfrom == 0) {
                    if (mDebug) {
                        System.err.println("  Only -from- has no enemy neighbors, moving all there.");
                    }
                    decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
                }
                else if (nEnemyto == 0) {
                    if (mDebug) {
                        System.err.println("  Only -to- has no enemy neighbors, only moving min.");
                    }
                    decision.setNumUnitsToMove(nminNumberOfArmiesToMove);
                }
                else {
                    if (mDebug) {
                        System.err.println("  Both have enemy borders, splitting army.");
                    }
                    nmaxNumberOfArmiesToMove = (nmaxNumberOfArmiesToMove - nminNumberOfArmiesToMove) / 2;
                    decision.setNumUnitsToMove(nmaxNumberOfArmiesToMove);
                }
            }

        }

        // Every branch passes through this clamp, so the answer lies within the turn state's min
        // and max. Example: max 5 and min 3 with halving give (5-3)/2 = 1, which is raised to 3.
        if (decision.getNumUnitsToMove() < turnState.getMinNumberOfArmiesToMove()) {
            decision.setNumUnitsToMove(turnState.getMinNumberOfArmiesToMove());
        }
        if (decision.getNumUnitsToMove() > turnState.getMaxNumberOfArmiesToMove()) {
            decision.setNumUnitsToMove(turnState.getMaxNumberOfArmiesToMove());
        }
        return decision;
    }


    /**
     * This method is called when the AI has to decide on an attack option for TurnStateAttack
     * @param map The SellaVex associated with the game
     * @param turnState The TurnStateAttack to get the decision for
     * @return A TurnStateDecision representing the decision on where to initiate an attack, or to skip the attack altogether.
     */
    private TurnStateDecision handleTurnStateAttack(SellaVex map, TurnStateAttack turnState) {

        if (mDebug) {
            System.err.println("handleTurnStateAttack: " + mUsername);
        }

        TurnStateAttackDecision decision = new TurnStateAttackDecision();
        // A skip is returned unless one strategy below finds an attack. Each strategy that does
        // overwrites the skip flag, both territories and the unit count.
        decision.setSkip(true);

        // See if we'd be wise in launching the next attack of our previously selected attack path
        TerritoryStates territoryStates = turnState.getTerritoryStates();
        // A path queued earlier this turn takes priority. Its next step is tried before any
        // per-continent reasoning.
        if (mAttackPathOptionState == null) {
            if (mDebug) {
                System.err.println("  AttackPathOptionState is null, using the usual attack strategies.");
            }
        }
        else {
            if (mDebug) {
                System.err.println("  AttackPathOptionState is not null, seeing if we can continue.");
            }

            // getNextAttackPair advances the cursor before any of the checks below. A pair that is
            // rejected here is dropped, and the next call offers the following pair.
            String[] attackPair = mAttackPathOptionState.getNextAttackPair();
            if (attackPair != null) {
                if (mDebug) {
                    System.err.println("  Oh attack pair found: " + attackPair[0] + " -> " + attackPair[1] + ", checking if still sensible..");
                }
                if (mUsername.equals(territoryStates.getOwner(map, attackPair[0]))) {
                    if (mUsername.equals(territoryStates.getOwner(map, attackPair[1])) == false) {
                        int ownedCount = territoryStates.getNumUnitsAtTerritory(map, attackPair[0]);
                        int enemyTerritoryCount = territoryStates.getNumUnitsAtTerritory(map, attackPair[1]);
                        // The planned step is taken only when the source has more than 1 unit and
                        // at least as many as the target. For example, 5 vs 5 attacks, while 5 vs
                        // 6 falls through to the usual strategies.
                        if (ownedCount > 1 &&
                                ownedCount>= enemyTerritoryCount) {
                            if (mDebug) {
                                System.err.println("  Yes I own: " + attackPair[0] + ", and we have an advantage against " + attackPair[1] + " (" + ownedCount + " vs " + enemyTerritoryCount + ", going for it.");
                            }
                            decision.setSkip(false);
                            decision.setTerritoryFrom(attackPair[0]);
                            decision.setTerritoryTo(attackPair[1]);
                            // Every attack this class launches passes -1 as the unit count.
                            decision.setNumUnitsToAttackWith(-1);
                            return decision;
                        }
                        else {
                            if (mDebug) {
                                System.err.println("  Yes I own: " + attackPair[0] + ", but we don't have an advantage against " + attackPair[1] + " (" + ownedCount + " vs " + enemyTerritoryCount + ").");
                            }
                        }

                    }
                    else {
                        if (mDebug) {
                            System.err.println("  I own: " + attackPair[1] + ", I must have captured it in some other branch logic.");
                        }
                    }
                }
                else {
                    if (mDebug) {
                        System.err.println("  No I don't own: " + attackPair[0] + ", " + territoryStates.getOwner(map, attackPair[0]) + " owns it, previous attack must have failed, bummer!");
                    }
                }
            }
            else {
                if (mDebug) {
                    System.err.println("  Oh pair is null, must have exhausted, continuing on as usual.");
                }
            }
        }

        // This is the same continent summary and ordering as in the move phase, so fully owned
        // continents are considered for expansion before contested ones.
        Map<String, Integer> unownedCounts = territoryStates.getNumTerritoriesLeftToConquerInContinents(map, mUsername);
        List<ContinentInfo> continentInfos = new ArrayList<>();
        for (Map.Entry<String, Integer> continentUnownCount : unownedCounts.entrySet()) {
            ContinentInfo continentInfo = new ContinentInfo();
            continentInfo.mName = continentUnownCount.getKey();
            continentInfo.mNumTerritoriesUnowned = continentUnownCount.getValue();
            continentInfo.mNumTerritories = map.getContinent(continentUnownCount.getKey()).getTerritories().size();
            continentInfos.add(continentInfo);
        }
        Collections.sort(continentInfos, getPlaceUnitsGameStartComparator());

        // Iterate the continent info, try to attack
        int numLiveAis = turnState.getNumLivePlayers();
        // numLiveAis counts the players still alive. More than 3 raises the advantage required to
        // attack out of a fully owned continent.
        for (int i = 0; i < continentInfos.size(); ++i) {
            if (mDebug) {
                System.err.println("  Continent Info: " + continentInfos.get(i).mName);
            }

            ContinentInfo continentInfo = continentInfos.get(i);
            Continent continent = map.getContinent(continentInfo.mName);

            // From a fully owned continent, the player only attacks outward when the source can
            // spare the units, so the continent's defense is weighed on each option.
            if (continentInfo.mNumTerritoriesUnowned== 0) {
                if (mDebug) {
                    System.err.println("    We own all territories on this continent, can we start to branch out?");
                }

                // Collect attack options from our borders into enemy neighbors
                Map<String, Territory> continentBorderTerritories = map.getContinentBorderTerritories(continent.getName());
                // Each pairing of one of this continent's borders with an enemy neighbor becomes
                // an option, scored as border units minus neighbor units.
                List<AttackOption> attackOptions = new ArrayList<>();

                for (Map.Entry<String, Territory> continentBorderTerritory : continentBorderTerritories.entrySet())
                {
                    int unitCount = territoryStates.getNumUnitsAtTerritory(map, continentBorderTerritory.getValue().getName());

                    for (String neighbor : continentBorderTerritory.getValue().getNeighbors())
                    {
                        // Only neighbors owned by someone else produce options. Neighbors we
                        // already hold, on this or another continent, are left out.
                        if (mUsername.equals(territoryStates.getOwner(map, neighbor)) == false) {
                            int neighborUnitCount = territoryStates.getNumUnitsAtTerritory(map, neighbor);
                            AttackOption attackOption = new AttackOption(continentBorderTerritory.getValue().getName(), neighbor, unitCount - neighborUnitCount);
                            attackOptions.add(attackOption);
                        }
                    }
                }
                if (attackOptions.size()==0) {
                    if (mDebug) {
                        System.err.println("    None of our borders have enemy neighbors, no attacks possible from here.");
                    }
                }
                else {
                    if (mDebug) {
                        System.err.println("    " + attackOptions.size() + " of our borders have enemy neighbors, iterating over options.");
                    }
                    // Options are sorted by raw difference, largest first. The first option that
                    // passes its threshold, or the continent-breaking exception, is taken.
                    Collections.sort(attackOptions, getAttackOptionComparator());
                    AttackOption bestAttackOption = null;
                    for (AttackOption attackOption : attackOptions) {
                        Territory fromTerritory = map.getTerritory(attackOption.mFrom);

                        int fromTerritoryUnitCount = territoryStates.getNumUnitsAtTerritory(map, fromTerritory.getName());

                        // This is not the option's own difference. It is the source's units minus
                        // all enemy units around it, so a border facing several enemies needs
                        // more. Example: 10 units beside stacks of 3 and 4 gives 3.
                        int unitDiff = fromTerritoryUnitCount - territoryStates.getNumEnemyUnitsNeighbors(map, mUsername, fromTerritory.getName(), fromTerritory.getNeighbors());

                        if (mDebug) {
                            System.err.println("      Looking at: " + attackOption.mFrom + " -> " + attackOption.mTo + ", overall enemy neighbors to me diff is: " + unitDiff);
                        }

                        // The required margin is 2 with at most 3 players alive and 3 with more.
                        // It becomes 4 when this is our only owned continent and the source lies
                        // on it.
                        int absoluteFinalDiffThreshold;
                        if (numLiveAis > 3) {
                            if (mDebug) {
                                System.err.println("      More than 3 players alive, making min attack advantage = " + 3);
                            }
                            if (territoryStates.getContinentsOwned(map, mUsername).size() == 1 &&
                                    continent.getTerritories().containsKey(attackOption.mFrom)) {
                                if (mDebug) {
                                    System.err.println("      I'm attacking out from my only-owned continent, making min attack advantage = " + 4);
                                }
                                absoluteFinalDiffThreshold = 4;
                            }
                            else {
                                absoluteFinalDiffThreshold = 3;
                            }
                        }
                        else {
                            absoluteFinalDiffThreshold = 2;
                        }

                        // Require a bigger advantage on borders and synon guards if we've already won an attack
                        if (mAttackedAndWonOnceThisRound) {
                            // After a won attack, the margin rises by 1 for a border of this
                            // continent and by 2 more when the source guards a synonymous link for
                            // any continent. Example: 5 players and our only continent gives 4,
                            // then 5 for the border, then 7 as a guard.
                            if (continentBorderTerritories.containsKey(fromTerritory.getName())) {
                                absoluteFinalDiffThreshold++;
                                if (mDebug) {
                                    System.err.println("      We already attacked once this round and this is a border territory, incrementing min advantage needed: " + absoluteFinalDiffThreshold);
                                }
                            }
                            // getIsTerritorySynonmyousGuardForAnyone returns the guarded
                            // continent, or null when the source guards none. Only a non-null
                            // result adds to the margin.
                            Continent fromterritoryGuardedSynonymousContinent = territoryStates.getIsTerritorySynonmyousGuardForAnyone(map, mUsername, map.getTerritory(fromTerritory.getName()));
                            if (fromterritoryGuardedSynonymousContinent != null) {
                                absoluteFinalDiffThreshold += 2;
                                if (mDebug) {
                                    System.err.println("      We already attacked once this round and this territory is acting as a synon guard for " + fromterritoryGuardedSynonymousContinent.getName() + ", incrementing min advantage needed: " + absoluteFinalDiffThreshold);
                                }
                            }
                        }

                        // A weak option is still taken if the source has more than 1 unit, the
                        // target's owner holds the target's whole continent, and the margin is at
                        // least 0. Example: margin needed 3, actual 1, target completes its
                        // owner's continent: attack; with -1 it is skipped.
                        if (unitDiff < absoluteFinalDiffThreshold) {

                            if (mDebug) {
                                System.err.println("      " + attackOption.mFrom + " -> " + attackOption.mTo + " has a " + attackOption.mUnitDiff + " diff, which does not meet the current min advantage needed, " + absoluteFinalDiffThreshold + ". Will see if it'd break enemy ownership of a continent though.");
                            }

                            // Still attack if it would break an enemy's ownership of a continent
                            if (fromTerritoryUnitCount <= 1) {
                                if (mDebug) {
                                    System.err.println("      " + attackOption.mFrom + " only has 1 unit, can't launch an attack from here at all.");
                                }
                                continue;
                            }
                            else {
                                // The continent and owner checked belong to the target, not to the
                                // continent being scanned, so the exception also covers attacks
                                // across continent lines.
                                Continent toContinentOwner = map.getTerritoryParentContinent(attackOption.mTo);
                                String ownerOwner = territoryStates.getOwner(map, attackOption.mTo);
                                // A non-empty list of territories its owner has yet to take on
                                // that continent means the owner does not hold it all, so
                                // capturing the target breaks nothing.
                                boolean notACompleteowner = territoryStates.getTerritoriesLeftToConquerInContinent(map, ownerOwner, toContinentOwner.getName()).size() != 0;
                                if (notACompleteowner==true) {
                                    if (mDebug) {
                                        System.err.println("      " + attackOption.mFrom + " -> " + attackOption.mTo + " wouldn't break ownership of a continent, so ignoring.");
                                    }
                                    continue;
                                }
                                else {
                                    // Even a continent-breaking attack is refused when the source
                                    // is outweighed by all the enemy units around it.
                                    if (unitDiff < 0) {
                                        if (mDebug) {
                                            System.err.println("      " + attackOption.mFrom + " -> " + attackOption.mTo + " has a " + attackOption.mUnitDiff + " diff, which is risky, but would break ownership of continent.. it's just too risky though, bailing.");
                                        }
                                        continue;
                                    }
                                    else {
                                        if (mDebug) {
                                            System.err.println("      " + attackOption.mFrom + " -> " + attackOption.mTo + " has a " + attackOption.mUnitDiff + " diff, which is risky, but would break ownership of continent, going for it.");
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            if (mDebug) {
                                System.err.println("      " + attackOption.mFrom + " -> " + attackOption.mTo + " has a " + attackOption.mUnitDiff + " diff, which is pretty good.");
                            }
                        }

                        // The first option that passes, in sorted order, is taken. Its decision
                        // ends the continent loop just below.
                        bestAttackOption = attackOption;
                        break;
                    }
                    if (bestAttackOption != null) {
                        if (mDebug) {
                            System.err.println("    So the best attack we could come up with is: " + bestAttackOption.mFrom + " to " + bestAttackOption.mTo);
                        }
                        decision.setSkip(false);
                        decision.setTerritoryFrom(bestAttackOption.mFrom);
                        decision.setTerritoryTo(bestAttackOption.mTo);
                        decision.setNumUnitsToAttackWith(-1);
                        // Breaking here stops the search with this continent's attack. Continents
                        // later in the order are not examined.
                        break;
                    }
                }
            }
            else if (continentInfo.mNumTerritoriesUnowned == 1) {
                if (mDebug) {
                    System.err.println("    We own all but one territory on this continent.");
                }

                // The single enemy territory on this continent and its candidate attackers come
                // from getUnitDiffs. That call is given 0 as its last argument here.
                Map<String, Territory> unownedMap = territoryStates.getTerritoriesUnowned(map, mUsername, continentInfo.mName);
                List<TerritoryStates.UnitDiff> unitDiffs = territoryStates.getUnitDiffs(map, territoryStates, mUsername,
                        new ArrayList<>(unownedMap.values()), 0);
                Collections.sort(unitDiffs, TerritoryStates.UnitDiff.getAttackOptionComparator());
                // The chosen source must have more than 1 unit, since a territory cannot attack
                // with its last unit.
                if (unitDiffs.size() > 0 &&
                        territoryStates.getNumUnitsAtTerritory(map, unitDiffs.get(0).mFrom) > 1) {

                    Map<String, Territory> continentBorderTerritories = map.getContinentBorderTerritories(continentInfo.mName);
                    TerritoryStates.UnitDiff betterOption = unitDiffs.get(0);

                    // Prefer attacking from an inner territory with a good advantage over attacking from a border
                    if (continentBorderTerritories.containsKey(unitDiffs.get(0).mFrom)==true) {
                        if (mDebug) {
                            System.err.println("    Our best advantage (" + unitDiffs.get(0).mFrom + ") is a border territory, going to see if any other viable options which are inner territories exist.");
                        }
                        // If the top choice attacks from a border, the first later option from a
                        // non-border with a difference above 2 replaces it, so the border keeps
                        // its defense. Otherwise the top choice stands.
                        for (int optionIndex = 1; optionIndex < unitDiffs.size(); ++optionIndex) {
                            TerritoryStates.UnitDiff innerOption = unitDiffs.get(optionIndex);
                            if (innerOption.mUnitDiff> 2 &&
                                continentBorderTerritories.containsKey(innerOption.mFrom) == false) {
                                if (mDebug) {
                                    System.err.println("      Inner territory (" + unitDiffs.get(0).mFrom + ") found which is NOT a border, and has a > 2 advantage, going to switch to this one instead!");
                                }
                                betterOption = innerOption;
                                break;
                            }
                            if (mDebug) {
                                System.err.println("      Nah, inner territory (" + unitDiffs.get(0).mFrom + ") only had an advantage of " + innerOption.mUnitDiff + " and was a border? (" + continentBorderTerritories.containsKey(innerOption.mFrom) + ").");
                            }
                        }
                    }
                    else {
                        if (mDebug) {
                            System.err.println("    Our best advantage (" + unitDiffs.get(0).mFrom + ") is not a border territory, so an ideal attack, going with it.");
                        }
                    }

                    if (mDebug) {
                        System.err.println("    So going with: " + betterOption.mFrom + " -> " + betterOption.mTo);
                    }
                    decision.setSkip(false);
                    decision.setTerritoryFrom(betterOption.mFrom);
                    decision.setTerritoryTo(betterOption.mTo);
                    decision.setNumUnitsToAttackWith(-1);
                    break;
                }
                else {
                    if (mDebug) {
                        System.err.println("    We didn't have a >= 0 advantage anywhere, holding off attack...");
                    }
                }

            }
            else if (continentInfo.mNumTerritoriesUnowned == 2) {
                if (mDebug) {
                    System.err.println("    We own all but two territories here.");
                }

                // Collect every positive advantage from our territories into the unowned ones
                List<AttackOption> attackOptions = new ArrayList<>();
                // Options run from every owned neighbor into each unowned territory of this
                // continent, and that neighbor may lie on another continent. Only strictly
                // positive differences are kept. Example: unowned U (2) beside our A (5) and B (2)
                // gives A->U at 3; B is dropped at 0.
                for (Map.Entry<String, Territory> territoryEntry : continent.getTerritories().entrySet()) {

                    int territoryUnitCount = territoryStates.getNumUnitsAtTerritory(map, territoryEntry.getValue().getName());

                    if (mUsername.equals(territoryStates.getOwner(map, territoryEntry.getValue().getName())) == false) {
                        for (String neighbor : territoryEntry.getValue().getNeighbors()) {
                            if (mUsername.equals(territoryStates.getOwner(map, neighbor)) == true) {
                                int unitDiff = territoryStates.getNumUnitsAtTerritory(map, neighbor) - territoryUnitCount;
                                // A zero or negative difference never becomes an option, so this
                                // case attacks only from a stronger neighbor.
                                if (unitDiff > 0) {
                                    AttackOption attackOption = new AttackOption(neighbor, territoryEntry.getValue().getName(), unitDiff);
                                    attackOptions.add(attackOption);
                                }
                            }
                        }
                    }

                }

                // Options are tried from the largest difference down. The first that passes the
                // source-safety tests below is taken.
                Collections.sort(attackOptions, getAttackOptionComparator());
                AttackOption bestMove = null;
                for (AttackOption unitDiff : attackOptions) {
                    if (mDebug) {
                        System.err.println("    Option: " + unitDiff.toString());
                    }

                    // The source's own continent is checked here, not the continent being
                    // completed, because leaving the source weak matters most when that continent
                    // is fully ours.
                    Continent fromContinent = map.getTerritoryParentContinent(unitDiff.mFrom);
                    Territory from = map.getTerritory(unitDiff.mFrom);
                    int totalEnemyNeighborUnitOdds = territoryStates.getNumEnemyUnitsNeighbors(map, mUsername, from.getName(), from.getNeighbors());
                    int fromUnitCount = territoryStates.getNumUnitsAtTerritory(map, from.getName());
                    // Despite its name, this counts territories, not units, left to conquer on the
                    // source's continent.
                    int unitsLeftToConquerInfromContinent = territoryStates.getNumTerritoriesLeftToConquerInContinent(map, mUsername, fromContinent.getName());
                    if (unitsLeftToConquerInfromContinent!=0) {
                        if (mDebug) {
                            System.err.println("      We don't completely own the -from- continent, " + unitsLeftToConquerInfromContinent + " unowned, we can be more agressive.");
                        }
                        // Is -from- the synonymous territory of an owned neighbor on a fully owned continent?
                        boolean fromTerritoryIsSynonmousGuard = false;
                        // The source counts as a guard when some owned neighbor on a fully owned
                        // continent names the source as its synonymous territory.
                        for (String fromNeighbor : from.getNeighbors()) {
                            if (mUsername.equals(territoryStates.getOwner(map, fromNeighbor)) == true) {
                                Continent otherContinent = map.getTerritoryParentContinent(fromNeighbor);
                                if (territoryStates.getNumTerritoriesLeftToConquerInContinent(map, mUsername,
                                        otherContinent.getName()) == 0) {
                                    String synonymousTerritory = map.getSynonymousTerritory(fromNeighbor);
                                    if (synonymousTerritory != null &&
                                        synonymousTerritory.equals(unitDiff.mFrom)) {
                                        fromTerritoryIsSynonmousGuard = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // A guard on a partly owned continent attacks only when its units exceed
                        // surrounding enemy units by more than 8. A non-guard attacks at any
                        // margin. Example: 12 units beside 4 enemy units gives 8, so a guard holds
                        // back.
                        int finalDifference = fromUnitCount - totalEnemyNeighborUnitOdds;
                        if (fromTerritoryIsSynonmousGuard==true) {
                            if (finalDifference>8) {
                                if (mDebug) {
                                    System.err.println("      The -from- territory is acting as a synonymous guard, but we have a > 8 advantage (" + finalDifference + "), going for it!");
                                }
                                bestMove = unitDiff;
                                break;
                            }
                            else {
                                if (mDebug) {
                                    System.err.println("      The -from- territory is acting as a synonymous guard, and we have a <= 8 advantage, bailing on it.");
                                }
                            }
                        }
                        else {
                            if (mDebug) {
                                System.err.println("      Diff between us an neighbor enemy counts is " + finalDifference + ", gonna try it.");
                            }
                            bestMove = unitDiff;
                            break;
                        }
                    }
                    else
                    {
                        if (mDebug) {
                            System.err.println("      We completely own the -from- continent, be careful about attacking.");
                        }
                        int finalDifference = fromUnitCount - totalEnemyNeighborUnitOdds;
                        // A source on a fully owned continent needs a margin of at least 8. With
                        // the 12-versus-4 example it attacks, unlike a guard above.
                        if (finalDifference >= 8) {
                            if (mDebug) {
                                System.err.println("      Diff between us an neighbor enemy counts is " + finalDifference + ", so gonna try it.");
                            }
                            bestMove = unitDiff;
                            break;
                        }
                        else {
                            if (mDebug) {
                                System.err.println("      Diff between us an neighbor enemy counts is " + finalDifference + ", so not gonna try it.");
                            }
                        }
                    }

                }

                if (bestMove != null) {
                    decision.setSkip(false);
                    decision.setTerritoryFrom(bestMove.mFrom);
                    decision.setTerritoryTo(bestMove.mTo);
                    decision.setNumUnitsToAttackWith(-1);
                    break;
                }

            }
            else if (continentInfo.mNumTerritoriesUnowned > 0) {
                if (mDebug) {
                    System.err.println("    We hardly own any territories here, if we have a large cluster available and can take the continent in one hit, might do it.");
                }

                // This sums our units and enemy units on this continent and tracks each side's
                // largest stack. A continent where we own nothing leaves myFlotillas at 0 and
                // takes the outnumbered branch.
                List<TerritoryStates.UnitDiff> seeds = new ArrayList<>();
                int myFlotillas = 0;
                int enemyFlotillas = 0;
                int mostUnitsOnMyBestTerritory = 0;
                int mostUnitsOnEnemyBestTerritory = 0;
                for (Map.Entry<String, Territory> territoryEntry : continent.getTerritories().entrySet()) {

                    int territoryUnitCount = territoryStates.getNumUnitsAtTerritory(map, territoryEntry.getValue().getName());

                    if (mUsername.equals(territoryStates.getOwner(map, territoryEntry.getValue().getName()))) {
                        myFlotillas += territoryUnitCount;
                        seeds.add(new TerritoryStates.UnitDiff(territoryEntry.getValue().getName(), null, territoryUnitCount));
                        if (territoryUnitCount > mostUnitsOnMyBestTerritory) {
                            mostUnitsOnMyBestTerritory = territoryUnitCount;
                        }
                    }
                    else {
                        enemyFlotillas += territoryUnitCount;
                        if (territoryUnitCount > mostUnitsOnEnemyBestTerritory) {
                            mostUnitsOnEnemyBestTerritory = territoryUnitCount;
                        }
                    }
                }
                if (mDebug) {
                    System.err.println("    We have " + myFlotillas + " on this continent, enemies have: " + enemyFlotillas + ", my largest cluster = " + mostUnitsOnMyBestTerritory + ", enemy largest cluster = " + mostUnitsOnEnemyBestTerritory);
                }
                // Only with more total units here than all enemies combined does the player
                // consider either a single simple attack or a multi-step path.
                if (myFlotillas > enemyFlotillas) {
                    if (mDebug) {
                        System.err.println("    We outnumber the enemy here, refining...");
                    }

                    // A lead of at most double allows only a single simple attack. Example: 9 of
                    // ours vs 5 enemy units is within 10, so this branch is used; 11 vs 5 goes to
                    // path building.
                    if (myFlotillas <= (enemyFlotillas * 2))
                    {
                        // Without a 2x advantage, only try one simple attack per round
                        if (mAttackedAndWonOnceThisRound) {
                            if (mDebug) {
                                System.err.println("    We have < 2x units than the enemies. We already attacked and won once this round, so gonna bail here.");
                            }
                        }
                        else {
                            // This runs only when no attack has been won this turn. The options
                            // come from getUnitDiffs, which is given 3 as its last argument.
                            Map<String, Territory> unownedMap = territoryStates.getTerritoriesUnowned(map, mUsername, continentInfo.mName);
                            List<TerritoryStates.UnitDiff> unitDiffs = territoryStates.getUnitDiffs(map, territoryStates,
                                    mUsername, new ArrayList<>(unownedMap.values()), 3);
                            if (unitDiffs.size() > 0) {
                                Collections.sort(unitDiffs, TerritoryStates.UnitDiff.getAttackOptionComparator());
                                if (mDebug) {
                                    System.err.println("    We have < 2x units than the enemies, but we haven't attacked and won once this round. Will try for a simple attack.");
                                }

                                for (TerritoryStates.UnitDiff unitDiff : unitDiffs) {
                                    if (mDebug) {
                                        System.err.println("      " + unitDiff.mFrom + " -> " + unitDiff.mTo + ", " + unitDiff.mUnitDiff + " unit diff advantage.");
                                    }

                                    // Sources that guard a synonymous link for some continent are
                                    // passed over, so a guard is never emptied for a simple
                                    // attack.
                                    Continent synonGuardedContinent = territoryStates.getIsTerritorySynonmyousGuardForAnyone(map,
                                            mUsername, map.getTerritory(unitDiff.mFrom));
                                    if (synonGuardedContinent != null) {
                                        if (mDebug) {
                                            System.err.println("        Sorry but this territory " + unitDiff.mFrom + " is acting as a synonymous guard for " + synonGuardedContinent.getName());
                                        }
                                        continue;
                                    }
                                    if (mDebug) {
                                        System.err.println("        Ok " + unitDiff.mFrom + " -> " + unitDiff.mTo + " looks good.");
                                    }

                                    decision.setSkip(false);
                                    decision.setTerritoryFrom(unitDiff.mFrom);
                                    decision.setTerritoryTo(unitDiff.mTo);
                                    decision.setNumUnitsToAttackWith(-1);
                                    break;
                                }
                                // The inner break only leaves the options loop. This check ends
                                // the continent loop once an attack is chosen.
                                if (decision.getSkip() == false) {
                                    break;
                                }
                            }
                            else {
                                if (mDebug) {
                                    System.err.println("    We have < 2x units than the enemies. We haven't won once this round, but we don't have an advantage anywhere.");
                                }
                            }
                        }
                    }
                    else {
                        if (mDebug) {
                            System.err.println("    We have 2x more units than the enemy, going to go for it.");
                        }

                        // The seed list holds every territory we own on this continent, with its
                        // unit count in the diff slot.
                        Collections.sort(seeds, TerritoryStates.UnitDiff.getAttackOptionComparator());

                        // Find the longest, cheapest chain of enemy territories reachable from one of our seeds
                        List<String> bestPath = new ArrayList<>();
                        // Starting at Integer.MIN_VALUE means the first seed whose path is at
                        // least as long as the empty start is always accepted.
                        int bestPathCost = Integer.MIN_VALUE;
                        for (TerritoryStates.UnitDiff unitDiff : seeds) {
                            if (mDebug) {
                                System.err.println("      Trying to build path for: " + unitDiff.toString());
                            }
                            // If the seed has less than 2 units, no point in trying anything
                            if (unitDiff.mUnitDiff > 1) {
                                // Only seeds with at least 2 units get here.
                                // getPathToLongestEnemyChain returns a path whose index 0 is the
                                // seed, which is why the cost sum below starts at index 1.
                                List<String> currentPath = territoryStates.getPathToLongestEnemyChain(map, mUsername, map.getTerritory(unitDiff.mFrom), false);
                                // A path is kept only if it is at least as long as the best so far
                                // and leaves more units: seed units minus the units on every later
                                // territory. A longer path with a lower score is not taken.
                                // Example: seed 12 and path [S, E1, E2, E3] holding 2, 3 and 1
                                // scores 12 - 6 = 6.
                                if (currentPath.size() >= bestPath.size()) {
                                    int cost = 0;
                                    for (int pathIndex = 1; pathIndex < currentPath.size(); ++pathIndex) {
                                        cost += territoryStates.getNumUnitsAtTerritory(map, currentPath.get(pathIndex));
                                    }
                                    int futurePathPerhaps = territoryStates.getNumUnitsAtTerritory(map, unitDiff.mFrom) - cost;
                                    if (futurePathPerhaps > bestPathCost) {
                                        if (mDebug) {
                                            System.err.println("        this is the longest path so far: " + currentPath.size() + ", and its cost was the best: " + futurePathPerhaps + ", " + futurePathPerhaps + "!");
                                        }
                                        bestPathCost = futurePathPerhaps;
                                        bestPath = currentPath;
                                    }
                                    else {
                                        if (mDebug) {
                                            System.err.println("        this is the longest path so far: " + currentPath.size() + ", but its cost was not the best: " + futurePathPerhaps + ", " + bestPathCost);
                                        }
                                    }
                                }
                                else {
                                    if (mDebug) {
                                        System.err.println("        ok it had a length of: " + currentPath.size() + ", which is not the longest path yet, so ignoring it.");
                                    }
                                }
                            }
                            else {
                                if (mDebug) {
                                    System.err.println("        oh it doesn't even have 2 units at the seed, don't bother trying.");
                                }
                            }
                        }

                        // More than 3 entries means at least 3 enemy territories follow the seed.
                        // Shorter chains fall back to a single strong attack.
                        if (bestPath.size() > 3) {
                            if (mDebug) {
                                System.err.println("      cool we found a fancy attack path to use: " + listToString(bestPath) + ". Starting attack from 0th to 1st now.");
                            }
                            decision.setSkip(false);
                            decision.setTerritoryFrom(bestPath.get(0));
                            decision.setTerritoryTo(bestPath.get(1));
                            decision.setNumUnitsToAttackWith(-1);
                            // After index 0 is removed, the queued path starts at this attack's
                            // target. The next pair handed out continues from the captured
                            // territory. Example: [S, E1, E2, E3] attacks S->E1 and queues [E1,
                            // E2, E3].
                            bestPath.remove(0);
                            if (mAttackPathOptionState == null) {
                                mAttackPathOptionState = new AttackPathOptionState();
                            }
                            // The new path is appended after any paths already queued, so it is
                            // followed only once the earlier ones are used up.
                            mAttackPathOptionState.addPath(bestPath);
                            continue;
                        }
                        else
                        {
                            if (mDebug) {
                                System.err.println("      sorry, we may have found a path, but it wouldn't capture 3 or more territories in a row, just gonna launch a boring high-advantage attack if we can find one.");
                            }

                            Map<String, Territory> unownedMap = territoryStates.getTerritoriesUnowned(map, mUsername, continentInfo.mName);
                            List<TerritoryStates.UnitDiff> unitDiffs = territoryStates.getUnitDiffs(map, territoryStates,
                                    mUsername, new ArrayList<>(unownedMap.values()), 3);
                            Collections.sort(unitDiffs, TerritoryStates.UnitDiff.getAttackOptionComparator());

                            // When no chain is long enough, a single attack is made only if the
                            // first option after sorting has a difference above 4.
                            if (unitDiffs.size()>0&&
                                    unitDiffs.get(0).mUnitDiff>4) {

                                if (mDebug) {
                                    System.err.println("      Yes found a boring high-advantage attack, " + unitDiffs.get(0).mFrom + " -> " + unitDiffs.get(0).mTo + ", " + unitDiffs.get(0).mUnitDiff);
                                }
                                decision.setSkip(false);
                                decision.setTerritoryFrom(unitDiffs.get(0).mFrom);
                                decision.setTerritoryTo(unitDiffs.get(0).mTo);
                                decision.setNumUnitsToAttackWith(-1);
                                break;
                            }
                            else
                            {
                                if (mDebug) {
                                    System.err.println("      Ugh not even one high-advantage attack option found, continent is in a bad configuration to leverage our overall unit count advantage!");
                                }
                            }
                        }

                    }
                }
                else {
                    // When outnumbered on this continent, a simple attack is tried only before the
                    // first won attack of the turn. The first option after sorting is used without
                    // further checks.
                    if (mAttackedAndWonOnceThisRound) {
                        if (mDebug) {
                            System.err.println("    We are outnumbered here. We already attacked and won once this round, so gonna bail here.");
                        }
                    }
                    else {
                        Map<String, Territory> unownedMap = territoryStates.getTerritoriesUnowned(map, mUsername, continentInfo.mName);
                        List<TerritoryStates.UnitDiff> unitDiffs = territoryStates.getUnitDiffs(map, territoryStates,
                                mUsername, new ArrayList<>(unownedMap.values()), 3);
                        // An empty list from getUnitDiffs here means no owned territory offers an
                        // attack into this continent, so the next continent is tried.
                        if (unitDiffs.size() <= 0) {
                            if (mDebug) {
                                System.err.println("    We are outnumbered here. We haven't won once this round, but we don't have a simple advantage anywhere.");
                            }
                        } else {
                            Collections.sort(unitDiffs, TerritoryStates.UnitDiff.getAttackOptionComparator());
                            if (mDebug) {
                                System.err.println("    We are outnumbered here, but we haven't attacked and won once this round. Will try simple attack: " + unitDiffs.get(0).mFrom + " -> " + unitDiffs.get(0).mTo + ", " + unitDiffs.get(0).mUnitDiff + " unit diff advantage.");
                            }
                            decision.setSkip(false);
                            decision.setTerritoryFrom(unitDiffs.get(0).mFrom);
                            decision.setTerritoryTo(unitDiffs.get(0).mTo);
                            decision.setNumUnitsToAttackWith(-1);
                            break;
                        }
                    }

                }
            }
            else {
                if (mDebug) {
                    System.err.println("    We don't own any territories here! Hopefully attack-pathing will break it up for us!");
                }
            }
        }


        // Nothing found and no attack won yet this turn: go with the best positive advantage anywhere
        if (decision.getSkip()==true&&
                mAttackedAndWonOnceThisRound==false) {
            // Last resort, used only when nothing was chosen and no attack has been won this turn:
            // every owned territory with more than 1 unit is paired with each enemy neighbor and
            // scored as its units minus the neighbor's units.
            if (mDebug) {
                System.err.println("  Didn't find a good attack, and haven't made an attack this turn, looking for a clever random attack.");
            }

            // The scan covers all continents, not only the sorted ones, so a territory outside
            // every handled case can still launch this attack.
            List<TerritoryStates.UnitDiff> unitDiffs = new ArrayList<>();
            for (Map.Entry<String, Continent> contentMap : map.getContinents().entrySet()) {

                Continent continent = contentMap.getValue();
                for (Map.Entry<String, Territory> territoryMap : continent.getTerritories().entrySet()) {
                    if (mUsername.equals(territoryStates.getOwner(map, territoryMap.getValue().getName()))) {
                        int numUnitsAtTerritory = territoryStates.getNumUnitsAtTerritory(map, territoryMap.getValue().getName());
                        if (numUnitsAtTerritory > 1) {
                            for (String neighbor : territoryMap.getValue().getNeighbors()) {
                                if (mUsername.equals(territoryStates.getOwner(map, neighbor)) == false) {
                                    int neighborUnitCount = territoryStates.getNumUnitsAtTerritory(map, neighbor);
                                    TerritoryStates.UnitDiff unitDiff = new TerritoryStates.UnitDiff(territoryMap.getValue().getName(), neighbor, numUnitsAtTerritory - neighborUnitCount);
                                    unitDiffs.add(unitDiff);
                                }
                            }
                        }
                    }
                }
            }

            if (unitDiffs.size() > 0) {

                Collections.sort(unitDiffs, TerritoryStates.UnitDiff.getAttackOptionComparator());
                if (mDebug) {
                    System.err.println("  Here are the options:");
                    for (TerritoryStates.UnitDiff unitDiff : unitDiffs) {
                        System.err.println("    " + unitDiff.toString());
                    }
                }

                // Only a strictly positive difference is launched. Example: A (6) beside enemy B
                // (4) scores 2 and attacks; if the first option were 3 vs 3, the decision would
                // stay a skip.
                if (unitDiffs.get(0).mUnitDiff > 0) {
                    if (mDebug) {
                        System.err.println("  Ok going with " + unitDiffs.get(0).toString());
                    }
                    decision.setSkip(false);
                    decision.setTerritoryFrom(unitDiffs.get(0).mFrom);
                    decision.setTerritoryTo(unitDiffs.get(0).mTo);
                    decision.setNumUnitsToAttackWith(-1);
                }
            }
            else {
                if (mDebug) {
                    System.err.println("  Wow we really had zero options, we must be in bad shape!");
                }
            }


        }

        return decision;
    }


    /**
     * Joins territory names with ", " for debug output. For example, [A, B, C] gives "A, B, C",
     * and an empty list gives an empty string.
     */
    private static String listToString(List<String> list) {
        StringBuilder builder = new StringBuilder();
        for (String who : list) {
            builder.append(who);
            builder.append(", ");
        }
        // The check prevents deleting past the start when the list is empty. Otherwise the last
        // two characters, the trailing separator, are removed.
        if (builder.length()>0) {
            builder.delete(builder.length()-2, builder.length());
        }
        return builder.toString();
    }


    /**
     * Places units one at a time, round-robin over the given territories in map iteration order,
     * until the decision holds the turn's full count. Units already in the decision count, so only
     * the rest is spread. Example: 10 to place, 3 already set aside, two territories: 4 and 3
     * more.
     */
    private void distributeUnitsAcross(TurnStatePlaceUnitsGameStart turnState,
                                              TurnStatePlaceUnitsGameStartDecision decision,
                                              Map<String, Territory> territories) {
        // territories must have at least one entry while units remain, because the outer loop ends
        // only when the target count is reached.
        while (decision.getNumUnitsPlaced() < turnState.getNumUnitsToPlace()) {
            for (Map.Entry<String, Territory> entry : territories.entrySet()) {

                decision.placeUnit(entry.getValue().getName(), 1);
                if (decision.getNumUnitsPlaced() == turnState.getNumUnitsToPlace()) {
                    return;
                }
            }
        }
    }


    /**
     * This method is called when an AI has to decide on a game start placement of units over territories. Continents
     * on which this AI owns at least one territory are sorted by how few territories are left to conquer, and units
     * are placed on the first continent where a placement can be made.
     * @param map The SellaVex associated with the game
     * @param turnState The TurnStatePlaceUnitsGameStart to get the decision for
     * @return A TurnStatePlaceUnitsGameStartDecision representing where to place units first in the game
     */
    private TurnStateDecision handleTurnStatePlaceUnitsGameStart(SellaVex map, TurnStatePlaceUnitsGameStart turnState) {

        if (mDebug) {
            System.err.println("handleTurnStatePlaceUnitsGameStart(): " + mUsername);
        }

        TurnStatePlaceUnitsGameStartDecision decision = new TurnStatePlaceUnitsGameStartDecision();

        // The game-start decision carries the player's name, unlike the other decisions built
        // here.
        decision.setUsername(mUsername);

        TerritoryStates territoryStates = turnState.getTerritoryStates();

        // This per-continent summary, together with the sort below, decides which continent gets
        // all of this player's starting units.
        Map<String, Integer> unownedCounts = turnState.getTerritoryStates().getNumTerritoriesLeftToConquerInContinents(map, mUsername);

        // Only continents where we own at least one territory
        List<ContinentInfo> continentInfos = new ArrayList<>();
        for (Map.Entry<String, Integer> continentUnownCount : unownedCounts.entrySet()) {
            ContinentInfo continentInfo = new ContinentInfo();
            continentInfo.mName = continentUnownCount.getKey();
            continentInfo.mNumTerritoriesUnowned = continentUnownCount.getValue();
            continentInfo.mNumTerritories = map.getContinent(continentUnownCount.getKey()).getTerritories().size();
            // Continents where this player owns nothing are left out. Every continent in the
            // sorted list therefore holds at least one of our territories.
            if (continentInfo.mNumTerritories==continentInfo.mNumTerritoriesUnowned) {
                continue;
            }
            continentInfos.add(continentInfo);
        }
        Collections.sort(continentInfos, getPlaceUnitsGameStartComparator());

        for (int i = 0; i < continentInfos.size(); ++i) {

            if (mDebug) {
                System.err.println("  Continent Info: " + continentInfos.get(i).mName);
            }
            ContinentInfo continentInfo = continentInfos.get(i);
            // On a fully owned continent, units go to the borders and their outposts. The method
            // then returns without looking at other continents.
            if (continentInfo.mNumTerritoriesUnowned == 0) {
                Continent continent = map.getContinent(continentInfo.mName);
                if (mDebug) {
                    System.err.println("    I own all territories here on " + continent.getName() + "...");
                }

                // This is the map's border list for the continent. Every entry is ours here, since
                // the continent is fully owned.
                Map<String, Territory> continentBorderTerritories = map.getContinentBorderTerritories().get(continent.getName());

                // Split the borders into those with and without enemy neighbors
                Map<String, Territory> playerDirectNeighborHeavyMap = new HashMap<>();
                // Borders touching any territory owned by someone else go into the heavy map. The
                // rest go into the other map.
                Map<String, Territory> playerDirectNeighborLessMap = new HashMap<>();
                for (Map.Entry<String, Territory> continentBorderTerritory : continentBorderTerritories.entrySet()) {
                    int playerDirectNeighbor = 0;

                    for (String neighbor : continentBorderTerritory.getValue().getNeighbors()) {
                        String territoryOwnerId = turnState.getOwner(map, neighbor);
                        if (mUsername.equals(territoryOwnerId) == false) {
                            playerDirectNeighbor++;
                        }
                    }

                    String territoryName = continentBorderTerritory.getValue().getName();
                    Territory territory = continentBorderTerritory.getValue();
                    // A count above zero means at least one neighbor is owned by someone else, so
                    // the border goes into the heavy map.
                    if (playerDirectNeighbor > 0) {
                        playerDirectNeighborHeavyMap.put(territoryName, territory);
                    }
                    else {
                        playerDirectNeighborLessMap.put(territoryName, territory);
                    }
                }

                // A border without enemy neighbors that leads to exactly one foreign territory sends its units to
                // that foreign territory, otherwise the border itself is used.
                Map<String, Territory> divertAttentionTerritories = new HashMap<>();
                // For a quiet border, the placement target is its one neighbor on another
                // continent when it has exactly one. Otherwise it is the border itself. Example: a
                // border with one foreign neighbor F puts F in the map; one with two foreign
                // neighbors puts itself.
                for (Map.Entry<String, Territory> territoryEntry : playerDirectNeighborLessMap.entrySet()) {
                    Set<String> foreignNeighbors = new HashSet<>();
                    for (String neighbor : territoryEntry.getValue().getNeighbors()) {
                        if (!map.getTerritoryParentContinent(neighbor).getName().equals(continent.getName())) {
                            foreignNeighbors.add(neighbor);
                        }
                    }

                    Territory topPriority;
                    String topPriorityName;
                    // Exactly one foreign neighbor makes the exit unambiguous. Zero or several
                    // keep the quiet border as its own target.
                    if (foreignNeighbors.size() == 1) {
                        topPriority = map.getTerritory(foreignNeighbors.iterator().next());
                        topPriorityName = topPriority.getName();
                    }
                    else {
                        topPriorityName = territoryEntry.getValue().getName();
                        topPriority = territoryEntry.getValue();
                    }
                    divertAttentionTerritories.put(topPriorityName, topPriority);
                }

                // Each round gives one unit to every heavy border, then one to every divert
                // target, and repeats until all units are placed. Heavy borders therefore receive
                // at least as many units as divert targets.
                while (decision.getNumUnitsPlaced() < turnState.getNumUnitsToPlace()) {
                    for (Map.Entry<String, Territory> entry : playerDirectNeighborHeavyMap.entrySet()) {
                        decision.placeUnit(entry.getValue().getName(), 1);
                        if (decision.getNumUnitsPlaced() == turnState.getNumUnitsToPlace()) {
                            break;
                        }
                    }
                    // The inner break only leaves the heavy loop. This check returns before the
                    // divert loop places anything extra.
                    if (decision.getNumUnitsPlaced() == turnState.getNumUnitsToPlace()) {
                        return decision;
                    }

                    for (Map.Entry<String, Territory> divertAttentionTerritory : divertAttentionTerritories.entrySet()) {
                        decision.placeUnit(divertAttentionTerritory.getValue().getName(), 1);
                        if (decision.getNumUnitsPlaced() == turnState.getNumUnitsToPlace()) {
                            break;
                        }
                    }
                }
                return decision;
            }
            else if (continentInfo.mNumTerritoriesUnowned != continentInfo.mNumTerritories) {
                if (mDebug) {
                    System.err.println("    I don't own them all, but I own at least one territory...");
                }

                Continent continent = map.getContinent(continentInfo.mName);
                // On a 4-territory continent where we hold just one territory, with more than 2
                // players alive, the continent is chosen only by chance.
                if (continent.getTerritories().size() == 4 &&
                        continentInfo.mNumTerritoriesUnowned == (continent.getTerritories().size() - 1) &&
                        turnState.getNumLivePlayers() > 2)
                {
                    // Only one territory owned on a 4-territory continent: go for it about half the time
                    int chance = mRandom.nextInt(100);
                    // chance is uniform over 0 to 99. Values 51 to 99, that is 49 of 100, skip
                    // this continent and try the next one in order.
                    if (chance > 50) {
                        if (mDebug) {
                            System.err.println("    I only own one territory on this 4-territory continent, chance was > 50 (" + chance + "), skipping.");
                        }
                        continue;
                    }
                    else {
                        if (mDebug) {
                            System.err.println("    I only own one territory on this 4-territory continent, chance was <= 50 (" + chance + "), gonna go for it.");
                        }
                    }
                }

                if (mDebug) {
                    System.err.println("    Placing all in this continent [" + continent.getName() + "]...");
                }

                // From here on, this continent receives every unit, whichever rule below applies.
                Map<String, Territory> unownedLandsThere = turnState.getTerritoryStates().getTerritoriesLeftToConquerInContinent(map, mUsername, continentInfo.mName);

                if (mDebug) {
                    System.err.println("    This continent has [" + unownedLandsThere.size() + "] enemy territories in it.");
                }

                // This is the continent's full border list from the map, whatever the owner.
                // ownedLands holds our territories on this continent.
                Map<String, Territory> ourBorderTerritories = map.getContinentBorderTerritories().get(continent.getName());
                Map<String, Territory> ownedLands = turnState.getTerritoryStates().getTerritoriesOwned(map, mUsername, continentInfo.mName);

                // With a single unowned territory, units go next to it or along the borders,
                // depending on whether it sits on the continent's edge.
                if (unownedLandsThere.size() == 1) {
                    Territory territory = unownedLandsThere.entrySet().iterator().next().getValue();

                    // The lone unowned territory is inside the continent, so every border is
                    // already ours.
                    if (ourBorderTerritories.containsKey(territory.getName()) == false) {
                        boolean isBordering = false;
                        for (Map.Entry<String, Territory> ownedLandEntry : ourBorderTerritories.entrySet()) {
                            if (territory.getNeighbors().contains(ownedLandEntry.getValue().getName())) {
                                isBordering = true;
                                break;
                            }
                        }
                        // Not next to any border: also place a few units on one neighbor within this continent
                        if (isBordering == false) {
                            // If the unowned territory touches none of the borders, a first batch
                            // goes to its first neighbor on this continent, which must be ours
                            // since only one territory here is not.
                            if (mDebug) {
                                System.err.println("    Distributing on borders plus one satellite neighbor.");
                            }
                            for (String connection : territory.getNeighbors()) {
                                Continent connectionParentContinent = map.getTerritoryParentContinent(connection);
                                if (connectionParentContinent.getName().equals(continent.getName())) {
                                    if (mDebug) {
                                        System.err.println("    Distributing on satellite border [" + connection + "].");
                                    }
                                    // nextInt(100) > 50 is true for 49 of 100 values, giving 3
                                    // units. Otherwise 4 are placed.
                                    decision.placeUnit(connection, mRandom.nextInt(100) > 50 ? 3 : 4);
                                    break;
                                }
                            }
                        }
                        else {
                            if (mDebug) {
                                System.err.println("    Distributing only on border.");
                            }
                        }
                        // Whatever remains is spread one at a time over all borders, which are all
                        // ours in this case.
                        distributeUnitsAcross(turnState, decision, ourBorderTerritories);
                    }
                    else {
                        if (mDebug) {
                            System.err.println("    The unowned territory [" + territory.getName() + "] is a border.");
                        }

                        // evenly is true when the unowned border territory is adjacent to another
                        // border of this continent.
                        boolean evenly = false;
                        for (String neighbor : territory.getNeighbors()) {
                            if (ourBorderTerritories.containsKey(neighbor)) {
                                evenly = true;
                                break;
                            }
                        }
                        if (evenly) {
                            if (mDebug) {
                                System.err.println("    One of our owned border territories is neighbors with the unowned territory, distribute evenly.");
                            }
                            // getOwnedTerritoriesOfSet narrows the map's border list to our
                            // borders before units are spread over them.
                            Map<String, Territory> ownedBorders = territoryStates.getOwnedTerritoriesOfSet(map, mUsername, ourBorderTerritories);
                            distributeUnitsAcross(turnState, decision, ownedBorders);
                        }
                        else {
                            if (mDebug) {
                                System.err.println("    We have to pick an inner neighbor of the enemy border territory.");
                            }
                            // This is the first neighbor of the enemy border that we own on this
                            // continent. Units gathered there can attack it from inside.
                            String innerNeighbor = null;
                            for (String neighbor : territory.getNeighbors()) {
                                String neighborOwner = territoryStates.getOwner(map, neighbor);
                                if (neighborOwner.equals(mUsername) == true) {
                                    String neighborParentContinentName = map.getTerritoryParentContinent(neighbor).getName();
                                    if (neighborParentContinentName.equals(continentInfo.mName)) {
                                        innerNeighbor = neighbor;
                                        break;
                                    }
                                }
                            }
                            Map<String, Territory> ownedBorders = territoryStates.getOwnedTerritoriesOfSet(map, mUsername, ourBorderTerritories);
                            if (mDebug) {
                                System.err.println("    Picked inner territory [" + innerNeighbor + "].");
                            }
                            // With no owned borders, the inner neighbor takes everything.
                            // Otherwise it takes 3 and the rest goes round-robin over our borders.
                            if (ownedBorders.size() == 0) {
                                decision.placeUnit(innerNeighbor, turnState.getNumUnitsToPlace());
                                if (mDebug) {
                                    System.err.println("    Dumped all units at [" + innerNeighbor + "] because we own no borders.");
                                }
                            }
                            else {
                                // Three units are placed first. distributeUnitsAcross then counts
                                // them and spreads only the remainder.
                                decision.placeUnit(innerNeighbor, 3);
                                distributeUnitsAcross(turnState, decision, ownedBorders);
                                if (mDebug) {
                                    System.err.println("    Dumped 3 units at [" + innerNeighbor + "], then the rest across borders we own.");
                                }
                            }
                        }
                    }
                }
                else if (unownedLandsThere.size() == 2) {
                    if (mDebug) {
                        System.err.println("    Unowned 2..");
                    }

                    // With exactly two unowned territories, both are taken from the map in
                    // iteration order.
                    Iterator<Map.Entry<String, Territory>> unownedIterator = unownedLandsThere.entrySet().iterator();
                    Territory[] territorys = new Territory[2];
                    territorys[0] = unownedIterator.next().getValue();
                    territorys[1] = unownedIterator.next().getValue();

                    // A territory returned by getMutualNeighbor for both unowned territories can
                    // attack either one, so it receives every unit.
                    Set<String> mutualNeighbors = territoryStates.getMutualNeighbor(map, mUsername, Arrays.asList(territorys));
                    if (mutualNeighbors.size() > 0) {
                        String mutualNeighbor = mutualNeighbors.iterator().next();
                        if (mDebug) {
                            System.err.println("    oh, mutual neighbah of both, dump all here.. " + mutualNeighbor);
                        }
                        Map<String, Territory> mutualNeighborMap = new HashMap<>();
                        mutualNeighborMap.put(mutualNeighbor, map.getTerritory(mutualNeighbor));
                        distributeUnitsAcross(turnState, decision, mutualNeighborMap);
                    }
                    else {

                        if (mDebug) {
                            System.err.println("    no mutual territories, continuing on...");
                        }

                        // On continents of up to 4 territories, units go next to whichever of the
                        // two unowned territories is a border, checked in order.
                        if (continent.getTerritories().size()<=4) {
                            if (mDebug) {
                                System.err.println("    this continent has up to 4 teritories...");
                            }

                            // The first unowned territory is preferred when both are borders,
                            // because the second is checked only while nothing is chosen.
                            Territory releventUnownedNeighbor = null;
                            if (ourBorderTerritories.containsKey(territorys[0].getName()))
                            {
                                releventUnownedNeighbor = territorys[0];
                            }
                            if (releventUnownedNeighbor==null&&
                                ourBorderTerritories.containsKey(territorys[1].getName())) {
                                releventUnownedNeighbor = territorys[1];
                            }
                            if (releventUnownedNeighbor!=null) {
                                for (String whateverNeighbor : releventUnownedNeighbor.getNeighbors()) {
                                    if (territoryStates.getOwner(map, whateverNeighbor).equals(mUsername)) {
                                        if (mDebug) {
                                            System.err.println("    this enemy territory(" + releventUnownedNeighbor.getName() + ") is a border, we own a neighbor(" + whateverNeighbor + "), dumping all here...");
                                        }
                                        decision.placeUnit(whateverNeighbor, turnState.getNumUnitsToPlace());
                                        break;
                                    }
                                }
                            }
                            // If nothing has been placed yet, the fallback gives every unit to the
                            // first owned territory on this continent that has a neighbor we do
                            // not own.
                            if (decision.getNumUnitsPlaced()==0) {
                                if (mDebug) {
                                    System.err.println("    we still haven't placed all units, we'll pick a random enemy territory we border and dump everything next to it!");
                                }
                                // Dump everything on the first owned territory which has an enemy neighbor
                                for (Map.Entry<String, Territory> ownedLandEntry : ownedLands.entrySet()) {
                                    // The inner break stops after the first enemy neighbor is
                                    // found. The check below then stops the outer loop, since
                                    // nothing remains to place.
                                    for (String whateverNeighbor : ownedLandEntry.getValue().getNeighbors()) {
                                        if (territoryStates.getOwner(map, whateverNeighbor).equals(mUsername) == true) {
                                            continue;
                                        }
                                        if (mDebug) {
                                            System.err.println("    we own territory(" + ownedLandEntry.getValue().getName() + "), it has an enemy neighbor(" + whateverNeighbor + "), dumping all units there!");
                                        }
                                        decision.placeUnit(ownedLandEntry.getValue().getName(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                                        break;
                                    }
                                    if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0) {
                                        break;
                                    }
                                }
                                if (decision.getNumUnitsPlaced() == 0) {
                                    if (mDebug) {
                                        System.err.println("    still no good...");
                                    }
                                }

                            }

                        }
                        else {
                            if (mDebug) {
                                System.err.println("    this continent has more than 4 territories...");
                            }

                            // On larger continents, the split depends on which of the two unowned
                            // territories are borders and whether each has an owned neighbor.
                            boolean[] bordering = {
                                    ourBorderTerritories.containsKey(territorys[0].getName()),
                                    ourBorderTerritories.containsKey(territorys[1].getName())};

                            // These are our territories adjacent to each target. The first element
                            // of each set receives the units below.
                            Set<String> firstNeighbors = territoryStates.getOwnedNeighbors(map, mUsername, territorys[0]);
                            Set<String> secondNeighbors = territoryStates.getOwnedNeighbors(map, mUsername, territorys[1]);

                            // If both targets are borders, or either lacks an owned neighbor,
                            // units are split between the available neighbors. With no owned
                            // neighbor on either side, units are spread over all owned land here.
                            if ((bordering[0]&&
                                    bordering[1]) || firstNeighbors.size()==0 || secondNeighbors.size()==0) {
                                // both are borders, or at least one has no owned neighbor
                                if (mDebug) {
                                    System.err.println("    the only two enemy territories in this continent are borders...");
                                }

                                if (firstNeighbors.size()> 0&&
                                        secondNeighbors.size()>0) {
                                    if (mDebug) {
                                        System.err.println("    we have two targets.");
                                    }
                                    // Half goes to the first target's neighbor and the rest to the
                                    // second's. Example: 7 units give 7/2 = 3 and then 4.
                                    decision.placeUnit(firstNeighbors.iterator().next(), turnState.getNumUnitsToPlace() / 2);
                                    decision.placeUnit(secondNeighbors.iterator().next(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                                }
                                else if (firstNeighbors.size()> 0) {
                                    decision.placeUnit(firstNeighbors.iterator().next(), turnState.getNumUnitsToPlace());
                                }
                                else if (secondNeighbors.size()> 0) {
                                    decision.placeUnit(secondNeighbors.iterator().next(), turnState.getNumUnitsToPlace());
                                }
                                else
                                {
                                    // Neither target has an owned neighbor, so units go
                                    // round-robin over every territory we own on this continent.
                                    while (decision.getNumUnitsPlaced()<turnState.getNumUnitsToPlace()) {
                                        for (Map.Entry<String, Territory> ownedLandEntry : ownedLands.entrySet()) {
                                            if (decision.getNumUnitsPlaced()==turnState.getNumUnitsToPlace()) {
                                                break;
                                            }
                                            decision.placeUnit(ownedLandEntry.getValue().getName(), 1);
                                        }
                                    }
                                }
                            }
                            else if (bordering[0]) {
                                if (mDebug) {
                                    System.err.println("    oh 2222222222222222...");
                                }
                                // If only the first target is a border, three quarters go next to
                                // it and the rest next to the other. Example: 10 units give
                                // (10/4)*3 = 6 and then 4.
                                decision.placeUnit(firstNeighbors.iterator().next(), (turnState.getNumUnitsToPlace() / 4) * 3);
                                decision.placeUnit(secondNeighbors.iterator().next(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                            }
                            else if (bordering[1]) {
                                if (mDebug) {
                                    System.err.println("    oh 3333333333333333...");
                                }
                                decision.placeUnit(secondNeighbors.iterator().next(), (turnState.getNumUnitsToPlace() / 4) * 3);
                                decision.placeUnit(firstNeighbors.iterator().next(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                            }
                            else
                            {
                                if (mDebug) {
                                    System.err.println("    oh 44444444444444444...");
                                }
                                // Neither target is a border and both have owned neighbors, so
                                // everything goes next to the first.
                                decision.placeUnit(firstNeighbors.iterator().next(), turnState.getNumUnitsToPlace());
                            }
                        }


                        // The decision is returned even when fewer units than required were
                        // placed. In that case an error line is printed regardless of mDebug.
                        if (decision.getNumUnitsPlaced() >= turnState.getNumUnitsToPlace()) {
                            return decision;
                        }
                        System.err.println("Fatal, did not place all units on game start.");
                    }
                }
                else {
                    if (mDebug) {
                        System.err.println("    Unowned 3 or more, will just dump all somewhere..");
                    }

                    // With three or more unowned territories, 75 of 100 draws stack every unit on
                    // one territory. The rest spread them.
                    if (mRandom.nextInt(100) < 75) {
                        // Dump everything on the first owned territory of this continent
                        for (Map.Entry<String, Territory> entry : continent.getTerritories().entrySet()) {
                            // The first owned territory in the continent's iteration order takes
                            // the whole stack.
                            if (territoryStates.getOwner(map, entry.getValue().getName()).equals(mUsername)) {
                                decision.placeUnit(entry.getValue().getName(), turnState.getNumUnitsToPlace());
                                break;
                            }
                        }
                    }
                    else {
                        // Spread the units across all owned territories of this continent
                        Map<String, Territory> ownedHere = new HashMap<>();
                        // The spread covers every territory we own here. There is at least one,
                        // since continents where we own nothing were filtered out.
                        for (Map.Entry<String, Territory> entry : continent.getTerritories().entrySet()) {
                            if (territoryStates.getOwner(map, entry.getKey()).equals(mUsername)) {
                                ownedHere.put(entry.getKey(), entry.getValue());
                            }
                        }
                        distributeUnitsAcross(turnState, decision, ownedHere);
                    }
                }
                return decision;
            }
            else {
                if (mDebug) {
                    System.err.println("    I don't own any territory here, ignoring...");
                }
            }
        }

        return decision;
    }


    /**
     * This method is called when the AI has to decide on how many units to place over territories during the game.
     * If only two players are left, it first looks for attack paths into the continents owned by the opponent and
     * places units at their start. Then, continent by continent, it reinforces borders or prepares to capture the
     * continent. Any units left over are placed on territories with enemy neighbors.
     * @param map The SellaVex associated with the game
     * @param turnState The current TurnStatePlaceUnits to get the decision for
     * @return A TurnStatePlaceUnitsDecision representing where to place all of the units this turn
     */
    private TurnStateDecision handleTurnStatePlaceUnits(SellaVex map, TurnStatePlaceUnits turnState) {

        if (mDebug) {
            System.err.println("handleTurnStatePlaceUnits: " + mUsername + ", " + turnState.getNumUnitsToPlace());
        }

        TurnStatePlaceUnitsDecision decision = new TurnStatePlaceUnitsDecision();
        // Placement starts each turn, so the won-attack flag is cleared here. Until an attack is
        // won, the attack phase uses its base thresholds and may use its fallbacks.
        mAttackedAndWonOnceThisRound = false;

        // Paths from earlier turns are discarded. Any path for this turn is queued below or by the
        // attack phase.
        mAttackPathOptionState = null;

        TerritoryStates territoryStates = turnState.getTerritoryStates();

        // The continent summary and its sort order match the other phases, so fully owned
        // continents are reinforced before expansion is considered.
        Map<String, Integer> unownedCounts = turnState.getTerritoryStates().getNumTerritoriesLeftToConquerInContinents(map, mUsername);
        List<ContinentInfo> continentInfos = new ArrayList<>();
        for (Map.Entry<String, Integer> continentUnownCount : unownedCounts.entrySet()) {
            ContinentInfo continentInfo = new ContinentInfo();
            continentInfo.mName = continentUnownCount.getKey();
            continentInfo.mNumTerritoriesUnowned = continentUnownCount.getValue();
            continentInfo.mNumTerritories = map.getContinent(continentUnownCount.getKey()).getTerritories().size();
            continentInfos.add(continentInfo);
        }
        Collections.sort(continentInfos, getPlaceUnitsGameStartComparator());

        int numLiveAis = turnState.getNumLivePlayers();
        List<String> allHumanPlayers = turnState.getHumanPlayers();
        List<String> aliveHumanPlayers = new ArrayList<>();
        for (String humanPlayer : allHumanPlayers) {
            UserState user = turnState.getUserStates().get(humanPlayer);
            if (user.getAlive()==true) {
                aliveHumanPlayers.add(humanPlayer);
            }
        }
        String landDestructionId;
        if (numLiveAis == 2) {
            // Only one opponent left, target it
            List<String> losers = turnState.getUsernamesExcluding(mUsername);
            // With two players left, the target is the first name returned by
            // getUsernamesExcluding for this player.
            landDestructionId = losers.get(0);
        }
        else {
            aliveHumanPlayers.size();
            landDestructionId = null;
        }

        if (landDestructionId!=null) {
            if (mDebug) {
                System.err.println("  Game has only two players left, or human is winning with too many continents owned. Target: " + landDestructionId);
            }

            // These are the continents the target fully owns. Paths into them are planned only
            // when the list is not empty.
            List<Continent.ContinentDescriptor> castleList = turnState.getContinentsOwnedBy(map, landDestructionId);
            if (mDebug) {
                System.err.println("  Enemy owns " + castleList.size() + " continents.");
            }
            if (castleList.size() > 0) {

                if (mDebug) {
                    System.err.println("  Enemy owns at least one continent, going to see if we can break their advantage, following are all computed paths:");
                }

                // Every territory we own is a possible path start, not only those on borders.
                Map<String, Territory> ownedTerritories = territoryStates.getTerritoriesOwned(map, mUsername);

                // Only continent names are needed, to tell getPathsToNeighboringContinents where
                // paths may end.
                Set<String> castleNames = new HashSet<String>();
                for (Continent.ContinentDescriptor topLevelContinent : castleList) {
                    castleNames.add(topLevelContinent.getName());
                }

                // Keep the cheapest path into each of the enemy's continents
                Map<String, AttackPathOption> permutations = new HashMap<>();
                // At most one path per target continent is kept: the cheapest one found from any
                // start.
                for (Map.Entry<String, Territory> borderentry : ownedTerritories.entrySet()) {
                    for (List<Territory> path : territoryStates.getPathsToNeighboringContinents(map,
                            mUsername,
                            borderentry.getValue(),
                            castleNames,
                            false)) {
                        if (mDebug) {
                            System.err.print("    ");
                            for (int i = 0; i < path.size(); i++) {
                                System.err.print(path.get(i));
                                if (i < path.size() - 1) {
                                    System.err.print(", ");
                                }
                                else {
                                    System.err.print("\n");
                                }
                            }
                        }

                        // The cost is the number of units on the path, not counting the start
                        int pathCost = 0;
                        // A path's cost is the sum of units on every territory after its start,
                        // which is the opposition the path must clear.
                        for (int pathIndex = 1; pathIndex < path.size(); pathIndex++) {
                            pathCost += territoryStates.getNumUnitsAtTerritory(map, path.get(pathIndex).getName());
                        }
                        // A path belongs to the continent of its last territory, so paths ending
                        // in the same continent compete.
                        Continent targetContinent = map.getTerritoryParentContinent(path.get(path.size()-1).getName());
                        AttackPathOption currentBest = permutations.get(targetContinent.getName());
                        if (currentBest==null) {
                            permutations.put(targetContinent.getName(), new AttackPathOption(pathCost, path));
                        }
                        else {
                            // A strictly lower cost replaces the stored path. On equal cost, the
                            // first path found is kept.
                            if (pathCost < currentBest.mCost) {
                                permutations.put(targetContinent.getName(), new AttackPathOption(pathCost, path));
                            }
                        }
                    }

                }

                List<AttackPathOption> sortedOptions = new ArrayList<>();
                for (Map.Entry<String, AttackPathOption> permutation : permutations.entrySet()) {
                    sortedOptions.add(permutation.getValue());
                }
                // Cheaper paths are considered first, so a small turn budget goes to the easiest
                // continent to break.
                Collections.sort(sortedOptions, getAttackPathOptionComparator());

                if (mDebug) {
                    System.err.println("  Iterating over exhaustive sorted paths:");
                }

                // chainedPaths gathers the paths that got units, in cost order. They become the
                // attack queue below.
                List<List<String>> chainedPaths = new ArrayList<>();

                for (AttackPathOption moveUnit : sortedOptions) {

                    if (mDebug) {
                        System.err.println("    " + moveUnit.toString());
                    }

                    // A path is funded only when its full cost fits into the units still unplaced.
                    int numUnitsLeftToMove = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                    if (moveUnit.mCost <= numUnitsLeftToMove) {
                        if (mDebug) {
                            System.err.println("      Cost is ok, going with it!");
                        }
                        // Place the path cost plus 6 units at the start of the path, as far as units remain
                        for (int placed = 0; numUnitsLeftToMove > 0 && placed < moveUnit.mCost + 6; numUnitsLeftToMove--, placed++) {
                            // The start receives cost plus 6 units, or whatever remains if that is
                            // less. Example: 12 left and cost 4 place 10; a next path of cost 3
                            // exceeds the 2 left; a later cost-1 path places both remaining units.
                            decision.placeUnit(moveUnit.mPath.get(0).getName(), 1);
                        }

                        // Unlike the attack-phase queue, this path keeps its start, so the first
                        // pair handed out is start to first enemy territory.
                        List<String> currentIter = new ArrayList<>();
                        for (Territory pathTerritory : moveUnit.mPath) {
                            currentIter.add(pathTerritory.getName());
                        }
                        chainedPaths.add(currentIter);
                    }
                    else {
                        if (mDebug) {
                            System.err.println("      Sorry, we don't have enough units for this path!");
                        }
                    }
                }

                if (chainedPaths.size() > 0) {
                    if (mDebug) {
                        System.err.println("  Ok, AttackPathOptionState created and set!");
                    }
                    // The queue is created fresh, since it was cleared at the top of this method,
                    // and it is filled in cost order.
                    mAttackPathOptionState = new AttackPathOptionState();
                    for (List<String> path : chainedPaths) {
                        mAttackPathOptionState.addPath(path);
                    }
                }
                else {
                    if (mDebug) {
                        System.err.println("  Sorry, no decent paths found, going with usual placement routine!");
                    }
                }
            }
        }

        // Continents are handled in sorted order. The loop stops once every unit is placed, so
        // later continents may get nothing.
        for (int i = 0; i < continentInfos.size(); ++i) {

            if (mDebug) {
                System.err.println("  Continent Info: " + continentInfos.get(i).mName);
            }

            // A path plan may already have used every unit, in which case no continent gets
            // reinforcements.
            if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0) {
                break;
            }

            ContinentInfo continentInfo = continentInfos.get(i);
            Continent continent = map.getContinent(continentInfo.mName);

            // On a fully owned continent, exposed borders are matched against stronger enemy
            // neighbors first, then thin borders are topped up.
            if (continentInfo.mNumTerritoriesUnowned== 0) {
                if (mDebug) {
                    System.err.println("    I own all territories here on " + continent.getName() + ", will try to do some reinforcement action if enemies massing on our borders.");
                }

                // This is the map's border list for the continent. Every entry is ours, since the
                // continent is fully owned.
                Map<String, Territory> continentBorderTerritories = map.getContinentBorderTerritories().get(continent.getName());

                Map<String, Territory> mustHaveRenforcmentMap = new HashMap<>();
                Map<String, Territory> canSlightReinforcementMap = new HashMap<>();

                // Split the borders into those with and without enemy neighbors
                for (Map.Entry<String, Territory> continentBorderTerritory : continentBorderTerritories.entrySet()) {
                    // Borders touching a territory owned by someone else must be reinforced. Quiet
                    // borders are candidates for growing outward.
                    int playerDirectNeighbor = 0;

                    for (String neighbor : continentBorderTerritory.getValue().getNeighbors()) {
                        String territoryOwnerId = turnState.getOwner(map, neighbor);
                        if (mUsername.equals(territoryOwnerId) == false) {
                            playerDirectNeighbor++;
                        }
                    }
                    if (playerDirectNeighbor > 0) {
                        if (mDebug) {
                            System.err.println("    Territory " + continentBorderTerritory.getValue().getName() + " has an enemy neighbor and should be reinforced.");
                        }

                        mustHaveRenforcmentMap.put(continentBorderTerritory.getValue().getName(), continentBorderTerritory.getValue());
                    }
                    else {
                        if (mDebug) {
                            System.err.println("    Territory " + continentBorderTerritory.getValue().getName() + " does not have enemy neighbors, we can optimize by growing out here.");
                        }
                        canSlightReinforcementMap.put(continentBorderTerritory.getValue().getName(), continentBorderTerritory.getValue());
                    }
                }

                // Foreign neighbors of borders without enemy neighbors, plus the borders that need reinforcing
                Map<String, Territory> divertAttentionTerritories = new HashMap<>();
                // A quiet border with exactly one neighbor on another continent adds that neighbor
                // to divertAttentionTerritories. The must-reinforce borders are added to the same
                // map below.
                for (Map.Entry<String, Territory> territoryEntry : canSlightReinforcementMap.entrySet()) {
                    Set<String> friendlyNeighborTerritories = new HashSet<>();
                    for (String border : territoryEntry.getValue().getNeighbors()) {
                        Continent borderContinent = map.getTerritoryParentContinent(border);
                        if (borderContinent.getName().equals(continent.getName()) == false) {
                            friendlyNeighborTerritories.add(border);
                        }
                    }
                    // Zero or several foreign neighbors add nothing for that border.
                    if (friendlyNeighborTerritories.size() == 1) {
                        if (mDebug) {
                            System.err.println("    Territory " + territoryEntry.getValue().getName() + " has only one friendly neighbor on a different continent, good choice.");
                        }
                        Territory satellite = map.getTerritory(friendlyNeighborTerritories.iterator().next());
                        divertAttentionTerritories.put(satellite.getName(), satellite);
                    }
                    else {
                        if (mDebug) {
                            System.err.println("    Territory " + territoryEntry.getValue().getName() + " has more than one friendly neighbor on a different continent, not implemented.");
                        }
                    }
                }

                for (Map.Entry<String, Territory> stringTerritoryEntry : mustHaveRenforcmentMap.entrySet()) {
                    divertAttentionTerritories.put(stringTerritoryEntry.getKey(), stringTerritoryEntry.getValue());
                }

                // Reinforcement walks the must-reinforce borders. For each enemy neighbor with
                // more units, it places the difference, limited by what remains.
                for (Map.Entry<String, Territory> divertAttentionEntry : mustHaveRenforcmentMap.entrySet()) {

                    if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() <= 0) {
                        break;
                    }

                    // Match the unit count of any stronger enemy neighbor
                    for (String neighbor : divertAttentionEntry.getValue().getNeighbors()) {
                        // Only enemy neighbors are compared. Owned neighbors never trigger
                        // reinforcement.
                        if (mUsername.equals(turnState.getOwner(map, neighbor)) == false) {
                            int neighborUnitCount = territoryStates.getNumUnitsAtTerritory(map, neighbor);
                            int divertAttentionEntryUnitCount = territoryStates.getNumUnitsAtTerritory(map, divertAttentionEntry.getValue().getName());
                            // Both counts come from territoryStates, not from this decision, so
                            // units placed earlier in this loop are not counted. Example: a 3-unit
                            // border beside enemy stacks of 5 and 7 receives 2 and then 4.
                            int unitDiff = neighborUnitCount - divertAttentionEntryUnitCount;
                            if (unitDiff > 0) {
                                // Math.min keeps the total within the turn's units, so placements
                                // never exceed getNumUnitsToPlace.
                                int numToPlace = Math.min(turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced(), unitDiff);
                                decision.placeUnit(divertAttentionEntry.getValue().getName(), numToPlace);

                                if (mDebug) {
                                    System.err.println("    Territory " + divertAttentionEntry.getValue().getName() + " has enemy neighbor " + neighbor + " with more units (" + divertAttentionEntryUnitCount + " vs " + neighborUnitCount + "), placing " + numToPlace + " units to reinforce.");
                                }

                            }
                            else if (unitDiff == 0) {
                                if (mDebug) {
                                    System.err.println("    Territory " + divertAttentionEntry.getValue().getName() + " has enemy neighbor " + neighbor + " with equal units (" + divertAttentionEntryUnitCount + " vs " + neighborUnitCount + "), so won't place anything there.");
                                }
                            }
                            else {
                                if (mDebug) {
                                    System.err.println("    Territory " + divertAttentionEntry.getValue().getName() + " has enemy neighbor " + neighbor + " with fewer units (" + divertAttentionEntryUnitCount + " vs " + neighborUnitCount + "), so won't place anything there.");
                                }
                            }
                        }
                        if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0) {
                            break;
                        }
                    }
                }

                // Once every unit is placed, the whole continent loop ends here, not just this
                // continent's work.
                if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() <= 0) {
                    if (mDebug) {
                        System.err.println("    No more reinforcements left, done.");
                    }
                    break;
                }

                if (mDebug) {
                    System.err.println("    We still have reinforcements, will make sure each of our border territories has at least two units.");
                }

                // Each owned border holding a single unit gets one more, in map order, until the
                // units run out.
                for (Map.Entry<String, Territory> entry : continentBorderTerritories.entrySet()) {
                    String owner = territoryStates.getOwner(map, entry.getValue().getName());
                    if (mUsername.equals(owner)) {
                        if (territoryStates.getNumUnitsAtTerritory(map, entry.getValue().getName()) == 1) {
                            if (mDebug) {
                                System.err.println("      territory " + entry.getValue().getName() + " only has one unit, reinforcing.");
                            }
                            decision.placeUnit(entry.getValue().getName(), 1);
                        }
                        else {
                            if (mDebug) {
                                System.err.println("      territory " + entry.getValue().getName() + " already has more than one unit, not doing anything.");
                            }
                        }
                    }
                    if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0) {
                        if (mDebug) {
                            System.err.println("      ran out of reinforcements, breaking.");
                        }
                        break;
                    }
                }

                // With more than 3 players alive and this as our only owned continent, up to 3
                // rounds give one unit to each border, or to its owned synonymous territory, that
                // holds fewer than 10.
                if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() > 0) {
                    if (numLiveAis > 3) {
                        if (territoryStates.getContinentsOwned(map, mUsername).size() == 1) {
                            if (mDebug) {
                                System.err.println("    We still have reinforcements and more than 3 players alive! This is our only owned continent, super-reinforcing!");
                            }
                            // Counts are read from territoryStates, so each qualifying territory
                            // can receive one unit per round, three at most.
                            for (int i1 = 0; i1 < 3; ++i1) {
                                for (Map.Entry<String, Territory> continentBorderTerritory : continentBorderTerritories.entrySet()) {

                                    String neighbor = continentBorderTerritory.getValue().getName();
                                    // When we hold the synonymous territory across a border, that
                                    // outpost is reinforced instead of the border.
                                    String neighborSynonTerritory = map.getSynonymousTerritory(neighbor);
                                    if (neighborSynonTerritory != null &&
                                            mUsername.equals(territoryStates.getOwner(map, neighborSynonTerritory)) == true) {
                                        neighbor = neighborSynonTerritory;
                                    }

                                    int neighborUnitCount = territoryStates.getNumUnitsAtTerritory(map, neighbor);
                                    if (neighborUnitCount < 10) {
                                        if (mDebug) {
                                            System.err.println("      Dumping another unit on: " + neighbor);
                                        }
                                        decision.placeUnit(neighbor, 1);
                                        if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0) {
                                            break;
                                        }
                                    }
                                }
                                if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            else if (continentInfo.mNumTerritoriesUnowned == 1 &&
                    continentInfo.mNumTerritories > 1) {
                if (mDebug) {
                    System.err.println("    I own all but one territory here on this continent...");
                }

                // With one unowned territory on a multi-territory continent, units gather where
                // the best attack on it can start.
                Map<String, Territory> continentBorderTerritories = map.getContinentBorderTerritories(continent.getName());
                List<Territory> unownedMap = new ArrayList<>();
                for (Map.Entry<String, Territory> continentTerritory : continent.getTerritories().entrySet()) {
                    if (mUsername.equals(territoryStates.getOwner(map, continentTerritory.getValue().getName())) == false) {
                        unownedMap.add(continentTerritory.getValue());
                    }
                }
                // getUnitDiffs is given Integer.MIN_VALUE as its last argument here. An empty
                // result means no owned territory touches an enemy one on this continent.
                List<TerritoryStates.UnitDiff> unitDiffs = territoryStates.getUnitDiffs(map, territoryStates, mUsername, unownedMap, Integer.MIN_VALUE);
                if (unitDiffs.size() == 0) {
                    if (mDebug) {
                        System.err.println("    I don't own the whole continent, but no owned territories border enemy territories.");
                        System.err.println("    This can happen for example when a continent has a capital territory, which cuts off access between territories.");
                        System.err.println("    I won't do anything here.");
                    }
                }
                else {

                    Collections.sort(unitDiffs, TerritoryStates.UnitDiff.getAttackOptionComparator());
                    TerritoryStates.UnitDiff move = unitDiffs.get(0);

                    if (mDebug) {
                        System.err.println("    Best place to dump units at to attack " + move.mTo + " is: " + move.mFrom + " which currently has a " + move.mUnitDiff + " diff advantage.");
                    }

                    // If the last enemy territory is on the continent's edge, units go next door
                    // to attack it. If even all units cannot turn the difference positive, 3 are
                    // held back.
                    if (continentBorderTerritories.containsKey(move.mTo)) {
                        int numUnitsLeft = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                        // Example: a difference of -8 with 5 units left gives -3, so 2 are placed
                        // and 3 kept; with 3 left, 3 - 3 = 0, so all 3 go here anyway.
                        if (move.mUnitDiff + numUnitsLeft < 0) {
                            // Even with all units we won't have an advantage, keep 3 units for elsewhere
                            if (mDebug) {
                                System.err.println("    Usually we'd place all our units at " + move.mFrom + ", but we still won't have an advantage over " + move.mTo + ", so we'll reserve 3 units to place elsewhere so we can have one successful attack this round.");
                            }
                            // The 3 units kept back stay unplaced for later continents or the
                            // final spread at the end of this method.
                            int numToPlaceHere = numUnitsLeft - 3;
                            if (numToPlaceHere > 0) {
                                if (mDebug) {
                                    System.err.println("    Ok we'll place all-3 here.");
                                }
                                decision.placeUnit(move.mFrom, numToPlaceHere);
                            }
                            else {
                                if (mDebug) {
                                    System.err.println("    We tried to reserve 3 units to place elsewhere, but we only have " + numUnitsLeft + " units left. Not implemented, just placing all.");
                                }
                                decision.placeUnit(move.mFrom, numUnitsLeft);
                            }
                        }
                        else {
                            if (mDebug) {
                                System.err.println("    The one unowned territory " + move.mTo + " is a border, so all units next door is wise. We have an advantage there too so we should win it on the attack phase.");
                            }
                            decision.placeUnit(move.mFrom, turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                        }

                    }
                    else {

                        if (mDebug) {
                            System.err.println("    The one unowned territory is not a border, deciding what to do...");
                        }

                        // Unless that enemy territory is the last one on the whole map, an
                        // interior target gets at most 4 extra units. On the last one, everything
                        // is placed next to it.
                        if (territoryStates.getNumTerritoriesForPlayer(mUsername) != (map.getTerritoryCount() - 1)) {
                            // A difference of 4 or more already suffices, and nothing is placed.
                            // Below that, up to 4 units are added one at a time until units run
                            // out.
                            if (move.mUnitDiff < 4) {
                                if (mDebug) {
                                    System.err.println("    We have less than a +4 advantage on the enemy, will reinforce " + move.mFrom + " with 4 more units.");
                                }
                                for (int i1 = 0; i1 < 4; ++i1) {
                                    decision.placeUnit(move.mFrom, 1);
                                    if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0) {
                                        break;
                                    }
                                }
                            }
                            else {
                                if (mDebug) {
                                    System.err.println("    We already have a +4 advantage on the enemy, not going to place any reinforcements here.");
                                }
                            }
                        }
                        else {
                            if (mDebug) {
                                System.err.println("    This is the last unowned territory on the map, dumping all here.");
                            }
                            decision.placeUnit(move.mFrom, turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                        }
                    }

                    // Spread any leftover reinforcements along our borders in preparation for capturing the continent
                    int numUnitsToPlaceLeft = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
                    // Leftover units go to owned borders, each matched to its best difference
                    // against an enemy neighbor.
                    if (numUnitsToPlaceLeft > 0) {
                        if (mDebug) {
                            System.err.println("    We haven't exhausted all reinforcements, going to see if we should dump some across our borders in preparation for capturing the continent.");
                        }

                        List<TerritoryStates.UnitDiff> fromTos = new ArrayList<>();
                        for (Map.Entry<String, Territory> continentBorderTerritory : continentBorderTerritories.entrySet()) {
                            if (mUsername.equals(territoryStates.getOwner(map, continentBorderTerritory.getValue().getName()))) {
                                // The -1 start means only differences of 0 or more replace it. A
                                // border whose every enemy neighbor is stronger is left out.
                                TerritoryStates.UnitDiff unitDiff = new TerritoryStates.UnitDiff(null, null, -1);

                                int numUnitsAtHomeTerritory = territoryStates.getNumUnitsAtTerritory(map, continentBorderTerritory.getValue().getName());
                                for (String neighbor : continentBorderTerritory.getValue().getNeighbors()) {
                                    if (mUsername.equals(territoryStates.getOwner(map, neighbor)) == false) {
                                        int potentialUnitDiff = numUnitsAtHomeTerritory - territoryStates.getNumUnitsAtTerritory(map, neighbor);
                                        if (potentialUnitDiff > unitDiff.mUnitDiff) {
                                            unitDiff.mFrom = continentBorderTerritory.getValue().getName();
                                            unitDiff.mTo = neighbor;
                                            unitDiff.mUnitDiff = potentialUnitDiff;
                                        }
                                    }
                                }
                                // A border with no enemy neighbor, or only stronger ones, keeps
                                // the -1 start and is skipped.
                                if (unitDiff.mUnitDiff > -1) {
                                    fromTos.add(unitDiff);
                                }
                            }
                        }

                        // After sorting with the UnitDiff attack-option comparator, borders are
                        // served in list order.
                        Collections.sort(fromTos, TerritoryStates.UnitDiff.getAttackOptionComparator());
                        if (mDebug) {
                            System.err.println("    Following are border diffs sorted (might be empty), we'll try to match each diff.");
                            for (TerritoryStates.UnitDiff fromTo : fromTos) {
                                System.err.println("      " + fromTo.toString());
                            }
                        }
                        for (TerritoryStates.UnitDiff continentBorderFrom : fromTos) {
                            if (continentBorderFrom.mUnitDiff > 0) {
                                // Each border receives its difference in full when that is less
                                // than what remains; otherwise it receives all that remains.
                                // Example: 7 left and differences 4 then 5 place 4, then 3, ending
                                // at 0.
                                if (continentBorderFrom.mUnitDiff < (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced())) {
                                    if (mDebug) {
                                        System.err.println("     We can fulfill total request for " + continentBorderFrom.mFrom + " of " + continentBorderFrom.mUnitDiff + ".");
                                    }
                                    decision.placeUnit(continentBorderFrom.mFrom, continentBorderFrom.mUnitDiff);
                                    numUnitsToPlaceLeft -= continentBorderFrom.mUnitDiff;
                                }
                                else {
                                    if (mDebug) {
                                        System.err.println("     We can fulfill total request for " + continentBorderFrom.mFrom + " of " + continentBorderFrom.mUnitDiff + ".");
                                    }
                                    decision.placeUnit(continentBorderFrom.mFrom, numUnitsToPlaceLeft);
                                    numUnitsToPlaceLeft -= numUnitsToPlaceLeft;
                                }
                            }
                            if (numUnitsToPlaceLeft == 0) {
                                break;
                            }
                        }
                        if (numUnitsToPlaceLeft>0&&mDebug) {
                            System.err.println("    We still haven't finished placing all units! " + numUnitsToPlaceLeft + " units left! Onto another iteration of main loop.");
                        }
                    }

                }
            }
            else if (continentInfo.mNumTerritoriesUnowned == 2) {
                if (mDebug) {
                    System.err.println("    I own all but two territories here on " + continent.getName() + "...");
                }

                // Dump at a mutual neighbor of both unowned territories, or else at the best advantage over either
                ArrayList<Territory> unowned = new ArrayList<>(territoryStates.getTerritoriesUnowned(map, mUsername, continentInfo.mName).values());
                // A territory returned by getMutualNeighbor for both unowned territories takes
                // every remaining unit, and the continent loop ends.
                Set<String> mutualNeighbors = territoryStates.getMutualNeighbor(map, mUsername, unowned);
                if (mutualNeighbors.size() > 0) {
                    String first = mutualNeighbors.iterator().next();
                    if (mDebug) {
                        System.err.println("    Found a mutual neighbor to dump all units at: " + first + ", " + (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced()));
                    }
                    decision.placeUnit(first, turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                    break;
                }
                else {
                    if (mDebug) {
                        System.err.println("    Could not find a mutual neighbor between the two territories, looking for a best-dump location.");
                    }
                    // Without a mutual neighbor, all units go to the first option from
                    // getUnitDiffs, which is given 0 as its last argument, but only if its
                    // difference is above 2.
                    List<TerritoryStates.UnitDiff> fromTo = territoryStates.getUnitDiffs(map, territoryStates, mUsername,
                            unowned, 0);
                    Collections.sort(fromTo, TerritoryStates.UnitDiff.getAttackOptionComparator());

                    // A top difference of 2 or less places nothing here, and the next continent is
                    // tried.
                    if (fromTo.size() > 0 &&
                            fromTo.get(0).mUnitDiff > 2) {
                        TerritoryStates.UnitDiff move = fromTo.get(0);
                        if (mDebug) {
                            System.err.println("    Best place to dump all units is then " + move.mFrom + " to eventually attack: " + move.mTo + ", so dumping: " + (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced()));
                        }
                        decision.placeUnit(move.mFrom, turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                        break;
                    }
                    else {
                        if (mDebug) {
                            System.err.println("    We didn't find any advantages from our borders for launching an attack, not implemented.");
                        }
                    }
                }
            }
            else if (continentInfo.mNumTerritoriesUnowned < continent.getTerritories().size()) {
                if (mDebug) {
                    System.err.println("    I only own " + continentInfo.mNumTerritoriesUnowned + " territories here...");
                }

                // On continents with three or more unowned territories, the number of continents
                // we fully own chooses between the branches below.
                Map<String, Territory> unownedMap = territoryStates.getTerritoriesUnowned(map, mUsername, continentInfo.mName);
                Map<?, ?> ownedContinents = territoryStates.getContinentsOwned(map, mUsername);

                // Without any owned continent, units pile onto one territory so that one strong
                // stack forms.
                if (ownedContinents.size()==0) {
                    if (mDebug) {
                        System.err.println("    I don't own a single continent! Doesn't really mean anything just yet, we might have just started the game, or unit distribution is patchy.");
                    }

                    // In the first round, the stack goes on our largest territory here. Later it
                    // goes on the largest one with an enemy neighbor, if there is one.
                    if (turnState.getRoundCounter()==0L) {
                        Territory maxUnitsTerritory = territoryStates.getTerritoryWithMostUnits(map, mUsername, continentInfo.mName);
                        if (mDebug) {
                            System.err.println("    It's the 0th round, just got started. Will dump all at our territory with most units: " + maxUnitsTerritory.getName());
                        }
                        decision.placeUnit(maxUnitsTerritory.getName(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                    }
                    else {
                        // A null result means none of our territories here has an enemy neighbor,
                        // and nothing is placed on this continent.
                        Territory maxUnitsTerritory = territoryStates.getTerritoryWithMostUnitsThatHasEnemyNeighbors(map, mUsername, continentInfo.mName);
                        if (mDebug) {
                            System.err.println("    It's not the 0th round, it's round " + turnState.getRoundCounter() + ", some settling should have occurred. Dumping units on most-owned territory with an enemy neighbor.");
                        }
                        if (maxUnitsTerritory != null) {
                            decision.placeUnit(maxUnitsTerritory.getName(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                        }
                    }
                }

                // If this is the only continent we do not fully own, every owned territory here
                // bordering an unowned one receives one unit per round.
                if (ownedContinents.size() == map.getContinents().size() - 1) {
                    if (mDebug) {
                        System.err.println("    This is the last continent I don't own! I am probably winning, will try to terminate enemies on this round. Doing dumb dump of one unit per territory.");
                    }
                    // Our territories on this continent bordering unowned ones: {number of unowned neighbors, units}
                    Map<String, int[]> attackSeeds = new HashMap<>();
                    // Keys are our territories on this continent adjacent to an unowned one. Each
                    // array holds the number of unowned neighbors and the current unit count.
                    for (Map.Entry<String, Territory> unownedMapEntry : unownedMap.entrySet())
                    {
                        for (String neighbor : unownedMapEntry.getValue().getNeighbors())
                        {
                            if (continentInfo.mName.equals(map.getTerritoryParentContinent(neighbor).getName())
                                    && mUsername.equals(territoryStates.getOwner(map, neighbor))) {
                                int[] neighborSeed = attackSeeds.get(neighbor);
                                if (neighborSeed == null) {
                                    attackSeeds.put(neighbor, new int[]{1, territoryStates.getNumUnitsAtTerritory(map, neighbor)});
                                    continue;
                                }
                                neighborSeed[0]++;
                            }
                        }
                    }

                    // Without a seed nothing is placed here.
                    while (attackSeeds.size()>0 && turnState.getNumUnitsToPlace()-decision.getNumUnitsPlaced()>0) {
                        // The outer condition means an empty seed map places nothing. Otherwise
                        // units are dealt round-robin until none remain.
                        for (Map.Entry<String, int[]> attackSeed : attackSeeds.entrySet()) {

                            if (mDebug) {
                                System.err.println("      Dumping single unit on: " + attackSeed.getKey());
                            }

                            decision.placeUnit(attackSeed.getKey(), 1);
                            if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced()==0)
                            {
                                break;
                            }
                        }
                    }
                }
                else if (ownedContinents.size() == map.getContinents().size()-2)
                {
                    if (mDebug) {
                        System.err.println("    I own all but two continents - that's pretty good but I should still play it safe.");
                    }
                    // With all but two continents owned, remaining units go on the largest of our
                    // territories here that has an enemy neighbor.
                    Territory mostUnitsTerritory = territoryStates.getTerritoryWithMostUnitsThatHasEnemyNeighbors(map, mUsername, continentInfo.mName);
                    if (mostUnitsTerritory != null) {
                        if (mDebug) {
                            System.err.println("    Not yet implemented, just again umping units on most-owned territory: " + mostUnitsTerritory.getName());
                        }

                        decision.placeUnit(mostUnitsTerritory.getName(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                    }
                }
                else {

                    if (mDebug) {
                        System.err.println("    I [" + mUsername + "] own at least one continent (" + ownedContinents.size() + "), " + " now examining candidate continent (" + continentInfo.mName + ").");
                    }
                    // In every other case the same rule applies. If no owned territory here faces
                    // an enemy, the continent loop ends at once.
                    Territory mostUnitsTerritory = territoryStates.getTerritoryWithMostUnitsThatHasEnemyNeighbors(map, mUsername, continentInfo.mName);
                    if (mostUnitsTerritory==null) {
                        if (mDebug) {
                            System.err.println("    I don't own the whole continent, but no owned territories border enemy territories.");
                            System.err.println("    This can happen for example when a continent has a capital territory, which cuts off access between territories.");
                            System.err.println("    I won't do anything here.");
                        }
                        // This break leaves the whole continent loop. Any units still unplaced go
                        // to the final spread below.
                        break;
                    }

                    if (mDebug) {
                        System.err.println("    Not yet implemented, just again dumping units on most-owned territory: " + mostUnitsTerritory.getName());
                    }

                    decision.placeUnit(mostUnitsTerritory.getName(), turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced());
                }
            }
            else {
                if (mDebug) {
                    System.err.println("    I don't own a single territory here, not yet implemented.");
                }
            }

            // Every branch can exhaust the units, so this check stops the loop before the next
            // continent is summarized.
            if (turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced() == 0) {
                break;
            }

        }


        // Have any units left over? Place them one by one on territories with enemy neighbors.
        if (turnState.getNumUnitsToPlace()!=decision.getNumUnitsPlaced()) {
            // Units left after all continents are dealt one at a time, round-robin, onto the
            // territories returned by getTerritoriesWithEnemyNeighbors.
            int numberOfUnitsAvailableToPlace = turnState.getNumUnitsToPlace() - decision.getNumUnitsPlaced();
            if (mDebug) {
                System.err.println("  We still have " + numberOfUnitsAvailableToPlace + " units to place, doing dumb dump.");
            }

            // Only mFrom of each entry is used, as the place to put a unit.
            List<TerritoryStates.UnitDiff> existingTerritories = territoryStates.getTerritoriesWithEnemyNeighbors(map, mUsername);

            // The list must not be empty while units remain, because the outer loop ends only when
            // the count reaches zero.
            while (numberOfUnitsAvailableToPlace>0) {
                for (TerritoryStates.UnitDiff unitDiff : existingTerritories) {
                    if (mDebug) {
                        System.err.println("    Placing at: " + unitDiff.mFrom);
                    }
                    decision.placeUnit(unitDiff.mFrom, 1);
                    if (--numberOfUnitsAvailableToPlace == 0) {
                        break;
                    }
                }
            }
        }
        return decision;
    }


    /** The comparator for returning the best attack options first (largest unit difference). */
    public static Comparator<AttackOption> getAttackOptionComparator() {

        // Larger mUnitDiff sorts first. Example: 3, -1, 5 become 5, 3, -1. Collections.sort is
        // stable, so equal differences keep their input order.
        return new Comparator<AttackOption>() {

            @Override
            public int compare(AttackOption lhs, AttackOption rhs) {
                if (lhs.mUnitDiff > rhs.mUnitDiff) {
                    return -1;
                }
                else if (lhs.mUnitDiff < rhs.mUnitDiff) {
                    return 1;
                }
                return 0;
            }
        };
    }


    /** The comparator for returning the cheapest attack paths first. */
    public static Comparator<AttackPathOption> getAttackPathOptionComparator() {

        // Lower cost sorts first. Equal costs keep their insertion order, which for lists built
        // from a HashMap follows the map's iteration order.
        return new Comparator<AttackPathOption>() {

            @Override
            public int compare(AttackPathOption lhs, AttackPathOption rhs) {
                if (lhs.mCost < rhs.mCost) {
                    return -1;
                }
                else if (lhs.mCost > rhs.mCost) {
                    return 1;
                }
                return 0;
            }
        };
    }


    /** The comparator for ordering continents by fewest unowned territories, then by fewest territories. */
    public static Comparator<ContinentInfo> getPlaceUnitsGameStartComparator() {

        // Orders by unowned count, then by total size. Example: (unowned 0, size 6), (0, 4) and
        // (2, 9) sort as (0, 4), (0, 6), (2, 9).
        return new Comparator<ContinentInfo>() {

            @Override
            public int compare(ContinentInfo lhs, ContinentInfo rhs) {

                // Comparing unowned counts first puts fully owned continents ahead of contested
                // ones in every phase.
                if (lhs.mNumTerritoriesUnowned < rhs.mNumTerritoriesUnowned) {
                    return -1;
                }
                else if (lhs.mNumTerritoriesUnowned > rhs.mNumTerritoriesUnowned) {
                    return 1;
                }

                // The size tiebreak puts the smaller continent first among those with equal
                // unowned counts.
                if (lhs.mNumTerritories < rhs.mNumTerritories) {
                    return -1;
                }
                else if (lhs.mNumTerritories > rhs.mNumTerritories) {
                    return 1;
                }

                return 0;
            }
        };
    }


    /** The comparator for ordering territories by most enemy units bordering, then by highest chokepoint rating. */
    public static Comparator<TerritoryInfo> getTerritoryPlacementWithinContinentComparator() {

        // More bordering enemy units sort first, and ties go to the higher chokepoint rating.
        // Example: (5, 1) comes before (3, 4), and (3, 4) before (3, 2).
        return new Comparator<TerritoryInfo>() {

            @Override
            public int compare(TerritoryInfo lhs, TerritoryInfo rhs) {

                if (lhs.mNumUnitsEnemyBordering > rhs.mNumUnitsEnemyBordering) {
                    return -1;
                }
                else if (lhs.mNumUnitsEnemyBordering < rhs.mNumUnitsEnemyBordering) {
                    return 1;
                }

                // The reversed return values make the larger chokepoint rating sort first.
                if (lhs.mChokepointRating < rhs.mChokepointRating) {
                    return 1;
                }
                else if (lhs.mChokepointRating > rhs.mChokepointRating) {
                    return -1;
                }

                return 0;
            }
        };
    }


    /**
     * Placement information about a territory.
     */
    private static class TerritoryInfo {
        /**
         * Sort key for getTerritoryPlacementWithinContinentComparator, compared largest first.
         */
        private int mNumUnitsEnemyBordering;
        /**
         * Tiebreak key for the same comparator, with the higher rating first.
         */
        private int mChokepointRating;
    }


    /**
     * Ownership counts of a continent.
     */
    private static class ContinentInfo {

        /**
         * Continent name, used to look the continent up in the map.
         */
        private String mName;
        /**
         * Total territories on the continent, the comparator's tiebreak and the test for a
         * continent we do not own at all.
         */
        private int mNumTerritories;
        /**
         * Territories this player does not own on the continent: 0 means fully owned, and equal to
         * mNumTerritories means none owned.
         */
        private int mNumTerritoriesUnowned;
    }


    /**
     * A path of territories together with the number of enemy units on it.
     */
    private static class AttackPathOption {
        /**
         * Sum of units on every path territory after the start, the opposition the path must
         * clear.
         */
        private int mCost;
        /**
         * Ordered territories from one of our territories to a territory in the target continent.
         */
        private List<Territory> mPath;
        public AttackPathOption(int mCost, List<Territory> mPath) {
            this.mCost = mCost;
            this.mPath = mPath;
        }

        @Override
        public String toString() {
            // Produces "Cost: " then the cost, a spacer, and the territory names, for debug output
            // only.
            StringBuilder builder = new StringBuilder();
            builder.append("Cost: ");
            builder.append(mCost);
            builder.append(",   ");
            for (Territory territory : mPath) {
                builder.append(territory.getName());
                builder.append(", ");
            }
            builder.delete(builder.length()-1, builder.length());
            return builder.toString();
        }
    }


    /**
     * A possible attack and the unit difference between the two territories.
     */
    private static class AttackOption {
        /**
         * Attack candidate with source, target and a score. The score's meaning depends on the
         * caller: raw unit difference in some phases, strictly positive differences only in
         * others.
         */
        public AttackOption(String mFrom, String mTo, int mUnitDiff) {
            this.mFrom = mFrom;
            this.mTo = mTo;
            this.mUnitDiff = mUnitDiff;
        }

        private String mFrom;
        private String mTo;
        /**
         * Sort key for getAttackOptionComparator, compared largest first.
         */
        private int mUnitDiff;

        @Override
        public String toString() {
            return mFrom + " -> " + mTo + ", " + mUnitDiff;
        }
    }

    /**
     * The planned attack paths and the position of the next attack along them.
     */
    private static class AttackPathOptionState {
        /**
         * Rebuilds the queue from the layout toJson writes: a "paths" array of name arrays plus
         * the two cursor positions.
         */
        public AttackPathOptionState(JsonObject save) throws JsonException {
            mPaths = new ArrayList<>();
            // Each inner array becomes one path, with names in their saved order.
            JsonArray paths = save.getJsonArray("paths");
            for (int i=0; i<paths.length();++i) {
                List<String> path = new ArrayList<>();
                JsonArray jsonPath = paths.getJsonArray(i);
                for (int k=0;k<jsonPath.length();++k) {
                    path.add(jsonPath.getString(k));
                }
                mPaths.add(path);
                mListIdx = save.getInt("list-idx");
                mListInnerIdx = save.getInt("list-inner-idx");
            }
        }

        /**
         * An empty queue with the cursor at the first pair of the first path.
         */
        public AttackPathOptionState() {
            mListIdx = 0;
            mListInnerIdx = 0;
            mPaths = new ArrayList<>();
        }

        /**
         * Paths run in the order they were added, so a newly added path waits behind any earlier
         * ones.
         */
        public void addPath(List<String> attackPath) {
            mPaths.add(attackPath);
        }

        /**
         * True once the cursor has passed the last path. The leave-behind handler then stops
         * forcing the maximum onward.
         */
        public boolean getIsFinishedTestForAttackLeaveBehind() {
            return this.mListIdx >= this.mPaths.size();
        }

        /**
         * Hands out consecutive pairs and advances the cursor. Example: [A, B, C, D] gives (A, B),
         * then (B, C), then (C, D), after which the next path begins. Null means nothing is left.
         */
        public String[] getNextAttackPair() {
            if (mListIdx >= mPaths.size()) {
                return null;
            }

            // The last territory of a path is only ever a target. A pair must start before it.
            if (mListInnerIdx >= mPaths.get(mListIdx).size()-1) {
                return null;
            }

            String[] attackPair = { mPaths.get(mListIdx).get(mListInnerIdx),
                                    mPaths.get(mListIdx).get(mListInnerIdx+1)};

            // When the source index reaches the last territory, the path is done, and the cursor
            // moves to the next path's first pair.
            ++mListInnerIdx;
            if (mListInnerIdx == mPaths.get(mListIdx).size() - 1) {
                ++mListIdx;
                mListInnerIdx = 0;
            }
            return attackPair;
        }

        /**
         * Writes the paths and both cursor positions, so a reloaded game resumes at the same pair.
         */
        public JsonObject toJson() throws JsonException {
            JsonArray paths = new JsonArray();
            for (List<String> list : this.mPaths) {
                JsonArray singlePath = new JsonArray();
                for (String path : list) {
                    singlePath.put(path);
                }
                paths.put(singlePath);
            }

            // Key names must match those read by the JSON constructor above.
            JsonObject jsonObject = new JsonObject();
            jsonObject.put("paths", paths);
            jsonObject.put("list-idx", mListIdx);
            jsonObject.put("list-inner-idx", mListInnerIdx);
            return jsonObject;
        }

        /**
         * Index of the path currently being followed. Once it reaches the number of paths, the
         * queue is exhausted.
         */
        private int mListIdx;
        /**
         * Index, within the current path, of the territory the next attack starts from.
         */
        private int mListInnerIdx;
        /**
         * Queued attack paths, each a list of territory names, each name adjacent to the next.
         */
        private List<List<String>> mPaths;

    }

}
