/*
 * Removes a device registration id for the given user at the server's unregister endpoint. Success
 * sets no result; it shows only as execute returning without an exception.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;

public class UnregisterGcmRequest extends ApiRequest {
    public UnregisterGcmRequest(String token, String username, String registrationId) {
        // As in registration, these replace the session token and username set by the ApiRequest
        // constructor.
        putField("token", token);
        putField("username", username);
        putField("registrationId", registrationId);
    }

    @Override
    public String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/android/gcm/unregister").toString();
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject jsonObj = new JsonObject(response);
        if (!isSuccess(jsonObj))
            throw new LandruleException(jsonObj.getString("message"));
    }
}
