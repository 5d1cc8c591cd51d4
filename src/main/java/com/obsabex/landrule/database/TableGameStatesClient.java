/*
 * Defines the schema of the single table that holds each game this client knows, plus static
 * helpers that insert, read, update and delete its rows through a SQLiteDatabase the caller
 * supplies. Every per-game query selects rows by game_id. The IDX_ constants are positions in the
 * twelve-column projection shared by queryGetGame, queryGetAllGames and toString, which follows
 * the column order of stmtCreate, so those lists have to change together. Recording a newly
 * animated turn state also refreshes its timestamp, and that timestamp is the sort key
 * DatabaseGames uses to prune multiplayer games.
 */
package com.obsabex.landrule.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/** Stores the games known to this client, including their game state and game room as JSON. */
public class TableGameStatesClient extends Table {
	public static final String TABLE_NAME = "game_states_client";
	public static final String AUTOKEY = "autokey";
	public static final String GAME_ID = "game_id";
	public static final String GAME_TYPE = "game_type";
	public static final String GAME_MAP_NAME = "game_map";
	public static final String USERNAME = "username"; // my username in this game.
	public static final String GAME_LAST_TURNSTATE_ANIMATED = "last_turnstate_animated"; // index of the last turnstate animated.
	/**
	 * Milliseconds from System.currentTimeMillis, written on insert and on each animated-turn
	 * update; it orders the multiplayer games for pruning and is the cutoff for
	 * queryDeleteGamesByAnimatedTimestampOlderThan.
	 */
	public static final String GAME_LAST_ANIMATED_TIMESTAMP = "last_turnstate_animated_timestamp";
	public static final String GAME_LAST_TURNSTATE_FETCHED = "last_turnstate_fetched"; // index of the last turnstate fetched.
	public static final String GAME_STATE = "game_state"; // LONGTEXT; the game state as a JSON string.
	public static final String GAME_ROOM = "game_room"; // LONGTEXT; the game room as a JSON string.
	public static final String DATE_STARTED = "date_started";
	public static final String DATE_ENDED = "date_ended";
	
	/**
	 * AUTOKEY sits at position 0 and has no constant; changing the order of the projection arrays
	 * shifts these indexes and breaks every cursor read that uses them.
	 */
	public static final int IDX_GAME_ID = 1;
	public static final int IDX_GAME_TYPE = 2;
	public static final int IDX_GAME_MAP_NAME = 3;
	public static final int IDX_USERNAME = 4;
	public static final int IDX_LAST_TURNSTATE_ANIMATED = 5;
	public static final int IDX_LAST_ANIMATED_TIMESTAMP = 6;
	public static final int IDX_LAST_TURNSTATE_FETCHED = 7;
	public static final int IDX_DATE_STARTED = 8;
	public static final int IDX_DATE_ENDED = 9;
	public static final int IDX_GAMESTATE = 10;
	public static final int IDX_GAMEROOM = 11;
	
	
	@Override
	public String tablename() {
		return TABLE_NAME;
	}
	
	@Override
	public String stmtCreate() {
		StringBuilder ss = new StringBuilder();
		ss.append("CREATE TABLE ");
		ss.append(TABLE_NAME);
		ss.append(" (");
		ss.append(AUTOKEY);
		ss.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		ss.append(GAME_ID);
		// game_id carries no unique constraint, so inserting the same id twice leaves two rows
		// that later updates and deletes hit together; SQLite does not enforce the VARCHAR length.
		ss.append(" VARCHAR(64), ");
		ss.append(GAME_TYPE);
		ss.append(" INTEGER, ");
		ss.append(GAME_MAP_NAME);
		ss.append(" VARCHAR(64), ");
		ss.append(USERNAME);
		ss.append(" VARCHAR(64), ");
		ss.append(GAME_LAST_TURNSTATE_ANIMATED);
		ss.append(" INTEGER, ");
		ss.append(GAME_LAST_ANIMATED_TIMESTAMP);
		ss.append(" INTEGER, ");
		ss.append(GAME_LAST_TURNSTATE_FETCHED);
		ss.append(" INTEGER, ");
		ss.append(DATE_STARTED);
		ss.append(" INTEGER, ");
		ss.append(DATE_ENDED);
		ss.append(" INTEGER, ");
		ss.append(GAME_STATE);
		// SQLite gives LONGTEXT text affinity, because the type name contains TEXT.
		ss.append(" LONGTEXT, ");
		ss.append(GAME_ROOM);
		ss.append(" LONGTEXT ");
		ss.append(");");
		return ss.toString();
	}
	
	public static long queryInsertNewGame(SQLiteDatabase db, String gameId, int gameType, String mapName, String username, long dateStarted, long dateEnded, String gameStateAsJson, String gameRoomAsJson) {
		ContentValues cv = new ContentValues();
		cv.put(TableGameStatesClient.GAME_ID, gameId);
		cv.put(TableGameStatesClient.GAME_TYPE, gameType);
		cv.put(TableGameStatesClient.GAME_MAP_NAME, mapName);
		cv.put(TableGameStatesClient.USERNAME, username);
		// A value of -1 marks that no turn state has been animated yet; the fetched index below
		// starts the same way.
		cv.put(TableGameStatesClient.GAME_LAST_TURNSTATE_ANIMATED, -1L);
		// Stamping the new row with the current time makes pruning treat it as the youngest
		// multiplayer game.
		cv.put(TableGameStatesClient.GAME_LAST_ANIMATED_TIMESTAMP, System.currentTimeMillis());
		cv.put(TableGameStatesClient.GAME_LAST_TURNSTATE_FETCHED, -1L);
		cv.put(TableGameStatesClient.DATE_STARTED, dateStarted);
		cv.put(TableGameStatesClient.DATE_ENDED, dateEnded);
		// Null or empty JSON leaves the column NULL, which cursorRowToString prints as a
		// placeholder.
		if (!TextUtils.isEmpty(gameStateAsJson)) {
			cv.put(TableGameStatesClient.GAME_STATE, gameStateAsJson);
		}
		if (!TextUtils.isEmpty(gameRoomAsJson)) {
			cv.put(TableGameStatesClient.GAME_ROOM, gameRoomAsJson);
		}
		// insert returns the new row id, or -1 on failure; the null column hack only applies to
		// empty values, and these values are never empty.
		return db.insert(TableGameStatesClient.TABLE_NAME, TableGameStatesClient.GAME_LAST_TURNSTATE_ANIMATED, cv);
	}
	
	public static int queryUpdateGameStateTurnStateLastAnimated(SQLiteDatabase db, String gameId, long lastAnimatedTurnstateIdx) {
		ContentValues cv = new ContentValues();
		cv.put(TableGameStatesClient.GAME_LAST_TURNSTATE_ANIMATED, lastAnimatedTurnstateIdx);
		// Refreshing the timestamp here is what moves a game to the front of the pruning order.
		cv.put(TableGameStatesClient.GAME_LAST_ANIMATED_TIMESTAMP, System.currentTimeMillis());
		// Returns the number of rows changed, 0 for an unknown id; String.valueOf turns a null id
		// into the text "null" for the bind argument.
		return db.update(TableGameStatesClient.TABLE_NAME, cv, TableGameStatesClient.GAME_ID + "=?", new String[]{String.valueOf(gameId)});
	}
	
	public static int queryUpdateGameState(SQLiteDatabase db, String gameId, long lastFetchedTurnstateIdx, String gameStateAsJson) {
		ContentValues cv = new ContentValues();
		// Leaves the animated timestamp alone, so fetching new state does not protect a game from
		// pruning.
		cv.put(TableGameStatesClient.GAME_LAST_TURNSTATE_FETCHED, lastFetchedTurnstateIdx);
		cv.put(TableGameStatesClient.GAME_STATE, gameStateAsJson);
		return db.update(TableGameStatesClient.TABLE_NAME, cv, TableGameStatesClient.GAME_ID + "=?", new String[]{String.valueOf(gameId)});
	}
	
	/** Update the gameroom of a game in the gamestatesclient table. */
	public static int queryUpdateGameRoom(SQLiteDatabase db, String gameId, String gameroomAsJsonString) {
		ContentValues cv = new ContentValues();
		cv.put(TableGameStatesClient.GAME_ROOM, gameroomAsJsonString);
		return db.update(TableGameStatesClient.TABLE_NAME, cv, TableGameStatesClient.GAME_ID + "=?", new String[]{String.valueOf(gameId)});
	}
	
	public static void queryDeleteGame(SQLiteDatabase db, String gameId) {
		db.delete(TableGameStatesClient.TABLE_NAME, TableGameStatesClient.GAME_ID + "=?", new String[]{String.valueOf(gameId)});
	}
	
	public static void queryDeleteGamesByType(SQLiteDatabase db, int gameType) {
		// The type is an int and is joined directly into the where clause, so no bind argument is
		// used.
		db.delete(TABLE_NAME, GAME_TYPE + "=" + gameType, null);
	}
	
	public static Cursor queryGetGame(SQLiteDatabase db, String gameId) {
		Cursor c = db.query(TableGameStatesClient.TABLE_NAME, new String[]{
			TableGameStatesClient.AUTOKEY,
			TableGameStatesClient.GAME_ID,
			TableGameStatesClient.GAME_TYPE,
			TableGameStatesClient.GAME_MAP_NAME,
			TableGameStatesClient.USERNAME,
			TableGameStatesClient.GAME_LAST_TURNSTATE_ANIMATED,
			TableGameStatesClient.GAME_LAST_ANIMATED_TIMESTAMP,
			TableGameStatesClient.GAME_LAST_TURNSTATE_FETCHED,
			TableGameStatesClient.DATE_STARTED,
			TableGameStatesClient.DATE_ENDED,
			TableGameStatesClient.GAME_STATE,
			TableGameStatesClient.GAME_ROOM
		}, TableGameStatesClient.GAME_ID + "=?", new String[]{String.valueOf(gameId)}, null, null, null);
		return c;
	}
	
	public static Cursor queryGetAllGames(SQLiteDatabase db, int gameType) {
		String where = null;
		// Values other than the two game types leave where null, so gameType 2, for example,
		// returns single and multiplayer games alike.
		switch (gameType) {
		case DatabaseGames.GAME_TYPE_SINGLE:
			where = TableGameStatesClient.GAME_TYPE + "=" + DatabaseGames.GAME_TYPE_SINGLE;
			break;
		case DatabaseGames.GAME_TYPE_MULTI:
			where = TableGameStatesClient.GAME_TYPE + "=" + DatabaseGames.GAME_TYPE_MULTI;
			break;
		}
		// Newest started game first; DatabaseGames relies on this when it takes the first single
		// player row.
		Cursor c = db.query(TableGameStatesClient.TABLE_NAME, new String[]{
			TableGameStatesClient.AUTOKEY,
			TableGameStatesClient.GAME_ID,
			TableGameStatesClient.GAME_TYPE,
			TableGameStatesClient.GAME_MAP_NAME,
			TableGameStatesClient.USERNAME,
			TableGameStatesClient.GAME_LAST_TURNSTATE_ANIMATED,
			TableGameStatesClient.GAME_LAST_ANIMATED_TIMESTAMP,
			TableGameStatesClient.GAME_LAST_TURNSTATE_FETCHED,
			TableGameStatesClient.DATE_STARTED,
			TableGameStatesClient.DATE_ENDED,
			TableGameStatesClient.GAME_STATE,
			TableGameStatesClient.GAME_ROOM
		}, where, null, null, null, TableGameStatesClient.DATE_STARTED + " desc");
		return c;
	}
	
	/** Get a cursor that contains all mpg's, ordered by last_turnstate_animated_timestamp descending (youngest first),
	 *  so older multiplayer games can easily be pruned. */
	public static Cursor queryGetAllMultiplayerGamesYoungestFirst(SQLiteDatabase db) {
		String where = TableGameStatesClient.GAME_TYPE + "=" + DatabaseGames.GAME_TYPE_MULTI;
		// Only three columns, so of the IDX_ constants only IDX_GAME_ID fits; position 2 here is
		// last_turnstate_animated, not game_type.
		Cursor c = db.query(TableGameStatesClient.TABLE_NAME, new String[]{
			TableGameStatesClient.AUTOKEY,
			TableGameStatesClient.GAME_ID,
			TableGameStatesClient.GAME_LAST_TURNSTATE_ANIMATED
		}, where, null, null, null, TableGameStatesClient.GAME_LAST_ANIMATED_TIMESTAMP + " desc");
		return c;
	}
	
	/** Deletes all games that were last animated before timestamp. */
	public static void queryDeleteGamesByAnimatedTimestampOlderThan(SQLiteDatabase db, long timestamp) {
		// Strictly older than the cutoff, across all game types; a row stamped exactly at the
		// timestamp is kept.
		db.delete(TableGameStatesClient.TABLE_NAME, TableGameStatesClient.GAME_LAST_ANIMATED_TIMESTAMP + "<" + timestamp, null);
	}
	
	public static String toString(SQLiteDatabase db, String indent) {
		StringBuilder ss = new StringBuilder();
		// No where clause and no ordering, so every row is listed in whatever order SQLite returns
		// it.
		Cursor c = db.query(TableGameStatesClient.TABLE_NAME, new String[]{
			TableGameStatesClient.AUTOKEY,
			TableGameStatesClient.GAME_ID,
			TableGameStatesClient.GAME_TYPE,
			TableGameStatesClient.GAME_MAP_NAME,
			TableGameStatesClient.USERNAME,
			TableGameStatesClient.GAME_LAST_TURNSTATE_ANIMATED,
			TableGameStatesClient.GAME_LAST_ANIMATED_TIMESTAMP,
			TableGameStatesClient.GAME_LAST_TURNSTATE_FETCHED,
			TableGameStatesClient.DATE_STARTED,
			TableGameStatesClient.DATE_ENDED,
			TableGameStatesClient.GAME_STATE,
			TableGameStatesClient.GAME_ROOM
		}, null, null, null, null, null);
		// Each row goes on its own indented line; an empty table yields a single "(empty)" with no
		// trailing newline.
		if (c.moveToFirst()) {
			ss.append(indent);
			cursorRowToString(ss, c);
			ss.append("\n");
			while (c.moveToNext()) {
				ss.append(indent);
				cursorRowToString(ss, c);
				ss.append("\n");
			}
		}
		else {
			ss.append(indent);
			ss.append("(empty)");
		}
		c.close();
		return ss.toString();
	}
	
	private static void cursorRowToString(StringBuilder sb, Cursor c) {
		// AUTOKEY and USERNAME are left out of the printed row.
		sb.append(c.getString(IDX_GAME_ID));
		sb.append(", ");
		sb.append(c.getInt(IDX_GAME_TYPE));
		sb.append(", ");
		sb.append(c.getString(IDX_GAME_MAP_NAME));
		sb.append(", ");
		sb.append(c.getInt(IDX_LAST_TURNSTATE_ANIMATED));
		sb.append(", ");
		sb.append(c.getInt(IDX_LAST_TURNSTATE_FETCHED));
		sb.append(", ");
		sb.append(c.getInt(IDX_LAST_ANIMATED_TIMESTAMP));
		sb.append(", ");
		sb.append(c.getInt(IDX_DATE_STARTED));
		sb.append(", ");
		sb.append(c.getInt(IDX_DATE_ENDED));
		
		String gameState = c.getString(IDX_GAMESTATE);
		if (!TextUtils.isEmpty(gameState)) {
			sb.append(", ");
			// Math.min keeps substring within bounds: a 500-character state prints its first 200
			// characters, and a 50-character state prints in full.
			String sub = gameState.substring(0, Math.min(gameState.length(), 200));
			sb.append(sub);
		}
		else {
			// Shown when the state column is NULL or empty, as insert leaves it until a state is
			// stored.
			sb.append(", (no gamestate, either spg or non-started mpg)");
		}
		
		String gameRoom = c.getString(IDX_GAMEROOM);
		if (!TextUtils.isEmpty(gameRoom)) {
			sb.append(", ");
			String sub = gameRoom.substring(0, Math.min(gameRoom.length(), 200));
			sb.append(sub);
		}
		else {
			sb.append(", (no gameroom, spg.");
		}
	}
}
