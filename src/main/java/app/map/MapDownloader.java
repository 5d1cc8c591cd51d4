package app.map;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obsabex.landrulemodel.types.SellaVex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.map2.MapConfig;
import app.core.StorageDirs;
import app.sellavex.MapLoader;
import app.render.MapRenderUtils;
import app.svg.SvgViewport;
import app.svg.factory.SvgFactory;

public abstract class MapDownloader {	
	
	/**
	 * Stores the unscrambled SVG and the generated JSON under a folder for the map; readFull also
	 * renders a PNG thumbnail.
	 */
	private static void writeMapFiles(Context c, String mapName, String mapSvgRaw, boolean readFull)
		throws Exception {
		// Only the text from "<svg" through the end of "</svg>" is kept; anything outside it is
		// dropped.
		int[] svgTagIndexes = findSvgBounds(mapSvgRaw, "<svg", "</svg>");
		String svgTag = mapSvgRaw.substring(svgTagIndexes[0], svgTagIndexes[1]);
	
		File mapFolder = new File(StorageDirs.getInstance().getMapsDir(), mapName);
		// mkdirs runs only when the folder is missing; if it fails, nothing is written.
		if(!mapFolder.exists() && !mapFolder.mkdirs())
			throw new Exception("Error creating folder [" + mapName + "] for map file.");
		
		AppUtils.createNoMediaFiles(mapFolder);
	
		File svgFile = new File(mapFolder, mapName + ".svg");
		// The asset is stored scrambled; createMapDocument scrambles the file again on read, which
		// restores the asset's form.
		String svgTagUnscrambled = StringScrambler.unscramble(svgTag);
		AppUtils.writeFile(svgFile, svgTagUnscrambled);
		
		//Also generate the map config, so we have both the JSON and SVG.
		MapConfig mapConfig;
		if(readFull) {
			// The map loads after the SVG is written, so the loader can read the new file.
			mapConfig = new MapConfig(mapName, MapLoader.load(c, mapName, true));
		}
		else {
			mapConfig = new MapConfig(mapName, MapLoader.load(c, mapName, false));
		}
		SellaVex sellaVex = mapConfig.getBoard();
		
		File jsonFile = new File(mapFolder, mapName + ".json");
		AppUtils.writeFile(jsonFile, sellaVex.toJson().toString());
		
		if(readFull) {
			//generate the thumbnail image!
			Bitmap thumbBitmap = MapRenderUtils.renderToBitmapSize(
					mapConfig.getDocument(), 
					StorageDirs.getInstance().getThumbnailDimension(c.getResources()),
					StorageDirs.getInstance().getThumbnailDimension(c.getResources()),
					Bitmap.Config.RGB_565);
			
			File thumbFile = new File(mapFolder, StorageDirs.getInstance().getThumbnailFileName());
			OutputStream thumbStream = new FileOutputStream(thumbFile);
			thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbStream);
			thumbStream.close();
		}
	}
	
	/**
	 * Returns [start, end), where end is just past tagEnd. Throws if either tag is missing.
	 */
	private static int[] findSvgBounds(final String line, final String tagStart, final String tagEnd) 
		throws Exception {
		int svgTagStart = line.indexOf(tagStart);
		// The first match of each tag is used.
		int svgTagEnd = line.indexOf(tagEnd);
		
		if(svgTagStart < 0)
			throw new Exception("Couldn't find strings [" + tagStart + "] in input.");
		
		if(svgTagEnd < 0)
			throw new Exception("Couldn't find strings [" + tagEnd + "] in input.");
		
		if(svgTagEnd >=0)
			svgTagEnd += tagEnd.length();
		
		return new int[] {svgTagStart, svgTagEnd};
	}
	
	/**
	 * Loads the map components from cached id. If the map was cached or not there are no guarantees
	 * in terms of load times.
	 * 
	 * @param activity Activity to load from
	 * @param svgAssetId Name of specific map to load.
	 * @return Array of objects. The ordering is shown below. These are used in draw components.
	 * 
	 * 1: MapConfig
	 * 2: Thumbnail render
	 * 
	 * @throws Exception
	 */
	public static Object[] loadMapComponents(final Activity activity, final String svgAssetId, final int thumbHeight, final int jpgWidth, final int jpgHeight) 
		throws Exception {
		Bitmap thumbImage;
		MapConfig mapConfig;
		
		//If the thumbnail image is cached, decode. Otherwise load the prerendered image and cache.
		File cachedThumb = StorageDirs.getInstance().getMapThumbnailFile(svgAssetId);
		// On a cache hit the map loads without full reading, since the thumbnail need not be
		// rendered.
		if(cachedThumb.exists() && (thumbImage = BitmapFactory.decodeFile(cachedThumb.getAbsolutePath())) != null) {
			mapConfig = new MapConfig(svgAssetId, MapLoader.load(activity, svgAssetId, false));
			//Scale image if larger than desired thumb height
			if(thumbImage.getHeight() > thumbHeight) {
				// Example: a 600-pixel-high image with a thumbHeight of 300 gives a factor of 0.5,
				// and the width is halved too.
				float scaleFactor = (float)thumbHeight / (float)thumbImage.getHeight();
				thumbImage = Bitmap.createScaledBitmap(thumbImage, (int) (scaleFactor * thumbImage.getWidth()), thumbHeight, true);
			}
		}
		else {
			// With no cached thumbnail, it comes from the prerendered asset for version 0 of the
			// map.
			mapConfig = new MapConfig(svgAssetId, MapLoader.load(activity, svgAssetId, true));
			String initialSvgVersion = svgAssetId + "_v" + 0;
			// jpgWidth goes in as the height and jpgHeight as the maximum width, following
			// renderPrerenderedBitmap's parameter order.
			thumbImage = renderPrerenderedBitmap(activity, initialSvgVersion, jpgWidth, jpgHeight, mapConfig.getDocument());
			try {
				// A failed write is logged but not rethrown, so the components still load this
				// time.
				final OutputStream thumbStream = new FileOutputStream(cachedThumb);
				thumbImage.compress(Bitmap.CompressFormat.JPEG, 90, thumbStream);
				thumbStream.close();
			}
			catch (Exception ex) {
				Logger.error("MapDownloader", "Error persisting rendered map png to disk while building map components.", ex);
			}
		}

		// The viewport is scaled to the final thumbnail height so map drawing lines up with the
		// image.
		MapRenderUtils.applyScale(mapConfig.getDocument(), thumbImage.getHeight());
		mapConfig.readChipSizes();
		
		return new Object[] {mapConfig, thumbImage};
	}
	
	/**
	 * Pulls a prerendered bitmap from the app assets.
	 * @param desiredHeight Desired bitmap height.
	 * @param maxWidth Maximum bitmap width.
	 * @param viewportForBackup Not used.
	 * @return Bitmap for prerendered image, or null if there's none.
	 */
	public final static Bitmap renderPrerenderedBitmap(final Context c, final String mapId, int desiredHeight, int maxWidth, SvgViewport viewportForBackup) {
		Bitmap prerenderedBitmap = loadPrerenderedBitmap(c, mapId);
		
		if(prerenderedBitmap != null) {
			int desiredWidth;
			if(prerenderedBitmap.getHeight() == desiredHeight) {
				//CASE 1: THE BITMAP AND DESIRED HEIGHT MATCH
				return prerenderedBitmap;
			}
			else {
				//CASE 2: THE BITMAP IS NOT DESIRED HEIGHT, SCALE TO FIT
				float scaleFactor = (float) desiredHeight / (float) prerenderedBitmap.getHeight();
				desiredWidth = (int) ((float) prerenderedBitmap.getWidth() * scaleFactor);
				// If that width is too wide, the factor is taken from maxWidth instead, and the
				// height shrinks below the request.
				if(desiredWidth > maxWidth) {
					//if the desired width exceeds the max, recalculate height scale factor to cover width.
					scaleFactor = (float) maxWidth / (float)prerenderedBitmap.getWidth();
					desiredWidth = (int) ((float) prerenderedBitmap.getWidth() * scaleFactor);
					desiredHeight = (int) ((float) prerenderedBitmap.getHeight() * scaleFactor);
				}
				
				try {
					prerenderedBitmap = Bitmap.createScaledBitmap(prerenderedBitmap, desiredWidth, desiredHeight, true);
				}
				catch (Exception ex) {
					Logger.error("MapDownloader", "Error saving scaled pre-rendered map bitmap.", ex);
					return null;
				}
				return prerenderedBitmap;
			}
		}
		else {
			//CASE 3: THERE'S NO PRERENDERED BITMAP
			return null;
		}	 
	}
	
	/**
	 * Returns listing of cached map ids.
	 */
	public final static List listCachedMaps(Context c) {
		final List mapIds = new ArrayList();
		// list() returns null when the folder is missing or unreadable.
		String[] mapIdArray = StorageDirs.getInstance().getMapsDir().list();
		if(mapIdArray == null)
			mapIdArray = new String[0]; //if the list is null, create empty array to avoid null check later on.
		for (int i=0; i<mapIdArray.length; i++) {
			mapIds.add(mapIdArray[i]);
		}
		
		// Sorted so the listing order does not depend on the file system.
		Collections.sort(mapIds);
		return mapIds;
	}
	
	private final static Bitmap loadPrerenderedBitmap(final Context c, final String mapId) {
		final AssetManager am = c.getAssets();
		InputStream bitmapStream = null;
		try {
			// Prerendered images are looked up by the map id with its version suffix and a .jpg
			// extension.
			bitmapStream = am.open("maps-prerendered/" + mapId + ".jpg");
			final Bitmap statBitmap = BitmapFactory.decodeStream(bitmapStream);
			return statBitmap;
		} catch (Exception e) {
			Logger.error("MapDownloader", "Error loading pre-rendered map bitmap.", e);
			return null;
		} finally {
			if(bitmapStream != null) {
				try {
					bitmapStream.close();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Checks if the specified map is installed in the app.
	 */
	public static boolean mapExists(Context c, String mapId) {
		try {
			String[] maps = c.getApplicationContext().getAssets().list("maps");
			for (int i=0; i<maps.length; i++) {
				// Matches on the id followed by an underscore, so an id that only shares a prefix
				// with another name does not match.
				if(maps[i].startsWith(mapId + "_")) {
					return true;
				}
			}
		}
		
		catch (Exception e) {
			Logger.error("MapDownloader", "Error checking if map [" + mapId + "] exists.", e);
		}
		
		return false;
	}
	
	/**
	 * Updates the map cache for the specified mapId based on version information. 
	 * If the cached version is older than the bundled one, the map files are rewritten from the assets.
	 */
	public static void updateMapCache(Context c, String mapId) throws Exception {	
		// 1: Find out what version of the map is bundled
		String[] maps = c.getApplicationContext().getAssets().list("maps");
		// These stay null when no asset matches mapId.
		String mapWithVersion = null;
		String mapNameVersionSpecific = null;
		for (int i=0; i<maps.length; i++) {
			if(maps[i].startsWith(mapId + "_")) {
				mapWithVersion = AppUtils.stripExtension(maps[i]);
				mapNameVersionSpecific = maps[i]; 
				break;
			}
		}
		int versionIndex = mapWithVersion.lastIndexOf("_");
		// The text after "_" plus one more character must parse as an integer, or parseInt throws.
		String[] elements = {mapWithVersion.substring(0, versionIndex), mapWithVersion.substring(versionIndex + 2, mapWithVersion.length())};
		int version = Integer.parseInt(elements[1]);

		File mapFolder = new File(StorageDirs.getInstance().getMapsDir(), elements[0]);
		
		// 2: Is there an existing file?
		boolean doUpdate = true;
		File mapSvgFile = new File(mapFolder, elements[0] + ".svg");
		// Without the SVG, doUpdate stays true and the files are always rewritten.
		if(mapSvgFile.exists()) { //check if version file exists
			String[] filesInMapFolder = mapFolder.list();
			String storedVersionFilename = null;
			for (int i=0; i<filesInMapFolder.length; i++) {
				if(filesInMapFolder[i].startsWith("version_")) {
					storedVersionFilename = filesInMapFolder[i];
					break;
				}
			}
			
			//If there's a stored version filename with at least our version skip update.
			if(storedVersionFilename != null) {
				try {
					String[] storedVersionFilenameElements = storedVersionFilename.split("_");
					int storedVersion = Integer.parseInt(storedVersionFilenameElements[1]);
					// An older stored version causes a rewrite; an equal or newer one skips it.
					if(storedVersion < version) { //user has older version than app, update
						File storedVersionFile = new File(mapFolder, storedVersionFilename);
						boolean delResult = storedVersionFile.delete();
						if(!delResult) {
							Logger.warn("MapDownloader", "Error deleting expired version file!: " + storedVersionFile.getAbsolutePath());
						}
						doUpdate = true;
					}
					else {
						doUpdate = false;
					}
				} catch (Exception ex) {
					Logger.error("MapDownloader", "Error parsing version number from cached version filename: " + storedVersionFilename, ex);
					doUpdate = true;
				}
			}
		}
		
		//Create no-media files regardless.
		AppUtils.createNoMediaFiles(mapFolder);
		
		if(doUpdate) {
			// 3: Write the map SVG and JSON files to disk.
			writeMapFiles(c, elements[0], AppUtils.readAsset(c.getAssets(), "maps/" + mapNameVersionSpecific), true);
			
			// 4: Now that the files are written out, create a version file for future checks.
			File versionCacheFile = new File(mapFolder, "version_" + version);

			boolean createresult = versionCacheFile.createNewFile();
			if(!createresult) {
				Logger.warn("MapDownloader", "Error creating version file!: " + versionCacheFile.getAbsolutePath());
			}
			
			// 5: Write .nocache file.
			File noCacheFile = new File(mapFolder, ".nocache");
			if(!noCacheFile.exists()) {
				// Failure to create the .nocache marker is ignored.
				try {noCacheFile.createNewFile();} catch (Exception ex) {}
			}
		}
	}
	
	/**
	 * Creates a new map document ready to be loaded into a board.
	 * @throws Exception
	 */
	public static SvgViewport createMapDocument(final Context c, final String mapId, final String...compactModeValue) throws Exception {
		String mapSvgFilename = StorageDirs.getInstance().getMapsDir().getAbsolutePath() + "/" + mapId + "/" + mapId + ".svg";
		String mapSvgRaw = AppUtils.readFile(mapSvgFilename);
		
		// The stored file holds unscrambled SVG text; it is scrambled here before being passed to
		// SvgFactory.
		mapSvgRaw = StringScrambler.scramble(mapSvgRaw);
		
		SvgViewport vp = SvgFactory.createViewport(c, mapSvgRaw, compactModeValue);	
		return vp;
	}
}
