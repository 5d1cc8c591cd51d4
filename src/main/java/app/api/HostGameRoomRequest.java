/*
 * Creates a game room from the given settings and returns the server's GameRoom from the
 * "gameroom" object.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.GameRoom;

public class HostGameRoomRequest extends ApiRequest {

    public HostGameRoomRequest(String gameName, String mapName, int numPlayers, boolean allowTeams, String password, String description, long turnTimeLimit, boolean isPublic) {
        putField("game-name", gameName);
        putField("map-name", mapName);
        // Numbers go as decimal text; for example, numPlayers 4 becomes "4", and turnTimeLimit is
        // sent as the long's text.
        putField("num-players", String.valueOf(numPlayers));
        // Two boolean encodings are used: allowTeams is sent as "1" or "0", while isPublic goes as
        // "true" or "false" from String.valueOf.
        putField("allow-teams", allowTeams ? "1" : "0");
        putField("password", password);
        putField("description", description);
        putField("turn-time-limit", String.valueOf(turnTimeLimit));
        putField("is-public", String.valueOf(isPublic));
    }

    @Override
    protected String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/gameroom/host").toString();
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
