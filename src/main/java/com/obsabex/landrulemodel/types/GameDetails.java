/*
 * Holds a game's key and core string, plus a last-modified timestamp that only its setter fills.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class GameDetails {

    /**
     * key is required through getString while core is optional. The timestamp is never read from
     * JSON and stays 0.
     */
    public GameDetails(JsonObject json) throws JsonException {
        mKey = json.getString("key");
        mCore = json.optString("core");
    }

    public GameDetails() {
    }

    public String getCore() {
        return mCore;
    }

    public String getKey() {
        return mKey;
    }

    public long getTimestampLastModified() {
        return mTimestampLastModified;
    }

    public void setCore(String core) {
        mCore = core;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setTimestampLastModified(long timestampLastModified) {
        mTimestampLastModified = timestampLastModified;
    }

    private String mKey;
    private String mCore;
    private long mTimestampLastModified;

    /**
     * Both hold -1 and are static but not final, so an assignment anywhere changes them for every
     * reader.
     */
    public static int COLOR_NOT_SET = -1;
    public static int TEAM_NOT_SET = -1;
}
