/*
 * Runs a local game in memory through a MasterCore and keeps its JSON form in a GameStateTable so
 * it can be reloaded. hostGame builds the player list, starts the game and inserts its first saved
 * state. Later saves overwrite the row with the same game id, and restoreGame reads that row back
 * using the map name again. getFirstUnseenTurnState, getGameState, submitTurnStateDecision and
 * saveGame hold one shared lock. close() releases the store and sets it to null, so it should be
 * the last call.
 */
package app.db.chat;

import android.content.Context;
import android.database.Cursor;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.game.MasterCore;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import app.map.GameRoomText;
import app.map.Logger;
import app.sellavex.MapLoader;
import com.obsabex.landrule.Config;
import json.JsonException;
import app.map2.MapConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SinglePlayerServer {
    private GameStateTable store;
    private MasterCore game;
    /**
     * Private monitor for the methods that read or change game; outside code cannot hold it.
     */
    private Object lock;

    public SinglePlayerServer(Context ctx) {
        game = new MasterCore();
        store = new GameStateTable(ctx);
        lock = new Object();
    }

    /**
     * Ids come from the clock, so a call at 1234 ms gives "spg1234", and two games hosted in the
     * same millisecond get the same id.
     */
    private static String generateGameId() {
        return "spg" + System.currentTimeMillis();
    }

    public void close() {
        // The null check makes a second close do nothing.
        if (store != null) {
            store.close();
            store = null;
        }
    }

    public long getFirstUnseenTurnState(String userId) {
        synchronized (lock) {
            return game.getFirstUnseenTurnStateForUser(userId);
        }
    }

    public String getGameId() {
        return game.getGameId();
    }

    public void hostGame(Context context, String mapName, List<String> humanNames, List<Integer> humanLevels, List<String> aiNames,
                         List<Integer> aiLevels, int unitsPerPlayer, boolean randomize) throws Exception {
        Logger.info("ServerSinglePlayer", "Trying to host game (" + mapName + ", " + humanNames.size() + ", " + aiNames.size() + ", " + unitsPerPlayer);
        String gameId = generateGameId();
        // The board is loaded before any player is set up, so a bad map name throws before the
        // game or the store is touched.
        MapConfig mapConfig = new MapConfig(mapName, MapLoader.load(context, mapName, false));
        List<String[]> players = new ArrayList<String[]>();
        // Each player is kept as a name and level-text pair so the level stays with its name when
        // shuffled; humanLevels and aiLevels must be at least as long as their name lists.
        for (int i = 0; i < humanNames.size(); i++) {
            players.add(
                new String[]{
                    humanNames.get(i),
                    String.valueOf(humanLevels.get(i))
                });
        }
        for (int i = 0; i < aiNames.size(); i++) {
            players.add(
                new String[]{
                    aiNames.get(i),
                    String.valueOf(aiLevels.get(i))
                });
        }
        if (randomize) {
            // Shuffling the pairs changes only the seat order; each name keeps its own level.
            Collections.shuffle(players);
        }
        List<String> finalHumanNames = new ArrayList<String>();
        List<Integer> finalHumanLevels = new ArrayList<Integer>();
        List<Integer> finalAiIndices = new ArrayList<Integer>();
        // After the optional shuffle the levels are parsed back to integers, and each seat's
        // position is added to finalAiIndices.
        for (int i = 0; i < players.size(); i++) {
            finalHumanNames.add(players.get(i)[0]);
            finalHumanLevels.add(Integer.parseInt(players.get(i)[1]));
            finalAiIndices.add(i);
        }
        game.hostGame(
                gameId, GameRoomText.getLocalGameName(), mapName,
                finalHumanNames, finalHumanLevels, finalAiIndices, aiNames, unitsPerPlayer,
                mapConfig.getBoard(), false);
        // The new game's JSON is stored under its fresh id, so saveGame and
        // submitTurnStateDecision later have a row to update.
        store.insert(gameId, game.toJson().toString());
    }

    public void saveGame() throws JsonException {
        synchronized (lock) {
            // update changes only an existing row, so this depends on hostGame or an earlier
            // insert having stored the current game id.
            store.update(game.getGameId(), game.toJson().toString());
        }
    }

    public GameState getGameState(String userId, long lastSeenTurnStateOrMinusOne) {
        synchronized (lock) {
            return game.receiveRequestGetGameState(userId, lastSeenTurnStateOrMinusOne);
        }
    }

    public GameState submitTurnStateDecision(String userId, TurnStateDecision turnDecision, long updateTurnStateIndex) throws LandruleException, JsonException {
        synchronized (lock) {
            GameState result = game.receiveTurnStateDecisionHuman(userId, turnDecision, updateTurnStateIndex, null);
            // When the config flag is set, the state reaches disk only through saveGame, and
            // decisions made since the last save stay in memory only.
            if (!Config.SINGLE_PLAYER_PERSIST_ONLY_ON_ACTIVITY_PAUSE) {
                store.update(game.getGameId(), game.toJson().toString());
            }
            return result;
        }
    }

    public void restoreGame(Context context, String gameId, String mapName) throws Exception {
        Cursor gameCursor = store.query(gameId);
        String jsonTextGameState = null;
        // Only the first row for the id is read, taking column 2, the game_state text.
        if (gameCursor.moveToFirst()) {
            jsonTextGameState = gameCursor.getString(2);
        }
        gameCursor.close();
        MapConfig mapConfig = new MapConfig(mapName, MapLoader.load(context, mapName, false));
        // A missing row ends in an exception, and game is not restored.
        if (jsonTextGameState != null) {
            game.restore(jsonTextGameState, mapConfig.getBoard());
        } else {
            throw new Exception("Error fetching game state[" + gameId + "] from disk.");
        }
    }

    @Override
    public String toString() {
        return game.toString();
    }
}
