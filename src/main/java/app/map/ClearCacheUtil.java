/*
 * Deletes cached data in three ways: clearAllCaches wipes the game and chat tables, conversation
 * and temp files, the image disk cache, map folders and wallpapers, then shows a toast;
 * cleanupOnStartup trims the games table and removes old conversation files; clearMapCache empties
 * only the map folders. All three log exceptions instead of throwing, and deleteOldFiles is the
 * shared non-recursive remover.
 */
package app.map;

import android.content.Context;
import android.widget.Toast;

import com.obsabex.landrule.R;

import java.io.File;

import app.core.DiskCache;
import app.core.StorageDirs;
import app.db.chat.GameStateTable;
import app.db.games.GameStatesClientTable;

/**
 * Clears old/defunct cache data.
 *
 */
public abstract class ClearCacheUtil {

	public static void clearAllCaches(final Context c) {
		Logger.info("ClearCacheUtil", "Starting cache wipe..");
		
		//2)  Game database state entries
		try {
			GameStatesClientTable gt = new GameStatesClientTable(c);
			gt.clearAll();
			gt.close();
			
			//3) Clean chat database (database layer)
			GameStateTable dts = new GameStateTable(c);
			dts.clear();
			dts.close();
			
			// 3) Conversations directory
			deleteOldFiles(StorageDirs.getInstance().getConversationsDir(), true, 0);
			
			// 4) Temp files
			deleteOldFiles(StorageDirs.getInstance().getPrimaryCacheDir(), true, 0);
			
			// 5) Clear remote image disk cache
			DiskCache dc = new DiskCache(c, "images");
			dc.clear();
			
			// 6) Loop through maps and wipe cache
			String[] maps = c.getApplicationContext().getAssets().list("maps");
			for (int i=0; i<maps.length; i++) {
				String mapWithVersion = AppUtils.stripExtension(maps[i]);
				// The folder is the text before the first underscore, so a stripped name forest_v3
				// maps to folder forest; only plain files inside it are deleted, and subfolders
				// stay.
				String[] elements = mapWithVersion.split("_");
				File mapFolder = new File(StorageDirs.getInstance().getMapsDir(), elements[0]);
				if(mapFolder.exists()) {
					Logger.info("ClearCacheUtil", "Wiped map: " + mapFolder.getName());
					File[] files = mapFolder.listFiles();
					for (File file : files) {
						if(file.isFile()) {
							file.delete();
						}
					}
				}
			}
			
			//7) Clear wallpapers cache
			File[] files = StorageDirs.getInstance().getWallpapersDir().listFiles();
			for (int i=0; i<files.length; i++) {
				files[i].delete();
			}

			Logger.info("ClearCacheUtil", "Caches cleared ok.");
			Toast.makeText(c, c.getResources().getString(R.string.activity_settings_cache_cleared), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Logger.error("ClearCacheUtil", "Error clearing cache all.", e);
		}
	}

	public static void cleanupOnStartup(final Context c) {
		final String tag = "ClearCacheUtil";
		Logger.info(tag, "App startup cleanup.");
		
		final GameStatesClientTable db = new GameStatesClientTable(c);	
		try {
			// Separate try blocks keep a games table failure from skipping the conversation
			// cleanup, and finally closes the table either way.
			db.trimGames(25);
		} catch (Exception e) {
			Logger.error(tag, "Error cleaning up games database.", e);
		} finally {
			db.close();
		}

		try {
			// 630000000 ms is about 7.3 days, so only conversation files last modified longer ago
			// than that are removed.
			deleteOldFiles(StorageDirs.getInstance().getConversationsDir(), false, 630000000);
		} catch (Exception e) {
			Logger.error(tag, "Error cleaning up conversations.", e);
		}
		
		Logger.info(tag, "Cleaning complete.");
	}

	public static void clearMapCache(final Context c) {
		Logger.info("ClearCacheUtil", "Starting map cache wipe..");
		try {
			String[] maps = c.getApplicationContext().getAssets().list("maps");
			for (int i=0; i<maps.length; i++) {
				String mapWithVersion = AppUtils.stripExtension(maps[i]);
				int versionIndex = mapWithVersion.lastIndexOf("_");
				// Splits at the last underscore and skips one more character, so forest_v3 yields
				// folder forest and version text 3; unlike clearAllCaches, earlier underscores
				// stay in the folder name.
				String[] elements = {mapWithVersion.substring(0, versionIndex), mapWithVersion.substring(versionIndex + 2, mapWithVersion.length())};
				File mapFolder = new File(StorageDirs.getInstance().getMapsDir(), elements[0]);
				if(mapFolder.exists()) {
					Logger.info("ClearCacheUtil", "Wiped map: " + mapFolder.getName());
					File[] files = mapFolder.listFiles();
					if(files != null) {
						for (File file : files) {
							if(file.isFile()) {
								file.delete();
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			Logger.error("ClearCacheUtil", "Error clearing map cache all.", e);
		}
	}
	
	public static void deleteOldFiles(final File directory, final boolean all, final long olderThan) {
		long now = System.currentTimeMillis();
		if(directory.exists()) {
			File[] directoryContents = directory.listFiles();
			if(directoryContents != null) {
				for (int i=0; i<directoryContents.length; i++) {
					// When all is true, age is ignored and every entry is deleted; otherwise an
					// entry goes once now minus its modification time exceeds olderThan.
					// File.delete removes only files and empty folders, and a missing or
					// unlistable directory means nothing is deleted.
					if((now - directoryContents[i].lastModified()) > olderThan || all) {
						directoryContents[i].delete();
					}
				}
			}
		}
	}
}
