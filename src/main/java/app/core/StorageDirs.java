package app.core;

import android.content.Context;
import android.content.res.Resources;

import com.obsabex.landrule.R;

import java.io.File;

/**
 * Provides locations of essential storage directories.
 */
public class StorageDirs {

	/**
	 * Set only by init; getInstance throws until then, and a second init replaces it.
	 */
	private static StorageDirs instance;

	private File rootDir;
	private File mapsDir;
	private File conversationsDir;
	private File exceptionsDir;
	private File netCacheDir;
	private File statsDir;
	private File invitationsDir;
	private File multiplayerHistoryDir;
	private File replaysDir;
	private File wallpapersDir;
	private File primaryCacheDir;
	private File secondaryCacheDir;

	/**
	 * Create the directory objects.
	 * @param context Caller's context.
	 */
	private StorageDirs(Context context) {
		// Every path below except the cache directories hangs off this root under the app's
		// private files directory.
		rootDir = new File(context.getFilesDir(), "landrule");
		mapsDir = new File(rootDir, "maps");
		conversationsDir = new File(rootDir, "conversations");
		exceptionsDir = new File(rootDir, "exceptions");
		netCacheDir = new File(rootDir, "netcache");
		statsDir = new File(rootDir, "statslocal");
		invitationsDir = new File(rootDir, "invitations");
		multiplayerHistoryDir = new File(rootDir, "multiplayerhistory");
		replaysDir = new File(rootDir, "gamereplays");
		wallpapersDir = new File(rootDir, "wallpapers");
		// The two cache directories sit beside the root rather than inside it, so clearing the
		// root leaves them alone.
		File cacheParentDir = new File(context.getFilesDir(), "cache");
		primaryCacheDir = new File(cacheParentDir, "Jn0H1q7F");
		secondaryCacheDir = new File(cacheParentDir, "Qv4Y5178");
	}

	/**
	 * Get the single instance of this object.
	 * @return The object.
	 * @throws IllegalStateException init has not been called.
	 */
	public static StorageDirs getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Call init before use.");
		}

		return instance;
	}

	/**
	 * Initialize the module.  This must be called before getInstance.
	 * @param context Caller's context.
	 */
	public static void init(Context context) {
		instance = new StorageDirs(context);
	}

	/**
	 * Get the app's root data directory.
	 * @return The directory.
	 */
	public File getRootDir() {
		return rootDir;
	}

	/**
	 * Get the directory where conversations are stored.
	 * @return The directory.
	 */
	public File getConversationsDir() {
		return conversationsDir;
	}

	/**
	 * Get the directory where exceptions are stored.
	 * @return The directory.
	 */
	public File getExceptionsDir() {
		return exceptionsDir;
	}

	/**
	 * Get the secondary cache directory, creating it if needed.
	 * @return The directory.
	 */
	public File getSecondaryCacheDir() {
		// Creation failures are swallowed, so callers may get a directory that does not exist and
		// must handle write errors themselves.
		if (!secondaryCacheDir.exists()) {
			try {
				secondaryCacheDir.mkdirs();
			} catch (Exception suppress) {}
		}

		return secondaryCacheDir;
	}

	/**
	 * Get the directory where replays are stored, creating it if needed.
	 * @return The directory.
	 */
	public File getReplaysDir() {
		if (!replaysDir.exists()) {
			try {
				replaysDir.mkdirs();
			} catch (Exception suppress) {}
		}

		return replaysDir;
	}

	/**
	 * Get the file for a map folder inside the maps directory.
	 * @param mapFolderName Name of the folder.
	 * @return The file.
	 */
	public File getMapFile(String mapFolderName) {
		// The name is used as given; it is not checked, so a name holding a separator resolves
		// outside a single folder level.
		return new File(mapsDir, mapFolderName);
	}

	/**
	 * Get map files directory.
	 * @return The directory.
	 */
	public File getMapsDir() {
		return mapsDir;
	}

	/**
	 * Get the multiplayer history directory, creating it if needed.
	 * @return The directory.
	 */
	public File getMultiplayerHistoryDir() {
		if (!multiplayerHistoryDir.exists()) {
			try {
				multiplayerHistoryDir.mkdirs();
			} catch (Exception suppress) {}
		}

		return multiplayerHistoryDir;
	}

	/**
	 * Get the directory of cached network data.
	 * @return The directory.
	 */
	public File getNetCacheDir() {
		return netCacheDir;
	}

	/**
	 * Get the primary cache directory, creating it if needed.
	 * @return The directory.
	 */
	public File getPrimaryCacheDir() {
		if (!primaryCacheDir.exists()) {
			try {
				primaryCacheDir.mkdirs();
			} catch (Exception suppress) {}
		}

		return primaryCacheDir;
	}

	/**
	 * Get the location of local stats files, creating it if needed.
	 * @return The directory.
	 */
	public File getStatsDir() {
		if (!statsDir.exists()) {
			try {
				statsDir.mkdirs();
			} catch (Exception suppress) {}
		}

		return statsDir;
	}

	/**
	 * Get location of wallpapers, creating it if needed.
	 * @return The directory.
	 */
	public File getWallpapersDir() {
		if (!wallpapersDir.exists()) {
			try {
				wallpapersDir.mkdirs();
			} catch (Exception suppress) {}
		}

		return wallpapersDir;
	}

	/**
	 * Get the user's friend list file.  It may not exist.
	 * @return The file.
	 */
	public File getFriendsFile() {
		// Built on every call and never created here; callers must check existence and create the
		// parent before writing.
		File directory = new File(rootDir, "friends");
		return new File(directory, "friends.json");
	}

	/**
	 * Get the name map thumbnails are saved as.
	 * @return The file name.
	 */
	public String getThumbnailFileName() {
		// Returned as a bare name for callers to resolve against a map folder, unlike
		// getMapThumbnailFile, which names the file after the folder.
		return "thumbnail.png";
	}

	/**
	 * Get the pixel size of a map thumbnail.
	 * @param resources For this application.
	 * @return Size in pixels.
	 */
	public int getThumbnailDimension(Resources resources) {
		// Dimension resources scale with screen density, and the cast truncates any fraction, so
		// 95.9 pixels becomes 95.
		return (int)resources.getDimension(R.dimen.map_thumbnail_dim);
	}

	/**
	 * Get the location of a thumbnail for a map.
	 * @param mapFolderName Name of the map folder.
	 * @return The file.
	 */
	public File getMapThumbnailFile(String mapFolderName) {
		// Resolves to maps/<name>/<name>.png, so a folder "alps" gives maps/alps/alps.png.
		File destination = new File(getMapsDir(), mapFolderName);
		return new File(destination, mapFolderName + ".png");
	}
}
