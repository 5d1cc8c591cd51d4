/*
 * Holds the server's JSON object unchanged and hands the same reference back from toJson. A caller
 * that modifies the returned object therefore modifies this one too.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

/**
 * A user's multiplayer stats per map ("mapStats"), kept as the server sent them.
 */
public class UserMultiplayerStatsByMap {

    private final JsonObject json;

    public UserMultiplayerStatsByMap(JsonObject json) {
        this.json = json;
    }

    public JsonObject toJson() throws JsonException {
        return json;
    }
}
