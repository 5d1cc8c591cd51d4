/*
 * Reads the bundled countries.json asset into a list of country names with flag URLs. load clears
 * the list and rebuilds it from the "countries" array. CountryInfo converts each entry to and from
 * JSON using the same "name" and "url-flag" keys.
 */
package com.obsabex.landrule.files;

import android.content.Context;

import com.obsabex.landrule.util.Util;
import com.obsabex.landrulemodel.json.JSONArray;
import com.obsabex.landrulemodel.json.JSONException;
import com.obsabex.landrulemodel.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FileCountries
{
    private List<CountryInfo> mCountries;

    public FileCountries()
    {
        mCountries = new ArrayList();
    }

    /**
     * Clears before reading, so repeated calls do not duplicate entries. A missing asset or a
     * malformed entry throws and can leave the list partly filled.
     */
    public void load(Context context) throws Exception
    {
        mCountries.clear();

        String jsonCountries = Util.fileContentsToString(context.getAssets().open("countries.json"));        

        JSONObject jsonObject     = new JSONObject(jsonCountries);
        JSONArray  jsonArrayUsers = jsonObject.getJSONArray("countries");

        for (int i = 0; i < jsonArrayUsers.length(); i++)
        {
            CountryInfo ci = new CountryInfo(jsonArrayUsers.getJSONObject(i));
            mCountries.add(ci);
        }
    }

    public List<CountryInfo> getCountries()
    {
        return mCountries;
    }

    public static class CountryInfo
    {
        private String mName;
        private String mUrlFlag;

        public CountryInfo(String name, String urlFlag)
        {
            mName       = name;
            mUrlFlag    = urlFlag;
        }

        /**
         * Reads the same two keys that toJson writes, so an entry survives a round trip unchanged.
         */
        public CountryInfo(JSONObject jsonObject) throws JSONException
        {
            mName    = jsonObject.getString("name");
            mUrlFlag = jsonObject.getString("url-flag");
        }

        public String getName()
        {
            return mName;
        }

        public String getUrlFlag()
        {
            return mUrlFlag;
        }

        public String toString()
        {
            return "County [" + mName + "] [" + mUrlFlag + "]";
        }

        public JSONObject toJson() throws JSONException
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", mName);
            jsonObject.put("url-flag", mUrlFlag);

            return jsonObject;
        }
    }
}
