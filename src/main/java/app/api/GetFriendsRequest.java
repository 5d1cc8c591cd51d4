/*
 * Fetches the friend list for the session user and returns it as a List of User objects, one per
 * entry of the "friends" array, in server order.
 */
package app.api;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.User;

import java.util.ArrayList;
import java.util.List;

public class GetFriendsRequest extends ApiRequest {
    /**
     * Adds no fields of its own; only the session fields and shared entries from ApiRequest are
     * sent.
     */
    public GetFriendsRequest() {
    }

    @Override
    protected String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/friends").toString();
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject jsonObj = new JsonObject(response);
        if (!isSuccess(jsonObj))
            throw new LandruleException(jsonObj.getString("message"));
        JsonArray jsonArray = jsonObj.getJsonArray("friends");
        List friends = new ArrayList();
        // An empty array yields an empty list rather than null.
        for (int i = 0; i < jsonArray.length(); i++)
            friends.add(new User(jsonArray.getJsonObject(i)));

        setResult(friends);
    }
}
