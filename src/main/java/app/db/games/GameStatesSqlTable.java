/*
 * Defines the game_states_client schema and static helpers that take an already open
 * SQLiteDatabase, so the caller owns the connection and any transaction. Full-row queries request
 * all twelve columns in the order createSql declares them, which lets callers read by index: 1
 * game_id, 2 type, 3 map, 5 last animated turn, 6 its timestamp, 7 fetched, 8 start date, 9 end
 * date, 10 state, 11 room. Inserts start the turn and fetched values at -1 and stamp the current
 * time. updateTurnstateAnimated refreshes that stamp, and queryMultiplayerGames sorts by it.
 */
package app.db.games;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class GameStatesSqlTable extends Table
{
	/**
	 * Declaration order here differs from column order; createSql fixes the positional indices
	 * that cursor readers use.
	 */
	protected static final String ID						= "autokey";
	protected static final String TYPE_GAME			= "game_type";
	protected static final String GAME_ID				= "game_id";
	protected static final String GAME_MAP			= "game_map";
	protected static final String USERNAME			= "username";
	protected static final String TURNSTATE			= "last_turnstate_animated";
	protected static final String TURNSTATE_TS	= "last_turnstate_animated_timestamp";
	protected static final String FETCHED				= "last_turnstate_fetched";
	protected static final String DATE_STARTED	= "date_started";
	protected static final String DATE_ENDED		= "date_ended";
	protected static final String GAME_STATE		= "game_state";
	protected static final String GAME_ROOM			= "game_room";

	public static final String TABLE_NAME				= "game_states_client";


	public String getTableName()
	{
		return TABLE_NAME;
	}


	/**
	 * Builds a statement such as "CREATE TABLE game_states_client (autokey INTEGER PRIMARY KEY
	 * AUTOINCREMENT, game_id VARCHAR(64), ...);". SQLite does not enforce the declared lengths,
	 * and game_id has no unique constraint.
	 */
	public String createSql()
	{
		StringBuilder toReturn = new StringBuilder();

		toReturn.append("CREATE TABLE ");
		toReturn.append(getTableName());
		toReturn.append(" (");

		toReturn.append(ID);
		toReturn.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

		toReturn.append(GAME_ID);
		toReturn.append(" VARCHAR(64), ");

		toReturn.append(TYPE_GAME);
		toReturn.append(" INTEGER, ");

		toReturn.append(GAME_MAP);
		toReturn.append(" VARCHAR(64), ");

		toReturn.append(USERNAME);
		toReturn.append(" VARCHAR(64), ");

		toReturn.append(TURNSTATE);
		toReturn.append(" INTEGER, ");

		toReturn.append(TURNSTATE_TS);
		toReturn.append(" INTEGER, ");

		toReturn.append(FETCHED);
		toReturn.append(" INTEGER, ");

		toReturn.append(DATE_STARTED);
		toReturn.append(" INTEGER, ");

		toReturn.append(DATE_ENDED);
		toReturn.append(" INTEGER, ");

		toReturn.append(GAME_STATE);
		toReturn.append(" LONGTEXT, ");

		toReturn.append(GAME_ROOM);
		toReturn.append(" LONGTEXT ");

		toReturn.append(");");

		return toReturn.toString();
	}


	/**
	 * Expects a cursor with the full twelve-column projection. It prints columns 1, 2, 3, 5, 7, 6,
	 * 8 and 9 in that order, leaving out username, and separates values with ", ".
	 */
	private static void appendGameRow(StringBuilder sb, Cursor cursor)
	{
		sb.append(cursor.getString(1));
		sb.append(", ");
		sb.append(cursor.getInt(2));
		sb.append(", ");
		sb.append(cursor.getString(3));
		sb.append(", ");
		sb.append(cursor.getInt(5));
		sb.append(", ");
		sb.append(cursor.getInt(7));
		sb.append(", ");
		sb.append(cursor.getInt(6));
		sb.append(", ");
		sb.append(cursor.getInt(8));
		sb.append(", ");
		sb.append(cursor.getInt(9));

		String gameState = cursor.getString(10);
		if (!TextUtils.isEmpty(gameState))
		{
			sb.append(", ");
			// Caps output at 200 characters; a 500-character state prints only its first 200,
			// while a shorter one prints whole.
			gameState = gameState.substring(0, Math.min(gameState.length(), 200));
		}
		else
		{
			// The placeholder carries its own leading separator because the ", " above is added
			// only for non-empty values.
			gameState = ", (no gamestate, either spg or non-started mpg)";
		}
		sb.append(gameState);

		String gameRoom = cursor.getString(11);
		if (!TextUtils.isEmpty(gameRoom))
		{
			sb.append(", ");
			gameRoom = gameRoom.substring(0, Math.min(gameRoom.length(), 200));
		}
		else
		{
			gameRoom = ", (no gameroom, spg).";
		}
		sb.append(gameRoom);
	}


	public static void deleteGame(SQLiteDatabase database, String gameId) throws SQLException
	{
		// String.valueOf on a null gameId yields the text "null", which then matches only rows
		// holding that literal string.
		database.delete(GameStatesSqlTable.TABLE_NAME, GAME_ID + "=?",
				new String[] {String.valueOf(gameId)});
	}


	public static void deleteGamesByType(SQLiteDatabase database, int gameType) throws SQLException
	{
		// gameType is an int, so concatenating it into the clause can only produce a number.
		database.delete(GameStatesSqlTable.TABLE_NAME, TYPE_GAME + "=" + gameType, null);
	}


	public static Cursor queryGamesByType(SQLiteDatabase database, int gameType) throws SQLException
	{
		String selection = null;
		switch (gameType)
		{
			// Only 0 and 1 get a filter; for other values selection stays null and every row is
			// returned, newest date_started first.
			case 0:
				selection = TYPE_GAME + "=0";
				break;
			case 1:
				selection = TYPE_GAME + "=1";
				break;
			default:
				break;
		}

		return database.query(GameStatesSqlTable.TABLE_NAME, new String[] {ID, GAME_ID, TYPE_GAME,
						GAME_MAP, USERNAME, TURNSTATE, TURNSTATE_TS, FETCHED, DATE_STARTED, DATE_ENDED,
						GAME_STATE, GAME_ROOM}, selection, null, null, null, DATE_STARTED + " desc");
	}


	public static Cursor queryMultiplayerGames(SQLiteDatabase database) throws SQLException
	{
		// Returns only autokey, game_id and the last animated turn for type 1 rows, most recently
		// animated first.
		return database.query(GameStatesSqlTable.TABLE_NAME, new String[] {ID, GAME_ID,
						GameStatesSqlTable.TURNSTATE}, TYPE_GAME + "=1",
						null, null, null, TURNSTATE_TS + " desc");
	}


	public static Cursor queryGame(SQLiteDatabase database, String gameId) throws SQLException
	{
		return database.query(GameStatesSqlTable.TABLE_NAME, new String[] {ID, GAME_ID, TYPE_GAME,
				GAME_MAP, USERNAME, TURNSTATE, TURNSTATE_TS, FETCHED, DATE_STARTED, DATE_ENDED,
				GAME_STATE, GAME_ROOM}, GAME_ID + "=?", new String[] {String.valueOf(gameId)},
				null, null, null);
	}


	public static long insertGame(SQLiteDatabase database, String gameId, int gameType, String gameMap,
	                              String username, long dateStarted, long dateEnded, String gameState,
	                              String gameRoom) throws SQLException
	{
		ContentValues cv = new ContentValues();

		cv.put(GameStatesSqlTable.GAME_ID, gameId);
		cv.put(TYPE_GAME, gameType);
		cv.put(GAME_MAP, gameMap);
		cv.put(GameStatesSqlTable.USERNAME, username);
		// New games start at -1 for both turn counters, and the timestamp makes a fresh game sort
		// first in queryMultiplayerGames.
		cv.put(TURNSTATE, -1L);
		cv.put(TURNSTATE_TS, System.currentTimeMillis());
		cv.put(FETCHED, -1L);
		cv.put(DATE_STARTED, dateStarted);
		cv.put(DATE_ENDED, dateEnded);

		// Empty or null values are left out so the column stays NULL, which appendGameRow reports
		// with a placeholder.
		if (!TextUtils.isEmpty(gameState))
		{
			cv.put(GAME_STATE, gameState);
		}

		if (!TextUtils.isEmpty(gameRoom))
		{
			cv.put(GAME_ROOM, gameRoom);
		}

		// SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
		return database.insert(GameStatesSqlTable.TABLE_NAME, TURNSTATE, cv);
	}


	public static int updateGameRoom(SQLiteDatabase database, String gameId, String gameRoom)
	{
		ContentValues cv = new ContentValues();
		cv.put(GAME_ROOM, gameRoom);
		// Returns how many rows were changed: 0 for an unknown id, and more than one if game_id is
		// duplicated.
		return database.update(GameStatesSqlTable.TABLE_NAME, cv, GAME_ID + "=?",
				new String[] {String.valueOf(gameId)});
	}


	public static int updateGameState(SQLiteDatabase database, String gameId, String gameState)
	{
		ContentValues cv = new ContentValues();
		cv.put(GAME_STATE, gameState);
		return database.update(GameStatesSqlTable.TABLE_NAME, cv, GAME_ID + "=?",
				new String[] {String.valueOf(gameId)});
	}


	public static int updateTurnstateAnimated(SQLiteDatabase database, String gameId,
	                                          long lastTurnstateAnimated)
	{
		ContentValues cv = new ContentValues();
		cv.put(GameStatesSqlTable.TURNSTATE, lastTurnstateAnimated);
		cv.put(GameStatesSqlTable.TURNSTATE_TS, System.currentTimeMillis());
		return database.update(GameStatesSqlTable.TABLE_NAME, cv, GAME_ID + "=?",
				new String[] {String.valueOf(gameId)});
	}


	public static String dumpGames(SQLiteDatabase database, String indent)
	{
		StringBuilder sb = new StringBuilder();
		// No ordering is requested, so rows appear in whatever order SQLite returns them.
		Cursor cursor = database.query(GameStatesSqlTable.TABLE_NAME, new String[] {ID, GAME_ID,
						TYPE_GAME, GAME_MAP, USERNAME, TURNSTATE, TURNSTATE_TS, FETCHED, DATE_STARTED,
						DATE_ENDED, GAME_STATE, GAME_ROOM}, null, null, null, null, null);

		boolean hasRows = cursor.moveToFirst();
		sb.append(indent);
		// Each row gets its own indent and rows are joined by newlines with one trailing newline;
		// an empty table gives the indent followed by "(empty)".
		if (hasRows)
		{
			appendGameRow(sb, cursor);
			while (cursor.moveToNext())
			{
				sb.append("\n");
				sb.append(indent);
				appendGameRow(sb, cursor);
			}
			sb.append("\n");
		}
		else
		{
			sb.append("(empty)");
		}

		cursor.close();

		return sb.toString();
	}
}
