/*
 * Models a named continent with a bonus value and its territories, keyed by territory name. It
 * converts to and from JSON, writing the territories as an array of each Territory's own JSON.
 * Continents sort alphabetically by name. ContinentDescriptor is a light value that carries only
 * the name and bonus.
 */
package com.obsabex.landrulemodel.types;

import java.util.HashMap;
import java.util.Map;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class Continent implements MapItem, Comparable<Continent> {

    /**
     * Also sorts by name, using case-sensitive String order, and needs a non-null name.
     */
    public static class ContinentDescriptor implements Comparable<ContinentDescriptor> {

        public ContinentDescriptor(String name, int bonusValue) {
            mName = name;
            mBonusValue = bonusValue;
        }
        @Override
        public int compareTo(ContinentDescriptor continentDescriptor) {
            return mName.compareTo(continentDescriptor.getName());
        }

        public int getBonusValue() {
            return mBonusValue;
        }

        public String getName() {
            return mName;
        }

        private String mName;
        private int mBonusValue;
    }
	
	/**
	 * A continent built here has a null name, so compareTo throws until setName is called.
	 */
	public Continent() {
		mName = null;
		mBonusValue = 0;
		mTerritories = new HashMap<String, Territory>();
	}
	
	@Override
	public int compareTo(Continent another) {
		return mName.compareTo(another.getName());
	}

    /**
     * Territories come out in HashMap iteration order, which need not match the order in which
     * they were read.
     */
    public JsonObject toJson() throws JsonException {
        JsonArray jsonTerritories = new JsonArray();
        for (Map.Entry<String, Territory> territory : mTerritories.entrySet()) {
            jsonTerritories.put(territory.getValue().toJson());
        }
        JsonObject json = new JsonObject();
        json.put("name", mName);
        json.put("bonus-value", mBonusValue);
        json.put("territories", jsonTerritories);
        return json;
    }

    /**
     * Uses get calls, so name, bonus-value and territories are all required. Territories that
     * share a name overwrite one another, leaving the last one from the array.
     */
    public Continent(JsonObject json) throws JsonException {
        mName = json.getString("name");
        mBonusValue = json.getInt("bonus-value");
        mTerritories = new HashMap<String, Territory>();
        JsonArray jsonTerritories = json.getJsonArray("territories");
        for(int ii = 0; ii < jsonTerritories.length(); ++ii) {
            Territory newTerritory = new Territory(jsonTerritories.getJsonObject(ii));
            mTerritories.put(newTerritory.getName(), newTerritory);
        }
    }

    /**
     * A territory whose name is already present replaces the existing entry.
     */
    public void addTerritory(Territory newTerritory) {
		mTerritories.put(newTerritory.getName(), newTerritory);
	}

	public int getBonusValue() {
		return mBonusValue;
	}
	
	public String getName() {
		return mName;
	}	
	
	/**
	 * Returns the live map, so changes made by the caller alter this continent.
	 */
	public Map<String,Territory> getTerritories() {
		return mTerritories;
	}
	
	/**
	 * Returns null when no territory has that name.
	 */
	public Territory getTerritory(String territoryName) {
		return mTerritories.get(territoryName);
	}

	public void setBonusValue(int bonusValue) {
		mBonusValue = bonusValue;
	}

	public void setName(String name) {
		mName = name;
	}

    public ContinentDescriptor toContinentDescriptor() {
        return new ContinentDescriptor(mName, mBonusValue);
    }

	/**
	 * Territories are always indented by eight spaces whatever prefix is, so deeper nesting is not
	 * carried down.
	 */
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder(512);
		sb.append(prefix).append("Continent: ").append(mName).append(" Bonus: ").append(mBonusValue).append("\n");
		for (Map.Entry<String, Territory> territoryEntry:  mTerritories.entrySet()) {
			sb.append(territoryEntry.getValue().toString("        ")).append("\n");
		}
		return sb.toString();
	}

	private int mBonusValue;
	private String mName;
	private Map<String,Territory> mTerritories;

}
