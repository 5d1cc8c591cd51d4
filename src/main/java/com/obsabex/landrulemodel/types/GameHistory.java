/*
 * Records one game's history: its key, game and map names, host, description, timing values,
 * winner, and the usernames that took part. Parsing requires every key except description, and the
 * users array is copied one element at a time into a new list. toJson writes the same keys back,
 * so a parsed record round-trips. toString prints each field and then the names in parentheses.
 */
package com.obsabex.landrulemodel.types;

import java.util.ArrayList;
import java.util.List;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class GameHistory {

    /**
     * Every get call fails on a missing key, so only description, read with optString, may be
     * absent.
     */
    public GameHistory(JsonObject json) throws JsonException {
        mKey = json.getString("key");
        mGameName = json.getString("game-name");
        mMapName = json.getString("map-name");
        mTimestamp = json.getLong("timestamp");
        mNumPlayers = json.getInt("num-players");
        mHost = json.getString("host");
        mDescription = json.optString("description");
        mStarted = json.getLong("started");
        mEnded = json.getLong("ended");
        mWinner = json.getString("winner");
        // Users are copied into a new ArrayList, so later edits to the JSON array do not reach
        // this object.
        mUsers = new ArrayList<String>();
        JsonArray jsonUsers = json.getJsonArray("users");
        for(int ii = 0; ii < jsonUsers.length(); ++ii) {
            mUsers.add(jsonUsers.getString(ii));
        }
    }

    /**
     * mUsers must not be null here, or the loop throws.
     */
    public JsonObject toJson() throws JsonException {
        JsonObject json = new JsonObject();
        json.put("key", mKey);
        json.put("game-name", mGameName);
        json.put("map-name", mMapName);
        json.put("timestamp", mTimestamp);
        json.put("num-players", mNumPlayers);
        json.put("host", mHost);
        json.put("description", mDescription);
        json.put("started", mStarted);
        json.put("ended", mEnded);
        json.put("winner", mWinner);
        JsonArray jsonUsers = new JsonArray();
        for (String user : mUsers) jsonUsers.put(user);
        json.put("users", jsonUsers);
        return json;
    }

    /**
     * Leaves mUsers null, so setUsers must be called before toJson or toString.
     */
    public GameHistory() {
    }

    public String getDescription() {
        return mDescription;
    }

    public long getEnded() {
        return mEnded;
    }

    public String getGameName() {
        return mGameName;
    }

    public String getHost() {
        return mHost;
    }

    public String getKey() {
        return mKey;
    }

    public String getMapName() {
        return mMapName;
    }

    public int getNumPlayers() {
        return mNumPlayers;
    }

    public long getStarted() {
        return mStarted;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<String> getUsers() {
        return mUsers;
    }

    public String getWinner() {
        return mWinner;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setEnded(long ended) {
        mEnded = ended;
    }

    public void setGameName(String gameName) {
        mGameName = gameName;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setMapName(String mapName) {
        mMapName = mapName;
    }

    public void setNumPlayers(int numPlayers) {
        mNumPlayers = numPlayers;
    }

    public void setStarted(long started) {
        mStarted = started;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Stores the caller's list itself, so the caller's later changes show through.
     */
    public void setUsers(List<String> users) {
        mUsers = users;
    }

    public void setWinner(String winner) {
        mWinner = winner;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GameHistory:").append("\n");
        sb.append("  key:             ").append(mKey).append("\n");
        sb.append("  game name:       ").append(mGameName).append("\n");
        sb.append("  map name:        ").append(mMapName).append("\n");
        sb.append("  timestamp:       ").append(mTimestamp).append("\n");
        sb.append("  num players:     ").append(mNumPlayers).append("\n");
        sb.append("  host:            ").append(mHost).append("\n");
        sb.append("  description:     ").append(mDescription).append("\n");
        sb.append("  started:         ").append(mStarted).append("\n");
        sb.append("  ended:           ").append(mEnded).append("\n");
        sb.append("  winner:          ").append(mWinner).append("\n");
        sb.append("  users:           ").append(mUsers.size()).append("\n");
        int numUsers = mUsers.size();
        // Opens a parenthesis before the first name and closes it after the last. Example: users a
        // and b print as (a, b), while an empty list prints nothing and leaves only the trailing
        // newline.
        for (int ii = 0; ii < numUsers; ++ii) {
            if (ii == 0) sb.append("(");
            sb.append(mUsers.get(ii));
            sb.append((ii < numUsers - 1) ? ", " : ")");
        }
        sb.append("\n");
        return sb.toString();
    }

    private String mKey;
    private String mGameName;
    private String mMapName;
    private long mTimestamp;
    private int mNumPlayers;
    private String mHost;
    private String mDescription;
    private long mStarted;
    private long mEnded;
    private String mWinner;
    private List<String> mUsers;
}
