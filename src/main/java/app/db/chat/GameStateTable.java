/*
 * Wraps one SQLite database holding a single game-state table. The nested helper creates that
 * table on first open and drops and recreates it when the version changes. The public methods hand
 * the writable database, opened once in the constructor, to static methods of GameStatesTable.
 * clear and insert run inside a transaction, while query and update go straight to the database.
 * close() should be the last call, since every other method uses the same database handle.
 */
package app.db.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.games.Table;
import app.map.Logger;

import java.util.ArrayList;
import java.util.List;

public class GameStateTable {
    private Context context;
    private SQLiteDatabase database;

    /**
     * Version 1 is passed to the superclass; raising it makes onUpgrade run, which discards every
     * stored game state.
     */
    private static class SqliteHelper extends SQLiteOpenHelper {
        public SqliteHelper(Context context) {
            super(context, "db_gamestates_singleplayer_server.db", null, 1);
        }

        /**
         * onCreate and onUpgrade both build their SQL from this list, so a table added here is
         * created and dropped alike.
         */
        private List<Table> createTables() {
            List<Table> result = new ArrayList<Table>();
            result.add(new GameStatesTable());
            return result;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            Logger.debug("DatabaseGameStates", "onCreate().");
            for (Table table : createTables()) {
                database.execSQL(table.createSql());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int i, int i2) {
            Logger.debug("DatabaseGameStates", "onUpgrade().");
            for (Table table : createTables()) {
                database.execSQL(table.dropSql());
            }
            // Dropping first and then calling onCreate leaves the same empty schema as a fresh
            // install, with no rows kept.
            onCreate(database);
        }
    }

    public GameStateTable(Context context) {
        this.context = context;
        // Opening the database here may create or upgrade the schema through the helper before any
        // other method runs.
        this.database = new SqliteHelper(context).getWritableDatabase();
    }

    public void close() {
        this.database.close();
    }

    public void clear() {
        // Without setTransactionSuccessful before endTransaction the delete is rolled back, so an
        // exception from clearAll leaves the rows in place.
        database.beginTransaction();
        try {
            GameStatesTable.clearAll(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The caller owns the returned cursor and has to close it.
     */
    public Cursor query(String gameId) {
        return GameStatesTable.queryByGameId(database, gameId);
    }

    // Always returns 0; the row id of the insert is not passed on.
    public long insert(String gameId, String jsonTextGameState) {
        database.beginTransaction();
        try {
            GameStatesTable.insertGameState(database, gameId, jsonTextGameState);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return 0L;
    }

    /**
     * Runs without a transaction and replaces the state of every row whose game_id matches; if
     * none match, nothing is stored.
     */
    public void update(String gameId, String jsonTextGameState) {
        GameStatesTable.updateGameState(database, gameId, jsonTextGameState);
    }

    @Override
    public String toString() {
        String result = "TableGameStates:\n";
        String prefix = "  ";
        result += GameStatesTable.dumpTable(database, prefix);
        return result;
    }
}
