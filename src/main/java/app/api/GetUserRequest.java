/*
 * Looks up one user by name and returns a User built from the "user" object.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.User;

public class GetUserRequest extends ApiRequest {
    public GetUserRequest(String usernameSearch) {
        // Replaces the session "username" field set by the ApiRequest constructor, which runs
        // first, so the server receives the searched name under that key.
        putField("username", usernameSearch);
    }

    @Override
    protected String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/user").toString();
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject root = new JsonObject(response);
        // Only code 0 counts as success here, whereas isSuccess also accepts 200.
        if (root.getInt("code") != 0) {
            throw new LandruleException(root.getString("message"));
        } else {
            User user = new User(root.getJsonObject("user"));
            setResult(user);
        }
    }
}
