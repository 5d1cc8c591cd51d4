/*
 * Fetches the game-room list from the server in the background and reshapes it for display. The
 * constructor keeps a copy of the Bundle that args() builds. loadInBackground reads the filters
 * from it, calls Api.gameRooms and checks the response code. It then parses the optional
 * notifications and either files each room into one of ten categories relative to the requesting
 * user or puts them all in one generic bucket. The result is an Object[] of the category map and
 * the notification list, or the caught exception itself, so the caller has to tell the two apart
 * by type.
 */
package com.obsabex.landrule.fragments.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.obsabex.landrule.App;
import com.obsabex.landrule.http.Api;
import com.obsabex.landrule.http.HttpImpl;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.json.JSONArray;
import com.obsabex.landrulemodel.json.JSONObject;
import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.NotificationSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loader for fetching gamerooms.
 *
 * args() can be used to build the Bundle needed for this loader.
 *
 * Returns an Object[] containing Map<Integer, List<GameRoom>> and List<NotificationSystem>.
 * All game rooms or the current players' game rooms will be sorted into a set of categories
 * if the sort arg is true. Otherwise, all game rooms are put into one category.
 */
public class LoaderMultiplayerGameRooms extends AsyncTaskLoader<Object> {
    private static final String TAG            = "LoaderMultiplayerGameRooms";

    /**
     * Username of the requesting player, used both as a request parameter and to decide which
     * rooms count as the player's own when sorting.
     */
    public  static final String KEY_USERNAME   = "username";
    /**
     * Boolean flag; when it is false or absent (getBoolean then returns false), every room lands
     * in category 10.
     */
    public  static final String KEY_SORT       = "sort";

    public  static final String KEY_FILTER_GAME_NAME = "filterGameName";
    public  static final String KEY_FILTER_MAP_NAME  = "filterMapName";
    public  static final String KEY_FILTER_USERNAME  = "filterUsername";
    public  static final String KEY_FILTER_STARTED_WAITING_FILTER = "startedWaitingFilter";



    /**
     * Private copy of the arguments, read only in loadInBackground.
     */
    private Bundle mArgs;

    public LoaderMultiplayerGameRooms(Context context, Bundle args) {
        super(context);
        // Copying the mappings means later changes to the caller's Bundle do not alter what this
        // loader requests.
        mArgs = new Bundle(args);
    }


    @Override
    public Object loadInBackground() {
        Object result;
        try {
            // get a list of game rooms matching the filters
            String username = mArgs.getString(KEY_USERNAME);
            HttpImpl http = new HttpImpl(App.USER_AGENT, App.VERSION);
            // Positional arguments follow the Api order: username, filter user, game name, map
            // name, then the started/waiting filter. This differs from the parameter order of
            // args(), but the shared keys keep each value matched.
            String response = Api.gameRooms(
                    http,
                    mArgs.getString(KEY_USERNAME),
                    mArgs.getString(KEY_FILTER_USERNAME),
                    mArgs.getString(KEY_FILTER_GAME_NAME),
                    mArgs.getString(KEY_FILTER_MAP_NAME),
                    mArgs.getString(KEY_FILTER_STARTED_WAITING_FILTER));
            Log.v(TAG, response);
            JSONObject json = new JSONObject(response);
            // A non-zero code marks a server-side failure; it becomes a LandruleException carrying
            // the server message, which the catch below returns as the result.
            int code = json.getInt("code");
            if ( code != 0 ) {
                Log.e(TAG, "Error fetching games: " + code + ": " + json.getString("message"));
                throw new LandruleException(json.getString("message"));
            }

            List<NotificationSystem> notifications = new ArrayList<NotificationSystem>();
            // Notifications are optional: a missing array leaves the list empty rather than
            // failing the load.
            JSONArray arrayNotifications = json.optJSONArray("notifications");
            if (arrayNotifications != null) {
                for(int i=0; i<arrayNotifications.length(); i++) {
                    notifications.add(new NotificationSystem(arrayNotifications.getJSONObject(i)));
                }
            }

            // sort gamerooms into categories
            List<GameRoom>    gameRoomsMeHostReady   = new ArrayList<GameRoom>();
            List<GameRoom>    gameRoomsMeHostWaiting = new ArrayList<GameRoom>();
            List<GameRoom>    gameRoomsMeStarted     = new ArrayList<GameRoom>();
            List<GameRoom>    gameRoomsMeReady       = new ArrayList<GameRoom>();
            List<GameRoom>    gameRoomsMeWaiting     = new ArrayList<GameRoom>();
            List<GameRoom>    gameRoomsMeEnded       = new ArrayList<GameRoom>();
            List<GameRoom>    gameRoomsReady         = new ArrayList<GameRoom>();
            List<GameRoom>    gameRoomsWaiting       = new ArrayList<GameRoom>();
            List<GameRoom>    gameRoomsStarted       = new ArrayList<GameRoom>();
            List<GameRoom>    gameRoomsEnded         = new ArrayList<GameRoom>();
            List<GameRoom>    gameRoomsGeneric       = new ArrayList<GameRoom>();
            // A missing gamerooms array is likewise treated as no rooms, which yields an empty
            // category map.
            JSONArray arrayGames = json.optJSONArray("gamerooms");
            if ( arrayGames != null ) {
                for(int i=0; i<arrayGames.length(); i++) {
                    GameRoom gameRoom = new GameRoom(arrayGames.getJSONObject(i));

                    // The checks run in a fixed priority: ended, then started, then full, then
                    // waiting. A room with both started and ended above zero is therefore filed as
                    // ended. In the full and waiting cases the host check comes first, so a host
                    // who also appears in the user list goes only to a host bucket.
                    if ( mArgs.getBoolean(KEY_SORT) ) {
                        if ( gameRoom.getEnded() > 0 ) {
                            if(gameRoom.getUsers().contains(username)) {
                                gameRoomsMeEnded.add(gameRoom);
                            } else {
                                gameRoomsEnded.add(gameRoom);
                            }
                        } else if ( gameRoom.getStarted() > 0 ) {
                            if ( gameRoom.getUsers().contains(username) ) {
                                gameRoomsMeStarted.add(gameRoom);
                            } else {
                                gameRoomsStarted.add(gameRoom);
                            }
                        } else if ( gameRoom.getNumRegistered() == gameRoom.getNumPlayers() ) {
                            if ( gameRoom.getHost().equals(username) ) {
                                gameRoomsMeHostReady.add(gameRoom);
                            } else if ( gameRoom.getUsers().contains(username) ) {
                                gameRoomsMeReady.add(gameRoom);
                            } else {
                                gameRoomsReady.add(gameRoom);
                            }
                        } else {
                            if ( gameRoom.getHost().equals(username) ) {
                                gameRoomsMeHostWaiting.add(gameRoom);
                            } else if ( gameRoom.getUsers().contains(username) ) {
                                gameRoomsMeWaiting.add(gameRoom);
                            } else {
                                gameRoomsWaiting.add(gameRoom);
                            }
                        }
                    } else {
                        gameRoomsGeneric.add(gameRoom);
                    }
                }
            }

            // LinkedHashMap keeps insertion order, so iteration follows keys 0 to 10 as written
            // here. Empty categories are left out entirely, and with sorting off only key 10 can
            // appear.
            Map<Integer, List<GameRoom>> gamerooms = new LinkedHashMap<Integer, List<GameRoom>>();
            if(gameRoomsMeHostReady.size()   > 0) gamerooms.put( 0, gameRoomsMeHostReady  );
            if(gameRoomsMeHostWaiting.size() > 0) gamerooms.put( 1, gameRoomsMeHostWaiting);
            if(gameRoomsMeStarted.size()     > 0) gamerooms.put( 2, gameRoomsMeStarted    );
            if(gameRoomsMeReady.size()       > 0) gamerooms.put( 3, gameRoomsMeReady      );
            if(gameRoomsMeWaiting.size()     > 0) gamerooms.put( 4, gameRoomsMeWaiting    );
            if(gameRoomsMeEnded.size()       > 0) gamerooms.put( 5, gameRoomsMeEnded      );
            if(gameRoomsReady.size()         > 0) gamerooms.put( 6, gameRoomsReady        );
            if(gameRoomsWaiting.size()       > 0) gamerooms.put( 7, gameRoomsWaiting      );
            if(gameRoomsStarted.size()       > 0) gamerooms.put( 8, gameRoomsStarted      );
            if(gameRoomsEnded.size()         > 0) gamerooms.put( 9, gameRoomsEnded        );
            if(gameRoomsGeneric.size()       > 0) gamerooms.put(10, gameRoomsGeneric      );

            // Two-element array: index 0 is the category map, index 1 the notification list.
            result = new Object[]{gamerooms, notifications};
        } catch (Exception ex) {
            Log.e(TAG, "Error hosting game.", ex);
            // Any failure, whether network, parsing or the server error thrown above, is returned
            // instead of thrown, so the load always delivers a value.
            result = ex;
        }

        return result;
    }

    /**
     * Builds the Bundle for the constructor; null strings are stored as given and come back as
     * null from getString in loadInBackground.
     */
    public static Bundle args(String username,
                              String filterUsername,
                              String filterMapName,
                              String filterGameName,
                              String filterStartedWaitingEither,
                              boolean sort) {
        Bundle args = new Bundle();

        args.putString (KEY_USERNAME,                  username);
        args.putString (KEY_FILTER_USERNAME,           filterUsername);
        args.putString (KEY_FILTER_GAME_NAME,          filterGameName);
        args.putString (KEY_FILTER_MAP_NAME,           filterMapName);
        args.putString (KEY_FILTER_STARTED_WAITING_FILTER, filterStartedWaitingEither);
        args.putBoolean(KEY_SORT,                      sort);

        return args;
    }
}
