/*
 * Stores the result of a client startup check in the "version" shared preferences and reads parts
 * of it back through static methods. save writes the check time, the version as plain JSON and the
 * ad-filtering settings encrypted with AwfulCrypto. It also writes an encrypted value built from
 * the current time under KEY_NOISE. getVersionCode and getAdMob rebuild their objects from those
 * strings and return -100 and null respectively when nothing usable is stored.
 */
package com.obsabex.landrule.files;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsabex.landrule.util.AwfulCrypto;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrulemodel.json.JSONObject;
import com.obsabex.landrulemodel.types.AdFiltering;
import com.obsabex.landrulemodel.types.ClientStartup;
import com.obsabex.landrulemodel.types.NotificationVersion;

public class FileClientStartup
{
    private final static String TAG                 = "FileVersion";

    public final static String  KEY_LAST_CHECK_TIME = "last-check-time-app-marketplace-version-";
    public final static String  KEY_VERSION         = "app-marketplace-version";
    public final static String  KEY_ADMOB           = "image";
    public final static String  KEY_NOISE           = "sub-system";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private FileClientStartup()
    {
    }

    /**
     * All four values go through one editor that commits only at the end, so an exception while
     * building any of them writes none. The exception is logged and swallowed.
     */
    public static final void save(Context context, ClientStartup clientStartup)
    {
        try
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("version", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis());
            editor.putString(KEY_VERSION, clientStartup.getNotificationVersion().toJson().toString());
            editor.putString(KEY_ADMOB, AwfulCrypto.encrypt(clientStartup.getAdFiltering().toJson().toString()));
            editor.putString(KEY_NOISE, AwfulCrypto.encrypt(System.currentTimeMillis()+"ofFlPLK39f9fnlkfnNFNIEW"));
            editor.commit();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error saving version file.", ex);
        }
    }

    /**
     * Returns 0 when save has never run.
     */
    public static final long getLastCheckTime(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("version", Context.MODE_PRIVATE);
        long lastCheckTime = sharedPreferences.getLong(KEY_LAST_CHECK_TIME, 0);

        return lastCheckTime;
    }

    /**
     * Any exception from decrypting or parsing is swallowed and yields null, so callers must
     * handle a null result.
     */
    public static final AdFiltering getAdMob(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("version", Context.MODE_PRIVATE);
        AdFiltering       admob             = null;

        try
        {
            String json = AwfulCrypto.decrypt(sharedPreferences.getString(KEY_ADMOB, ""));
            admob       = new AdFiltering(new JSONObject(json));
        }
        catch (Exception ex) {}

        return admob;
    }

    public static final int getVersionCode(Context context)
    {
        try
        {
            NotificationVersion version = getVersionObject(context);

            if (version != null)
            {
                return version.getVersionCode();
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error opening version file.", ex);
        }

        // Reached when no version is stored or reading it failed, so -100 marks "unknown".
        return -100;
    }

    private static final NotificationVersion getVersionObject(Context context)  throws Exception
    {
        NotificationVersion version = null;

        SharedPreferences sharedPreferences = context.getSharedPreferences("version", Context.MODE_PRIVATE);
        String json    = sharedPreferences.getString(KEY_VERSION, "");

        // An absent key reads as the default empty string and produces null instead of a parse
        // error.
        if (json.length() > 0)
            version = new NotificationVersion(new JSONObject(json));

        return version;
    }
}
