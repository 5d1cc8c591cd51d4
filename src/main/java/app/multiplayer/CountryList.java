/*
 * Loads a list of countries from the bundled countries.json asset, building one Country from each
 * element of its "countries" array, each with a name and a flag URL.
 */
package app.multiplayer;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.map.AppUtils;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class CountryList {
    private List countries = new ArrayList();

    public CountryList() {
    }

    public List getCountries() {
        return this.countries;
    }

    /**
     * The list is cleared first, so a second call replaces the contents. If parsing throws partway
     * through, the list holds only the countries read before the failure.
     */
    public void load(Context context) throws IOException, JsonException {
        this.countries.clear();
        String content = AppUtils.readAsset(context.getAssets(), "countries.json");
        JsonObject jObj = new JsonObject(content);
        JsonArray jArray = jObj.getJsonArray("countries");

        for(int i = 0; i < jArray.length(); ++i) {
            Country c = new Country(jArray.getJsonObject(i));
            this.countries.add(c);
        }

    }

    public static class Country {
        private String name;
        private String flagUrl;

        public Country(String n, String url) {
            this.name = n;
            this.flagUrl = url;
        }

        public String getName() {
            return this.name;
        }

        public String toString() {
            return "County [" + this.name + "] [" + this.flagUrl + "]";
        }

        /**
         * Reads the "name" and "url-flag" keys of one element of the "countries" array.
         */
        public Country(JsonObject jObj) throws JsonException {
            this.name = jObj.getString("name");
            this.flagUrl = jObj.getString("url-flag");
        }
    }
}
