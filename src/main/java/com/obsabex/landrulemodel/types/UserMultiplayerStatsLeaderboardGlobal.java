/*
 * Wraps a single global leaderboard rank and maps it to and from a JSON object under the key rank.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class UserMultiplayerStatsLeaderboardGlobal {

    private int mGlobalLeaderboardRank;

    public UserMultiplayerStatsLeaderboardGlobal(int globalLeaderboardRank) {
        mGlobalLeaderboardRank = globalLeaderboardRank;
    }

    /**
     * Reads rank with optInt under the same key that toJson writes, so a rank round-trips through
     * JSON.
     */
    public UserMultiplayerStatsLeaderboardGlobal(JsonObject json) {
        mGlobalLeaderboardRank = json.optInt("rank");
    }
    public JsonObject toJson() throws JsonException {
        JsonObject json = new JsonObject();
        json.put("rank", mGlobalLeaderboardRank);
        return json;
    }

    public UserMultiplayerStatsLeaderboardGlobal() {

    }

    public int getGlobalLeaderboardRank() {
        return mGlobalLeaderboardRank;
    }

    public void setGlobalLeaderboardRank(int globalLeaderboardRank) {
        mGlobalLeaderboardRank = globalLeaderboardRank;
    }
}
