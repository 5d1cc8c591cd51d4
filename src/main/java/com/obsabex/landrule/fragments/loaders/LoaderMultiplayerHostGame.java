/*
 * Asks the server to create a new game room in the background and hands back either the parsed
 * GameRoom or the exception that stopped it. args() packs the room settings into a Bundle, and the
 * constructor keeps a copy. loadInBackground then passes every value to Api.hostGameRoom, checks
 * the response code and parses the returned gameroom object.
 */
package com.obsabex.landrule.fragments.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.obsabex.landrule.App;
import com.obsabex.landrule.game.LoggedInUser;
import com.obsabex.landrule.http.Api;
import com.obsabex.landrule.http.HttpImpl;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.json.JSONObject;
import com.obsabex.landrulemodel.types.GameRoom;

/**
 * Loader for hosting a game. On success, returns the new game room. On failure
 * returns the exception.
 */
public class LoaderMultiplayerHostGame extends AsyncTaskLoader<Object> {
    private static final String TAG            = "LoaderMultiplayerHostGame";

    public  static final String KEY_TOKEN      = "token";
    public  static final String KEY_USERNAME   = "username";
    public  static final String KEY_GAME_NAME  = "gameName";
    public  static final String KEY_SHOTCLOCK  = "shotclock";
    public  static final String KEY_MAP_NAME   = "mapName";
    public  static final String KEY_NUM_PLAYERS= "numPlayers";
    public  static final String KEY_ALLOW_TEAMS= "allowTeams";
    public  static final String KEY_PASSWORD   = "password";
    public  static final String KEY_DESCRIPTION= "description";
    public  static final String KEY_IS_PUBLIC  = "isPublic";
    
    /**
     * Copy of the room settings, so later edits to the caller's Bundle do not change the request.
     */
    private Bundle mArgs;
    
    public LoaderMultiplayerHostGame(Context context, Bundle args) {
        super(context);
        mArgs = new Bundle(args);
    }
    
    @Override
    public Object loadInBackground() {
        Object result;
        
        try {
            HttpImpl http = new HttpImpl(App.USER_AGENT, App.VERSION);
            // Values missing from the Bundle come back as Bundle defaults: null for the strings, 0
            // for the player count and shot clock, false for the two flags.
            String hostGameResponse = Api.hostGameRoom(http, mArgs.getString (KEY_TOKEN),         mArgs.getString (KEY_USERNAME),
                                                             mArgs.getString (KEY_GAME_NAME),    mArgs.getString (KEY_MAP_NAME),
                                                             mArgs.getInt    (KEY_NUM_PLAYERS),  mArgs.getBoolean(KEY_ALLOW_TEAMS),
                                                             mArgs.getString (KEY_PASSWORD),     mArgs.getString (KEY_DESCRIPTION),
                                                             mArgs.getLong   (KEY_SHOTCLOCK),    mArgs.getBoolean(KEY_IS_PUBLIC));
            Log.v(TAG, hostGameResponse);
            
            JSONObject json = new JSONObject(hostGameResponse);
            // A non-zero code means the server refused the request; its message becomes the
            // exception that the catch returns.
            int code = json.getInt("code");
            if ( code != 0 ) {
                Log.e(TAG, "Error hosting game:" + code + ": " + json.getString("message"));
                throw new LandruleException(json.getString("message"));
            }

            // Reached only on code 0; if parsing the gameroom object fails here, that exception is
            // returned like any other.
            GameRoom gameRoom = new GameRoom(json.getJSONObject("gameroom"));
            result = gameRoom;
        } catch (Exception ex) {
            Log.e(TAG, "Error hosting game.", ex);
            
            // Failures are returned rather than thrown, so callers check whether the result is an
            // Exception or a GameRoom.
            result = ex;
        }
        
        return result;
    }
    
    public static Bundle args(String token,          String username,
                              String gameName,       String mapName,
                              int numPlayers,        boolean allowTeams,
                              String password,       String description,
                              long shotclockMinutes, boolean isPublic) {
        Bundle args = new Bundle();

        // The token and username stored in the Bundle are taken from LoggedInUser.get() at the
        // moment args() runs.
        args.putString (KEY_TOKEN,       LoggedInUser.get().getToken         ());
        args.putString (KEY_USERNAME,    LoggedInUser.get().getUsername      ());
        args.putString (KEY_GAME_NAME,   gameName);
        args.putString (KEY_MAP_NAME,    mapName);
        args.putInt    (KEY_NUM_PLAYERS, numPlayers);
        args.putBoolean(KEY_ALLOW_TEAMS, allowTeams);
        args.putString (KEY_PASSWORD,    password);
        args.putString (KEY_DESCRIPTION, description);
        // Written with putLong and read back with getLong; changing one type without the other
        // makes the read fall back to 0.
        args.putLong   (KEY_SHOTCLOCK,   shotclockMinutes);
        args.putBoolean(KEY_IS_PUBLIC,   isPublic);
        
        return args;
    }
}
