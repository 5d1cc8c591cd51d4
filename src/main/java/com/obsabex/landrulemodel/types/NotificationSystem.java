/*
 * Carries a system notification with its message, hint colors, click URL, time window and a
 * dismiss-on-read flag, and converts it to and from a JsonObject. Every field is read with an opt
 * getter, so unlike NotificationAd no key is required and the constructor declares no
 * JsonException. toJson writes each field back under the key it was read from.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class NotificationSystem
{
    private boolean mDismissOnRead;

    /**
     * Read from and written to the "hint-color" key, not a key named after the background.
     */
    private int mHintColorBackground;
    private int mHintColorText;

    private String mKey;
    private String mMessage;
    private String mUrlActionClick;

    private long mTimestamp;
    private long mTimestampExpiration;

    public NotificationSystem(JsonObject json)
    {
        mKey = json.optString("key");

        mMessage = json.optString("message");

        // Missing colors use the fixed fallbacks shown here.
        mHintColorBackground = json.optInt("hint-color", 0xffb1ffbc);
        mHintColorText = json.optInt("hint-color-text", 0xff222222);

        mTimestamp = json.optLong("timestamp", 0);
        mUrlActionClick = json.optString("url-action-click");
        // A missing expiration becomes Long.MAX_VALUE, so it compares later than any real
        // timestamp, while a missing start time becomes 0.
        mTimestampExpiration = json.optLong("timestamp-expiration", Long.MAX_VALUE);

        mDismissOnRead = json.optBoolean("dismiss-on-read");
    }

    public JsonObject toJson() throws JsonException
    {
        JsonObject json = new JsonObject();

        json.put("key", mKey);

        json.put("message", mMessage);

        json.put("hint-color", mHintColorBackground);
        json.put("hint-color-text", mHintColorText);

        json.put("timestamp", mTimestamp);
        json.put("url-action-click", mUrlActionClick);
        json.put("timestamp-expiration", mTimestampExpiration);

        json.put("dismiss-on-read", mDismissOnRead);

        return json;
    }

    /**
     * Leaves the expiration at 0 rather than Long.MAX_VALUE, and both colors at 0. An object built
     * this way therefore has a different default time window than one read from JSON.
     */
    public NotificationSystem() { }

    public boolean getDismissOnRead()
    {
        return mDismissOnRead;
    }

    public int getHintColorBackground()
    {
        return mHintColorBackground;
    }

    public int getHintColorText()
    {
        return mHintColorText;
    }

    public String getKey()
    {
        return mKey;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public long getTimestampExpiration()
    {
        return mTimestampExpiration;
    }

    public String getUrlActionClick()
    {
        return mUrlActionClick;
    }

    public void setDismissOnRead(boolean dismissOnRead)
    {
        mDismissOnRead = dismissOnRead;
    }

    public void setHintColorBackground(int hintColorBackground)
    {
        mHintColorBackground = hintColorBackground;
    }

    public void setHintColorText(int hintColorText)
    {
        mHintColorText = hintColorText;
    }

    public void setKey(String key)
    {
        mKey = key;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public void setTimestamp(long timestamp)
    {
        mTimestamp = timestamp;
    }

    public void setTimestampExpiration(long timestampExpiration)
    {
        mTimestampExpiration = timestampExpiration;
    }

    public void setUrlActionClick(String urlActionClick)
    {
        mUrlActionClick = urlActionClick;
    }
}
