// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not
// served by Maven Central: only the members this app calls, with their real names.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a product for sale, read from its JSON form like the library's own class.
 */
public class SkuDetails {

    private final JSONObject json;

    /**
     * Accepts JSON that lacks productId or type, whereas the library's constructor throws
     * IllegalArgumentException.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }
}
