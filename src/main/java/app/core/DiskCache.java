package app.core;

import android.content.Context;
import android.net.Uri;

import app.map.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A flat directory of files named by URL-encoded keys, kept under the app's private files
 * directory.
 */
public class DiskCache {

	private File cacheDir;

	/**
	 * Make a new cache object.
	 * @param context Caller's context.
	 * @param cacheDirName Parent directory in storage to use.
	 */
	public DiskCache(Context context, String cacheDirName) {
		this(context, cacheDirName, true);
	}

	/**
	 * Make a new cache object.
	 * @param context Caller's context.
	 * @param cacheDirName Parent directory in storage to use.
	 * @param exclude If true, try to create a no-media file so other applications scanning for media will ignore
	 * files there.
	 */
	private DiskCache(Context context, String cacheDirName, boolean exclude) {

		File internalStorage = context.getFilesDir();
		File chosenDir = new File(internalStorage, cacheDirName);
		// A failed mkdirs is only logged, so the object is still built, and later reads and writes
		// fail with IO errors.
		ensureDirectory(chosenDir, exclude);
		cacheDir = chosenDir;
	}

	/**
	 * Delete every cached file except the no-media file.
	 * @return Number of files a delete was attempted on.
	 */
	public int clear() {

		int deleted = 0;
		// list returns null when the directory is missing or unreadable; that case deletes nothing
		// and returns 0.
		String[] filePaths = cacheDir.list();
		if (filePaths != null) {
			File noMediaFile = new File(cacheDir, ".nomedia");
			for (String name : filePaths) {

				File each = new File(cacheDir, name);
				// The no-media marker is kept so media scanners go on ignoring the directory after
				// a clear.
				if (!each.equals(noMediaFile)) {
					each.delete();
					// Counted whether or not delete succeeded, and subdirectories that are not
					// empty are never removed.
					++deleted;
				}
			}
		}

		return deleted;
	}

	/**
	 * Get a file object for a key, which may not exist yet.
	 * @param key Key.
	 * @return File object.
	 */
	public File getFile(String key) {

		File result;
		// Encoding keeps separators and other reserved characters in a key from creating subpaths,
		// so "a/b" becomes the single name "a%2Fb".
		String encoded = encodeKey(key);
		String name = cacheDir.toString() + File.separator + encoded;
		result = new File(name);
		return result;
	}

	/**
	 * Open a stream of cached data.
	 * @param key Key.
	 * @return Useful object.
	 * @throws FileNotFoundException The key was not written to disk yet.
	 */
	public InputStream openRead(String key) throws FileNotFoundException {

		return new FileInputStream(getFile(key));
	}

	/**
	 * Copy a stream into the file for a key.
	 * @param key Key.
	 * @param stream Source data.
	 * @throws IOException Reading or writing failed.
	 */
	public void write(String key, InputStream stream) throws IOException {

		OutputStream output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(getFile(key)));
			byte[] buffer = new byte[2048];
			int numRead;
			BufferedInputStream bytes = new BufferedInputStream(stream);
			// Stops when read returns -1 at end of stream; the caller still owns the input stream
			// and must close it.
			while ((numRead = bytes.read(buffer)) > 0) {
				output.write(buffer, 0, numRead);
			}
			// Closing inside the try makes a flush failure throw; the second close in finally is
			// harmless for a stream already closed.
			output.close();

		} finally {

			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Create a caching directory if it does not exist yet.
	 * @param dir File location in storage.
	 * @param preventAppearanceInMedia If true, create a no-media file in the directory.
	 */
	private static final void ensureDirectory(File dir, boolean preventAppearanceInMedia) {
		
		if (!dir.exists()) {
			boolean created = dir.mkdirs();
			if (!created) {
				Logger.warn("DiskCache", "Error creating cache storage directory: " + dir.getAbsolutePath());
			}
		}
		
		if (preventAppearanceInMedia) {
			
			File noMediaFile = new File(dir, ".nomedia");
			boolean exists = noMediaFile.exists();
			if (!exists) {
				
				boolean created = false;
				try {
					// createNewFile returns false without throwing when the file already exists,
					// so both paths log only when it fails.
					created = noMediaFile.createNewFile();
				} catch (Exception ex) {
					Logger.warn("DiskCache", "Error creating .nomedia file: " + ex.getMessage());
				}
				
				if (!created) {
					Logger.warn("DiskCache", "Error creating .nomedia file.");
				}
			}
		}
	}
	
	private String encodeKey(String key) {

		String value = key;
		value = Uri.encode(value);
		return value;
	}
}
