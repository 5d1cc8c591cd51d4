/*
 * Carries one notification message with its colors, click URL and time window, and converts it to
 * and from a JsonObject using the hyphenated keys shown in both methods. Only "key" is read with a
 * throwing getter, and every other field is optional on input. toJson writes every field back
 * under the same key it was read from.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class NotificationAd
{
    private String mKey;
    private String mMessage;

    private int mColorBackground;
    private int mColorText;

    private String mUrlActionClick;

    /**
     * Both times are read with optLong and written back unchanged, and nothing here compares them.
     */
    private long mTimestamp;
    private long mTimestampExpiration;

    public NotificationAd(JsonObject json) throws JsonException
    {
        // The only required field. If it is absent, the constructor throws JsonException, which
        // callers must handle.
        mKey = json.getString("key");
        mMessage = json.optString("message");

        // Missing colors fall back to the fixed values given here, not to zero.
        mColorBackground = json.optInt("color-background", 0xffdddddd);
        mColorText = json.optInt("color-text", 0xff222222);

        mUrlActionClick = json.optString("url-action-click");

        mTimestamp = json.optLong("timestamp");
        mTimestampExpiration = json.optLong("timestamp-expiration");
    }

    public JsonObject toJson() throws JsonException
    {
        JsonObject json = new JsonObject();

        json.put("key", mKey);
        json.put("message", mMessage);

        json.put("color-background", mColorBackground);
        json.put("color-text", mColorText);

        json.put("url-action-click", mUrlActionClick);

        json.put("timestamp", mTimestamp);
        json.put("timestamp-expiration", mTimestampExpiration);

        return json;
    }


    /**
     * Unlike the JSON constructor, this leaves both colors at 0 and all strings null.
     */
    public NotificationAd() { }


    public int getColorBackground()
    {
        return mColorBackground;
    }

    public int getColorText()
    {
        return mColorText;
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

    public void setColorBackground(int colorBackground)
    {
        mColorBackground = colorBackground;
    }

    public void setColorText(int colorText)
    {
        mColorText = colorText;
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
