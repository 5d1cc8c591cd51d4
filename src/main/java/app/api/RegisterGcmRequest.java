/*
 * Registers a device registration id for the given user at the server's registration endpoint.
 * Success only sets the private registered flag and leaves getResult null.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;

public class RegisterGcmRequest extends ApiRequest {
    private boolean registered;

    public RegisterGcmRequest(String token, String username, String registrationId) {
        // These calls replace the session token and username put by the ApiRequest constructor, so
        // the values passed here are the ones sent.
        putField("token", token);
        putField("username", username);
        putField("registrationId", registrationId);
    }

    @Override
    public String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/android/gcm/register").toString();
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject jsonObj = new JsonObject(response);
        if (!isSuccess(jsonObj))
            throw new LandruleException(jsonObj.getString("message"));
        else
            registered = true;
    }
}
