/*
 * Holds an Android version name, version code and hint color, read from and written to a
 * JsonObject under the "-android" keys and "hint-color".
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class NotificationVersion
{
    private int mHintColor;
    private int mVersionCode;
    private String mVersionName;

    public NotificationVersion(JsonObject json)
    {
        // Missing values become an empty name, code -1 and color 0. The no-arg constructor instead
        // leaves the name null and the code 0.
        mVersionName = json.optString("version-name-android", "");
        mVersionCode = json.optInt("version-code-android", -1);
        mHintColor = json.optInt("hint-color", 0);
    }

    public JsonObject toJson() throws JsonException
    {
        JsonObject json = new JsonObject();

        json.put("version-name-android", mVersionName);
        json.put("version-code-android", mVersionCode);
        json.put("hint-color", mHintColor);

        return json;
    }

    public NotificationVersion() { }

    public int getVersionCode()
    {
        return mVersionCode;
    }

    public String getVersionName()
    {
        return mVersionName;
    }

    public void setVersionCode(int versionCode)
    {
        mVersionCode = versionCode;
    }

    public void setVersionName(String versionName)
    {
        mVersionName = versionName;
    }
}
