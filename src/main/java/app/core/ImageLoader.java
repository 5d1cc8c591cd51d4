/*
 * A fixed thread pool decodes and downloads images, and results come back to the main thread
 * through a Handler. The wanted map records the single key each view is waiting for, and a
 * finished bitmap is stored in BitmapCache under that key and handed only to views still mapped to
 * it. Raw resources use keys of the form "raw:<id>", and URL images use the URL itself as the key
 * and as the DiskCache name. init must run once before getInstance.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.map.Logger;

/**
 * Puts images into ImageViews, decoding and downloading off the main thread: store art from raw
 * resources, and pictures by URL, kept on disk in a DiskCache and in memory in the BitmapCache.
 * A view shows its placeholder until its image is ready; a view reused for another image before
 * that never gets the older one.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	private static ImageLoader instance;

	private final Context context;

	private final DiskCache diskCache;

	private final ExecutorService executor;

	/**
	 * Bound to the main looper: deliver posts here because views and the wanted map are touched
	 * only on that thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	// The image each view waits for; only touched on the main thread.
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	private ImageLoader(Context context, int threads, String cacheDirName) {
		this.context = context;
		this.diskCache = new DiskCache(context, cacheDirName);
		this.executor = Executors.newFixedThreadPool(threads);
	}

	/**
	 * Prepare the module for use; BitmapCache must be set up first.
	 * @param context Application context.
	 * @param threads Number of loads that run at once.
	 * @param cacheDirName Directory under the app's files for downloaded images.
	 */
	public static void init(Context context, int threads, String cacheDirName) {
		// The application context is kept so the singleton does not hold on to an Activity.
		instance = new ImageLoader(context.getApplicationContext(), threads, cacheDirName);
	}

	/**
	 * @throws IllegalStateException init was not called.
	 */
	public static ImageLoader getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Call init() on " + TAG + " at application startup before use.");
		}
		return instance;
	}

	/**
	 * Shows a raw resource image in view; a null view only loads it into memory.
	 * @param placeholder Drawable shown until the image is ready, -1 for none.
	 */
	public void load(ImageView view, final int rawRes, int placeholder) {
		// The "raw:" prefix keeps resource keys apart from URL keys in the shared BitmapCache. For
		// example, resource id 5 is cached as "raw:5".
		final String key = "raw:" + rawRes;
		if (show(view, key, placeholder, false)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream stream = context.getResources().openRawResource(rawRes);
					try {
						bitmap = BitmapFactory.decodeStream(stream);
					} finally {
						stream.close();
					}
				} catch (Exception e) {
					Logger.warn(TAG, "Error loading image resource " + rawRes + ": " + e.getMessage());
				}
				// When decoding failed, bitmap is null and deliver does nothing, so waiting views
				// keep their placeholder.
				deliver(key, bitmap, false);
			}
		});
	}

	/**
	 * Loads a raw resource image into memory for a later load.
	 */
	public void preload(int rawRes) {
		// With a null view, show only reports whether the image is already cached. A cached image
		// starts no work, and an uncached one is decoded into BitmapCache with no view waiting.
		load(null, rawRes, -1);
	}

	/**
	 * Shows the image at url in view, downloading it once into the disk cache.
	 * @param placeholderRes Drawable shown until the image is ready, and when it can't be had.
	 * @param fadeIn Fade the image in once it arrives.
	 */
	public void display(ImageView view, final String url, int placeholderRes, final boolean fadeIn) {
		if (TextUtils.isEmpty(url)) {
			// Removing the view from wanted stops an earlier pending load from replacing this
			// placeholder once it finishes.
			wanted.remove(view);
			view.setImageResource(placeholderRes);
			return;
		}
		if (show(view, url, placeholderRes, fadeIn)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					File file = diskCache.getFile(url);
					// intern gives one lock object per distinct URL text, so two tasks for the
					// same URL do not both download it. The second finds the file already there.
					// Decoding inside the same lock keeps it from reading a file that is still
					// being written.
					synchronized (url.intern()) {
						if (!file.exists()) {
							download(url);
						}
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
				} catch (Exception e) {
					Logger.warn(TAG, "Error loading image [" + url + "]: " + e.getMessage());
				}
				deliver(url, bitmap, fadeIn);
			}
		});
	}

	/**
	 * Sets the cached image at once and returns true, or sets the placeholder, marks the view
	 * as waiting for key and returns false.
	 */
	private boolean show(ImageView view, String key, int placeholder, boolean fadeIn) {
		Bitmap cached = BitmapCache.getInstance().get(key);
		if (view == null) {
			return cached != null;
		}
		if (cached != null) {
			wanted.remove(view);
			view.setImageBitmap(cached);
			return true;
		}
		// put replaces any key the view waited for before, which is how a reused view ignores an
		// older load that finishes later.
		wanted.put(view, key);
		if (placeholder != -1) {
			view.setImageResource(placeholder);
		} else {
			// With no placeholder the view is cleared, so a recycled view does not keep showing
			// its previous image while it waits.
			view.setImageBitmap(null);
		}
		return false;
	}

	private void download(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200, including redirects, throws before diskCache.write runs,
			// so nothing is cached and the image is tried again on the next display.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			InputStream stream = connection.getInputStream();
			try {
				diskCache.write(url, stream);
			} catch (Exception e) {
				// A part-written file would be taken for the image next time.
				diskCache.getFile(url).delete();
				throw e;
			} finally {
				stream.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Caches the bitmap and, on the main thread, gives it to every view still waiting for key.
	 */
	private void deliver(final String key, final Bitmap bitmap, final boolean fadeIn) {
		// A null bitmap is not cached, so a later call for the same key starts a new load.
		if (bitmap == null) {
			return;
		}
		BitmapCache.getInstance().put(key, bitmap);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The loop runs over a copy of the key set because matching entries are removed
				// while it runs. The view null check covers keys the WeakHashMap has already
				// released.
				for (ImageView view : new ArrayList<ImageView>(wanted.keySet())) {
					// Every view waiting for the same key gets the bitmap, for example several
					// rows showing the same flag.
					if (view != null && key.equals(wanted.get(view))) {
						wanted.remove(view);
						view.setImageBitmap(bitmap);
						if (fadeIn) {
							view.setAlpha(0f);
							view.animate().alpha(1f);
						}
					}
				}
			}
		});
	}
}
