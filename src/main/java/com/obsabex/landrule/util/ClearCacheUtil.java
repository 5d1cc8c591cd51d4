/*
 * Deletes the app's locally cached data. clearCacheAll empties the games and game-state databases,
 * prunes chat message files and the disk cache, and deletes cached map images, then shows a
 * confirmation toast. clearCacheMaps does only the map part. Map folders come from the asset file
 * names under maps: the name is passed through stripFileExtension, the text before the first
 * underscore names a folder under the configured maps folder, and only plain files in that folder
 * are deleted. The first exception stops the remaining steps and is logged, and no toast is shown
 * in that case.
 */
package com.obsabex.landrule.util;

import android.content.Context;
import android.widget.Toast;

import com.obsabex.landrule.R;
import com.obsabex.landrule.database.DatabaseGames;
import com.obsabex.landrule.files.FileChatMessages;
import com.obsabex.landrule.serversingleplayer.DatabaseGameStates;

import java.io.File;

public class ClearCacheUtil {
    private static final String TAG = "ClearCacheUtil";

    private ClearCacheUtil() {}

    /**
     * Clear cached games, game states, chat messages, the disk cache and map images.
     *
     * @param ctx
     */
    public static void clearCacheAll(Context ctx) {

        Log.v(TAG, "Starting cache wipe..");

        try {

            // Each helper is closed right after its delete.
            DatabaseGames openHelperGames = new DatabaseGames(ctx);
            openHelperGames.deleteAllGames();
            openHelperGames.close();

            DatabaseGameStates openHelperGameStates = new DatabaseGameStates(ctx);
            openHelperGameStates.deleteAllGames();
            openHelperGameStates.close();

            FileChatMessages.pruneFiles(true, 0);
            DiskCache.pruneFiles();

            String[] assetfileNames = ctx.getApplicationContext().getAssets().list("maps");
            for (int z = 0; z < assetfileNames.length; z++) {
                String map = Util.stripFileExtension(assetfileNames[z]);
                // split("_") always yields at least one element, so asset[0] is the text before
                // the first underscore, or the whole name if it has none. Several assets that
                // share a prefix map to one folder, which is then visited once for each of them.
                String[] asset = map.split("_");

                File folderMap = new File(Constants.instance().getFolderMaps(), asset[0]);
                if (folderMap.exists()) {
                    Log.v(TAG, "Wiped map: " + folderMap.getName());

                    // Subfolders are skipped, and the result of each delete is ignored, so a file
                    // that cannot be deleted is passed over silently.
                    for (File file : folderMap.listFiles()) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }

            Log.v(TAG, "Caches cleared ok.");
            // Reached only when every earlier step succeeded, so the toast confirms a complete
            // wipe.
            Toast.makeText(ctx, ctx.getResources().getString(R.string.activity_settings_cache_cleared), Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            // Failures are only logged and the user sees no message; steps that ran before the
            // error stay done.
            Log.e(TAG, "Error clearing cache all.", ex);
        }
    }

    /**
     * Remove the cached map image files
     *
     * @param ctx
     */
    public static void clearCacheMaps(Context ctx) {

        Log.v(TAG, "Starting map cache wipe..");

        try {

            // Same folder derivation and deletion as in clearCacheAll.
            String[] assetfileNames = ctx.getApplicationContext().getAssets().list("maps");
            for (int z = 0; z < assetfileNames.length; z++) {
                String map = Util.stripFileExtension(assetfileNames[z]);
                String[] asset = map.split("_");

                File folderMap = new File(Constants.instance().getFolderMaps(), asset[0]);
                if (folderMap.exists()) {
                    Log.v(TAG, "Wiped map: " + folderMap.getName());

                    for (File file : folderMap.listFiles()) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error clearing map cache all.", ex);
        }
    }

    /**
     * DEBUG: Log the databases
     *
     * @param ctx
     */
    private static void printDatabases(Context ctx) {
        // Writes each helper's toString to the error log and closes it.
        DatabaseGames openHelperGames = new DatabaseGames(ctx);
        Log.e(TAG, openHelperGames.toString());
        openHelperGames.close();

        DatabaseGameStates openHelperGameStates = new DatabaseGameStates(ctx);
        Log.e(TAG, openHelperGameStates.toString());
        openHelperGameStates.close();
    }
}
