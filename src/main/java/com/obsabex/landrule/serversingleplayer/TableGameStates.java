/*
 * Defines the game_states table, which has an autoincrement key, a game id and the serialized
 * state text, together with static helpers that DatabaseGameStates calls with its open database.
 * Rows are matched by equality on game_id, passed as a bound argument. The schema does not make
 * game_id unique, so update and delete affect every row with that id. toString lists each row's id
 * and state.
 */
package com.obsabex.landrule.serversingleplayer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obsabex.landrule.database.Table;

/**
 * Stores serialized game states, keyed by game id.
 */
public class TableGameStates extends Table {

	private static final String TABLE_NAME = "game_states";	//!< NOTE: never use "table"; sqlite reserves that word.
	
	public static final String	AUTOKEY = "autokey";
	/**
	 * The IDX values follow the column order used in the queries below (autokey 0, game_id 1,
	 * game_state 2), so changing that order means changing them too.
	 */
	public static final int		IDX_GAME_ID = 1;
	public static final String	GAME_ID = "game_id";
	public static final int		IDX_GAME_STATE = 2;
	public static final String	GAME_STATE = "game_state";
	
	@Override
	public String tablename() {
		return TABLE_NAME;
	}	

	@Override
	public String stmtCreate() {
		StringBuilder sb = new StringBuilder();

		sb.append("CREATE TABLE ");
		sb.append(tablename());
		sb.append(" (");
		
		sb.append(AUTOKEY).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(GAME_ID).append(" VARCHAR(64), ");
		sb.append(GAME_STATE).append(" LONGTEXT ");

		sb.append(");");
		
		return sb.toString();
	}
	
	public static long queryInsertGameState(SQLiteDatabase db, String gameId, String jsonServerState) {
		ContentValues values = new ContentValues();
		values.put(GAME_ID, gameId);
		values.put(GAME_STATE, jsonServerState);
		
		// GAME_STATE is the null-column hack that insert uses for an empty row; the return value
		// is the new row id, or -1 on error.
		return db.insert(TABLE_NAME, GAME_STATE, values);
	}
	
	public static int queryUpdateGameState(SQLiteDatabase db, String gameId, String jsonServerState) {
		ContentValues values = new ContentValues();
		values.put(GAME_STATE, jsonServerState);
		
		// Returns how many rows were changed, which is 0 when no row has that id.
		return db.update(TABLE_NAME, values, GAME_ID + "=?", new String[] {gameId});
	}
	
	public static void queryDeleteGame(SQLiteDatabase db, String gameId) {
		db.delete(TABLE_NAME, GAME_ID + "=?", new String[] {gameId});
	}
	
	/**
	 * Caller is responsible for closing the Cursor and decoding the serialized columns (column 2 if moveToFirst() returned true.)
	 */
	public static Cursor queryGetGameState(SQLiteDatabase db, String gameId) {
		Cursor cursor = db.query(
				TABLE_NAME,
				new String[] {AUTOKEY, GAME_ID, GAME_STATE},
				GAME_ID + "=?",
				new String[] {gameId}, null, null, null);
		
		return cursor;
	}
	
	public static void queryDeleteAll(SQLiteDatabase db) {
		db.delete(TABLE_NAME, null, null);
	}
	
	public static String toString(SQLiteDatabase db, String indent) {
		StringBuilder sb = new StringBuilder();
		
		Cursor c = db.query(TABLE_NAME, new String[] {AUTOKEY, GAME_ID, GAME_STATE}, null, null, null, null, null);
		if (c.moveToFirst()) {
			sb.append(indent);
			cursorRowToString(sb, c);
			sb.append("\n");
			// The first row is handled above, so this loop starts from the second row and
			// continues until the cursor is past the last row.
			while (c.moveToNext()) {
				sb.append(indent);
				cursorRowToString(sb, c);
				sb.append("\n");
			}
		}
		else
		{
			// An empty table prints a single "(empty)" line with no trailing newline.
			sb.append(indent).append("(empty)");
		}
		c.close();
		
		return sb.toString();
	}
	
	private static void cursorRowToString(StringBuilder sb, Cursor c) {
		sb.append(c.getString(IDX_GAME_ID));
		sb.append(", ");
		sb.append(c.getString(IDX_GAME_STATE));
	}
}
