/*
 * Holds a friend's username, country and push flag, and converts them to and from JSON under the
 * shared KEY_ constants.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

/**
 * A class representing a friend.
 */
public class Friend {

    /**
     * All three keys are optional through opt calls, but json must not be null.
     */
    public Friend(JsonObject json) {
        allowPush = json.optBoolean(KEY_ALLOW_PUSH);
        username = json.optString(KEY_USERNAME);
        country = json.optString(KEY_COUNTRY);
    }

    public JsonObject toJson() throws JsonException {
        JsonObject json = new JsonObject();
        json.put(KEY_ALLOW_PUSH, allowPush);
        json.put(KEY_USERNAME, username);
        json.put(KEY_COUNTRY, country);
        return json;
    }

    public Friend() {
    }

    public boolean getAllowPush() {
		return allowPush;
	}
	public String getCountry() {
		return country;
	}
	public String getUsername() {
		return username;
	}
	public void setAllowPush(boolean allowPush) {
		this.allowPush = allowPush;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	
	private boolean allowPush;
	private String country;
	/**
	 * The constructor and toJson both use these names, so changing one here changes both sides at
	 * once.
	 */
	public static final String KEY_ALLOW_PUSH = "allowPush";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_USERNAME = "username";
	
	private String username;
		
}
