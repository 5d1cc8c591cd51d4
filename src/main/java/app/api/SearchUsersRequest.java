/*
 * Searches users by the given search text and returns a UserSearchResult.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.UserSearchResult;

import java.util.ArrayList;

public class SearchUsersRequest extends ApiRequest {
    public SearchUsersRequest(String usernameSearch) {
        putField("usernameSearch", usernameSearch);
    }

    @Override
    protected String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/user/search").toString();
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject root = new JsonObject(response);

        // Only code 0 counts as success, unlike isSuccess, which also accepts 200.
        if (root.getInt("code") != 0)
            throw new LandruleException(root.getString("message"));

        JsonObject resultJson = root.optJsonObject("result");
        UserSearchResult resultData;
        // A missing "result" object still yields a UserSearchResult with an empty user list, so
        // callers get a non-null result on every success.
        if (resultJson != null) {
            resultData = new UserSearchResult(resultJson);
        } else {
            resultData = new UserSearchResult();
            resultData.setUsers(new ArrayList());
        }
        setResult(resultData);
    }
}
