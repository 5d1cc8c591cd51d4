/*
 * Posts a "user-attrs" action to the shared game-room action endpoint, sending the game key,
 * password, target username and a color value. It returns the updated GameRoom from the "gameroom"
 * object.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.GameRoom;

public class GameRoomUserAttrsRequest extends ApiRequest {

    public GameRoomUserAttrsRequest(String secretGameKey, String password, String usernameTarget, int colorValue) {
        putField("key-game", secretGameKey);
        putField("password", password);
        // The "action" field picks the operation at /gameroom/action, which the kick and make-ai
        // requests also use.
        putField("action", "user-attrs");
        putField("username-target", usernameTarget);
        // The int is sent as its decimal text; for example, 5 becomes "5".
        putField("color-value", String.valueOf(colorValue));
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
        GameRoom room = new GameRoom(json.getJsonObject("gameroom"));
        setResult(room);
    }
}
