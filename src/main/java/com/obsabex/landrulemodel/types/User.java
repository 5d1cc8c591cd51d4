/*
 * Holds one player's profile and game counters, and converts them to and from a JSON object. The
 * JSON constructor and toJson use the same key names. Two optional nested stats objects are parsed
 * and written only when present. Losses are never stored: wherever they are read or written, they
 * are derived as games played minus games won.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class User {

    private String mUsername;
    private long mTimestamp;
    private String mCountry;

    private int mNumGamesPlayed;
    private int mNumGamesWon;
    private int mNumGamesDropped;
    private int mNumGamesHosted;

    private UserMultiplayerStats mMultiplayerStats;
    private UserMultiplayerStatsLeaderboardGlobal mMultiplayerStatsLeaderboardGlobal;

    /**
     * Writes every scalar field plus a derived num-games-lost entry. The two nested stats objects
     * are added only when set, so a User without them produces no such keys.
     */
    public JsonObject toJson() throws JsonException {
        JsonObject json = new JsonObject();
        json.put("username", mUsername);
        json.put("timestamp", mTimestamp);
        json.put("country", mCountry);
        json.put("num-games-played", mNumGamesPlayed);
        json.put("num-games-won", mNumGamesWon);
        // For example, 10 played and 4 won writes 6. The constructor never reads this key back, so
        // the value is recomputed after each load.
        json.put("num-games-lost", getNumGamesLost());
        json.put("num-games-dropped", mNumGamesDropped);
        json.put("num-games-hosted", mNumGamesHosted);

        if (mMultiplayerStats != null)
            json.put("multiplayerStats",mMultiplayerStats.toJson());
        if (mMultiplayerStatsLeaderboardGlobal != null)
            json.put("multiplayerStatsLeaderboardGlobal",mMultiplayerStatsLeaderboardGlobal.toJson());
        return json;
    }

    public User() {}

    /**
     * Username is read with getString, while every other field uses an opt accessor. That makes
     * username the one field this constructor reads through a get call.
     */
    public User(JsonObject json) throws JsonException {
        mUsername = json.getString("username");
        mTimestamp = json.optLong("timestamp");
        mCountry = json.optString("country");

        mNumGamesPlayed = json.optInt ("num-games-played");
        mNumGamesWon = json.optInt ("num-games-won");
        mNumGamesDropped = json.optInt ("num-games-dropped");
        mNumGamesHosted = json.optInt ("num-games-hosted");

        // A nested object is parsed only when its key is present. Any exception while parsing one
        // is swallowed, which leaves that field null while the rest of the User still loads.
        if (json.has("multiplayerStats")) {
            try {
                mMultiplayerStats = new UserMultiplayerStats(json.getJsonObject("multiplayerStats"));
            } catch (Exception e) {}
        }

        if (json.has("multiplayerStatsLeaderboardGlobal")) {
            try {
                mMultiplayerStatsLeaderboardGlobal = new UserMultiplayerStatsLeaderboardGlobal(json.getJsonObject("multiplayerStatsLeaderboardGlobal"));
            } catch (Exception e) {}
        }
    }

    public String getCountry() { return mCountry; }

    public UserMultiplayerStats getMultiplayerStats() {
        return mMultiplayerStats;
    }

    public UserMultiplayerStatsLeaderboardGlobal getMultiplayerStatsLeaderboardGlobal() {
        return mMultiplayerStatsLeaderboardGlobal;
    }

    public int getNumGamesDropped() {
        return mNumGamesDropped;
    }

    public int getNumGamesHosted() {
        return mNumGamesHosted;
    }

    /**
     * Derived rather than stored, so changing played or won changes it. For example,
     * setNumGamesPlayed(7) with 3 won gives 4.
     */
    public int getNumGamesLost() {
        return mNumGamesPlayed - mNumGamesWon;
    }

    public int getNumGamesPlayed() { return mNumGamesPlayed; }

    public int getNumGamesWon() {
        return mNumGamesWon;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setCountry(String country) { this.mCountry = country; }

    public void setMultiplayerStats(UserMultiplayerStats multiplayerStats) {
        mMultiplayerStats = multiplayerStats;
    }

    public void setMultiplayerStatsLeaderboardGlobal(UserMultiplayerStatsLeaderboardGlobal multiplayerStatsLeaderboardGlobal) {
        mMultiplayerStatsLeaderboardGlobal = multiplayerStatsLeaderboardGlobal;
    }

    public void setNumGamesDropped(int numGamesDropped) {
        mNumGamesDropped = numGamesDropped;
    }

    public void setNumGamesHosted(int numGamesHosted) {
        mNumGamesHosted = numGamesHosted;
    }

    public void setNumGamesPlayed(int numGamesPlayed) { this.mNumGamesPlayed = numGamesPlayed; }

    public void setNumGamesWon(int numGamesWon) {
        mNumGamesWon = numGamesWon;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setUsername(String username) {
        mUsername = username;
    }
}
