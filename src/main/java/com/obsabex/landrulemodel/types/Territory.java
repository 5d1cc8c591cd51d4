/*
 * Represents one map territory as a name, a fortress flag and a set of neighbor names, with
 * conversion to and from a JsonObject and two text forms. Neighbors are stored only as names, so
 * turning them into Territory objects or continents is left to the map that holds them.
 */
package com.obsabex.landrulemodel.types;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class Territory implements MapItem
{
    private boolean mIsFortress;
    private String mName;
    /**
     * A HashSet, so repeated neighbor names collapse to one. Its iteration order, which toJson and
     * toStringNeighbors use, is unspecified.
     */
    private Set<String> mNeighbors;

    public Territory()
    {
        this.mNeighbors = new HashSet<String>();
    }

    public JsonObject toJson() throws JsonException
    {
        JsonArray neighbors = new JsonArray();

        for (String s : this.mNeighbors)
        {
            neighbors.put(s);
        }

        JsonObject json = new JsonObject();

        json.put("name", this.mName);
        json.put("neighbors", neighbors);

        // The fortress flag is written only when true. The reader uses optBoolean, so its absence
        // is accepted.
        if (this.mIsFortress == true)
        {
            json.put("isFortress", this.mIsFortress);
        }

        return json;
    }

    @Override
    public String toString()
    {
        return this.mName;
    }

    public Territory(JsonObject json) throws JsonException
    {
        // Name and neighbors are required, and repeated names in the neighbors array become a
        // single entry.
        this.mName = json.getString("name");
        this.mIsFortress = json.optBoolean("isFortress");

        this.mNeighbors = new HashSet<String>();

        JsonArray neighbors = json.getJsonArray("neighbors");
        for (int i = 0; i < neighbors.length(); i++)
        {
            this.mNeighbors.add(neighbors.getString(i));
        }
    }

    public String toString(String indent)
    {
        StringBuilder sb = new StringBuilder(512);

        sb.append(indent);
        sb.append("Territory: ");
        sb.append(this.mName);
        sb.append("\n");

        sb.append(indent);
        sb.append("Is Fortress: ");
        sb.append(this.mIsFortress);
        sb.append("\n");

        // The indent is added twice, so with indent "  " the neighbors line starts with four
        // spaces.
        sb.append(indent);
        sb.append(indent);
        sb.append("(Neighbors: ");
        sb.append(toStringNeighbors());
        sb.append(")");
        sb.append("\n");

        return sb.toString();
    }

    public void addNeighbor(String neighbor)
    {
        this.mNeighbors.add(neighbor);
    }

    public String getName()
    {
        return this.mName;
    }

    public Set<String> getNeighbors()
    {
        return this.mNeighbors;
    }

    public boolean isFortress()
    {
        return this.mIsFortress;
    }

    public void setIsFortress(boolean mIsFortress)
    {
        this.mIsFortress = mIsFortress;
    }

    public void setName(String mName)
    {
        this.mName = mName;
    }

    public String toStringNeighbors()
    {
        StringBuilder sb = new StringBuilder(512);

        Iterator<String> neighbors = this.mNeighbors.iterator();

        while (neighbors.hasNext())
        {
            sb.append(neighbors.next());

            // A separator goes only between names, so {A, B} renders as "A, B" in set order, and
            // an empty set renders as an empty string.
            if (neighbors.hasNext() == true)
            {
                sb.append(", ");
            }
        }

        return sb.toString();
    }
}
