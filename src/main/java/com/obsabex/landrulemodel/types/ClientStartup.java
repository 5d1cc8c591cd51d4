/*
 * Parses startup settings from JSON: two optional nested objects, built only when their keys are
 * present, and three flags kept as raw strings. Each flag getter returns true only for the exact
 * string true, so any other value, or no value at all, reads as false.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class ClientStartup {

    /**
     * getJsonObject is called only after has confirms the key, so an absent nested object leaves
     * its field null rather than failing.
     */
    public ClientStartup(JsonObject json) throws JsonException {
        if (json.has("notificationVersion")) mNotificationVersion = new NotificationVersion(json.getJsonObject("notificationVersion"));
        if (json.has("image")) mAdFiltering = new AdFiltering(json.getJsonObject("image"));
        mShowChatLounge = json.optString("showChatLounge");
        mShowNotificationTroubleshooting = json.optString("showNotificationTroubleshooting");
        // The billing-logs flag travels under the key eps-value.
        mShowBillingLogs = json.optString("eps-value");
    }

    /**
     * Nested objects are written through their own toJson under the same keys the constructor
     * reads. One that was never parsed is passed to put as null.
     */
    public JsonObject toJson() throws JsonException {
        JsonObject json = new JsonObject();
        json.put("notificationVersion", (mNotificationVersion!=null) ? mNotificationVersion.toJson() : null);
        json.put("image", (mAdFiltering!=null) ? mAdFiltering.toJson() : null);
        json.put("showChatLounge", mShowChatLounge);
        json.put("showNotificationTroubleshooting", mShowNotificationTroubleshooting);
        json.put("eps-value", mShowBillingLogs);
        return json;
    }

    public ClientStartup() {
    }

    public final AdFiltering getAdFiltering() {
        return mAdFiltering;
    }

    public final NotificationVersion getNotificationVersion() {
        return mNotificationVersion;
    }

    /**
     * Example: a stored value of TRUE, or a null one, gives false, because equals is
     * case-sensitive and returns false for a null argument.
     */
    public final boolean getShowBillingLogs() {
        return "true".equals(mShowBillingLogs);
    }

    public final boolean getShowLounge() {
        return "true".equals(mShowChatLounge);
    }

    public final boolean getShowNotificationTroubleshooting() {
        return "true".equals(mShowNotificationTroubleshooting);
    }

    private NotificationVersion mNotificationVersion;
    private String mShowChatLounge;
    private String mShowNotificationTroubleshooting;

	private AdFiltering mAdFiltering;
    private String mShowBillingLogs;
    
}
