/*
 * Builds the SvgViewport of a cached map through MapDownloader. The four group filters are passed
 * only for a light load; a full load passes none.
 */
package app.sellavex;

import android.content.Context;

import app.map.MapDownloader;
import app.svg.SvgViewport;

/**
 * Loads the document of a cached map. A full load reads every element (for drawing); a light load
 * reads only the groups MapConfig needs: continents, neighbours, fortresses and the flags.
 */
public class MapLoader {

	/**
	 * Group-path prefixes handed to MapDownloader's filtered overload.
	 */
	private static final String[] LIGHT_FILTERS = {
		"/root/group::continents",
		"/root/group::neighbors",
		"/root/group::fortresses",
		"/flags/"
	};

	public static SvgViewport load(Context context, String mapName, boolean full) throws Exception {
		if (full) {
			return MapDownloader.createMapDocument(context, mapName);
		}
		return MapDownloader.createMapDocument(context, mapName, LIGHT_FILTERS);
	}
}
