/*
 * Lists game rooms with server-side filters. When the username filter is the logged-in user, it
 * also adds that user's locally stored finished games. parseResponse builds a GameRoomsResult of
 * notifications and key-unique rooms and caches the raw body in MyGamesStore. execute then merges
 * GameHistory rooms into finishedRooms, using the same seenRoomKeys set. execute never throws: a
 * network or parse failure is kept with setError, and the local history is still merged into an
 * empty result, so callers still get local history when the server call fails.
 */
package app.api;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;
import app.map.Logger;
import app.multiplayer.GameHistory;
import app.multiplayer.MyGamesStore;
import app.download.ApiClient;
import account.Session;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.NotificationSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GetGameRoomsRequest extends ApiRequest {
    private static final String TAG = "l";

    public GetGameRoomsRequest(String filterUsername, String filterGamename, String filterMapname, String filterGameStartState) {
        putField("filter-username", filterUsername);
        putField("filter-gamename", filterGamename);
        putField("filter-mapname", filterMapname);
        putField("filter-startstate", filterGameStartState);
    }

    @Override
    public void execute(ApiClient client) {
        try {
            super.execute(client);
        } catch (Exception e) {
            // Because the failure is caught here, getResult is never null after execute. Callers
            // must check the stored error to tell a server failure from an empty list.
            setError(e);
        }

        //Gets the result parsed from the server response, if any.
        GameRoomsResult mergedGameRoomsResult = (GameRoomsResult) getResult();

        //If there was no result, create an empty one to merge into.
        if (mergedGameRoomsResult == null)
            setResult(mergedGameRoomsResult = new GameRoomsResult());

        //If the currently logged in user is being used as the filter, put the finished games from the game history into the game rooms.
        if (isFilterUserLoggedIn()) {
            try {
                GameHistory gameHistory = new GameHistory();
                gameHistory.load();

                // Exclude any games that have already been returned by the server, then sort the rest.
                List finishedGames = gameHistory.excludeGames(mergedGameRoomsResult.seenRoomKeys);
                GameHistory.sortByStartedDesc(finishedGames);

                for (Iterator gameIterator = finishedGames.iterator(); gameIterator.hasNext();) {
                    GameRoom room = (GameRoom) gameIterator.next();
                    if (!mergedGameRoomsResult.seenRoomKeys.contains(room.getKey())) {
                        mergedGameRoomsResult.seenRoomKeys.add(room.getKey());
                        mergedGameRoomsResult.finishedRooms.add(room);
                    }
                }
            } catch (Exception e) {
                // A failure to load or merge history is only logged, leaving whatever server rooms
                // were parsed in the result.
                Logger.error(TAG, "Error merging logged-in-user's finished game history.", e);
            }
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "/gamerooms";
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        // Built fresh for each parse with an empty seenRoomKeys set, so the first room with a
        // given key wins; for example, keys A, B, A give gameRooms [A, B].
        GameRoomsResult mergedGameRoomsResult = new GameRoomsResult();

        JsonObject jsonObj = new JsonObject(response);
        if (!isSuccess(jsonObj)) {
            throw new LandruleException(jsonObj.getString("message"));
        } else {
            // Read the notifications from the JSON
            JsonArray jNotifications = jsonObj.optJsonArray("notifications");
            if (jNotifications != null) {
                for (int i = 0; i < jNotifications.length(); i++) {
                    NotificationSystem notificationSystem = new NotificationSystem(jNotifications.getJsonObject(i));
                    mergedGameRoomsResult.notifications.add(notificationSystem);
                }
            }
            // Read the game rooms, skipping duplicate keys
            JsonArray jGameRooms = jsonObj.optJsonArray("gamerooms");
            if (jGameRooms != null) {
                for (int i = 0; i < jGameRooms.length(); i++) {
                    GameRoom room = new GameRoom(jGameRooms.getJsonObject(i));
                    if (!mergedGameRoomsResult.seenRoomKeys.contains(room.getKey())) {
                        mergedGameRoomsResult.seenRoomKeys.add(room.getKey());
                        mergedGameRoomsResult.gameRooms.add(room);
                    }
                }
            }
            // If the filter is for the currently logged in user, store the response.
            if (isFilterUserLoggedIn()) {
                try {
                    MyGamesStore myGamesStore = new MyGamesStore();
                    // The raw response body is stored as-is. Any failure while saving it is
                    // ignored, so it cannot block the result.
                    myGamesStore.setSecret(response);
                    myGamesStore.save();

                } catch (Exception ignored) {}
            }
            setResult(mergedGameRoomsResult);
        }
    }

    public boolean isFilterUserLoggedIn() {
        // Reads back the filter value put by the constructor. Returns false when nobody is logged
        // in or when the filter differs from the session username.
        String username = getField("filter-username");
        return Session.getInstance().isLoggedIn() && Session.getInstance().getUsername().equals(username);
    }

    /**
     * Holds server rooms, history rooms and notifications. The outer class fills the private lists
     * directly, and the getters return those same live lists.
     */
    public static final class GameRoomsResult {

        private List gameRooms;
        private List finishedRooms;
        private List notifications;
        /**
         * Keys of every room added to either list, used to keep each room key once across both.
         */
        private Set seenRoomKeys;

        public GameRoomsResult() {
            gameRooms = new ArrayList();
            finishedRooms = new ArrayList();
            notifications = new ArrayList();
            seenRoomKeys = new HashSet();
        }

        public List getGameRooms() {
            return gameRooms;
        }

        public List getFinishedRooms() {
            return finishedRooms;
        }

        public List getNotifications() {
            return notifications;
        }
    }
}
