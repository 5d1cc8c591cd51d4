/*
 * Represents one chat entry that is read from and written to JSON, ordered newest first by
 * timestamp. The two username colours can be reached only through JSON, and toJson treats -1 as
 * the marker for an unset colour.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class ChatMessage implements Comparable<ChatMessage> {

    /**
     * Every field is read through an opt call, so absent keys do not throw, but json itself must
     * not be null. The colour keys are stored under the short names clrUsername and clrUsernameBg.
     */
    public ChatMessage(JsonObject json) {
        mKey = json.optString("key");
        mUsername = json.optString("username");
        mUsernameTo = json.optString("usernameTo");
        mMessage = json.optString("message");
        mTimestamp = json.optLong("timestamp");
        mIsSticky = json.optBoolean("isSticky");
        mClickTarget = json.optString("clickTarget");
        mAvatarUrl = json.optString("avatarUrl");
        mColorUsername = json.optInt("clrUsername");
        mColorUsernameBackground = json.optInt("clrUsernameBg");
    }
    /**
     * Reverses time order so that sorting puts the newest message first. Example: timestamps 200
     * and 100 compare as -1, so 200 sorts ahead. Explicit comparisons avoid the overflow that
     * subtracting two longs into an int could cause.
     */
    @Override
    public int compareTo(ChatMessage chatMessage) {
        if (mTimestamp > chatMessage.mTimestamp) {
            return -1;
        } else if (mTimestamp < chatMessage.mTimestamp) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * A colour is written only when it is not -1. A message built with the no-argument constructor
     * has colours of 0, so it still writes both colour keys with the value 0.
     */
    public JsonObject toJson() throws JsonException {
        JsonObject json = new JsonObject();
        json.put("key", mKey);
        json.put("username", mUsername);
        json.put("usernameTo", mUsernameTo);
        json.put("message", mMessage);
        json.put("timestamp", mTimestamp);
        json.put("isSticky", mIsSticky);
        json.put("clickTarget", mClickTarget);
        json.put("avatarUrl", mAvatarUrl);
        if (mColorUsername != -1) {
            json.put("clrUsername", mColorUsername);
        }
        if (mColorUsernameBackground != -1) {
            json.put("clrUsernameBg", mColorUsernameBackground);
        }
        return json;
    }

    public ChatMessage() {
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public String getClickTarget() {
        return mClickTarget;
    }

    public String getKey() {
        return mKey;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getUsernameTo() {
        return mUsernameTo;
    }

    public boolean isSticky() {
        return mIsSticky;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    public void setClickTarget(String clickTarget) {
        mClickTarget = clickTarget;
    }

    public void setIsSticky(boolean isSticky) {
        mIsSticky = isSticky;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setUsernameTo(String usernameTo) {
        mUsernameTo = usernameTo;
    }

    /**
     * Returns a single line led by prefix, and leaves out the sticky flag, click target, avatar
     * and colours. Null fields print as the text null.
     */
    public String toString(String prefix) {
        StringBuilder sb = new StringBuilder(512);
        sb.append(prefix)
                .append("Username: [").append(mUsername)
                .append("] Key: [").append(mKey)
                .append("] Message: [").append(mMessage)
                .append("] Timestamp: [").append(mTimestamp)
                .append("]");
        return sb.toString();
    }

    private String mUsername;
    private String mUsernameTo;
    private String mKey;
    private String mMessage;
    private long mTimestamp;
    private boolean mIsSticky;
    private String mClickTarget;
    private String mAvatarUrl;
    /**
     * -1 means unset to toJson.
     */
    private int mColorUsername;
    private int mColorUsernameBackground;
}
