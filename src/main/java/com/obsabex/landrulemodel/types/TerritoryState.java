/*
 * Records which user holds a territory, by territory name and username, and how many units are on
 * it. It has several constructors, conversion to and from a JsonObject, and a one-line text form.
 * A null username stands for no owner, and both the no-arg and the Territory-based constructors
 * start that way.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class TerritoryState
{
    private String mTerritoryName;
    private String mUsername;
    private int mUnitCount;

    /**
     * Uses an empty name, unlike the other constructors, which take the name from their argument.
     */
    public TerritoryState()
    {
        this.mTerritoryName = "";
        this.mUsername = null;
        this.mUnitCount = 0;
    }

    public JsonObject toJson() throws JsonException
    {
        JsonObject json = new JsonObject();

        json.put("territory-name", this.mTerritoryName);
        json.put("username", this.mUsername);
        json.put("unit-count", this.mUnitCount);

        return json;
    }

    public TerritoryState(Territory territory)
    {
        this.mTerritoryName = territory.getName();
        this.mUsername = null;
        this.mUnitCount = 0;
    }

    /**
     * Copies the three values. The two strings are immutable and the count is a primitive, so
     * later changes to either object don't affect the other.
     */
    public TerritoryState(TerritoryState copy)
    {
        this.mTerritoryName = copy.getTerritoryName();
        this.mUsername = copy.getUsername();
        this.mUnitCount = copy.getUnitCount();
    }

    public TerritoryState(String territoryName, String userName, int unitCount)
    {
        this.mTerritoryName = territoryName;
        this.mUsername = userName;
        this.mUnitCount = unitCount;
    }

    /**
     * The territory name and unit count are required and a missing one throws JsonException. An
     * unowned territory's null username is left out on writing, and a missing one reads back as null.
     */
    public TerritoryState(JsonObject json) throws JsonException
    {
        this.mTerritoryName = json.getString("territory-name");
        try
        {
            // Any JsonException from this read sets the username to null instead of making the
            // whole constructor fail.
            this.mUsername = json.getString("username");
        }
        catch (JsonException e)
        {
            this.mUsername = null;
        }
        this.mUnitCount = json.getInt("unit-count");
    }

    public String getTerritoryName()
    {
        return this.mTerritoryName;
    }

    public int getUnitCount()
    {
        return this.mUnitCount;
    }

    public String getUsername()
    {
        return this.mUsername;
    }

    public void setTerritoryName(String mTerritoryName)
    {
        this.mTerritoryName = mTerritoryName;
    }

    public void setUnitCount(int mUnitCount)
    {
        this.mUnitCount = mUnitCount;
    }

    public void setUsername(String mUsername)
    {
        this.mUsername = mUsername;
    }

    @Override
    public String toString()
    {
        // Example: territory "A" held by no one with 3 units prints "TerritoryState: A, null, 3".
        return "TerritoryState: " + this.mTerritoryName + ", " + this.mUsername + ", " + this.mUnitCount;
    }
}
