package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps a set of images in memory that can be reused for multiple renders.
 */
public class BitmapCache {

	public static final String TAG = "g";

	private static BitmapCache instance;

	private LruCache<String, Bitmap> cache;

	private BitmapCache(Context context, int maxBytes) {

		// The limit is compared against sizeOf, which counts bytes.
		cache = new LruCache<String, Bitmap>(maxBytes) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts pixel bytes; for example, 100 rows of 400 bytes cost 40,000.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * Get the singleton object;
	 * @return The object.
	 * @throws IllegalStateException init was not called.
	 */
	public static BitmapCache getInstance() {

		if (instance == null) {
			throw new IllegalStateException("Call init() on " + TAG + " at application startup before use.");
		}

		return instance;
	}

	/**
	 * Prepare the module for use.
	 * @param context Application context.
	 */
	public static void init(Context context) {

		// 16 x 1,048,576 = 16,777,216 bytes.
		final int bytesPerMegabyte = 1048576;
		init(context, 16 * bytesPerMegabyte);
	}

	/**
	 * Prepare the module for use.
	 * @param context Application context.
	 * @param cacheSizeLimit Maximum sum of all bitmap data indexed by this cache.  Default is 16M.
	 */
	public static void init(Context context, int cacheSizeLimit) {
		instance = new BitmapCache(context, cacheSizeLimit);
	}

	/**
	 * Empty the data inside.
	 */
	public void clear() {
		cache.evictAll();
	}

	/**
	 * Get a bitmap from the cache given its key.
	 * @param key Identifier for the bitmap.
	 * @return Image data, null if the key is null or not cached.
	 */
	public Bitmap get(String key) {

		Bitmap bitmap = null;
		if (key != null) {
			bitmap = cache.get(key);
		}

		return bitmap;
	}

	/**
	 * Save a bitmap to cache memory for quick retrieval later.
	 * @param key Unique identifier for the bitmap.
	 * @param value The bitmap.
	 */
	public void put(String key, Bitmap value) {

		if (key != null && value != null) {

			this.cache.put(key, value);
			// This call only reads a statistic and has no effect on the cache.
			cache.missCount();		
		}
	}
}
