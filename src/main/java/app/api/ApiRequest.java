/*
 * Base class for authenticated calls. The constructor seeds each request with the shared
 * session-store entries plus the session's username and token. execute posts the form, then hands
 * the raw body to the subclass's parseResponse, which stores its outcome through setResult for
 * getResult to return. Subclass constructors run after this one, so their putField calls can
 * replace these session fields.
 */
package app.api;

import app.api2.FlagUrlBuilder;
import json.JsonException;
import json.JsonObject;
import app.download.ApiClient;
import account.Session;

import com.obsabex.landrulemodel.LandruleException;

import java.io.IOException;

public abstract class ApiRequest extends FormRequest {
    private Object result;

    public ApiRequest() {
        // SessionStore.init must have run before any request is built, or getInstance throws
        // IllegalStateException.
        addParams(SessionStore.getInstance().getParams());
        addFields(SessionStore.getInstance().getHeaders());
        putField("username", Session.getInstance().getUsername());
        putField("token", Session.getInstance().getToken());
    }

    @Override
    public void execute(ApiClient client) throws LandruleException, IOException, JsonException {
        super.execute(client);
        parseResponse(getResponse());
    }

    public Object getResult() {
        return result;
    }

    public String getBaseUrl() {
        return FlagUrlBuilder.getBaseUrl();
    }

    protected abstract void parseResponse(String response)
            throws LandruleException, JsonException;

    /**
     * A "code" of 0 or 200 counts as success; any other value makes the subclasses throw.
     */
    protected boolean isSuccess(JsonObject jsonObj) {
        int resultCode = jsonObj.optInt("code");
        return resultCode == 0 || resultCode == 200;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
