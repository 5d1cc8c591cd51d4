/*
 * Asks the server to remove a named player from a game room through the "kick" action of the
 * shared /gameroom/action endpoint, and returns the updated GameRoom.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.GameRoom;

public class KickPlayerRequest extends ApiRequest {
    public KickPlayerRequest(String gameRoomKey, String kicked) {
        putField("key-game", gameRoomKey);
        putField("action", "kick");
        // Unlike the user-attrs action, no password field is sent, only the game key and the
        // target.
        putField("username-target", kicked);
    }

    @Override
    protected String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/gameroom/action").toString();
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject json = new JsonObject(response);
        if (!isSuccess(json))
            throw new LandruleException(json.getString("message"));
        setResult(new GameRoom(json.getJsonObject("gameroom")));
    }
}
