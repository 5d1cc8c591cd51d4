/*
 * Resolves where the app keeps its files on external storage and hands out those locations through
 * a lazily created singleton. The constructor only builds File paths under one app root: maps,
 * conversations, exceptions, network cache, local stats, relationships and invitations. Only the
 * stats, relationships and invitations getters create their folder on demand. Per-map paths are
 * built under the maps folder from the map name, and the fixed image file names used inside a map
 * folder are also served here.
 */
package com.obsabex.landrule.util;

import android.content.res.Resources;
import android.os.Environment;

import com.obsabex.landrule.R;

import java.io.File;

/**
 * Provides access to constants and files/folders used by the app.
 */
public class Constants {
	public static final String PACKAGE = "com.obsabex.landrule";

	private static final String FOLDER_APP_ROOT = "landrule";
	private File mFolderAppRoot;

	private static final String FOLDER_MAPS= "maps";
	private File mFolderMaps;

    private static final String FOLDER_CONVERSATIONS = "conversations";
    private File mFolderConversations;

    private static final String FOLDER_EXCEPTIONS = "exceptions";
    private File mFolderExceptions;

    private static final String FOLDER_NET_CACHE = "netcache";
    private File mFolderNetCache;

    private static final String FOLDER_STATS_LOCAL = "statslocal";
    private File mFolderStatsLocal;

    private static final String FOLDER_RELATIONSHIPS = "friends";
    private File mFolderRelationships;
    
    private static final String FOLDER_INVITATIONS = "invitations";
    private File mFolderInvitations;

	private static final String MAP_IMAGE_NAME = "map.png";
	private static final String MAP_IMAGE_THUMBNAIL_NAME = "thumbnail.png";

	/**
	 * Created by the first call to instance() and reused from then on, so every caller sees the
	 * same paths.
	 */
	private static Constants mInstance = null;

	/**
	 * The external storage root is read once here, so all paths stay relative to the root seen at
	 * creation, e.g. <root>/landrule/maps. No folder is created at this point.
	 */
	private Constants() {
		File root = Environment.getExternalStorageDirectory();
		mFolderAppRoot = new File(root, FOLDER_APP_ROOT);
		mFolderMaps = new File(mFolderAppRoot, FOLDER_MAPS);
        mFolderConversations = new File(mFolderAppRoot, FOLDER_CONVERSATIONS);
        mFolderExceptions = new File(mFolderAppRoot, FOLDER_EXCEPTIONS);
        mFolderNetCache = new File(mFolderAppRoot, FOLDER_NET_CACHE);
        mFolderStatsLocal = new File(mFolderAppRoot, FOLDER_STATS_LOCAL);
        mFolderRelationships = new File(mFolderAppRoot, FOLDER_RELATIONSHIPS);
        mFolderInvitations = new File(mFolderAppRoot, FOLDER_INVITATIONS);
	}

	public static Constants instance() {
		if (mInstance == null) {
			mInstance = new Constants();
		}
		return mInstance;
	}

	public File getFolderAppRoot() {
		return mFolderAppRoot;
	}

	public File getFolderMaps() {
		return mFolderMaps;
	}

	/**
	 * Gives maps/<mapName> without checking or creating it; getRenderedPngForMap resolves the same
	 * directory.
	 */
	public File getFolderMapByMapName(String mapName) {
		return new File(mFolderMaps, mapName);
	}

	/**
	 * Returns the height in pixels of the map thumbnails.
	 */
	public int getMapThumbnailMaxHeight(Resources resources) {
		// getDimension returns a float already scaled to pixels for the device; the cast truncates
		// it, so 95.7 becomes 95.
		float dim = resources.getDimension(R.dimen.map_thumbnail_dim);
		return (int)dim;
	}

	public String getMapImageNameThumbnail() {
		return MAP_IMAGE_THUMBNAIL_NAME;
	}

	public String getMapImageName() {
		return MAP_IMAGE_NAME;
	}

	public File getRenderedPngForMap(String map) {
		File dir = new File(getFolderMaps(), map);
		// The PNG is named after the map rather than MAP_IMAGE_NAME, e.g. map "m1" gives
		// maps/m1/m1.png.
		File rval = new File(dir, map + ".png");
		return rval;
	}

    public File getFolderConversations() {
        return mFolderConversations;
    }

    public File getFolderExceptions() {
        return mFolderExceptions;
    }

    /**
     * Unlike the three getters below, this one does not create the folder; DiskCache writes into
     * it as returned, and a missing folder makes its save fail and be logged.
     */
    public File getFolderNetCache() {
        return mFolderNetCache;
    }

    public File getFolderStatsLocal() {
        // Created lazily on first request; mkdirs also creates a missing app root.
        if (!mFolderStatsLocal.exists()) {
            try {
                mFolderStatsLocal.mkdirs();
            } catch (Exception ex) {
                // Return the folder anyway; callers fail when using it if it couldn't be created.
            }
        }
        return mFolderStatsLocal;
    }

    public File getFolderRelationships() {
        if (!mFolderRelationships.exists()) {
            try {
                mFolderRelationships.mkdirs();
            } catch (Exception ex) {
                // Return the folder anyway; callers fail when using it if it couldn't be created.
            }
        }
        return mFolderRelationships;
    }
    
    public File getFolderInvitations() {
        if (!mFolderInvitations.exists()) {
            try {
                mFolderInvitations.mkdirs();
            } catch (Exception ex) {
                // Return the folder anyway; callers fail when using it if it couldn't be created.
            }
        }
        return mFolderInvitations;
    }
	
}
