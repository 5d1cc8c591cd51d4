/*
 * Wraps a JSONObject and turns every JSONException into the checked JsonException. The get methods
 * throw when a key is missing or can't be converted. The opt methods never throw and fall back to
 * a default instead. All writes go through unwrap, which JsonArray shares, so a JsonObject, a
 * JsonArray or a Collection can be stored directly and ends up nested as org.json types.
 */
package json;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object: the one JSON type of the app and the model, backed by Android's org.json. */
public class JsonObject {
    /**
     * Package-private so JsonArray can wrap and unwrap it.
     */
    final JSONObject json;

    public JsonObject() {
        json = new JSONObject();
    }

    public JsonObject(String text) throws JsonException {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Shares the given object rather than copying it.
     */
    JsonObject(JSONObject json) {
        this.json = json;
    }

    /** Our own types unwrapped, a collection as an array, anything else as it is. */
    static Object unwrap(Object value) {
        // Recursive for collections: a List holding a JsonObject and a nested List becomes a
        // JSONArray holding a JSONObject and an inner JSONArray. A Map is not a Collection, so it
        // passes through unchanged.
        if (value instanceof JsonObject) {
            return ((JsonObject) value).json;
        } else if (value instanceof JsonArray) {
            return ((JsonArray) value).json;
        } else if (value instanceof Collection) {
            // Elements keep the order of the collection's iterator.
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(unwrap(item));
            }
            return array;
        }
        // Strings, numbers, booleans and null are returned unchanged for org.json to handle.
        return value;
    }

    public String getString(String key) throws JsonException {
        try {
            // org.json coerces non-string values, so a number 5 comes back as "5". It throws only
            // when the key is missing or its value is JSON null.
            return json.getString(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public int getInt(String key) throws JsonException {
        try {
            // Numbers and numeric strings are coerced, and a fraction is truncated: 2.7 gives 2.
            return json.getInt(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public long getLong(String key) throws JsonException {
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean getBoolean(String key) throws JsonException {
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getJsonObject(String key) throws JsonException {
        try {
            return new JsonObject(json.getJSONObject(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getJsonArray(String key) throws JsonException {
        try {
            return new JsonArray(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean has(String key) {
        // True even when the key holds an explicit JSON null.
        return json.has(key);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    /** The value, or "" when it is missing. */
    public String optString(String key) {
        return json.optString(key);
    }

    public String optString(String key, String fallback) {
        return json.optString(key, fallback);
    }

    public int optInt(String key) {
        // 0 when the key is missing or its value isn't numeric.
        return json.optInt(key);
    }

    public int optInt(String key, int fallback) {
        // The fallback is returned for a missing key and for a value that isn't numeric.
        return json.optInt(key, fallback);
    }

    public long optLong(String key) {
        return json.optLong(key);
    }

    public long optLong(String key, long fallback) {
        return json.optLong(key, fallback);
    }

    public boolean optBoolean(String key) {
        // false when missing. The strings "true" and "false" are coerced as well.
        return json.optBoolean(key);
    }

    public boolean optBoolean(String key, boolean fallback) {
        return json.optBoolean(key, fallback);
    }

    public double optDouble(String key, double fallback) {
        return json.optDouble(key, fallback);
    }

    /** The object, or null when it is missing. */
    public JsonObject optJsonObject(String key) {
        JSONObject value = json.optJSONObject(key);
        // Also null when the key is present but its value is not an object.
        return value == null ? null : new JsonObject(value);
    }

    /** The array, or null when it is missing. */
    public JsonArray optJsonArray(String key) {
        JSONArray value = json.optJSONArray(key);
        // Also null when the key is present but its value is not an array.
        return value == null ? null : new JsonArray(value);
    }

    /** Puts a value (a collection is written as an array); a null value removes the key. */
    public void put(String key, Object value) throws JsonException {
        try {
            // org.json rejects NaN and infinite numbers; that rejection comes back as a
            // JsonException.
            json.put(key, unwrap(value));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public void put(String key, int value) throws JsonException {
        // Boxed and sent through the Object overload, so all the typed puts share unwrap and the
        // same exception handling.
        put(key, (Object) value);
    }

    public void put(String key, long value) throws JsonException {
        put(key, (Object) value);
    }

    public void put(String key, boolean value) throws JsonException {
        put(key, (Object) value);
    }

    public void put(String key, double value) throws JsonException {
        put(key, (Object) value);
    }

    @Override
    public String toString() {
        // Compact text with no added whitespace.
        return json.toString();
    }
}
