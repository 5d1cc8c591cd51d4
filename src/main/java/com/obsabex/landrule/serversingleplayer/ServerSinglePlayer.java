/*
 * Runs single-player games on the device by driving one MasterCore and saving its JSON form as one
 * row per game id in DatabaseGameStates. A game is loaded either by hostGame, which builds the
 * player lists, hosts the game in the core and inserts the first row, or by restore, which reads
 * the saved JSON back into the core together with the map. Turn decisions, refreshes, saves and
 * unseen-state lookups then run under the mGuard lock. Decisions also write the state back unless
 * the Config flag leaves saving to persistToDatabase. disconnect belongs last, since it closes and
 * drops the database handle.
 */
package com.obsabex.landrule.serversingleplayer;

import android.content.Context;
import android.database.Cursor;

import com.obsabex.landrule.Config;
import com.obsabex.landrule.ui.SellaVexInterpreter;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrulemodel.game.MasterCore;
import com.obsabex.landrulemodel.json.JSONException;
import com.obsabex.landrulemodel.json.JSONObject;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Single-player game server. Game states are persisted in the database.
 */
public class ServerSinglePlayer {
  private static final String TAG = "ServerSinglePlayer";
  
  /**
   * Distinguish single-player games from networked games via game id prefix.
   */
  private static final String TAG_SINGLE_PLAYER_GAME = "spg";
  
  /**
   * Holds the one current game; hostGame or restore fills it, and getGameId reads the id back from
   * it.
   */
  private MasterCore mCore = new MasterCore();
  
  private DatabaseGameStates mDb;
  
  /**
   * Lock object shared by the synchronized blocks below, so only one of them works on mCore at a
   * time.
   */
  private Object mGuard;
  
  public ServerSinglePlayer(Context context) {
    this.mDb = new DatabaseGameStates(context);
    this.mGuard = new Object();
  }
  
  public void restore(Context context, String gameId, String mapName) throws Exception {
    Cursor c = mDb.getGameState(gameId);
    String gameStateAsJson = null;
    // Only the first matching row is read, and IDX_GAME_STATE selects the serialized state column.
    if(c.moveToFirst()) {
      gameStateAsJson = c.getString(TableGameStates.IDX_GAME_STATE);
    }
    // Closing the cursor here, before the map interpreter is built, means it is already closed if
    // that constructor throws.
    c.close();
    
    // Throws exceptions:
    SellaVexInterpreter mapInterpreter = new SellaVexInterpreter(context, mapName, false);
    
    if (gameStateAsJson != null) {
      mCore.restore(gameStateAsJson, mapInterpreter.getSellaVex());
    } else {
      // A missing row is reported only after the map has loaded, so a bad map name throws first.
      throw new Exception("Error fetching game state[" + gameId + "] from disk.");
    }
  }
  
  /**
   * Use this to properly clean up this object.
   */
  public void disconnect() {
    // The null check makes a second call do nothing instead of closing the database again.
    if (this.mDb != null) {
      mDb.close();
      mDb = null;
    }
  }
  
  public JSONObject toJson() throws JSONException {
    return mCore.toJson();
  }
  
  /**
   * @param randomizePlayerOrder If TRUE, reassign userIndex's randomly to the player list.
   */
  public void hostGame(Context context, String mapName, List<String> userNamesHuman, List<Integer> userColorsHuman,
      List<String> userNamesAi, List<Integer> userColorsAi, int aiDifficulty, boolean randomizePlayerOrder) throws Exception {
    Log.v(TAG, "Trying to host game (" + mapName + ", " + userNamesHuman.size() + ", " + userNamesAi.size() + ", " + aiDifficulty);
    
    // Throws exceptions:
    String gameIdAssigned = generateNewGameId();
    SellaVexInterpreter mapInterpreter = new SellaVexInterpreter(context, mapName, false);
    
    // Each entry keeps a name and its color together as strings, so shuffling moves them as pairs;
    // humans come before AI when unshuffled, e.g. humans [A] and AI [B, C] give A, B, C.
    List<String[]> shuffler = new ArrayList<String[]>();
    for (int i = 0; i < userNamesHuman.size(); ++i) {
      shuffler.add(new String[] {userNamesHuman.get(i), String.valueOf(userColorsHuman.get(i))});
    }
    for (int i = 0; i < userNamesAi.size(); ++i) {
      shuffler.add(new String[] {userNamesAi.get(i), String.valueOf(userColorsAi.get(i))});
    }
    if (randomizePlayerOrder) {
      Collections.shuffle(shuffler);
    }
    List<String> userNames = new ArrayList<String>();
    List<Integer> userColors = new ArrayList<Integer>();
    List<Integer> userTeams = new ArrayList<Integer>();
    for (int i = 0; i < shuffler.size(); ++i) {
      userNames.add(shuffler.get(i)[0]);
      userColors.add(Integer.parseInt(shuffler.get(i)[1]));
      // Every player gets its own team equal to its position, so three players get teams 0, 1 and
      // 2.
      userTeams.add(i);
    }
    
    // The AI names are also passed separately, in their original order, alongside the combined
    // list.
    mCore.hostGame(gameIdAssigned, "gameName", mapName, userNames, userColors, userTeams, userNamesAi, aiDifficulty, mapInterpreter.getSellaVex(), false);
    
    // The initial state becomes the row that later saves update by game id.
    this.mDb.insertGame(gameIdAssigned, mCore.toJson().toString());
  }
  
  public String getGameId() {
    return mCore.getGameId();
  }
  
  /**
   * Receives a decision from a human player.
   */
  public GameState receiveTurnStateDecisionHuman(String username, TurnStateDecision decision, long currentClientTurnStateIndex) throws Exception {
    synchronized(mGuard) {
      GameState gameState = mCore.receiveTurnStateDecisionHuman(username, decision, currentClientTurnStateIndex, null);
  
      // When the flag is set, the state reaches the database only through persistToDatabase.
      if (!Config.SINGLE_PLAYER_PERSIST_ONLY_ON_ACTIVITY_PAUSE) {
        this.mDb.updateGameState(mCore.getGameId(), this.mCore.toJson().toString());
      }
      
      return gameState;
    }
  }
  
  public GameState receiveRequestRefresh(String username, long currentClientTurnStateIndex) throws Exception {
    synchronized(mGuard) {
      return mCore.receiveRequestGetGameState(username, currentClientTurnStateIndex);
    }
  }
  
  public void persistToDatabase() throws Exception {
    synchronized(mGuard) {
      // Overwrites the game_state column of the row or rows for the current game id with the full
      // JSON.
      this.mDb.updateGameState(mCore.getGameId(), this.mCore.toJson().toString());
    }
  }
  
  public long getFirstUnseenTurnStateForUser(String username) {
    synchronized(mGuard) {
      return mCore.getFirstUnseenTurnStateForUser(username);
    }
  }
  
  private static String generateNewGameId() {
    // The id is the prefix followed by the current time in milliseconds, which
    // isSinglePlayerGameId recognises.
    return TAG_SINGLE_PLAYER_GAME + System.currentTimeMillis();
  }
  
  public static boolean isSinglePlayerGameId(String gameId) {
    // gameId must not be null, or startsWith throws NullPointerException.
    return gameId.startsWith(TAG_SINGLE_PLAYER_GAME);
  }
  
  @Override
  public String toString() {
    return mCore.toString();
  }
  
}
