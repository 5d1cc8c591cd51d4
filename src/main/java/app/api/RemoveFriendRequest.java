/*
 * Asks the server to drop a friend by username and returns the removed friend as a User from the
 * "friend" object. Failure codes become a LandruleException with the server's message.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.User;

public class RemoveFriendRequest extends ApiRequest {
    public RemoveFriendRequest(String username) {
        // Uses the same "usernameFriend" key as the add request; only the path differs.
        putField("usernameFriend", username);
    }

    @Override
    protected String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/friends/remove").toString();
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject json = new JsonObject(response);
        if (!isSuccess(json))
            throw new LandruleException(json.getString("message"));

        User friend = new User(json.getJsonObject("friend"));
        setResult(friend);
    }
}
