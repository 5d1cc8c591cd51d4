/*
 * Holds a player's multiplayer totals and an optional per-map breakdown, and converts them to and
 * from a JSON object. The unit counts are longs that grow through the increment methods, while the
 * vote and numTimesBorged counts are only set.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class UserMultiplayerStats {

    private int numGoodGameVotes;
    private long numUnitsCreated;
    private long numUnitsKilled;
    private long numUnitsLost;
    private int numTimesBorged;

    private UserMultiplayerStatsByMap mapStats;


    /**
     * A null source leaves every count at zero and mapStats null, the same state the no-argument
     * constructor gives.
     */
    public UserMultiplayerStats(JsonObject json) {
        if (json == null)
            return;

        JsonObject mapStatsJson = json.optJsonObject("mapStats");
        if (mapStatsJson != null) {
            // Any exception while parsing the map breakdown is swallowed, leaving mapStats null.
            // Because this step comes first and cannot throw out of the constructor, the counters
            // below are still read.
            try {
                mapStats = new UserMultiplayerStatsByMap(mapStatsJson);
            } catch (Exception e) {}
        }
        numGoodGameVotes = json.optInt("numGoodGameVotes");
        numUnitsCreated = json.optInt("numUnitsCreated");
        numUnitsKilled = json.optInt("numUnitsKilled");
        numUnitsLost = json.optInt("numUnitsLost");
        numTimesBorged = json.optInt("numTimesBorged");
    }
    /**
     * Writes a counter only when it is above zero, so a zero count is absent from the output
     * rather than written as 0. mapStats is likewise skipped when null.
     */
    public JsonObject toJson() throws JsonException {
        JsonObject json = new JsonObject();

        if (mapStats != null)
            json.put("mapStats",mapStats.toJson());

        if (numGoodGameVotes > 0) json.put("numGoodGameVotes",numGoodGameVotes);
        if (numUnitsCreated > 0) json.put("numUnitsCreated",numUnitsCreated);
        if (numUnitsKilled > 0) json.put("numUnitsKilled",numUnitsKilled);
        if (numUnitsLost > 0) json.put("numUnitsLost",numUnitsLost);
        if (numTimesBorged > 0) json.put("numTimesBorged", numTimesBorged);

        return json;
    }

    public UserMultiplayerStats() {

    }

    public UserMultiplayerStatsByMap getMapStats() {
        return mapStats;
    }

    public int getNumGoodGameVotes() {
        return numGoodGameVotes;
    }

    public int getNumTimesBorged() {
        return numTimesBorged;
    }

    public long getNumUnitsCreated() {
        return numUnitsCreated;
    }

    public long getNumUnitsKilled() {
        return numUnitsKilled;
    }

    public long getNumUnitsLost() {
        return numUnitsLost;
    }

    /**
     * Adds to the stored total rather than replacing it; for example, 100 incremented by 25 gives
     * 125.
     */
    public void incrementNumUnitsCreated(long numUnitsCreated) {
        this.numUnitsCreated += numUnitsCreated;
    }

    public void incrementNumUnitsKilled(long numUnitsKilled) {
        this.numUnitsKilled += numUnitsKilled;
    }

    public void incrementNumUnitsLost(long numUnitsLost) {
        this.numUnitsLost += numUnitsLost;
    }

    public void setMapStats(UserMultiplayerStatsByMap mapStats) {
        this.mapStats = mapStats;
    }

    public void setNumGoodGameVotes(int numGoodGameVotes) {
        this.numGoodGameVotes = numGoodGameVotes;
    }

    public void setNumTimesBorged(int numTimesBorged) {
        this.numTimesBorged = numTimesBorged;
    }

    public void setNumUnitsCreated(long numUnitsCreated) {
        this.numUnitsCreated = numUnitsCreated;
    }

    public void setNumUnitsKilled(long numUnitsKilled) {
        this.numUnitsKilled = numUnitsKilled;
    }

    public void setNumUnitsLost(long numUnitsLost) {
        this.numUnitsLost = numUnitsLost;
    }
}
