/*
 * Asks the server to add a friend by username and, on success, returns the new friend as a User
 * built from the response's "friend" object. A non-success code becomes a LandruleException
 * carrying the server's "message" text.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.User;

public class AddFriendRequest extends ApiRequest {
    public AddFriendRequest(String username) {
        putField("usernameFriend", username);
    }

    @Override
    protected String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/friends/add").toString();
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject jsonObj = new JsonObject(response);
        if (!isSuccess(jsonObj))
            throw new LandruleException(jsonObj.getString("message"));
        User newFriend = new User(jsonObj.getJsonObject("friend"));
        setResult(newFriend);
    }
}
