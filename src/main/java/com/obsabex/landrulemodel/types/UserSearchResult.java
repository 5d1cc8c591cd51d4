/*
 * Wraps a list of User objects that is parsed from, and written to, a JSON users array.
 */
package com.obsabex.landrulemodel.types;

import java.util.ArrayList;
import java.util.List;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class UserSearchResult {

    private List<User> users;

    public UserSearchResult() {

    }

    /**
     * users stays null when the source is null or has no users array. If one User fails to parse,
     * the users already added stay in the list and the rest are dropped.
     */
    public UserSearchResult(JsonObject json) {
        if (json == null)
            return;

        JsonArray jsonArray = json.optJsonArray("users");
        if (jsonArray != null) {
            users = new ArrayList<>();
        }
        else return;

        try {
            for(int i=0;i<jsonArray.length();i++) {
                users.add(new User(jsonArray.getJsonObject(i)));
            }
        } catch (Exception e) {}

    }
    public JsonObject toJson() throws JsonException {
        JsonObject json = new JsonObject();

        // A null or empty list writes no users key, so both read back as a null list.
        if (users != null && users.size()>0) {
            JsonArray jsonArray = new JsonArray();
            for (int i = 0; i < users.size(); i++) {
                jsonArray.put(users.get(i).toJson());
            }
            json.put("users",jsonArray);
        }

        return json;
    }


    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
