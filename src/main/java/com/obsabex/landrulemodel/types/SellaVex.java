/*
 * Models a game map as continents keyed by name, each holding Territory objects whose neighbor
 * sets name other territories, and derives map facts from that graph. Reading JSON fills the
 * continents, chokepoint scores and optional continent colors, then builds an alphabetical index
 * of territory names, and toJson writes the same sections back. Border territories, per-continent
 * border counts and chokepoint scores are computed on first request and cached in fields, so
 * continents added later don't change them. The border, count, chokepoint and synonym methods
 * resolve each neighbor name through getTerritoryParentContinent and need every neighbor name to
 * belong to some continent.
 */
package com.obsabex.landrulemodel.types;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class SellaVex implements MapItem
{
    private String mAuthorName;
    private Map<String, Integer> mChokepoints;
    private Map<String, Integer> mContinentColors;
    /**
     * Built lazily by getContinentBorderTerritories. It maps a continent name to the territories
     * of that continent that have a neighbor in another continent.
     */
    private Map<String, Map<String, Territory>> mContinentBorderTerritories;
    private Map<String, Continent> mContinents;
    private String mName;
    private Map<String, Integer> mNumContinentBorderTerritories;
    /**
     * Territory names in sorted order, where an entry's position equals its value in
     * mTerritoryIndexMapping. generateTerritoryIndexMapping replaces both together.
     */
    private String[] mTerritoriesAlpha;
    private Map<String, Integer> mTerritoryIndexMapping;

    /**
     * mChokepoints stays null here until chokepoints are computed through getChokepoints, which
     * toJson also calls.
     */
    public SellaVex()
    {
        this.mContinents = new HashMap<String, Continent>();
        this.mTerritoriesAlpha = new String[0];
        // Starts empty, so getTerritoryIndex throws for every name until
        // generateTerritoryIndexMapping runs after continents are added.
        this.mTerritoryIndexMapping = new HashMap<String, Integer>();
        this.mContinentColors = new HashMap<String, Integer>();
    }

    public JsonObject toJson() throws JsonException
    {
        JsonObject json = new JsonObject();

        json.put("name", this.mName);
        json.put("author-name", this.mAuthorName);

        JsonArray continents = new JsonArray();

        // Continents, chokepoints and colors are written in HashMap iteration order, which is
        // unspecified.
        for (Entry<String, Continent> entry : this.mContinents.entrySet())
        {
            continents.put(entry.getValue().toJson());
        }

        json.put("continents", continents);

        JsonArray chokepoints = new JsonArray();

        for (Entry<String, Integer> entry : getChokepoints().entrySet())
        {
            JsonObject chokepoint = new JsonObject();

            chokepoint.put("name", entry.getKey());
            chokepoint.put("value", entry.getValue());

            chokepoints.put(chokepoint);
        }

        json.put("chokepoints", chokepoints);

        if (this.mContinentColors != null)
        {
            JsonArray continentColors = new JsonArray();

            for (Entry<String, Integer> entry : this.mContinentColors.entrySet())
            {
                JsonObject continentColor = new JsonObject();

                continentColor.put("name", entry.getKey());
                continentColor.put("color", entry.getValue());

                continentColors.put(continentColor);
            }

            json.put("continentColors", continentColors);
        }

        return json;
    }

    public SellaVex(JsonObject json) throws JsonException
    {
        // name, author-name, continents and chokepoints are read with throwing getters and so are
        // required. continentColors is the only optional section.
        this.mName = json.getString("name");
        this.mAuthorName = json.getString("author-name");

        this.mContinents = new HashMap<String, Continent>();

        JsonArray continents = json.getJsonArray("continents");

        for (int i = 0; i < continents.length(); i++)
        {
            Continent continent = new Continent(continents.getJsonObject(i));

            // Continents are keyed by their own name, so a later continent with the same name
            // replaces an earlier one. Chokepoints and colors follow the same rule: the last entry
            // for a name wins.
            this.mContinents.put(continent.getName(), continent);
        }

        this.mChokepoints = new HashMap<String, Integer>();

        JsonArray jsonChokepoints = json.getJsonArray("chokepoints");

        for (int i = 0; i < jsonChokepoints.length(); i++)
        {
            JsonObject jsonChokepoint = jsonChokepoints.getJsonObject(i);

            String key = jsonChokepoint.getString("name");
            int value = jsonChokepoint.getInt("value");

            this.mChokepoints.put(key, value);
        }

        this.mContinentColors = new HashMap<String, Integer>();

        JsonArray jsonContinentColors = json.optJsonArray("continentColors");

        if (jsonContinentColors != null)
        {
            for (int i = 0; i < jsonContinentColors.length(); i++)
            {
                JsonObject jsonContinentColor = jsonContinentColors.getJsonObject(i);

                String continentColorName = jsonContinentColor.getString("name");
                int continentColorValue = jsonContinentColor.getInt("color");

                this.mContinentColors.put(continentColorName, continentColorValue);
            }
        }

        // Must run after the continents are loaded, because it reads their territories to build
        // the index.
        generateTerritoryIndexMapping();
    }

    public Map<String, Map<String, Territory>> getContinentBorderTerritories()
    {
        if (this.mContinentBorderTerritories == null)
        {
            // Built once. A territory with several neighbors in other continents is put repeatedly
            // under its own name, so it still appears only once. Example: in continent A,
            // territory T with neighbors U in A and V in B is a border territory of A, while U,
            // whose neighbors are all in A, is not.
            this.mContinentBorderTerritories = new HashMap<String, Map<String, Territory>>();

            for (Entry<String, Continent> continentEntry : getContinents().entrySet())
            {
                Map<String, Territory> borderTerritories = new HashMap<String, Territory>();

                for (Entry<String, Territory> territoryEntry : continentEntry.getValue().getTerritories().entrySet())
                {
                    for (String neighborName : territoryEntry.getValue().getNeighbors())
                    {
                        // A neighbor name that belongs to no continent makes this null, and the
                        // getName call below then throws NullPointerException.
                        Continent neighborContinent = getTerritoryParentContinent(neighborName);

                        if ( ! neighborContinent.getName().equals(continentEntry.getValue().getName()))
                        {
                            // This is a border territory
                            borderTerritories.put(territoryEntry.getValue().getName(), territoryEntry.getValue());
                        }
                    }
                }

                this.mContinentBorderTerritories.put(continentEntry.getValue().getName(), borderTerritories);
            }
        }

        return this.mContinentBorderTerritories;
    }

    public Map<String, Territory> getContinentBorderTerritories(String continentName)
    {
        // Returns null for a continent name that isn't on the map.
        return getContinentBorderTerritories().get(continentName);
    }

    public void addContinent(Continent continent)
    {
        this.mContinents.put(continent.getName(), continent);
    }

    /**
     * Rebuilds both the sorted name array and the name-to-index map from the current continents,
     * writing a progress line to standard error. The TreeSet sorts names in natural String order
     * and drops duplicates. A name found in two continents therefore gets one index, and the array
     * can be shorter than getTerritoryCount. Example: territories "C", "A" and "B" give ["A", "B",
     * "C"] with indexes 0, 1 and 2.
     */
    public void generateTerritoryIndexMapping()
    {
        System.err.println("Generating territory index mapping...");

        TreeSet<String> territoryNamesTree = new TreeSet<String>();

        for (Entry<String, Continent> continentsEntry : this.mContinents.entrySet())
        {
            for (Entry<String, Territory> territoriesEntry : continentsEntry.getValue().getTerritories().entrySet())
            {
                territoryNamesTree.add(territoriesEntry.getValue().getName());
            }
        }

        this.mTerritoriesAlpha = new String[territoryNamesTree.size()];

        this.mTerritoryIndexMapping = new HashMap<String, Integer>();

        int territoryIndex = 0;

        for (String territoryName : territoryNamesTree)
        {
            this.mTerritoriesAlpha[territoryIndex] = territoryName;
            this.mTerritoryIndexMapping.put(territoryName, new Integer(territoryIndex));

            territoryIndex++;
        }
    }

    public String getAuthorName()
    {
        return this.mAuthorName;
    }

    /**
     * Scores each territory by its neighbors in other continents: 0 for none, 1 for two or more, 2
     * for exactly one.
     */
    public Map<String, Integer> getChokePointTerritoriesBetweenContinents()
    {
        // Results are keyed by territory name, so a name shared by two continents keeps whichever
        // score was written last. This is recomputed on every call, unlike getChokepoints.
        Map<String, Integer> territoryNames = new HashMap<String, Integer>();

        for (Entry<String, Continent> continentEntry : getContinents().entrySet())
        {
            for (Entry<String, Territory> territoryEntry : continentEntry.getValue().getTerritories().entrySet())
            {
                int neighborsOutsideContinent = 0;

                for (String neighborName : territoryEntry.getValue().getNeighbors())
                {
                    Continent neighborContinent = getTerritoryParentContinent(neighborName);

                    if ( ! neighborContinent.getName().equals(continentEntry.getValue().getName()))
                    {
                        // Neighbor belongs to another continent
                        neighborsOutsideContinent++;
                    }
                }

                String territoryName = territoryEntry.getValue().getName();

                int chokePointValue = 0;

                if (neighborsOutsideContinent > 1)
                {
                    // This is 1 of many outlets
                    chokePointValue = 1;
                }
                else if (neighborsOutsideContinent == 1)
                {
                    // This is the only outlet
                    chokePointValue = 2;
                }

                territoryNames.put(territoryName, chokePointValue);
            }
        }

        return territoryNames;
    }

    public Map<String, Integer> getChokepoints()
    {
        // Computed only when nothing was loaded from JSON or computed before. After that the same
        // map object is returned, so changes callers make to it persist and reach toJson.
        if (this.mChokepoints == null)
        {
            this.mChokepoints = getChokePointTerritoriesBetweenContinents();
        }

        return this.mChokepoints;
    }

    public Continent getContinent(String name)
    {
        return this.mContinents.get(name);
    }

    public Map<String, Integer> getContinentColors()
    {
        return this.mContinentColors;
    }

    public Map<String, Continent> getContinents()
    {
        return this.mContinents;
    }

    public String getName()
    {
        return this.mName;
    }

    public Map<String, Integer> getNumBorderTerritoriesPerContintent()
    {
        if (this.mNumContinentBorderTerritories == null)
        {
            // Counts, for each continent, the territories with at least one neighbor in another
            // continent, and caches the result after the first call. The break stops at the first
            // such neighbor, so each territory adds at most 1. Example: a continent with T (two
            // outside neighbors) and U (none) counts 1.
            this.mNumContinentBorderTerritories = new HashMap<String, Integer>();

            for (Entry<String, Continent> continentEntry : getContinents().entrySet())
            {
                int continentBorderCount = 0;

                for (Entry<String, Territory> territoryEntry : continentEntry.getValue().getTerritories().entrySet())
                {
                    for (String neighborName : territoryEntry.getValue().getNeighbors())
                    {
                        if ( ! getTerritoryParentContinent(neighborName).getName().equals(continentEntry.getValue().getName()))
                        {
                            // We have found the only neighbor we need to know about
                            continentBorderCount++;
                            break;
                        }
                    }
                }

                // Keyed by the map key rather than by continent.getName(). The two match for
                // continents added through addContinent or the JSON constructor.
                this.mNumContinentBorderTerritories.put(continentEntry.getKey(), new Integer(continentBorderCount));
            }
        }

        return this.mNumContinentBorderTerritories;
    }

    public String getSynonymousTerritory(String territoryName)
    {
        // The name must exist on the map. Otherwise territory is null and the next line throws
        // NullPointerException.
        Territory territory = getTerritory(territoryName);

        Continent parentContinent = getTerritoryParentContinent(territory.getName());

        int count = 0;
        String synonymTerritoryName = null;

        // Scanning stops once a second neighbor in another continent is found. The result is the
        // only neighbor outside the territory's own continent, or null when there are none or more
        // than one. Example: neighbors P in the same continent and Q elsewhere return "Q".
        for (String neighborTerritoryName : territory.getNeighbors())
        {
            String neighborParentContinentName = getTerritoryParentContinent(neighborTerritoryName).getName();

            if ( ! neighborParentContinentName.equals(parentContinent.getName()))
            {
                count++;
                synonymTerritoryName = neighborTerritoryName;

                if (count > 1)
                {
                    break;
                }
            }
        }

        return ( (count == 1) ? synonymTerritoryName : null );
    }

    public String[] getTerritoriesAlpha()
    {
        return this.mTerritoriesAlpha;
    }

    public Territory getTerritory(String territoryName)
    {
        // Linear search. If two continents hold the same name, the first in HashMap iteration
        // order wins, and an unknown name yields null.
        for (Entry<String, Continent> continentEntry : this.mContinents.entrySet())
        {
            Territory t = continentEntry.getValue().getTerritory(territoryName);

            if (t != null)
            {
                return t;
            }
        }

        return null;
    }

    public int getTerritoryCount()
    {
        int count = 0;

        for (Entry<String, Continent> continentEntry : this.mContinents.entrySet())
        {
            // A name held by two continents is counted twice here but indexed only once by
            // generateTerritoryIndexMapping.
            count += continentEntry.getValue().getTerritories().size();
        }

        return count;
    }

    public int getTerritoryIndex(String territoryName)
    {
        Integer index = (Integer) this.mTerritoryIndexMapping.get(territoryName);

        // Also reached for every name on a map built with the no-arg constructor before
        // generateTerritoryIndexMapping has run.
        if (index == null)
        {
            throw new IllegalStateException("Could not find territory index for [" + territoryName + "].");
        }

        return index.intValue();
    }

    public Map<String, Integer> getTerritoryIndexMapping()
    {
        return this.mTerritoryIndexMapping;
    }

    public Continent getTerritoryParentContinent(String territoryName)
    {
        for (Entry<String, Continent> continentsEntry : this.mContinents.entrySet())
        {
            if (continentsEntry.getValue().getTerritory(territoryName) != null)
            {
                return continentsEntry.getValue();
            }
        }

        // Null when no continent holds the name. The border, count, chokepoint and synonym methods
        // call getName on this result without checking it.
        return null;
    }

    public void setAuthorName(String mAuthorName)
    {
        this.mAuthorName = mAuthorName;
    }

    public void setContinentColor(String continentName, int color)
    {
        this.mContinentColors.put(continentName, color);
    }

    public void setContinentColors(Map<String, Integer> mContinentColors)
    {
        this.mContinentColors = mContinentColors;
    }

    public void setName(String mName)
    {
        this.mName = mName;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(1024);

        sb.append("Map: ");
        sb.append(this.mName);
        sb.append("\n");

        // Each continent renders itself with a four-space indent, in HashMap order.
        for (Entry<String, Continent> continentEntry : this.mContinents.entrySet())
        {
            sb.append(continentEntry.getValue().toString("    "));
            sb.append("\n");
        }

        return sb.toString();
    }
}
