/*
 * Holds a titled, timestamped list of LeaderboardItem entries and converts it to and from a
 * JsonObject. toJson writes the text fields and hands each entry to LeaderboardItem.toJson, and
 * the JsonObject constructor rebuilds each entry through the LeaderboardItem JsonObject
 * constructor.
 */
package com.obsabex.landrulemodel.types;

import java.util.ArrayList;
import java.util.List;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class Leaderboard
{
    private String id;
    private String title;
    private String titleTimeRange;
    private long timestamp;

    /**
     * Held by reference. The list given to the constructor or setItems, and the one getItems
     * returns, is this same object, so changes made through any of them show up here.
     */
    private List<LeaderboardItem> items;

    /**
     * Leaves id, title and titleTimeRange null until they are set.
     */
    public Leaderboard(List<LeaderboardItem> items, long timestamp)
    {
        this.items = items;
        this.timestamp = timestamp;
    }

    public JsonObject toJson() throws JsonException
    {
        JsonObject json = new JsonObject();

        json.put("id", id);
        json.put("title", title);
        json.put("titleTimeRange", titleTimeRange);

        // A null or empty list writes no "items" key, so reading that JSON back leaves items null
        // rather than empty.
        if (items != null && items.size() > 0)
        {
            JsonArray jsonArray = new JsonArray();

            for (int i = 0; i < items.size(); i++)
            {
                jsonArray.put( items.get(i).toJson() );
            }

            json.put("items", jsonArray);
        }

        json.put("timestamp", timestamp);

        return json;
    }

    public Leaderboard(JsonObject json)
    {
        // A null argument leaves every field at its Java default: null strings, null items and a
        // zero timestamp.
        if (json == null)
        {
            return;
        }

        this.id = json.optString("id");
        this.title = json.optString("title");
        this.titleTimeRange = json.optString("titleTimeRange");

        if (json.has("items") == true)
        {
            this.items = new ArrayList<LeaderboardItem>();

            // Any exception while reading entries quietly ends the loop. The list keeps the
            // entries read before it, and the timestamp below is still read.
            try
            {
                JsonArray jsonArray = json.getJsonArray("items");

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    this.items.add( new LeaderboardItem(jsonArray.getJsonObject(i)) );
                }
            }
            catch (Exception e) { }
        }

        this.timestamp = json.optLong("timestamp");
    }


    public Leaderboard()
    {
    }


    /**
     * DEFAULT GETTERS/SETTERS
     */

    public String getId()
    {
        return this.id;
    }

    public List<LeaderboardItem> getItems()
    {
        return this.items;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getTitleTimeRange()
    {
        return this.titleTimeRange;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setItems(List<LeaderboardItem> items)
    {
        this.items = items;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setTitleTimeRange(String titleTimeRange)
    {
        this.titleTimeRange = titleTimeRange;
    }
}
