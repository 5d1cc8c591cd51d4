/*
 * Describes the game_states table and holds static SQL helpers that take the database as a
 * parameter, so they keep no state of their own. Each row holds an auto-increment key, a game id
 * and the state text. Lookups and updates both match on game_id, which is not unique, so a
 * repeated id yields several rows for a query and an update that changes all of them. dumpTable
 * renders every row as text, one per line, for the toString of GameStateTable.
 */
package app.db.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.games.Table;

public class GameStatesTable extends Table {
    @Override
    public String getTableName() {
        return "game_states";
    }

    @Override
    public String createSql() {
        String sql = "CREATE TABLE ";
        sql += getTableName();
        sql += " (";
        // autokey is column 0 in the queries below, and game_id and game_state are columns 1 and
        // 2, which appendRow and restoreGame read by index.
        sql += "autokey INTEGER PRIMARY KEY AUTOINCREMENT, ";
        sql += "game_id VARCHAR(64), ";
        sql += "game_state LONGTEXT ";
        sql += ");";
        return sql;
    }

    public static void clearAll(SQLiteDatabase database) {
        // A null where clause deletes every row.
        database.delete("game_states", null, null);
    }

    public static Cursor queryByGameId(SQLiteDatabase database, String gameId) {
        String[] columns = {"autokey", "game_id", "game_state"};
        String selection = "game_id=?";
        // String.valueOf turns a null gameId into the text "null" rather than passing null as the
        // bound argument.
        String[] selectionArgs = {String.valueOf(gameId)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor result = database.query("game_states", columns, selection, selectionArgs, groupBy, having, orderBy);
        return result;
    }

    public static long insertGameState(SQLiteDatabase database, String gameId, String gameState) {
        ContentValues values = new ContentValues();
        values.put("game_id", gameId);
        values.put("game_state", gameState);
        // The second argument names game_state as the column set to NULL if values were empty; the
        // result is the new row id, or -1 on error.
        long autoKey = database.insert("game_states", "game_state", values);
        return autoKey;
    }

    public static int updateGameState(SQLiteDatabase database, String gameId, String gameState) {
        ContentValues values = new ContentValues();
        values.put("game_state", gameState);
        String whereClause = "game_id=?";
        String[] whereArgs = {String.valueOf(gameId)};
        // Returns the number of rows changed; 0 means no row had this game id.
        return database.update("game_states", values, whereClause, whereArgs);
    }

    /**
     * Writes game_id and game_state separated by a comma and leaves out the key, so a row with id
     * g1 and state {} gives "g1, {}".
     */
    private static void appendRow(StringBuilder builder, Cursor cursor) {
        builder.append(cursor.getString(1));
        builder.append(", ");
        builder.append(cursor.getString(2));
    }

    public static String dumpTable(SQLiteDatabase database, String keepWithNext) {
        StringBuilder builder = new StringBuilder();
        String[] columns = {"autokey", "game_id", "game_state"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = database.query("game_states", columns, selection, selectionArgs, groupBy, having, orderBy);
        // Each row gets the prefix and a newline; an empty table gives the prefix followed by
        // (empty) with no newline, such as "  (empty)" for a two-space prefix.
        if (cursor.moveToFirst()) {
            builder.append(keepWithNext);
            appendRow(builder, cursor);
            builder.append("\n");
            while (cursor.moveToNext()) {
                builder.append(keepWithNext);
                appendRow(builder, cursor);
                builder.append("\n");
            }
        } else {
            builder.append(keepWithNext);
            builder.append("(empty)");
        }
        cursor.close();
        return builder.toString();
    }
}
