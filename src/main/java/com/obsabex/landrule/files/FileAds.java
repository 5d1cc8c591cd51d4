/*
 * Keeps an in-memory list of notification ads, stores it as JSON in the "ads" shared preferences,
 * and rotates through it. load appends the stored ads to the list, setAds replaces its contents,
 * and save writes the list back with the current time under KEY_LAST_CHECK_TIME_ADS. cycleIndex
 * walks the list round-robin and records when it last advanced. getLastCheckTime reads that stored
 * check time without needing an instance.
 */
package com.obsabex.landrule.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import json.JsonArray;
import json.JsonObject;

import com.obsabex.landrulemodel.types.NotificationAd;

import java.util.ArrayList;
import java.util.List;

public class FileAds
{
    private static final String TAG = "FileAds";

    public static final String  KEY_LAST_CHECK_TIME_ADS = "last-check-time-ads";
    public static final String  KEY_ADS                 = "ads_json";

    private boolean mShowAds;
    private List<NotificationAd> mAds;
    private long mTimestampLastCycled;
    /**
     * Starts at -1 so the first cycleIndex call returns 0.
     */
    private int mCycleIndex;

    public FileAds()
    {
        mShowAds = true;
        mAds = new ArrayList();
        mTimestampLastCycled = 0;
        mCycleIndex = -1;
    }

    public boolean getShowAds()
    {
        return mShowAds;
    }

    public void setShowAds(boolean showAds)
    {
        mShowAds = showAds;
    }

    public List<NotificationAd> getAds()
    {
        return mAds;
    }

    public long getTimestampLastCycled()
    {
        return mTimestampLastCycled;
    }

    /**
     * Advances to the next ad and wraps to 0 past the end, so with three ads successive calls
     * return 0, 1, 2, 0. When the list is empty it returns -1 and leaves the timestamp untouched.
     */
    public int cycleIndex()
    {
        int index = -1;

        if (mAds.size() > 0)
        {
            mTimestampLastCycled = System.currentTimeMillis();

            mCycleIndex++;
            // Also catches an index left out of range after setAds shrank the list: index 4 with
            // two ads becomes 5, which resets to 0.
            if (mCycleIndex >= mAds.size())
                mCycleIndex = 0;

            index = mCycleIndex;
        }

        return index;
    }

    /**
     * Copies into the existing list rather than replacing it, so a list obtained earlier from
     * getAds sees the new contents; passing null throws from the for-each loop.
     */
    public void setAds(List<NotificationAd> ads)
    {
        mAds.clear();

        for (NotificationAd ad : ads)
            mAds.add(ad);
    }

    /**
     * Does not clear first, so calling it twice duplicates the entries, and malformed stored JSON
     * propagates as an exception.
     */
    public void load(Context context) throws Exception
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ads", 0);

        if (sharedPreferences.contains(KEY_ADS))
        {
            String json = sharedPreferences.getString(KEY_ADS, "");

            JsonObject jsonObject = new JsonObject(json);
            JsonArray jsonArrayAds = jsonObject.optJsonArray("ads");

            if (jsonArrayAds != null)
            {
                for (int i = 0; i < jsonArrayAds.length(); i++)
                    mAds.add(new NotificationAd(jsonArrayAds.getJsonObject(i)));
            }
        }
    }

    public void save(Context context)
    {
        try
        {
            // Create json.
            JsonArray jsonArrayAds = new JsonArray();

            // Writes the ads last to first, while load reads in array order, so each save-and-load
            // round trip reverses the order of the list.
            for (int i = mAds.size() - 1; i > -1; i--)
                jsonArrayAds.put(mAds.get(i).toJson());

            JsonObject jsonObject = new JsonObject();
            jsonObject.put("ads", jsonArrayAds);

            // Save json in shared preferences.
            SharedPreferences sharedPreferences = context.getSharedPreferences("ads", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_CHECK_TIME_ADS, System.currentTimeMillis());
            editor.putString(KEY_ADS, jsonObject.toString());
            editor.commit();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error saving version file.", ex);
        }
    }

    /**
     * On the first call no time is stored yet, so it records the current time and returns
     * Long.MAX_VALUE. Later calls return the stored time until save overwrites it.
     */
    public static long getLastCheckTime(Context context)
    {
        long lastCheckTime = Long.MAX_VALUE;
        SharedPreferences sharedPreferences = context.getSharedPreferences("ads", 0);

        if (sharedPreferences.contains(KEY_LAST_CHECK_TIME_ADS))
        {
            lastCheckTime = sharedPreferences.getLong(KEY_LAST_CHECK_TIME_ADS, 0);
        }
        else
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_CHECK_TIME_ADS, System.currentTimeMillis());
            editor.commit();
        }

        return lastCheckTime;
    }
}
