/*
 * Caches images fetched by URL as PNG files in the network cache folder, one file per URL-encoded
 * URL. getImage reads the file when present; on a miss it starts a background TaskFetch and
 * returns null. The task retries the download, drops the URL from the shared mFetching set and
 * saves the bitmap, which broadcasts INTENT_RESOURCE_DOWNLOADED carrying the URL so listeners can
 * ask again. init must run once with the application context before get(); mFetching is touched in
 * fetch() and in onPostExecute, which AsyncTask runs on the main thread.
 */
package com.obsabex.landrule.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

public class DiskCache {
    private static final String TAG = "DiskCache";
    static public final String INTENT_RESOURCE_DOWNLOADED = "com.obsabex.landrule.DiskCache.INTENT_RESOURCE_DOWNLOADED";

    private Context mApplicationContext;
    private Set<String> mFetching;

    private static DiskCache mInstance = null;

    /**
     * Static nested class, so it holds no reference to a DiskCache; it reaches the shared set
     * through mInstance.
     */
    private static class TaskFetch extends AsyncTask<Void, Void, Bitmap> {
        private Context mApplicationContext;
        private String mUrl;
        public TaskFetch(Context applicationContext, String url) {
            mApplicationContext = applicationContext;
            mUrl = url;
        }

        @Override
        public Bitmap doInBackground(Void... nothing) {
            // Up to three attempts with a 300 ms pause after each failure.
            int       count = 3;
            Bitmap    bitmap = null;
            InputStream is = null;
            BufferedInputStream bis = null;
            for(int i = 0; i < count; i++) {
                try {
                    URL url = new URL(mUrl);
                    URLConnection con = url.openConnection();
                    con.connect();
                    is = con.getInputStream();
                    bis = new BufferedInputStream(is, 8192);
                    bitmap = BitmapFactory.decodeStream(bis);
                    bis.close();
                    is.close();
                    // Leaves the loop after the first attempt with no exception, even when
                    // decodeStream returned null.
                    break;
                } catch(Exception e) {
                    try { Thread.sleep(300); } catch (InterruptedException ie) { }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        public void onPostExecute(Bitmap bmp) {
            // A null bitmap is ignored by saveBmpToDiskCache; the URL leaves mFetching, so later
            // fetches of it can retry.
            mInstance.mFetching.remove(mUrl);
            saveBmpToDiskCache(mApplicationContext, mUrl, bmp);
        }
    }

    /**
     * Static so a caller that already holds a bitmap can store it; it builds the file name with
     * the same encodeKey as getImage, so later lookups find it.
     */
    static public void saveBmpToDiskCache(Context applicationContext, String url, Bitmap bmp) {
        try {
            if(bmp != null) {
                File file = new File(Constants.instance().getFolderNetCache(), encodeKey(url));
                FileOutputStream fileOut = new FileOutputStream(file);
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 90 /*ignored for PNG*/, fileOut);
                } finally {
                    fileOut.close();
                }
                // If Application context provided, send an intent saying that we downloaded the resource.
                if(applicationContext != null) {
                    Intent intent = new Intent(DiskCache.INTENT_RESOURCE_DOWNLOADED);
                    // The URL is stored under an extra whose key equals the action string.
                    intent.putExtra(DiskCache.INTENT_RESOURCE_DOWNLOADED, url);
                    applicationContext.sendBroadcast(intent);
                }
            }
        } catch(Exception ex) {
            // Any failure, such as a missing cache folder, is logged and swallowed, and no
            // broadcast is sent.
            Log.e(TAG, "Error saving image to net cache.", ex);
        }
    }

    private DiskCache(Context applicationContext) {
        mApplicationContext = applicationContext;
        mFetching = new HashSet<String>();
    }

    /**
     * Only the first call takes effect; contexts passed later are ignored.
     */
    static public void init(Context applicationContext) {
        if(mInstance == null) {
            mInstance = new DiskCache(applicationContext);
        }
    }

    static public DiskCache get() {
        if(mInstance == null) {
            throw new IllegalStateException("Please call init before first use in application class.");
        }
        return mInstance;
    }

    /**
     * A hit is decoded on the caller's thread. If the file exists but decodeFile returns null,
     * that null is returned without starting a fetch.
     */
    public Bitmap getImage(String url) {
        File file = new File(Constants.instance().getFolderNetCache(), encodeKey(url));
        if(file.exists()) {
            try {
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch(Exception e) {
                // An error reading out of cache is okay. It will get re-fetched.
            }
        }
        fetch(url);
        return null;
    }

    /**
     * Reads only from disk and never starts a fetch; for a missing file decodeFile yields null.
     */
    public Bitmap getImageThrowIfNotFound(String url) throws FileNotFoundException {
        File file = new File(Constants.instance().getFolderNetCache(), encodeKey(url));
        Bitmap rval = BitmapFactory.decodeFile(file.getAbsolutePath());
        return rval;
    }

    public boolean exists(String url) {
        File file = new File(Constants.instance().getFolderNetCache(), encodeKey(url));
        return file.exists();
    }

    public void fetch(String url) {
        // A URL stays in the set only while its fetch runs, so it is not fetched twice at once.
        if(!mFetching.contains(url)) {
            mFetching.add(url);
            TaskFetch task = new TaskFetch(mApplicationContext, url);
            task.execute();
        }
    }

    static private String encodeKey(String url) {
        String encodedKey;
        try {
            encodedKey = URLEncoder.encode(url, "utf-8");
        } catch(Exception e) {
            encodedKey = "encoding-exception";
        }
        return encodedKey;
    }

    /**
     * Empties the cache folder but keeps the folder itself; listFiles gives null on an I/O error,
     * and then nothing is deleted.
     */
    static public void pruneFiles() {
        File folderNetCache = new File(Constants.instance().getFolderNetCache().getAbsolutePath());
        if(folderNetCache.exists()) {
            File files[] = folderNetCache.listFiles();
            if(files != null) {
                for(int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append("DiskCache files:\n");
        File folderNetCache = new File(Constants.instance().getFolderNetCache().getAbsolutePath());
        if(folderNetCache.exists()) {
            File files[] = folderNetCache.listFiles();
            if(files != null) {
                for(int i = 0; i < files.length; i++) {
                    // Entries are joined with two leading spaces and no newline after each path.
                    sb.append("  " + files[i].getAbsolutePath());
                }
            }
        }
    	
    	return sb.toString();
    }
}
