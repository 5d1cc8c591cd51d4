/*
 * Wraps one SQLite database of locally known games behind instance methods: the constructor opens
 * it writable through the nested Helper, and most calls then pass the shared mDb handle to the
 * static query helpers of TableGameStatesClient. Helper lists the tables, creates them on first
 * open, and drops and recreates them when DATABASE_VERSION rises. Deleting a single game also
 * removes its chat message files, and pruning cuts the multiplayer games down to the four most
 * recently animated. After close() the handle is closed, so the other methods should not be
 * called.
 */
package com.obsabex.landrule.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obsabex.landrule.files.FileChatMessages;
import com.obsabex.landrule.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseGames {
	private final static String TAG = "DatabaseGames";
	
	/**
	 * Values stored in the game_type column; queryGetAllGames filters on exactly these two, and
	 * any other value returns games of every type.
	 */
	public static final int GAME_TYPE_SINGLE = 0;
	public static final int GAME_TYPE_MULTI = 1;
	
	private static final String DATABASE_NAME = "db_gamestates_clients.db";
	
	private static final int DATABASE_VERSION = 1;
	
	private SQLiteDatabase mDb;
	private Context mContext;
	
	/** Constructor. */
	public DatabaseGames(Context context) {
		mContext = context;
		Helper helper = new Helper(mContext);
		// Opening here makes Helper create or upgrade the file on first use; the handle stays open
		// until close().
		mDb = helper.getWritableDatabase();
	}
	
	public void close() {
		this.mDb.close();
	}
	
	public Cursor getGames(int gameType) {
		return TableGameStatesClient.queryGetAllGames(mDb, gameType);
	}
	
	public Cursor getGame(String gameId) {
		return TableGameStatesClient.queryGetGame(mDb, gameId);
	}
	
	public long insertGame(String gameId, String gameName, String mapName, String username, int gameType, long started) {
		// The new row gets dateEnded 0 and no state or room JSON; those arrive later through
		// updateGameStateClient and updateGameRoomClient.
		TableGameStatesClient.queryInsertNewGame(mDb, gameId, gameType, mapName, username, started, 0L, null, null);
		return 0L;
	}
	
	public void deleteGame(String gameId) {
		// The transaction commits the row delete before the chat files go; if the delete throws,
		// endTransaction rolls it back and file pruning is never reached.
		mDb.beginTransaction();
		
		try {
			TableGameStatesClient.queryDeleteGame(mDb, gameId);
			
			mDb.setTransactionSuccessful();
		}
		finally {
			mDb.endTransaction();
		}
		
		// Also remove the stored chat message files of the deleted game.
		ArrayList<String> arlString = new ArrayList<String>();
		// pruneFiles takes a list of game ids, so the single id is wrapped in one.
		arlString.add(gameId);
		FileChatMessages.pruneFiles(arlString);
	}
	
	public void updateGameStateClientTurnStateLastAnimated(String gameId, long lastAnimatedTurnStateIdx) {
		TableGameStatesClient.queryUpdateGameStateTurnStateLastAnimated(mDb, gameId, lastAnimatedTurnStateIdx);
	}
	
	public void updateGameStateClient(String gameId, long lastFetchedTurnStateIdx, String gameStateAsJsonString) {
		TableGameStatesClient.queryUpdateGameState(mDb, gameId, lastFetchedTurnStateIdx, gameStateAsJsonString);
	}
	
	public void updateGameRoomClient(String gameId, String gameroomAsJsonString) {
		TableGameStatesClient.queryUpdateGameRoom(mDb, gameId, gameroomAsJsonString);
	}
	
	/**
	 * Yields -1 both when no row matches and for a game that was inserted but never animated,
	 * because insert stores -1.
	 */
	public long getLastAnimatedTurnState(String gameId) {
		Cursor cursor = TableGameStatesClient.queryGetGame(mDb, gameId);
		long lastAnimated = -1;
		if (cursor.moveToFirst()) {
			lastAnimated = cursor.getLong(TableGameStatesClient.IDX_LAST_TURNSTATE_ANIMATED);
		}
		cursor.close();
		return lastAnimated;
	}
	
	public String getFirstSinglePlayerGameId() {
		// getGames sorts by date_started descending, so this is the most recently started single
		// player game, or null when there is none.
		Cursor cursor = getGames(GAME_TYPE_SINGLE);
		String gameId = null;
		if (cursor.moveToFirst()) {
			gameId = cursor.getString(TableGameStatesClient.IDX_GAME_ID);
		}
		cursor.close();
		return gameId;
	}
	
	/** Get the game ID and map name of the first single player game.
	 *  @return A String array with the game ID (index 0) and map name (index 1) or null if no games were found. */
	public String[] getFirstSinglePlayerGameIdAndMapName() {
		Cursor cursor = getGames(GAME_TYPE_SINGLE);
		String[] ret = null;
		if (cursor.moveToFirst()) {
			ret = new String[2];
			ret[0] = cursor.getString(TableGameStatesClient.IDX_GAME_ID);
			ret[1] = cursor.getString(TableGameStatesClient.IDX_GAME_MAP_NAME);
		}
		cursor.close();
		return ret;
	}
	
	/** Attempts to find the specified game in TableGameStatesClient. If not found it returns false. 
	 *  If it is found it will return true. */
	public boolean getGameExistsInTableGameStatesClient(String gameId) {
		boolean gameExists = false;
		Cursor cursor = TableGameStatesClient.queryGetGame(mDb, gameId);
		// getCount counts every matching row, and game_id is not unique, so duplicate rows also
		// count as existing.
		if (cursor.getCount() > 0) {
			gameExists = true;
		}
		cursor.close();
		return gameExists;
	}
	
	public long getGameStartTime(String gameId) {
		Cursor cursor = TableGameStatesClient.queryGetGame(mDb, gameId);
		// Stays 0 when no row matches the id.
		long gameStartTime = 0;
		if (cursor.moveToFirst()) {
			gameStartTime = cursor.getLong(TableGameStatesClient.IDX_DATE_STARTED);
		}
		cursor.close();
		return gameStartTime;
	}
	
	public void deleteAllGames(int gameType) {
		// Runs without a transaction, and unlike deleteGame it leaves the chat message files in
		// place.
		TableGameStatesClient.queryDeleteGamesByType(mDb, gameType);
	}
	
	public void deleteAllGames() {
		mDb.beginTransaction();
		
		try {
			// A null where clause removes every row of both game types; chat files are not
			// touched.
			mDb.delete(TableGameStatesClient.TABLE_NAME, null, null);
			
			mDb.setTransactionSuccessful();
		}
		finally {
			mDb.endTransaction();
		}
	}
	
	/** Delete the multiplayer games, keeping only the four most recently animated ones, to prevent the 
	 *  database from bloating. */
	public void pruneMultiplayerGames(int maxGamesToLeave) throws Exception {
		
		ArrayList<String> keepGamesAndDeleteTheRest = new ArrayList<String>();
		
		// Rows come ordered by last animated timestamp, newest first; in this three-column
		// projection, column 1 is game_id.
		Cursor cursor = TableGameStatesClient.queryGetAllMultiplayerGamesYoungestFirst(mDb);
		
		int counted = 0;
		if (cursor.moveToFirst()) {
			// The first row is counted before the loop, so counted matches the 1-based row
			// position inside it.
			counted++;
			
			while (cursor.moveToNext()) {
				counted++;
				
				// Rows at positions 1 to 4 stay, and ids from the fifth row on are collected for
				// deletion despite the list's name; with 7 multiplayer games, rows 5, 6 and 7 are
				// deleted and 4 remain, while 4 or fewer delete nothing.
				if (counted >= 5) {
					keepGamesAndDeleteTheRest.add(cursor.getString(1));
				}
			}
		}
		cursor.close();
		
		for (String gameId : keepGamesAndDeleteTheRest) {
			// execute actual delete querys on the id's
			String deleteQuery = "DELETE FROM " + TableGameStatesClient.TABLE_NAME
					+ " WHERE " + TableGameStatesClient.GAME_ID + " = ?";
			
			// Each id is deleted by its own statement, outside a transaction, and its chat files
			// are kept.
			mDb.execSQL(deleteQuery, new Object[]{gameId});
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TableGameStatesClient:\n");
		sb.append(TableGameStatesClient.toString(mDb, "  "));
		return sb.toString();
	}
	
	private static class Helper extends SQLiteOpenHelper {
		public Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		/**
		 * Adding a Table subclass here makes onCreate create it and onUpgrade drop it.
		 */
		private List<Table> getTables() {
			List<Table> tables = new ArrayList<Table>();
			tables.add(new TableGameStatesClient());
			return tables;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "onCreate().");
			List<Table> tables = getTables();
			for (Table tbl : tables) {
				String s = tbl.stmtCreate();
				db.execSQL(s);
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "onUpgrade().");
			List<Table> tables = getTables();
			for (Table tbl : tables) {
				// Each statement is DROP TABLE IF EXISTS, so an upgrade discards every stored game
				// before onCreate rebuilds empty tables.
				String s = tbl.stmtUpgrade();
				db.execSQL(s);
			}
			onCreate(db);
		}
	}
}
