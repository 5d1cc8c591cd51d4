/*
 * Stores one row per client-side game in the SQLite table game_states_client, through one writable
 * database opened in the constructor and held until close(). Most reads and writes pass that
 * shared handle to the static helpers in GameStatesSqlTable. clearAll and trimGames run their own
 * SQL. The single-game getters read cursor columns by position, so they depend on the column order
 * that GameStatesSqlTable.queryGame and queryGamesByType request. Deleting one game also deletes
 * its MessageCache, and the nested helper builds the schema from Table objects.
 */
package app.db.games;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.map.Logger;
import app.multiplayer.MessageCache;

public class GameStatesClientTable
{
	/**
	 * Shared by every method; close() releases it, so the instance must not be used afterwards.
	 */
	private SQLiteDatabase database;
	private Context context;


	public GameStatesClientTable(Context context)
	{
		this.context = context;
		// getWritableDatabase runs the helper's onCreate on first open, or onUpgrade when the
		// stored version is lower, before returning.
		database = new GameStatesDbHelper(this.context).getWritableDatabase();
	}


	public void close()
	{
		database.close();
	}


	public void clearAll()
	{
		database.beginTransaction();
		try
		{
			// A null where clause matches every row, so the table is emptied but keeps its schema;
			// the transaction makes the delete all-or-nothing.
			database.delete("game_states_client", null, null);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	//--------------------------------------------------------------------------------------------------
	// Delete: Entire set by game type.
	//--------------------------------------------------------------------------------------------------

	public void deleteByType(int gameType)
	{
		// Runs without the explicit transaction that clearAll and deleteGame use.
		GameStatesSqlTable.deleteGamesByType(database, gameType);
	}

	//--------------------------------------------------------------------------------------------------
	// Delete: Single game.
	//--------------------------------------------------------------------------------------------------

	public void deleteGame(String gameId) throws SQLException
	{
		database.beginTransaction();
		try
		{
			// Removes every row whose game_id equals gameId, since the schema does not make
			// game_id unique.
			GameStatesSqlTable.deleteGame(database, gameId);
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}

		// Reached only if the database delete did not throw, because an exception propagates out
		// of the finally block and skips the cache delete.
		MessageCache cache = new MessageCache(gameId);
		cache.delete();
	}

	//--------------------------------------------------------------------------------------------------
	// Query: Single game (by id).
	//--------------------------------------------------------------------------------------------------

	public String getFirstGameId()
	{
		String gameId = null;

		// Type 0 rows come back newest date_started first, so this is the most recently started
		// type 0 game; column 1 is game_id, and null is returned when there are none.
		Cursor cursor = queryGamesByType(0);
		if (cursor.moveToFirst())
		{
			gameId = cursor.getString(1);
		}
		cursor.close();

		return gameId;
	}


	public String[] getFirstGameIdAndMap()
	{
		String[] toReturn = null;

		Cursor cursor = queryGamesByType(0);
		if (cursor.moveToFirst())
		{
			// Column 1 is game_id and column 3 is game_map; the array stays null when no type 0
			// game exists.
			toReturn = new String[] {cursor.getString(1), cursor.getString(3)};
		}
		cursor.close();

		return toReturn;
	}


	public Cursor queryGame(String gameId) throws SQLException
	{
		return GameStatesSqlTable.queryGame(database, gameId);
	}


	public boolean hasGame(String gameId) throws SQLException
	{
		Cursor cursor = GameStatesSqlTable.queryGame(database, gameId);
		// Counts every row with this id, so duplicates still give true; an empty cursor gives
		// false.
		boolean hasGame = cursor.getCount() > 0;
		cursor.close();
		return hasGame;
	}


	public long getDateStarted(String gameId) throws SQLException
	{
		long dateStarted = 0;

		Cursor cursor = GameStatesSqlTable.queryGame(database, gameId);
		if (cursor.moveToFirst())
		{
			// Column 8 is date_started; a missing game yields 0.
			dateStarted = cursor.getLong(8);
		}
		cursor.close();

		return dateStarted;
	}

	//--------------------------------------------------------------------------------------------------
	// Query: Entire set by game type.
	//--------------------------------------------------------------------------------------------------

	/**
	 * Using a type constant, query to retrieve either one type or all types of game history records.
	 * @param gameType						Game type to query.
	 * @return									Cursor of history records by type.
	 * @throws SQLException								Derived from database access.
	 */
	public Cursor queryGamesByType(int gameType) throws SQLException
	{
		// Only 0 and 1 filter by type; any other value returns rows of every type. The caller must
		// close the returned cursor.
		return GameStatesSqlTable.queryGamesByType(database, gameType);
	}

	//--------------------------------------------------------------------------------------------------
	// Query: Turnstate.
	//--------------------------------------------------------------------------------------------------

	/**
	 * Query a select game to retrieve the last animated turn.
	 * @param gameId							Game id to query.
	 * @return									Last animated turn.
	 * @throws SQLException								Derived from database access.
	 */
	public long getLastTurnstateAnimated(String gameId) throws SQLException
	{
		Cursor cursor = GameStatesSqlTable.queryGame(database, gameId);
		// -1 is both the result for an unknown game and the value insertGame stores before any
		// turn has been animated.
		long lastTurnstateAnimated = -1;
		if (cursor.moveToFirst())
		{
			lastTurnstateAnimated = cursor.getLong(5);
		}
		cursor.close();
		return lastTurnstateAnimated;
	}

	//--------------------------------------------------------------------------------------------------
	// Insert.
	//--------------------------------------------------------------------------------------------------

	/**
	 * Insert a game state into the database.
	 * @param dateStarted				Start date of the game.
	 * @return										Always 0.
	 * @throws SQLException							Derived from database access.
	 */
	public long insertGame(String gameId, String language, String gameMap, String username,
	                       int gameType, long dateStarted) throws SQLException
	{
		long dateEnded = 0;
		String gameState = null;
		String gameRoom = null;

		// Passing null for state and room leaves those columns NULL, because the helper skips
		// empty strings.
		GameStatesSqlTable.insertGame(database, gameId, gameType, gameMap, username, dateStarted,
				dateEnded, gameState, gameRoom);

		return 0;
	}

	//--------------------------------------------------------------------------------------------------
	// Misc.
	//--------------------------------------------------------------------------------------------------

	/**
	 * Utility method to limit the number of games in the local multiplayer history table.
	 * @param maxSize						Max size of multiplayer game history.
	 * @throws SQLException								Derived from database access.
	 */
	public void trimGames(int maxSize) throws SQLException
	{
		int counter = 0;
		List gameIdsToKill = new ArrayList();

		// Rows come back most recently animated first (ordered by
		// last_turnstate_animated_timestamp), and column 1 of this narrower projection is game_id.
		Cursor cursor = GameStatesSqlTable.queryMultiplayerGames(database);
		if (cursor.moveToFirst())
		{
			counter++;
			// counter is the 1-based row position and is checked only inside this loop, so the
			// first row is never collected; with maxSize 3 and five rows, rows 3, 4 and 5 are
			// collected.
			while (cursor.moveToNext())
			{
				counter++;
				if (counter >= maxSize)
				{
					String gameId = cursor.getString(1);
					gameIdsToKill.add(gameId);
				}
			}
		}
		cursor.close();

		// Deletes run after the cursor is closed, each as its own statement outside any
		// transaction.
		for (Iterator iterator = gameIdsToKill.iterator(); iterator.hasNext(); )
		{
			String gameId = (String) iterator.next();
			String query = "DELETE FROM game_states_client WHERE game_id = ?";

			database.execSQL(query, new Object[] {String.valueOf(gameId)});
		}
	}

	//--------------------------------------------------------------------------------------------------
	// Update: Room
	//--------------------------------------------------------------------------------------------------

	public void updateGameRoom(String gameId, String gameRoom)
	{
		// Rows are matched by game_id; an unknown id changes nothing and the affected-row count is
		// discarded.
		GameStatesSqlTable.updateGameRoom(database, gameId, gameRoom);
	}

	//--------------------------------------------------------------------------------------------------
	// Update: State
	//--------------------------------------------------------------------------------------------------

	public void updateGameState(String gameId, String gameState)
	{
		GameStatesSqlTable.updateGameState(database, gameId, gameState);
	}

	//--------------------------------------------------------------------------------------------------
	// Update: Turn State.
	//--------------------------------------------------------------------------------------------------

	public void updateTurnstateAnimated(String gameId, long lastTurnstateAnimated)
	{
		// Also stamps the current time on the row, which sets its position in trimGames' ordering.
		GameStatesSqlTable.updateTurnstateAnimated(database, gameId, lastTurnstateAnimated);
	}

	//--------------------------------------------------------------------------------------------------
	// Dump.
	//--------------------------------------------------------------------------------------------------

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("TableGameStatesClient:\n");

		String indent = "  ";
		// Lists every row with no filter, so this can be long on a large table.
		sb.append(GameStatesSqlTable.dumpGames(database, indent));

		return sb.toString();
	}


	/**
	 * Owns the database file name and schema version; raising the version in the constructor
	 * triggers onUpgrade on the next open.
	 */
	private static class GameStatesDbHelper extends SQLiteOpenHelper
	{
		public GameStatesDbHelper(Context context)
		{
			super(context, "db_gamestates_clients.db", null, 1);
		}


		private List getTables()
		{
			List<Table> tables = new ArrayList<Table>();
			// The only schema registered here; onCreate and onUpgrade act on whatever this list
			// returns.
			tables.add(new GameStatesSqlTable());
			return tables;
		}


		@Override public void onCreate(SQLiteDatabase db)
		{
			Logger.debug("DatabaseGames", "onCreate().");

			List<Table> tables = getTables();
			for (Table table : tables)
			{
				db.execSQL(table.createSql());
			}
		}


		/**
		 * Drops each table and recreates it, so every stored game is lost on any version change.
		 */
		@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Logger.debug("DatabaseGames", "onUpgrade().");

			List<Table> tables = getTables();
			for (Table table : tables)
			{
				db.execSQL(table.dropSql());
			}

			onCreate(db);
		}
	}
}
