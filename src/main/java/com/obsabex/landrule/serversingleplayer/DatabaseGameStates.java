package com.obsabex.landrule.serversingleplayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obsabex.landrule.database.Table;
import com.obsabex.landrule.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a SQLiteDatabase object to make access to the tables more convenient.
 */
public class DatabaseGameStates {
	private static final String TAG = "DatabaseGameStates";
	
	private static final String DATABASE_NAME = "db_gamestates_singleplayer_server.db";
	private static final int DATABASE_VERSION = 1;
	
	private SQLiteDatabase mDb;
	private Context mContext;

	/**
	 * Create a new instance with the given context.
	 */
	public DatabaseGameStates(Context context) {
		this.mContext = context;
		OpenHelper openHelper = new OpenHelper(this.mContext);
		// Opening happens eagerly, so onCreate or onUpgrade runs inside this constructor.
		this.mDb = openHelper.getWritableDatabase();
	}
	
	/**
	 * Close the database connection.
	 */
	public void close() {
		mDb.close();
	}
	
	/**
	 * The insert's row id is discarded; callers always get 0.
	 */
	public long insertGame(String gameId, String jsonGameState) {
		mDb.beginTransaction();
		try {
			TableGameStates.queryInsertGameState(mDb, gameId, jsonGameState);
			mDb.setTransactionSuccessful();
		}
		finally {
			mDb.endTransaction();
		}
		
		// Always 0, whether or not the insert succeeded.
		return 0;
	}
	
	public void deleteGame(String gameId) {
		mDb.beginTransaction();
		try {
			TableGameStates.queryDeleteGame(mDb, gameId);
			mDb.setTransactionSuccessful();
		}
		finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * Update the game's state.
	 */
	public void updateGameState(String gameId, String jsonServerState) {
		// No explicit transaction here, unlike insert and delete; an unknown gameId updates no
		// rows.
		TableGameStates.queryUpdateGameState(this.mDb, gameId, jsonServerState);
	}
	
	/**
	 * Get an arbitrary game state from the database.
	 * Caller is responsible for closing the Cursor and decoding the serialized columns (column 2 if moveToFirst() returned true.)
	 */
	public Cursor getGameState(String gameId) {
		return TableGameStates.queryGetGameState(this.mDb, gameId);
	}
	
	/**
	 * Delete all games.
	 */
	public void deleteAllGames() {
		mDb.beginTransaction();
		try {
			TableGameStates.queryDeleteAll(this.mDb);
			mDb.setTransactionSuccessful();
		}
		finally {
			mDb.endTransaction();
		}
	}
	
	@Override
	public String toString() {
		return "TableGameStates:\n" + TableGameStates.toString(this.mDb, "  ");
	}
	
	private static class OpenHelper extends SQLiteOpenHelper {
		
		public OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		private List<Table> getTables() {
			List<Table> tables = new ArrayList<Table>();
			tables.add(new TableGameStates());
			
			return tables;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "onCreate().");
			
			for (Table t : getTables()) {
				db.execSQL(t.stmtCreate());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "onUpgrade().");
			
			for (Table t : getTables()) {
				// Each table's upgrade statement runs before onCreate rebuilds the tables, so
				// stored games do not survive a version change.
				db.execSQL(t.stmtUpgrade());
			}
			onCreate(db);
		}
	}
}
