/*
 * Pairs a User with a long value as one leaderboard entry and converts it to and from a
 * JsonObject, handing the user part to User's own JSON methods.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class LeaderboardItem
{
    private User user;
    private long value;

    public LeaderboardItem(User user, long value)
    {
        this.user = user;
        this.value = value;
    }

    public JsonObject toJson() throws JsonException
    {
        JsonObject json = new JsonObject();

        // A null user writes no "user" key, and the reader below then leaves the user null.
        if (user != null)
        {
            json.put("user", user.toJson());
        }

        json.put("value", value);

        return json;
    }

    public LeaderboardItem(JsonObject json)
    {
        if (json == null)
        {
            return;
        }

        if (json.has("user"))
        {
            // If the user object can't be read, the user stays null and the value is still read.
            try
            {
                this.user = new User(json.getJsonObject("user"));
            }
            catch (Exception e) { }
        }

        this.value = json.optLong("value");
    }


    /**
     * DEFAULT GETTERS/SETTERS
     */

    public User getUser()
    {
        return this.user;
    }

    public long getValue()
    {
        return this.value;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public void setValue(long value)
    {
        this.value = value;
    }
}
