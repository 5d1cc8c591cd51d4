/*
 * Holds a game's identity, its ordered list of turn states and its per-user stats, and converts
 * them to and from JSON. One copy constructor duplicates everything through TurnState.factory and
 * a new GameStats. A second copy constructor builds a per-user view: it keeps only turn states
 * from a given index onward and filters each copy for that username. Before toJson writes stats,
 * it first removes the stats of users who are marked as borged in the latest turn state, so
 * serializing changes the stats object it holds.
 */
package com.obsabex.landrulemodel.types;

import com.obsabex.landrulemodel.types.turnstate.TurnState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class GameState {
  protected String mGameId;
  protected String mGameName;
  protected String mMapName;
  protected List<TurnState> mTurnStates;
  private boolean mIsAiOnlyGame;

  private GameStats mGameStats;

  /**
   * Deep copy: each turn state is rebuilt through TurnState.factory and the stats are copied entry
   * by entry, so changing the copy leaves the source unchanged.
   */
  public GameState(GameState gameState) {
    mGameId = gameState.getGameId();
    mGameName = gameState.getGameName();
    mMapName = gameState.getMapName();
    mTurnStates = new ArrayList<TurnState>();
    for (TurnState otherTurnState : gameState.getTurnStates()) {
      mTurnStates.add(TurnState.factory(otherTurnState));
    }
    mIsAiOnlyGame = gameState.isAiOnlyGame();
    mGameStats = new GameStats(gameState.getGameStats());
  }

  /**
   * The turn states are copied and filtered, but the stats object is shared with the source, so
   * changes to stats through either object, including the pruning in toJson, are seen by both.
   */
  public GameState(GameState gameState, String filteredUsername, long firstTurnStateIndex) {
    mGameId = gameState.getGameId();
    mGameName = gameState.getGameName();
    mMapName = gameState.getMapName();
    mTurnStates = new ArrayList<TurnState>();
    for (TurnState otherTurnState : gameState.getTurnStates()) {
      // Keeps each state whose index is at or past firstTurnStateIndex; for example, with indices
      // 3, 4 and 5 and a first index of 4, the copies of 4 and 5 remain.
      if (otherTurnState.getTurnStateIndex() >= firstTurnStateIndex) {
        TurnState copyTurnState = TurnState.factory(otherTurnState);
        copyTurnState.filter(filteredUsername);
        mTurnStates.add(copyTurnState);
      }
    }
    // Keeps the view from ever being empty. If nothing qualifies, the latest state is copied
    // and filtered. This needs the source to have at least one turn state.
    if (mTurnStates.size() == 0) {
      TurnState latestTurnState = TurnState.factory(gameState.getMostRecentTurnState());
      latestTurnState.filter(filteredUsername);
      mTurnStates.add(latestTurnState);
    }
    mIsAiOnlyGame = gameState.isAiOnlyGame();
    mGameStats = gameState.getGameStats();
  }

  /**
   * The "turn-states" array is required, while "is-ai-only-game" and "game-stats" may be missing;
   * GameStats turns a missing object into empty stats.
   */
  public GameState(JsonObject json) throws JsonException {
    mGameId = json.getString("game-id");
    mGameName = json.getString("game-name");
    mMapName = json.getString("map-name");
    mTurnStates = new ArrayList<TurnState>();
    JsonArray arrayTurnStates = json.getJsonArray("turn-states");
    for (int i = 0; i < arrayTurnStates.length(); i++) {
      mTurnStates.add(TurnState.factory(arrayTurnStates.getJsonObject(i)));
    }
    mIsAiOnlyGame = json.optBoolean("is-ai-only-game");

    mGameStats = new GameStats(json.optJsonObject("game-stats"));
  }

  public GameState(String gameId, String gameName, String mapName) {
    mGameId = gameId;
    mGameName = gameName;
    mMapName = mapName;
    mTurnStates = new ArrayList<TurnState>();
    mGameStats = new GameStats();
  }

  public JsonObject toJson() throws JsonException {
    JsonArray arrayTurnStates = new JsonArray();
    for (TurnState turnState : mTurnStates) {
      arrayTurnStates.put(turnState.toJson());
    }

    JsonObject json = new JsonObject();
    json.put("game-id", mGameId);
    json.put("game-name", mGameName);
    json.put("map-name", mMapName);
    json.put("turn-states", arrayTurnStates);
    // Written only when true, which the reader accepts because it uses optBoolean for this key.
    if (mIsAiOnlyGame) {
      json.put("is-ai-only-game", mIsAiOnlyGame);
    }

    if (mGameStats != null) {
      pruneBorgedAisFromGameStats();
      json.put("game-stats", mGameStats.toJson());
    }

    return json;
  }

  @Override
  public String toString() {
    return toString(false);
  }

  public String toString(boolean printUserData) {
    StringBuilder sb = new StringBuilder();
    sb.append("GameState:\n");
    sb.append("  Game ID:   ");
    sb.append(mGameId);
    sb.append("\n");
    sb.append("  Game Name: ");
    sb.append(mGameName);
    sb.append("\n");
    sb.append("  Map Name:  ");
    sb.append(mMapName);
    sb.append("\n");
    sb.append("  Turn States(" + mTurnStates.size() + "):\n");
    for (TurnState ts : mTurnStates) {
      sb.append(ts.toString("  ", printUserData));
      sb.append("\n");
    }
    return sb.toString();
  }

  private void pruneBorgedAisFromGameStats() {
    // Drop the stats of every user in the latest turn state that has a borged human username set
    if (mTurnStates != null && mTurnStates.size() > 0) {
      TurnState ts = mTurnStates.get(mTurnStates.size()-1);

      for (Map.Entry<String, UserState> entry : ts.getUserStates().entrySet()) {
        if (entry.getValue().getUsernameHumanIfBorged() != null && entry.getValue().getUsernameHumanIfBorged().length() > 0) {
          mGameStats.removeStatsForUser(entry.getValue().getUsername());
        }
      }
    }
  }

  /**
   * Walks back from the second-to-last state to the newest one listing the user, and returns the
   * index of the state after it. With indices 10, 11 and 12 and the user in 11, it returns 12. It
   * returns 0 when there are fewer than two states or the user is not found.
   */
  public long getFirstUnseenTurnStateForUser(String username) {
    for (int i = mTurnStates.size()-2; i > -1; i--) {
      if (mTurnStates.get(i).getUsernames().contains(username)) {
        return mTurnStates.get(i+1).getTurnStateIndex();
      }
    }
    return 0;
  }

  public String getGameId() {
    return mGameId;
  }

  public String getGameName() {
    return mGameName;
  }

  public GameStats getGameStats() {
    return mGameStats;
  }

  public String getMapName() {
    return mMapName;
  }

  /**
   * Returns null for a game with no turn states, instead of throwing.
   */
  public TurnState getMostRecentTurnState() {
    if (mTurnStates.size() > 0) {
      return mTurnStates.get(mTurnStates.size()-1);
    }
    return null;
  }

  public List<TurnState> getTurnStates() {
    return mTurnStates;
  }

  public boolean isAiOnlyGame() {
    return mIsAiOnlyGame;
  }

  protected void setIsAiOnlyGame(boolean v) {
    mIsAiOnlyGame = v;
  }
}
