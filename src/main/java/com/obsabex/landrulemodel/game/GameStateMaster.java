/*
 * Extends the shared game state with the data only the master copy keeps: a turn-state counter,
 * two round counters, the battle card deck, and the AI players keyed by username. The setup
 * constructor builds the AIs and user states, then hands off to setupSellaVex, which deals
 * territories through assignStartingTerritories, builds the deck and appends the opening placement
 * turn state. toJson and the JSON constructor round-trip these fields, and the copy constructor
 * duplicates the deck cards and AIs. userLeave swaps departing humans for neutral AIs on the
 * latest turn state, and prepareStateHttpFetchForUser derives a per-user GameState.
 */
package com.obsabex.landrulemodel.game;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.ai.Ai;
import com.obsabex.landrulemodel.ai.AiNaive;
import com.obsabex.landrulemodel.ai.AiNaiveCluster;
import com.obsabex.landrulemodel.ai.AiNaiveClusterMedium;
import com.obsabex.landrulemodel.ai.AiSimpleNeutral;
import com.obsabex.landrulemodel.types.CardBattle;
import com.obsabex.landrulemodel.types.Continent;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.Territory;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.util.Shuffler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class GameStateMaster extends GameState {
    private static final String AI_PLAYER_NAME = "AI-";

    /**
     * Next index to hand out; getNextTurnStateIndex returns it and then advances it, so the first
     * turn state built in the setup constructor gets 0 and this becomes 1.
     */
    private long mTurnStateIndex;

    private long mRoundCounter;
    private long mRoundCounterUser;

    private List<CardBattle> mBattleCardsDeck;

    private Map<String, Ai> mAi;

    /**
     * Each battle card is copied and each AI is rebuilt with Ai.factory, so the copy gets its own
     * deck list and AI map rather than sharing the source's.
     */
    public GameStateMaster(GameStateMaster other) {
        super(other);

        this.mTurnStateIndex = other.getTurnStateIndex();

        this.mRoundCounter = other.getRoundCounter();
        this.mRoundCounterUser = other.getRoundCounterUser();

        this.mBattleCardsDeck = new ArrayList<>();
        for (CardBattle battleCard : other.getBattleCardsDeck()) {
            this.mBattleCardsDeck.add(new CardBattle(battleCard));
        }

        this.mAi = new LinkedHashMap<>();
        for (Map.Entry<String, Ai> es: other.getAi().entrySet()) {
            // The copy is keyed by the AI's own username, not by the source map's key.
            mAi.put(es.getValue().getUsername(), Ai.factory(es.getValue()));
        }
    }

    /**
     * Cards are written as their type numbers only, which is what the JSON constructor reads back
     * through CardBattle(int).
     */
    @Override
    public JsonObject toJson() throws JsonException {
        JsonObject json = super.toJson();

        json.put("turn-state-index", mTurnStateIndex);

        JsonArray battleCardsArray = new JsonArray();
        for (CardBattle cardBattle : mBattleCardsDeck) {
            battleCardsArray.put(cardBattle.getType());
        }

        JsonArray aiArray = new JsonArray();
        for (Map.Entry<String, Ai> esAi : mAi.entrySet()) {
            aiArray.put(esAi.getValue().toJson());
        }

        json.put("cards-battle", battleCardsArray);
        json.put("ai", aiArray);

        json.put("round-counter", mRoundCounter);
        json.put("round-counter-user", mRoundCounterUser);

        return json;
    }

    /**
     * usernames, userColors and userTeams are read at the same index, so the color and team lists
     * must be at least as long as usernames; a player counts as AI when its username is also one
     * of aiNames.
     */
    public GameStateMaster(String name, String creator,
                           SellaVex map, List<String> usernames, List<Integer> userColors, List<Integer> userTeams, List<String> aiNames, int aiDifficulty, boolean randomUserColorAndTurn) {

        super(name, creator, map.getName());

        mTurnStateIndex = 0;

        mRoundCounter = 0;

        mRoundCounterUser = 0;

        mAi = new LinkedHashMap<>();
        for (int i = 0; i < aiNames.size(); i++) {
            String aiName = aiNames.get(i);

            Ai ai;
            // Difficulty 0, 1 and 2 pick the three AI classes; any other value throws before any
            // user state is built.
            if (aiDifficulty == 0) {
                ai = new AiNaive(aiName);
            } else if (aiDifficulty == 1) {
                ai = new AiNaiveCluster(aiName);
            } else if (aiDifficulty == 2) {
                ai = new AiNaiveClusterMedium(aiName);
            } else {
                throw new IllegalStateException("Unknown AI difficulty [ " + aiDifficulty + "] supplied.");
            }

            mAi.put(aiName, ai);
        }

        List<UserState> userStates = new ArrayList<>();
        for (int i = 0; i < usernames.size(); i++) {
            UserState us = new UserState();
            us.setUsername(usernames.get(i));
            us.setColor(userColors.get(i));
            us.setTeam(userTeams.get(i));

            if (mAi.containsKey(usernames.get(i))) {
                us.setAi(true);
            }

            userStates.add(us);
        }

        // The shuffle changes only the order in which user states are added to the turn state
        // below; the usernames passed to setUsernames, and therefore the territory dealing order,
        // stay in input order.
        if (randomUserColorAndTurn) {
            Shuffler.shuffle(userStates);
        }

        TurnStatePlaceUnitsGameStart turnStatePlaceUnitsGameStart = new TurnStatePlaceUnitsGameStart(map);
        turnStatePlaceUnitsGameStart.setUsernames(usernames);
        // Takes index 0 from the counter and advances the counter to 1.
        turnStatePlaceUnitsGameStart.setTurnStateIndex(getNextTurnStateIndex());

        for (UserState us : userStates) {
            turnStatePlaceUnitsGameStart.getUserStates().put(us.getUsername(), us);

            getGameStats().getPerUserStat(us.getUsername());
        }

        for (String username : usernames) {
            turnStatePlaceUnitsGameStart.addDecisionForUsername(username);
        }

        // Only the counts are compared, e.g. 3 usernames and 3 AI names mark the game as AI-only;
        // the names themselves are not matched.
        if (usernames.size() == aiNames.size()) {
            setIsAiOnlyGame(true);
        }

        // Runs last because it deals territories, creates mBattleCardsDeck and appends the turn
        // state to mTurnStates.
        setupSellaVex(map, turnStatePlaceUnitsGameStart);
    }

    /**
     * Reads back exactly the keys written by toJson; the deck is rebuilt from its type numbers.
     */
    public GameStateMaster(JsonObject json) throws JsonException {
        super(json);

        mTurnStateIndex = json.getLong("turn-state-index");

        mBattleCardsDeck = new ArrayList<>();
        JsonArray cardsBattleArray = json.getJsonArray("cards-battle");
        for (int i = 0; i < cardsBattleArray.length(); i++) {
            CardBattle cardBattle = new CardBattle(cardsBattleArray.getInt(i));
            mBattleCardsDeck.add(cardBattle);
        }

        mAi = new LinkedHashMap<>();
        JsonArray aiArray = json.getJsonArray("ai");
        for (int i = 0; i < aiArray.length(); i++) {
            Ai add = Ai.factory(aiArray.getJsonObject(i));
            mAi.put(add.getUsername(), add);
        }

        mRoundCounter = json.getLong("round-counter");
        mRoundCounterUser = json.getLong("round-counter-user");
    }

    /**
     * Deals territories round-robin over usernames, handing out single-territory continents first.
     * Up to two shuffled deals are tried, and a deal is rejected when any player owns a continent
     * of more than one territory. If both attempts fail, territories are dealt in alphabetical
     * order.
     */
    private void assignStartingTerritories(SellaVex map, TurnStatePlaceUnitsGameStart turnStatePlaceUnitsGameStart, List<String> usernames) {
        List<String> territories = new ArrayList<>(Arrays.asList(map.getTerritoriesAlpha()));
        Shuffler.shuffle(territories);

        // NB: Collect the continents that consist of a single territory, together with that territory.
        Set<String> soloContinents = new HashSet<>();
        List<String> soloTerritories = new ArrayList<>();
        for (Map.Entry<String, Continent> esContinent : map.getContinents().entrySet()) {
            if (esContinent.getValue().getTerritories().size() == 1) {
                Map.Entry<String, Territory> esTerritory = esContinent.getValue().getTerritories().entrySet().iterator().next();

                soloContinents.add(esContinent.getKey());
                soloTerritories.add(esTerritory.getKey());
            }
        }

        boolean foundDistribution = false;
        // At most two attempts; a rejected attempt reshuffles territories at the end of the loop
        // before retrying.
        for (int k = 0; k < 2; ++k) {
            Set<String> consumed = new HashSet<>();

            if (soloTerritories.size() > 0) {
                // The solo territories are reshuffled on every attempt, so they can go to
                // different players.
                Shuffler.shuffle(soloTerritories);
                int i = 0;
                for (String s : soloTerritories) {
                    String username = usernames.get(i);
                    turnStatePlaceUnitsGameStart.assignTerritory(map, username, s);
                    consumed.add(s);

                    i++;
                    if (i >= usernames.size()) {
                        i = 0;
                    }
                }
            }

            // The player counter restarts at 0 here, so with 3 players and 2 solo territories,
            // players 0 and 1 each get a solo territory and player 0 also gets the first ordinary
            // one.
            int i = 0;
            for (String s : territories) {
                // territories still contains the solo territories, so this skips the ones already
                // dealt above.
                if (!consumed.contains(s)) {
                    String username = usernames.get(i);
                    consumed.add(s);
                    turnStatePlaceUnitsGameStart.assignTerritory(map, username, s);

                    i++;
                    if (i >= usernames.size()) {
                        i = 0;
                    }
                }
            }

            foundDistribution = true;

            // NB: Check whether any player was given a whole continent with more than one territory. If so,
            // re-shuffle and try again.
            for (String username : usernames) {
                boolean givenOnlySingleTerritoryContinents = true;

                // A player whose continents are all solo ones, or who has none, passes; a single
                // descriptor whose name is not a solo continent rejects the whole deal.
                List<Continent.ContinentDescriptor> exclusiveContinents = turnStatePlaceUnitsGameStart.getContinentsOwnedBy(map, username);
                if (exclusiveContinents.size() > 0) {
                    givenOnlySingleTerritoryContinents = true;
                    for (Continent.ContinentDescriptor c : exclusiveContinents) {
                        if (soloContinents.contains(c.getName())) {
                            continue;
                        }

                        givenOnlySingleTerritoryContinents = false;
                        break;
                    }
                }

                if (!givenOnlySingleTerritoryContinents) {
                    foundDistribution = false;
                    break;
                }
            }

            if (foundDistribution) {
                break;
            }

            Shuffler.shuffle(territories);
        }

        // NB: If no acceptable distribution was found, deal the territories out in alphabetical order.
        if (!foundDistribution) {
            // This fallback applies neither the shuffle nor the continent check.
            List<String> territoryAlpha = new ArrayList<>(Arrays.asList(map.getTerritoriesAlpha()));

            int i = 0;
            for (String s : territoryAlpha) {
                String username = usernames.get(i);
                turnStatePlaceUnitsGameStart.assignTerritory(map, username, s);

                i++;
                if (i >= usernames.size()) {
                    i = 0;
                }
            }
        }
    }

    /**
     * For example, makeAiName(2) returns "AI-2".
     */
    public static String makeAiName(int i) {
        return AI_PLAYER_NAME + i;
    }

    /**
     * Deals territories first and builds the deck next, then sets the starting reinforcements and
     * appends the turn state.
     */
    private void setupSellaVex(SellaVex map, TurnStatePlaceUnitsGameStart turnStatePlaceUnitsGameStart) {
        List<String> usernames = turnStatePlaceUnitsGameStart.getUsernames();

        assignStartingTerritories(map, turnStatePlaceUnitsGameStart, usernames);

        // NB: Five battle cards per player, cycling through the three card types, then shuffled.
        mBattleCardsDeck = new ArrayList<>();
        int battleCardTypeIndex = 0;
        // With 4 players this builds 20 cards cycling types 0, 1, 2: seven of type 0, seven of
        // type 1 and six of type 2, before the shuffle.
        int numBattleCardsNeeded = usernames.size() * 5;
        for (int i = 0; i < numBattleCardsNeeded; i++) {
            CardBattle cb = new CardBattle();
            cb.setType(battleCardTypeIndex);
            mBattleCardsDeck.add(cb);

            battleCardTypeIndex++;
            if (battleCardTypeIndex == 3) {
                battleCardTypeIndex = 0;
            }
        }

        Shuffler.shuffle(mBattleCardsDeck);

        // Computed after the deck and territories are set, but before this turn state is added to
        // mTurnStates.
        turnStatePlaceUnitsGameStart.setNumUnitsToPlace(Rules.getNumReinforcementsForGameStart(this));

        mTurnStates.add(turnStatePlaceUnitsGameStart);
    }

    /**
     * Returns the live map, so callers' changes affect this state and what toJson writes.
     */
    public Map<String, Ai> getAi() {
        return mAi;
    }

    /**
     * Checks only the most recent turn state: returns true as soon as an alive non-AI user is
     * found, false when none is or the map is empty.
     */
    public boolean getAnyHumanPlayersLeft() {
        for (Map.Entry<String, UserState> esUserState : getMostRecentTurnState().getUserStates().entrySet()) {
            if (esUserState.getValue().getAlive()) {
                if (!esUserState.getValue().getAi()) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<CardBattle> getBattleCardsDeck() {
        return mBattleCardsDeck;
    }

    /**
     * Post-increment: returns the current value and then advances it, whereas getTurnStateIndex
     * reads without advancing.
     */
    public long getNextTurnStateIndex() {
        return mTurnStateIndex++;
    }

    public long getRoundCounter() {
        return mRoundCounter;
    }

    public long getRoundCounterUser() {
        return mRoundCounterUser;
    }

    public long getTurnStateIndex() {
        return mTurnStateIndex;
    }

    public void setRoundCounter(long roundCounter) {
        mRoundCounter = roundCounter;
    }

    public void setRoundCounterUser(long roundCounterUser) {
        mRoundCounterUser = roundCounterUser;
    }

    /**
     * Delegates to the GameState constructor that takes this master state, the user and the
     * client's last known turn-state index.
     */
    public GameState prepareStateHttpFetchForUser(String username, long clientTurnStateIndex) {
        return new GameState(this, username, clientTurnStateIndex);
    }

    /**
     * The two lists are parallel by index; a size mismatch throws before anything changes. Each
     * replacement becomes an AiSimpleNeutral that records the departed human, and the latest turn
     * state swaps the users. The honorable-defeat flag is true only when that list is non-null and
     * holds the departing username.
     */
    public void userLeave(List<String> currentUsernames, List<String> replacementUsernames, List<String> honorableDefeatUsernames) throws LandruleException {
        if (currentUsernames.size() != replacementUsernames.size()) {
            throw new LandruleException("List sizes for AI replacement are not equal: (" + currentUsernames.size() + ", " + replacementUsernames.size() + ").");
        }

        for (int i = 0; i < replacementUsernames.size(); i++) {
            // A replacement name already present as an AI key throws, and replacements made for
            // earlier indexes stay applied.
            if (mAi.containsKey(replacementUsernames.get(i))) {
                throw new LandruleException("Cannot make player [" + currentUsernames.get(i) + "] an AI player, they already appear as an AI player.");
            }

            Ai ai = new AiSimpleNeutral(replacementUsernames.get(i));
            ai.setReplacedHumanUsername(currentUsernames.get(i));
            mAi.put(replacementUsernames.get(i), ai);

            getMostRecentTurnState().userLeave(currentUsernames.get(i), replacementUsernames.get(i), honorableDefeatUsernames != null && honorableDefeatUsernames.contains(currentUsernames.get(i)));
        }
    }
}
