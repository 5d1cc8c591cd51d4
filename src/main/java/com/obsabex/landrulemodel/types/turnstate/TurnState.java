/*
 * Holds the shared snapshot of one game turn: user states in insertion order, territory states,
 * the usernames the turn waits on, dropped ("borged") and quit users, two round counters, a turn
 * index and a creation time. Concrete subclasses add their own data and answer getDecisionMatches,
 * while this base class carries the copying, JSON round trip, text dumps and seat-order queries.
 * The two factory methods rebuild the matching subclass from an existing instance or from JSON
 * whose "type" was written by toJson, so a copied or reloaded state keeps its runtime class.
 * userLeave rewrites one user's name across user states, the waiting list and territory states
 * together.
 */
package com.obsabex.landrulemodel.types.turnstate;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.CardBattle;
import com.obsabex.landrulemodel.types.Continent;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;
import com.obsabex.landrulemodel.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

/**
 * Subclasses must provide a copy constructor and a JsonObject constructor, because both factory
 * methods call them directly.
 */
public abstract class TurnState {

    /**
     * Each concrete turn state decides here whether a given decision fits it.
     */
    abstract public boolean getDecisionMatches(TurnStateDecision d);

    public String getType() {
        // The simple class name is the "type" key that toJson writes and that factory(JsonObject)
        // matches against.
        return Util.getClassSimpleName(this);
    }

    /**
     * Copied and serialized as-is; only the setter changes it after construction.
     */
    private long mTurnStateIndex;

    /**
     * Stored, copied and serialized here; its meaning is set by the code that calls
     * setRoundCounter.
     */
    private long mRoundCounter;
    private long mRoundCounterUser;
    /**
     * Users this state waits on, as getIsWaitingOnUser shows; kept apart from mUserStates, which
     * lists every player.
     */
    private List<String> mUsernames;
    /**
     * A LinkedHashMap keyed by username, so iteration follows insertion order;
     * getTurnIndexForUsername, getLivePlayerAfter and getIsEndPlayerInRound read that order as the
     * seat order.
     */
    private Map<String, UserState> mUserStates;
    private TerritoryStates mTerritoryStates;
    /**
     * Filled by userLeave and written to JSON under the key "dropped".
     */
    private List<String> mBorgedUsers;
    /**
     * Milliseconds since the epoch; the default constructor takes the clock, while the copy and
     * JSON constructors keep the stored value.
     */
    private long mTime;
    /**
     * Written to JSON under "quit"; userLeave adds to it only when wrongPassword is true.
     */
    private List<String> mQuitUsers;

    public TurnState() {
        mUsernames = new ArrayList<String>();
        mUserStates = new LinkedHashMap<String, UserState>();
        mTerritoryStates = new TerritoryStates();
        mBorgedUsers = new ArrayList<String>();
        // Stamped once at creation, so a fresh state records when it was made, not when it was
        // saved.
        mTime = System.currentTimeMillis();
        mQuitUsers = new ArrayList<String>();
    }

    public TurnState(SellaVex board) {
        this();
        // Replaces the empty TerritoryStates set by this() with one built from the board.
        mTerritoryStates = new TerritoryStates(board);
    }

    /**
     * Builds new lists and maps so later edits to this copy do not touch the source's collections;
     * each UserState and the TerritoryStates are rebuilt through their own copy constructors.
     */
    public TurnState(TurnState turnState) {
        this.mTurnStateIndex = turnState.getTurnStateIndex();
        this.mRoundCounter = turnState.getRoundCounter();
        this.mRoundCounterUser = turnState.getRoundCounterUser();
        this.mTime = turnState.getTime();
        this.mUsernames = new ArrayList<String>();
        for (String string : turnState.getUsernames()) {
            this.mUsernames.add(string);
        }
        this.mUserStates = new LinkedHashMap<String, UserState>();
        for (Map.Entry<String, UserState> userState : turnState.getUserStates().entrySet()) {
            // Keys the copy by each UserState's own username rather than the source map key, so
            // the two must agree for lookups to match.
            this.mUserStates.put(
                    userState.getValue().getUsername(),
                    new UserState(userState.getValue())
            );
        }
        this.mBorgedUsers = new ArrayList<String>();
        for (String string : turnState.getBorgedUsers()) {
            this.mBorgedUsers.add(string);
        }
        this.mQuitUsers = new ArrayList<String>();
        for (String string : turnState.getQuitUsers()) {
            this.mQuitUsers.add(string);
        }
        this.mTerritoryStates = new TerritoryStates(turnState.getTerritoryStates());
    }

    /**
     * Dispatches to each subclass's copy constructor so the copy has the same runtime class as the
     * input. The first instanceof that matches wins, so a subclass must be tested before any class
     * it extends; a class not listed raises IllegalArgumentException.
     */
    public static TurnState factory(TurnState turnState) {
        if      (turnState instanceof TurnStatePlaceUnitsGameStart)      return new TurnStatePlaceUnitsGameStart      ((TurnStatePlaceUnitsGameStart)      turnState);
        else if (turnState instanceof TurnStateTurnInCardsOption)        return new TurnStateTurnInCardsOption        ((TurnStateTurnInCardsOption)        turnState);
        else if (turnState instanceof TurnStatePlaceUnits)               return new TurnStatePlaceUnits               ((TurnStatePlaceUnits)               turnState);
        else if (turnState instanceof TurnStateAttack)                   return new TurnStateAttack                   ((TurnStateAttack)                   turnState);
        else if (turnState instanceof TurnStateAttackVictoryLeaveBehind) return new TurnStateAttackVictoryLeaveBehind ((TurnStateAttackVictoryLeaveBehind) turnState);
        else if (turnState instanceof TurnStateMove)                     return new TurnStateMove                     ((TurnStateMove)                     turnState);
        else if (turnState instanceof TurnStateGameOver)                 return new TurnStateGameOver                 ((TurnStateGameOver)                 turnState);
        else throw new IllegalArgumentException("Unknown turnstate enountered.");
    }

    // Returns null for an unknown "type".
    public static TurnState factory(JsonObject json) throws JsonException {
        // The "type" value is the simple class name that toJson stored through getType.
        String type = json.getString("type");
        if      (Util.isSameClassSimpleName(type, TurnStatePlaceUnitsGameStart.class))      return new TurnStatePlaceUnitsGameStart      (json);
        else if (Util.isSameClassSimpleName(type, TurnStateTurnInCardsOption.class))        return new TurnStateTurnInCardsOption        (json);
        else if (Util.isSameClassSimpleName(type, TurnStatePlaceUnits.class))               return new TurnStatePlaceUnits               (json);
        else if (Util.isSameClassSimpleName(type, TurnStateAttack.class))                   return new TurnStateAttack                   (json);
        else if (Util.isSameClassSimpleName(type, TurnStateAttackVictoryLeaveBehind.class)) return new TurnStateAttackVictoryLeaveBehind (json);
        else if (Util.isSameClassSimpleName(type, TurnStateMove.class))                     return new TurnStateMove                     (json);
        else if (Util.isSameClassSimpleName(type, TurnStateGameOver.class))                 return new TurnStateGameOver                 (json);
        return null;
    }

    /**
     * Reads the fields written by toJson; "dropped" and "quit" are optional and give empty lists
     * when absent, while toJson always writes both so a round trip keeps them.
     */
    public TurnState(JsonObject json) throws JsonException {
        this.mTurnStateIndex = json.getLong("turn-state-index");
        this.mRoundCounter = json.getLong("round-counter");
        this.mRoundCounterUser = json.getLong("round-counter-user");
        this.mTime = json.getLong("time");
        this.mUsernames = new ArrayList<String>();
        JsonArray usernames = json.getJsonArray("usernames");
        for (int i = 0; i < usernames.length(); ++i) {
            this.mUsernames.add(usernames.getString(i));
        }
        this.mUserStates = new LinkedHashMap<String, UserState>();
        JsonArray userStates = json.getJsonArray("user-states");
        for (int i = 0; i < userStates.length(); ++ i) {
            UserState userState = new UserState(userStates.getJsonObject(i));
            // A later entry with the same username replaces an earlier one, and the map keeps the
            // position of the first insertion.
            this.mUserStates.put(userState.getUsername(), userState);
        }
        this.mBorgedUsers = new ArrayList<String>();
        if (json.has("dropped")) {
            JsonArray borgedUsers = json.getJsonArray("dropped");
            for (int i = 0; i < borgedUsers.length(); ++i) {
                this.mBorgedUsers.add(borgedUsers.getString(i));
            }
        }
        this.mQuitUsers = new ArrayList<String>();
        if (json.has("quit")) {
            JsonArray quitUsers = json.getJsonArray("quit");
            for (int i = 0; i < quitUsers.length(); ++i) {
                this.mQuitUsers.add(quitUsers.getString(i));
            }
        }
        this.mTerritoryStates = new TerritoryStates(json.getJsonObject("territory-states"));
    }

    /**
     * Writes user states in map order, so reading the JSON back restores the same seat order.
     */
    public JsonObject toJson() throws JsonException {
        JsonArray userStates = new JsonArray();
        for (Map.Entry<String, UserState> userState : this.mUserStates.entrySet()) {
            userStates.put(userState.getValue().toJson());
        }
        JsonArray usernames = new JsonArray();
        for (String s : this.mUsernames) {
            usernames.put(s);
        }
        JsonArray borgedUsers = new JsonArray();
        for (String s : this.mBorgedUsers) {
            borgedUsers.put(s);
        }
        JsonArray quitUsers = new JsonArray();
        for (String s : this.mQuitUsers) {
            quitUsers.put(s);
        }
        JsonObject json = new JsonObject();
        json.put("type", getType());
        json.put("turn-state-index", mTurnStateIndex);
        json.put("round-counter", mRoundCounter);
        json.put("round-counter-user", mRoundCounterUser);
        json.put("time", mTime);
        json.put("usernames", usernames);
        json.put("user-states", userStates);
        json.put("territory-states", mTerritoryStates.toJson());
        json.put("dropped", borgedUsers);
        json.put("quit", quitUsers);
        return json;
    }

    // Marks the cards of every user other than the given one with type 3.
    public void filter(String username) {
        for (Map.Entry<String, UserState> userState : mUserStates.entrySet()) {
            // A null username matches no entry, so every user's cards get type 3.
            if (username != null && username.equals(userState.getKey())) {
                continue;
            }
            // Changes the CardBattle objects held in this state in place, so this is usually done
            // on a copy made through factory(TurnState).
            for (CardBattle card : userState.getValue().getCards()) {
                card.setType(3);
            }
        }
    }

    /**
     * Clears then copies, so this list object stays the same while its contents are replaced.
     */
    public void setUsernames(List<String> usernames) {
        this.mUsernames.clear();
        for (String s : usernames) {
            this.mUsernames.add(s);
        }
    }

    public void setUsernames(String ... usernames) {
        this.mUsernames.clear();
        for (int i = 0; i < usernames.length; ++i) {
            this.mUsernames.add(usernames[i]);
        }
    }

    @Override
    public String toString() {
        // An empty prefix turns into the two-space default in the overload below.
        return toString("", false);
    }
    public String toString(String tabs, boolean abbreviateTerritoryStates) {

        // Null or empty indentation falls back to two spaces, so every line gets some prefix.
        if (tabs == null || tabs.length() == 0) tabs = "  ";

        StringBuilder string = new StringBuilder();
        string.append(tabs);
        string.append("TurnState: ");
        string.append(this.getType());
        string.append("\n");
        string.append(tabs);
        string.append("  ");
        string.append("Round index:         ");
        string.append(this.mRoundCounter);
        string.append("\n");
        string.append(tabs);
        string.append("  ");
        string.append("Turn index:          ");
        string.append(this.mTurnStateIndex);
        string.append("\n");
        string.append(tabs);
        string.append("  ");
        string.append("Usernames:           ");
        string.append(toStringUsernames());
        string.append("\n");
        string.append(tabs);
        string.append("  ");
        string.append("Timestamp:           ");
        string.append(this.mTime);
        string.append("\n");
        string.append(tabs);
        string.append("  ");
        string.append("User States:\n");
        for (Map.Entry<String, UserState> userState : this.mUserStates.entrySet()) {
            // Each user state is indented two levels deeper than the header lines.
            string.append(userState.getValue().toString(tabs + "    "));
        }
        // The dropped-users block only appears when at least one user has been borged.
        if (mBorgedUsers.size() > 0) {
            string.append(tabs);
            string.append(tabs);
            string.append("Dropped Users:\n");
            for (int i = 0; i < mBorgedUsers.size(); ++i) {
                string.append("  ");
                string.append(mBorgedUsers.get(i));
                if (i < mBorgedUsers.size() - 1)
                    string.append(", ");
            }
            string.append("\n");
        }
        string.append(tabs);
        string.append(tabs);
        string.append("Territory States:\n");
        // With abbreviation on, only the header and " (abbreviated)" are printed instead of the
        // full territory dump.
        if (!abbreviateTerritoryStates) {
            string.append(tabs);
            string.append(tabs);
            string.append(tabs);
            string.append(this.mTerritoryStates.toString());
            string.append("\n");
        } else {
            string.append(" (abbreviated)\n");
        }
        return string.toString();

    }

    /**
     * Joins with ", " and then cuts the two trailing characters; for ["a", "b"] the builder holds
     * "a, b, " and becomes "a, b", while an empty list gives "".
     */
    public String toStringUsernames() {
        StringBuilder string = new StringBuilder();
        for (String number : mUsernames) {
            string.append(number);
            string.append(", ");
        }
        if (string.length() > 0) {
            string.delete(string.length() - 2, string.length());
        }
        return string.toString();
    }

    /**
     * Territory data is not written here whatever includeTerritories holds; the output is the
     * header list, the user states inside a dl element, and the dropped users if any.
     */
    public String toStringHtml(boolean includeTerritories) {
        StringBuilder string = new StringBuilder();
        string.append("<span>");
        string.append("TurnState: ");
        string.append(this.getType());
        string.append("</span>");
        string.append("<ul>");
        string.append("<li>");
        string.append("Round index: ");
        string.append(this.mRoundCounter);
        string.append("</li>");
        string.append("<li>");
        string.append("  ");
        string.append("Turn index:          ");
        string.append(this.mTurnStateIndex);
        string.append("</li>");
        string.append("<li>");
        string.append("  ");
        string.append("Usernames:           ");
        string.append(toStringUsernames());
        string.append("</li>");
        string.append("<li>");
        string.append("  ");
        string.append("Timestamp:           ");
        string.append(this.mTime);
        string.append("</li>");
        string.append("</ul>");
        string.append("<span>");
        string.append("User States:");
        string.append("</span>");
        string.append("<dl>");
        for (Map.Entry<String, UserState> userState : this.mUserStates.entrySet()) {
            // Each UserState supplies its own HTML fragment to sit inside the dl element.
            string.append(userState.getValue().toStringHtml());
        }
        string.append("</dl>");
        if (mBorgedUsers.size() > 0) {
            string.append("<span>");
            string.append("Dropped Users: ");
            for (int i = 0; i < mBorgedUsers.size(); ++i) {
                string.append(mBorgedUsers.get(i));
                if (i < mBorgedUsers.size() - 1)
                    string.append(", ");
            }
            string.append("</span>");
        }
        return string.toString();

    }

    /**
     * Clears and refills the existing list, so references returned earlier by getBorgedUsers see
     * the new contents.
     */
    public void setBorgedUsers(List<String> borgedUsers) {
        this.mBorgedUsers.clear();
        for (String s : borgedUsers) this.mBorgedUsers.add(s);
    }

    public void setQuitUsers(List<String> quitUsers) {
        this.mQuitUsers.clear();
        for (String s : quitUsers) this.mQuitUsers.add(s);
    }

    public void setRoundCounter(long roundCounter) {
        this.mRoundCounter = roundCounter;
    }

    public void setRoundCounterUser(long roundCounterUser) {
        this.mRoundCounterUser = roundCounterUser;
    }

    public void setTurnStateIndex(long turnStateIndex) {
        this.mTurnStateIndex = turnStateIndex;
    }

    /**
     * Replaces a human user with the given non-human name in all places that hold usernames, marks
     * the state as AI and remembers the human name on it. Throws LandruleException when the user
     * is not in mUserStates, before anything has changed.
     */
    public void userLeave(String username, String nonHumanUsername, boolean wrongPassword) throws LandruleException {
        if (!this.mUserStates.containsKey(username)) {
            throw new LandruleException("Error removing user [" + username + "] from game, they are not already part of the game.");
        }

        // Replace the user in Usernames and UserStates.
        List<UserState> newList = new ArrayList<UserState>();
        for (Map.Entry<String, UserState> userState : mUserStates.entrySet()) {
            if (userState.getKey().equals(username)) {
                userState.getValue().setUsername(nonHumanUsername);
                userState.getValue().setUsernameHumanIfBorged(username);
                // From here on getHumanPlayers and getHumanPlayersAlive leave this user out.
                userState.getValue().setAi(true);
            }
            newList.add(userState.getValue());
        }
        this.mUserStates.clear();
        for (UserState userState : newList) {
            this.mUserStates.put(userState.getUsername(), userState);
        }

        int len = mUsernames.size();
        // Every matching entry in the waiting list is renamed, so a user who was being waited on
        // is now waited on under the non-human name.
        for (int i = 0; i < len; ++i) {
            if (mUsernames.get(i).equals(username)) {
                mUsernames.set(i, nonHumanUsername);
            }
        }

        // Replace the user in TerritoryStates.
        mTerritoryStates.userLeave(username, nonHumanUsername);

        // Add the user to the borged users list.
        mBorgedUsers.add(username);

        // Add the user to the quit users list (if quit).
        if (wrongPassword) {
            mQuitUsers.add(username);
        }
    }

    /**
     * A new list in map insertion order; the UserState objects in it are the live ones.
     */
    public List<UserState> getUserStatesAsList() {
        List<UserState> list = new ArrayList<UserState>();
        for (Map.Entry<String, UserState> userState : this.mUserStates.entrySet()) {
            list.add(userState.getValue());
        }
        return list;
    }

    public TerritoryStates getTerritoryStates() {
        // Returns the field itself, so changes made by the caller change this state.
        return mTerritoryStates;
    }

    /**
     * The live list, which setBorgedUsers and userLeave change in place.
     */
    public List<String> getBorgedUsers() {
        return mBorgedUsers;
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

    public List<String> getQuitUsers() {
        return mQuitUsers;
    }

    /**
     * Picks users whose AI flag is false, in seat order, whether or not they are alive.
     */
    public List<String> getHumanPlayers() {
        List<String> usernames = new ArrayList<String>();
        for (Map.Entry<String,UserState> userState : mUserStates.entrySet()) {
            if (userState.getValue().getAi() == false) {
                usernames.add(userState.getValue().getUsername());
            }
        }
        return usernames;
    }

    /**
     * True only for users in the waiting list, not for every player.
     */
    public boolean getIsWaitingOnUser(String username) {
        return mUsernames.contains(username);
    }

    public long getTime() {
        return mTime;
    }

    public List<String> getUsernames() {
        // The live list; the copy constructor and setUsernames copy from it.
        return mUsernames;
    }

    public List<String> getHumanPlayersAlive() {
        List<String> usernames = new ArrayList<String>();
        for (Map.Entry<String,UserState> userState : mUserStates.entrySet()) {
            if (userState.getValue().getAi() == false && userState.getValue().getAlive()) {
                usernames.add(userState.getValue().getUsername());
            }
        }
        return usernames;
    }

    /**
     * Checks the waiting list first, then reads the AI flag from mUserStates, so every waiting
     * username needs a user state.
     */
    public boolean getTurnStateForTargetUsernameAndNotAi(String username) {
        if (getUsernames().contains(username)) {
            return getUserStates().get(username).getAi() == false;
        }
        return false;
    }

    /**
     * Gives the seat position in map order, or -1 when no user state has that name.
     */
    public int getTurnIndexForUsername(String username) {
        List<UserState> orderedUserStates = getUserStatesAsList();
        for (int i = 0; i < orderedUserStates.size(); ++i) {
            if (orderedUserStates.get(i).getUsername().equals(username)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches forward from the user's seat for the next live player, then wraps to the start.
     * With seats A, B, C and C dead, asking after B skips C and returns A. Returns null when the
     * name is not found or no other player is alive.
     */
    public String getLivePlayerAfter(String username) {
        List<UserState> orderedUserStates = getUserStatesAsList();
        int player = -1;
        for (int i = 0; i < orderedUserStates.size(); ++i) {
            if (orderedUserStates.get(i).getUsername().equals(username)) {
                player = i;
            }
            else if (player > -1 && i > player && orderedUserStates.get(i).getAlive()) {
                return orderedUserStates.get(i).getUsername();
            }
        }

        // Wrap-around pass; when player is -1 this loop does not run, so an unknown name gives
        // null.
        for (int i = 0; i < player; ++i) {
            if (orderedUserStates.get(i).getAlive()) {
                return orderedUserStates.get(i).getUsername();
            }
        }
        return null;
    }

    public void moveUnits(SellaVex board, String src, String dst, int unitCount) {
        // Delegates to TerritoryStates, which works out the move using the board.
        mTerritoryStates.moveUnits(board, src, dst, unitCount);
    }

    /**
     * A decision type whose getType returns a fixed string rather than the class simple name; the
     * copy constructor keeps nothing from its argument.
     */
    public static class IdleOnDeath extends TurnStateDecision {

        @Override
        public String getType() {
            return "IdleOnDeath";
        }

        public IdleOnDeath() {
        }

        public IdleOnDeath(IdleOnDeath decision) {
            super();
        }

        public IdleOnDeath(JsonObject json) {
            super(json);
        }

        @Override
        public JsonObject toJson() throws JsonException {
            return super.toJson();
        }
    }

    public void setTerritoryStates(TerritoryStates territoryStates) {
        // Stores a copy, so later changes to the argument do not reach this state.
        this.mTerritoryStates = new TerritoryStates(territoryStates);
    }

    /**
     * Counts live players in the user states, AI users included.
     */
    public int getNumLivePlayers() {
        int result = 0;
        for (Map.Entry<String,UserState> userState : mUserStates.entrySet()) {
            if (userState.getValue().getAlive()) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Matches on the team number held by each UserState and returns usernames in seat order.
     */
    public List<String> getUsersOnTeam(int team) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, UserState> userState : mUserStates.entrySet()) {
            if (userState.getValue().getTeam() == team) {
                result.add(userState.getValue().getUsername());
            }
        }
        return result;
    }

    /**
     * Returns only live users other than the given one; a null username excludes nobody.
     */
    public List<String> getUsernamesExcluding(String username) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, UserState> userState : getUserStates().entrySet()) {
            if (userState.getValue().getAlive() && !userState.getValue().getUsername().equals(username)) {
                result.add(userState.getValue().getUsername());
            }
        }
        return result;
    }

    public Map<String, UserState> getUserStates() {
        return mUserStates;
    }

    /**
     * Unlike the copy constructor, this keys entries by the given map's keys, and builds a new
     * UserState for each value.
     */
    public void setUserStates(Map<String, UserState> userStates) {
        this.mUserStates.clear();
        for(Map.Entry<String, UserState> userState : userStates.entrySet()) {
            this.mUserStates.put(userState.getKey(), new UserState(userState.getValue()));
        }
    }

    public int getNumTerritoriesForPlayer(String username) {
        return mTerritoryStates.getNumTerritoriesForPlayer(username);
    }

    public int getNumUnitsAtTerritory(SellaVex board, String territoryLabel) {
        return mTerritoryStates.getNumUnitsAtTerritory(board, territoryLabel);
    }

    public String getOwner(SellaVex board, String territoryLabel) {
        return mTerritoryStates.getOwner(board, territoryLabel);
    }

    public int getNumUnitsForPlayer(String username) {
        return mTerritoryStates.getNumUnitsForPlayer(username);
    }

    /**
     * Returns 0 when no user state exists for the name.
     */
    public int getUserColor(String username) {
        if (mUserStates != null) {
            UserState userState = mUserStates.get(username);
            if (userState != null) {
                return userState.getColor();
            }
        }
        return 0;

    }

    /**
     * The TerritoryStates call takes the territory label before the username, the reverse of this
     * method's parameter order.
     */
    public void setTerritoryOwnerAndUnitCount(
            SellaVex board,
            String username,
            String territoryLabel,
            int count) {

        mTerritoryStates.setTerritoryOwnerAndUnitCount(board, territoryLabel, username, count);
    }

    public List<Continent.ContinentDescriptor> getContinentsOwnedBy(SellaVex board, String username) {
        return mTerritoryStates.getContinentsOwnedBy(board, username);
    }

    public float getPercentageContinentOwnedBy(SellaVex board, Continent continent, String username) {
        return mTerritoryStates.getPercentageContinentOwnedBy(board, continent, username);
    }

    /**
     * True when no live player sits after the given user in seat order. With seats A, B, C and C
     * dead, B gives true and A gives false. If the name is not found the scan starts at seat 0, so
     * the result is true only when nobody is alive.
     */
    public boolean getIsEndPlayerInRound(String username) {
        List<UserState> userStates = getUserStatesAsList();
        int player = -1;
        for (int i = 0; i < userStates.size(); ++i) {
            if (userStates.get(i).getUsername().equals(username)) {
                player = i;
                break;
            }
        }
        for (int i = player + 1; i < userStates.size(); ++i) {
            if (userStates.get(i).getAlive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The count comes from TerritoryStates.getNumEnemyUnitsNeighbors, which leaves out territories
     * in skipTerritories.
     */
    public int getEnemyNeighborCount(SellaVex board, String username, String territory, Set<String> skipTerritories) {
        return mTerritoryStates.getNumEnemyUnitsNeighbors(board, username, territory, skipTerritories);
    }

    public boolean getAreNeighborsFriendly(SellaVex board, String username, String territory, Set<String> skipTerritories) {
        return mTerritoryStates.getAreNeighborsFriendly(board, username, territory, skipTerritories);
    }
}
