package app.multiplayer;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.map.AppUtils;
import t4.a_2;
import t4.b_2;
import t4.c_2;

/**
 * Country entries are read from the bundled "countries.json" asset.
 */
public class CountryList {
    private List countries = new ArrayList();

    public CountryList() {
    }

    public List getCountries() {
        return this.countries;
    }

    /**
     * The list is cleared before parsing, so a parse failure partway through leaves a partial
     * list.
     */
    public void load(Context context) throws IOException, b_2 {
        this.countries.clear();
        String content = AppUtils.readAsset(context.getAssets(), "countries.json");
        c_2 jObj = new c_2(content);
        a_2 jArray = jObj.e("countries");

        for(int i = 0; i < jArray.h(); ++i) {
            Country c = new Country(jArray.e(i));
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
         * Both the "name" and "url-flag" keys are read, and a missing key makes the parser throw.
         */
        public Country(c_2 jObj) throws b_2 {
            this.name = jObj.h("name");
            this.flagUrl = jObj.h("url-flag");
        }
    }
}
