/*
 * Keeps stats for each username in insertion order and converts them to and from a JSON object
 * nested under "user-stats". getPerUserStat creates an empty stat the first time a name is asked
 * for. The copy constructor copies each stat, and a null source or null JSON gives empty stats.
 */
package com.obsabex.landrulemodel.types;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import json.JsonException;
import json.JsonObject;

public class GameStats {

  private LinkedHashMap<String, UserGameStat> mUserGameStats;

  public GameStats() {
    mUserGameStats = new LinkedHashMap<String, UserGameStat>();
  }

  public GameStats(GameStats other) {
    mUserGameStats = new LinkedHashMap<String, UserGameStat>();
    if (other != null) {
      for (Map.Entry<String, UserGameStat> entry : other.getUserGameStats().entrySet()) {
        mUserGameStats.put(entry.getKey(), new UserGameStat(entry.getValue()));
      }
    }
  }

  /**
   * Null JSON gives empty stats; any entry whose value is not an object is skipped.
   */
  public GameStats(JsonObject json) {
    mUserGameStats = new LinkedHashMap<String, UserGameStat>();

    if (json == null) {
      return;
    }

    JsonObject jsonUserGameStats = json.optJsonObject("user-stats");

    if (jsonUserGameStats != null) {
      Iterator<String> it = jsonUserGameStats.keys();
      while (it.hasNext()) {
        String username = it.next();

        JsonObject jsonUserStat = jsonUserGameStats.optJsonObject(username);
        if (jsonUserStat != null) {
          mUserGameStats.put(username, new UserGameStat(jsonUserStat));
        }
      }
    }
  }

  public JsonObject toJson() throws JsonException {
    JsonObject jsonUserGameStats = new JsonObject();
    for (Map.Entry<String, UserGameStat> entry : mUserGameStats.entrySet()) {
      jsonUserGameStats.put(entry.getKey(), entry.getValue().toJson());
    }

    JsonObject jsonGameStats = new JsonObject();
    jsonGameStats.put("user-stats", jsonUserGameStats);

    return jsonGameStats;
  }

  /**
   * Creates and stores an empty stat on first lookup, so the result is never null and repeated
   * calls return the same object.
   */
  public UserGameStat getPerUserStat(String username) {
    UserGameStat stat = mUserGameStats.get(username);
    if (stat == null) {
      stat = new UserGameStat();
      mUserGameStats.put(username, stat);
    }
    return stat;
  }

  /**
   * Returns the live map, so edits made through it change these stats.
   */
  public Map<String, UserGameStat> getUserGameStats() {
    return mUserGameStats;
  }

  public void removeStatsForUser(String username) {
    mUserGameStats.remove(username);
  }

}
