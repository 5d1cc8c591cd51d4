/*
 * Installs maps shipped in the assets "maps" folder into per-map folders under the maps folder,
 * and reads them back. moveMapFromAssetsToExternalIfNeeded finds the asset named <map>_v<n>,
 * compares n with a version_<n> marker file in the cached folder, and calls downloadMap only when
 * the cached .svg or the marker is missing, older or unparsable. downloadMap cuts the svg element
 * out of the asset text, writes it through AwfulCrypto.encrypt as <map>.svg, then builds a
 * SellaVexInterpreter, writes its SellaVex as <map>.json and can render a thumbnail.
 * parseMapFromDownloadsFolderSvg reads the .svg back through AwfulCrypto.decrypt.
 */
package com.obsabex.landrule.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanrivan.libsvgandroid.model.Svg;
import com.lanrivan.libsvgandroid.model.parsers.StaticParser;
import com.lanrivan.libsvgandroid.model.util.SvgUtil;
import com.obsabex.landrule.ui.SellaVexInterpreter;
import com.obsabex.landrulemodel.types.SellaVex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MapDownloader {
	static private final String TAG = "MapDownloader";

    static private void downloadMap(Context context, String destDirName, String svgText, boolean createThumbnailImage) throws Exception {
        // findPosition gives the start of "<svg" and the index just past "</svg>", so text outside
        // the element is dropped. For "<?xml?><svg>x</svg>\n" it returns [7, 19], and the
        // substring is "<svg>x</svg>".
        int positionSvg[] = findPosition(svgText, "<svg", "</svg>");

        String svgTextNoFoldingDataSvg = svgText.substring(positionSvg[0], positionSvg[1]);

        File folderMap = new File(Constants.instance().getFolderMaps(), destDirName);
        if(!folderMap.exists()) {
            // exists() was checked first, so false here means creation failed.
            if(!folderMap.mkdirs()) {
                throw new Exception("Error creating folder [" + destDirName + "] for map file.");
            }
        }
        // Ensure that media scanner doesn't index our map folders.
        Util.addNoMediaFile(folderMap);
        
        // Write SVG.
        Util.stringToFile(new File(folderMap, destDirName + ".svg"), AwfulCrypto.encrypt(svgTextNoFoldingDataSvg));

        SellaVexInterpreter interp;
        // The two branches differ only in the third constructor argument, which is the thumbnail
        // flag.
        if(createThumbnailImage) {
            interp = new SellaVexInterpreter(context, destDirName, true);
        }
        else {
        	interp = new SellaVexInterpreter(context, destDirName, false);
        }
        
        final SellaVex mb = interp.getSellaVex();
        // The JSON is written next to the .svg as <map>.json and does not pass through
        // AwfulCrypto.
        Util.stringToFile(new File(folderMap, destDirName + ".json"), mb.toJson().toString());        
        
        if(createThumbnailImage) {
            Svg svg = interp.getSvg();
            // The max height serves as both width and height limit; RGB_565 has no alpha channel.
            // The result is saved under Constants' fixed thumbnail name.
            Bitmap bmpThumbnail = SvgUtil.renderSvg(svg,
                            Constants.instance().getMapThumbnailMaxHeight(context.getResources()),
                            Constants.instance().getMapThumbnailMaxHeight(context.getResources()),
                            Bitmap.Config.RGB_565);
            File fileThumbnail = new File(folderMap, Constants.instance().getMapImageNameThumbnail());
            OutputStream os = new FileOutputStream(fileThumbnail);
            bmpThumbnail.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        }
    }

    /**
     * Moves a map from the assets directory out into a regular filesystem directory if the cached copy is expired or doesn't exist.
     */
	static public void moveMapFromAssetsToExternalIfNeeded(Context context, String mapNameAsset) throws Exception {
        // Precondition: an asset starting with "<map>_" must exist, which mapExists checks with
        // the same prefix; otherwise mapFilenameRaw stays null and the split below throws. The
        // first match in list order wins.
        String[] assetsMaps = context.getApplicationContext().getAssets().list("maps");

        String mapFilenameRaw = null;
        String mapFilenameRawWithExtension = null;
        for(int i = 0; i < assetsMaps.length; i++) {
            if(assetsMaps[i].startsWith(mapNameAsset + "_")) {
                mapFilenameRaw = Util.stripFileExtension(assetsMaps[i]);
                mapFilenameRawWithExtension = assetsMaps[i];
                break;
            }
        }
        // Parse map name raw.
        String[] mapAssetParts = mapFilenameRaw.split("_");
        // For a raw name "m1_v12" the parts are "m1" and "v12", and substring(1) drops the leading
        // character, giving 12.
        int mapAssetVersionNumber = Integer.parseInt(mapAssetParts[1].substring(1));

        // The folder is named by the text before the first "_", so a map name containing "_" would
        // split at the wrong place.
        File cachedDir = new File(Constants.instance().getFolderMaps(), mapAssetParts[0]);
        File cachedFile = new File(cachedDir, mapAssetParts[0] + ".svg");
        
        boolean needsMove = false;
        if(cachedFile.exists()) {
            // Check version number. If the cached version is older than the asset's, recreate it.
            // Get list of files in map folder. Go until you find a version_* file. That is the version number.
            String cachedFolderVersionNumberFilenameRaw = null;

            // The first file starting with "version_" is taken as the marker, so at most one
            // marker should be present.
            String[] filesInCachedFolder = cachedDir.list();
            for(int i = 0; i < filesInCachedFolder.length; i++) {
                if(filesInCachedFolder[i].startsWith("version_")) {
                    cachedFolderVersionNumberFilenameRaw = filesInCachedFolder[i];
                    break;
                }
            }
            if(cachedFolderVersionNumberFilenameRaw == null) {
                needsMove = true;
            }
            else {
                // We had a version number file in the cache. Compare it with the asset's version number.
                String cachedFileParts[] = cachedFolderVersionNumberFilenameRaw.split("_");
                try {
                    // A marker "version_12" parses to 12; an equal or higher cached version leaves
                    // needsMove false and keeps the cache.
                    int cachedDirVersionNumber = Integer.parseInt(cachedFileParts[1]);
                    // If cache version number less, re-write the cache and drop the old version file.
                    if(cachedDirVersionNumber < mapAssetVersionNumber) {
                        needsMove = true;
                        // delete file that named cached folder version number.
                        File versionNumberToDelete = new File(cachedDir, cachedFolderVersionNumberFilenameRaw);
                        // The old marker is removed so that the marker created after the rewrite
                        // is the only one found next time.
                        if(!versionNumberToDelete.delete()) {
                            Log.e(TAG, "Error deleting expired version file!: " + versionNumberToDelete.getAbsolutePath());
                        }
                    }
                }
                catch(Exception ex) {
                    Log.e(TAG, "Error parsing version number from cached version filename: " + cachedFolderVersionNumberFilenameRaw, ex);
                    needsMove = true;
                }
            }
        }
        else {
            needsMove = true;
        }
        
        // Ensure that media scanner doesn't index our map folders.
        Util.addNoMediaFile(cachedDir);

        if(needsMove) {
        	String assetText = Util.fileContentsToString(context.getAssets().open("maps/" + mapFilenameRawWithExtension));
        	// Asset maps are always written with a thumbnail.
        	downloadMap(context, mapAssetParts[0], assetText, true);
        	
        	// The marker is written only after downloadMap returns; if it throws, no marker
        	// exists, so the next call rewrites the map again.
        	File newVersionFile = new File(cachedDir, "version_" + mapAssetVersionNumber);
            if(!newVersionFile.createNewFile()) {
                Log.e(TAG, "Error creating version file!: " + newVersionFile.getAbsolutePath());
            }
            // Add .nocache file to map folder. 
            File nocache = new File(cachedDir, ".nocache");
            if(!nocache.exists()) {
                try { nocache.createNewFile(); } catch(Exception ex) {}
            }
        }
	}

	/**
	 * Uses the first occurrence of each string; a missing one raises an Exception naming it.
	 */
	static private int[] findPosition(String input, String match0, String match1) throws Exception {
		int i0 = input.indexOf(match0);
		int i1 = input.indexOf(match1);
		if(i0 < 0) throw new Exception("Couldn't find strings [" + match0 + "] in input.");
		if(i1 < 0) throw new Exception("Couldn't find strings [" + match1 + "] in input.");
		int match1Len = match1.length();
		return new int[] { i0, i1 < 0 ? -1 : i1 + match1Len };
	}

	static public void clearMapsFolder() {
        recursiveDeleteFolder(Constants.instance().getFolderMaps());
	}

	/**
	 * Depth-first: children are deleted before their directory, because File.delete removes only
	 * empty directories. The maps folder itself is deleted too.
	 */
	static private void recursiveDeleteFolder(File directory) {

		if (directory.exists()) {
			if (directory.isDirectory()) {
				File[] files = directory.listFiles();
				for (int i = 0; i < files.length; i++) {
					recursiveDeleteFolder(files[i]);
				}
			}
			directory.delete();
		}
	}

	/**
	 * Reads, decrypts and parses the SVG of a map stored in the maps folder.
	 */
	static public Svg parseMapFromDownloadsFolderSvg(Context context, String nameRaw, String... groupPathFilters) throws Exception {
        // Builds maps/<name>/<name>.svg, the same path downloadMap writes, and decrypt reverses
        // the encrypt applied when writing.
        final String mapFilepath = Constants.instance().getFolderMaps().getAbsolutePath() + "/" + nameRaw + "/" + nameRaw + ".svg";
		String fileContentsEncrypted = Util.fileContentsToString(mapFilepath);
        String fileContentsDecrypted = AwfulCrypto.decrypt(fileContentsEncrypted);
		Svg svg = StaticParser.parseInput(context, fileContentsDecrypted, groupPathFilters);
		
		return svg;
	}

	/**
	 * Looks only at the bundled assets, not the maps folder; an error while listing them is logged
	 * and reported as false.
	 */
	static public boolean mapExists(Context context, String mapNameRaw) {
        try {
            String[] assetsMaps = context.getApplicationContext().getAssets().list("maps");

            for(int i = 0; i < assetsMaps.length; i++) {
                if(assetsMaps[i].startsWith(mapNameRaw + "_")) {
                    return true;
                }
            }
            return false;
        }
        catch(Exception ex) {
            Log.e(TAG, "Error checking if map [" + mapNameRaw + "] exists.", ex);
            return false;
        }
	}
}
