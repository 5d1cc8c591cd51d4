/*
 * Uploads a caller-supplied JSON string of friends to the legacy friends endpoint. The only
 * outcome is success or a LandruleException.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;

public class LegacyFriendsRequest extends ApiRequest {
    public LegacyFriendsRequest(String legacyFriendsJson) {
        putField("legacyFriendsJson", legacyFriendsJson);
    }

    @Override
    protected String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/friendslegacy").toString();
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject jsonObj = new JsonObject(response);
        // On success the result is the fixed string "y", so callers need only check that getResult
        // is non-null.
        if (!isSuccess(jsonObj))
            throw new LandruleException(jsonObj.getString("message"));
        else
            setResult("y");
    }
}
