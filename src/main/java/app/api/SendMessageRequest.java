/*
 * Sends a chat message to a friend and returns the ChatMessage built from the response's
 * "chatMessage" object.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.ChatMessage;

public class SendMessageRequest extends ApiRequest {
    public SendMessageRequest(String usernameFriend, String message) {
        putField("usernameFriend", usernameFriend);
        // The "message" request field carries the text. The response's "message" key is read only
        // on failure, as the error text.
        putField("message", message);
    }

    @Override
    protected String getPath() {
        return (new StringBuilder()).append(getBaseUrl()).append("/friends/message").toString();
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject jsonObj = new JsonObject(response);
        if (!isSuccess(jsonObj)) {
            throw new LandruleException(jsonObj.getString("message"));
        } else {
            ChatMessage message = new ChatMessage(jsonObj.getJsonObject("chatMessage"));
            setResult(message);
        }
    }
}
