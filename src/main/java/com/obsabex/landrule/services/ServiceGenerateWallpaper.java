/*
 * startService sends the map name and the fit mode's enum name. onHandleIntent turns them back,
 * builds the target path from both, renders the image, and sends one broadcast limited to this
 * app's package. imagePathIfExistsAlready uses the same naming, so callers can skip the work when
 * the image is already there. Results are read with getResultOutputImagePath or getResultError; a
 * finished run sets exactly one of the two. IntentService handles requests one after another on a
 * single worker thread.
 */
package com.obsabex.landrule.services;

import android.app.IntentService;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.obsabex.landrule.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.core.StorageDirs;
import app.map.Logger;
import app.map.MapDownloader;
import app.render.MapRenderUtils;
import app.svg.SvgViewport;

import wallpaper.WallpaperFitTypes;

/**
 * Makes a wallpaper image of a bundled map off the main thread: renders the map at the size the
 * wallpaper wants, fitted by the chosen mode, saves it as a PNG in the wallpapers directory and
 * broadcasts BROADCAST_FINISHED with the image path, or with an error text.
 */
public class ServiceGenerateWallpaper extends IntentService {

	/**
	 * Action of the result broadcast. Receivers register for it and read the extras through the
	 * two getResult methods.
	 */
	public static final String BROADCAST_FINISHED = "com.obsabex.landrule.services.ServiceGenerateWallpaper.BROADCAST_FINISHED";

	private static final String EXTRA_MAP_NAME = "com.obsabex.landrule.services.ServiceGenerateWallpaper.EXTRA_MAP_NAME";
	private static final String EXTRA_FIT_MODE = "com.obsabex.landrule.services.ServiceGenerateWallpaper.EXTRA_FIT_MODE";
	private static final String EXTRA_OUTPUT_IMAGE_PATH = "com.obsabex.landrule.services.ServiceGenerateWallpaper.EXTRA_OUTPUT_IMAGE_PATH";
	private static final String EXTRA_ERROR = "com.obsabex.landrule.services.ServiceGenerateWallpaper.EXTRA_ERROR";

	private static final String TAG = "ServiceGenerateWallpaper";

	public ServiceGenerateWallpaper() {
		super(TAG);
	}

	/**
	 * The fit mode travels as its name() and is read back with FitMode.valueOf.
	 */
	public static void startService(Context context, String mapName, WallpaperFitTypes.FitMode fitMode) {
		Intent intent = new Intent(context, ServiceGenerateWallpaper.class);
		intent.putExtra(EXTRA_MAP_NAME, mapName);
		intent.putExtra(EXTRA_FIT_MODE, fitMode.name());
		context.startService(intent);
	}

	/**
	 * The path of the image made earlier for this map and fit mode, or null when there is none.
	 */
	public static String imagePathIfExistsAlready(String mapName, WallpaperFitTypes.FitMode fitMode) {
		File file = imageFile(mapName, fitMode);
		// Only existence is checked, not the file's age or content.
		return file.exists() ? file.getAbsolutePath() : null;
	}

	public static String getResultOutputImagePath(Intent resultIntent) {
		return resultIntent.getStringExtra(EXTRA_OUTPUT_IMAGE_PATH);
	}

	public static String getResultError(Intent resultIntent) {
		return resultIntent.getStringExtra(EXTRA_ERROR);
	}

	private static File imageFile(String mapName, WallpaperFitTypes.FitMode fitMode) {
		// For example, map "europe" with mode fill gives europe_fill.png in the wallpapers
		// directory.
		return new File(StorageDirs.getInstance().getWallpapersDir(), mapName + "_" + fitMode.name() + ".png");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String mapName = intent.getStringExtra(EXTRA_MAP_NAME);
		// This runs before the try, so a missing or unknown mode name throws here and no broadcast
		// is sent.
		WallpaperFitTypes.FitMode fitMode = WallpaperFitTypes.FitMode.valueOf(intent.getStringExtra(EXTRA_FIT_MODE));

		Intent result = new Intent(BROADCAST_FINISHED);
		// setPackage limits delivery to receivers inside this app.
		result.setPackage(getPackageName());
		try {
			File file = imageFile(mapName, fitMode);
			makeWallpaper(mapName, fitMode, file);
			result.putExtra(EXTRA_OUTPUT_IMAGE_PATH, file.getAbsolutePath());
		} catch (Exception e) {
			Logger.error(TAG, "Error making wallpaper for map [" + mapName + "].", e);
			// The error extra holds a user-facing string resource, not the exception text; the
			// details go only to the log.
			result.putExtra(EXTRA_ERROR, getString(R.string.wallpaper_error));
		}
		sendBroadcast(result);
	}

	private void makeWallpaper(String mapName, WallpaperFitTypes.FitMode fitMode, File file) throws Exception {
		// The wallpaper size, or the screen when the launcher asks for none.
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		int width = wallpaperManager.getDesiredMinimumWidth();
		int height = wallpaperManager.getDesiredMinimumHeight();
		// If either dimension is zero or less, both are taken from the display, so width and
		// height always come from the same source.
		if (width <= 0 || height <= 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}

		// Called before createMapDocument, so the viewport is built after the map cache has been
		// updated.
		MapDownloader.updateMapCache(this, mapName);
		SvgViewport vp = MapDownloader.createMapDocument(this, mapName);

		Bitmap map;
		if (fitMode == WallpaperFitTypes.FitMode.fill) {
			// Scaled by the larger factor so the map covers the wallpaper.
			float scale = Math.max(width / vp.getWidth(), height / vp.getHeight());
			map = MapRenderUtils.renderToBitmapSize(vp, Math.round(vp.getWidth() * scale), Math.round(vp.getHeight() * scale), Bitmap.Config.ARGB_8888);
		} else {
			map = MapRenderUtils.renderToBitmapSize(vp, width, height, Bitmap.Config.ARGB_8888);
		}

		// Centred on the wallpaper: what is larger is cropped, what is smaller gets a black border.
		Bitmap wallpaper = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(wallpaper);
		// Filled black first, so any area the map doesn't reach stays black.
		canvas.drawColor(Color.BLACK);
		// Continuing the example: the x offset is (1000 − 2000) / 2 = −500 and the y offset is 0.
		// Half of the excess falls off each side, cropping the map evenly.
		canvas.drawBitmap(map, (width - map.getWidth()) / 2f, (height - map.getHeight()) / 2f, null);
		// The map bitmap is freed as soon as it is drawn, since only the wallpaper bitmap is used
		// from here on.
		map.recycle();

		// Written beside the target first, so an unfinished file is never taken for a made image.
		File partFile = new File(file.getParentFile(), file.getName() + ".part");
		OutputStream out = new FileOutputStream(partFile);
		try {
			// PNG is lossless, so Android ignores the quality value of 100.
			wallpaper.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// This runs in finally, so the stream is closed and the bitmap recycled even when
			// compress throws.
			out.close();
			wallpaper.recycle();
		}
		// renameTo reports failure by returning false rather than throwing. The throw turns that
		// into an exception, so onHandleIntent broadcasts an error.
		if (!partFile.renameTo(file)) {
			throw new Exception("Error saving wallpaper image " + file.getAbsolutePath());
		}
	}
}
