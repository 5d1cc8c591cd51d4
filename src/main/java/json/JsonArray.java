/*
 * Wraps an org.json JSONArray held in a package-visible field, so JsonObject can unwrap it. Every
 * JSONException is rethrown as the checked JsonException. Values put in pass through
 * JsonObject.unwrap, so the app's wrappers and collections are stored as plain org.json values.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array, backed by Android's org.json. */
public class JsonArray {
    /**
     * Package-private so JsonObject.unwrap can read it.
     */
    final JSONArray json;

    public JsonArray() {
        json = new JSONArray();
    }

    public JsonArray(String text) throws JsonException {
        try {
            json = new JSONArray(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Wraps the given array without copying it, so a change through either reference shows in
     * both.
     */
    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public Object get(int index) throws JsonException {
        try {
            // An out-of-range index becomes a JsonException. Nested values come back as raw
            // JSONObject or JSONArray, not as wrappers.
            return json.get(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public int getInt(int index) throws JsonException {
        try {
            // Numbers and numeric strings are coerced by org.json; anything else throws.
            return json.getInt(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(int index) throws JsonException {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getJsonObject(int index) throws JsonException {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getJsonArray(int index) throws JsonException {
        try {
            return new JsonArray(json.getJSONArray(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Appends at the end of the array.
     */
    public void put(Object value) {
        json.put(JsonObject.unwrap(value));
    }

    public void put(int value) {
        json.put(value);
    }

    public void put(int index, Object value) throws JsonException {
        try {
            // org.json pads with nulls when index is past the end; a negative index throws and
            // surfaces as a JsonException.
            json.put(index, JsonObject.unwrap(value));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @Override
    public String toString() {
        // Compact text with no added whitespace.
        return json.toString();
    }
}
