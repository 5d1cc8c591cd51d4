/*
 * Sends the "make-ai" action for one slot of a game room to the shared action endpoint and returns
 * the updated GameRoom.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.GameRoom;

public class MakeAiRequest extends ApiRequest {
    public MakeAiRequest(String secretGameKey, int slotIndex) {
        putField("key-game", secretGameKey);
        putField("action", "make-ai");
        // The slot index is sent as decimal text, e.g. 2 becomes "2"; no range check is made on
        // the client.
        putField("slot-index", String.valueOf(slotIndex));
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
