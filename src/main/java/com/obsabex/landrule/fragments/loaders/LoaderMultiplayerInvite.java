/*
 * Sends an invitation for one game to a list of players in the background and returns the server's
 * message or the exception. args() packs the game key and invitee names, and the constructor
 * copies that Bundle. loadInBackground passes them to Api.sendMultiplayerGameInvite and checks the
 * response code.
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

/**
 * Loader for sending a game invite. On success, returns a success message from
 * the server or an empty string. On error, returns the exception.
 */
public class LoaderMultiplayerInvite extends AsyncTaskLoader<Object> {
    private static final String TAG            = "LoaderMultiplayerInvite";

    public  static final String KEY_TOKEN      = "token";
    public  static final String KEY_USERNAME   = "username";
    public  static final String KEY_GAME_KEY   = "gameKey";
    /**
     * String array of invitees, filled from the varargs of args().
     */
    public  static final String KEY_USERNAMES  = "usernames";

    private Bundle mArgs;

    public LoaderMultiplayerInvite(Context context, Bundle args) {
        super(context);
        mArgs = new Bundle(args);
    }

    @Override
    public Object loadInBackground() {
        Object result;

        try {
            HttpImpl http = new HttpImpl(App.USER_AGENT, App.VERSION);
            String hostGameResponse = Api.sendMultiplayerGameInvite(
                    http,
                    mArgs.getString      (KEY_TOKEN),
                    mArgs.getString      (KEY_USERNAME),
                    mArgs.getString      (KEY_GAME_KEY),
                    mArgs.getStringArray (KEY_USERNAMES));
            Log.v(TAG, hostGameResponse);

            JSONObject json = new JSONObject(hostGameResponse);
            // A non-zero code becomes a LandruleException with the server message, returned by the
            // catch below.
            int code = json.getInt("code");
            if ( code != 0 ) {
                Log.e(TAG, "Error hosting game:" + code + ": " + json.getString("message"));
                throw new LandruleException(json.getString("message"));
            }

            result = json.optString("message");
        } catch (Exception ex) {
            Log.e(TAG, "Error sending invitations.", ex);

            // Returned rather than thrown; callers tell a String result from an Exception by type.
            result = ex;
        }

        return result;
    }

    public static Bundle args(String token, String username, String gameKey, String... usernames) {
        Bundle args = new Bundle();

        // Token and username are read from LoggedInUser.get() when args() runs.
        args.putString      (KEY_TOKEN,     LoggedInUser.get().getToken   ());
        args.putString      (KEY_USERNAME,  LoggedInUser.get().getUsername());
        args.putString      (KEY_GAME_KEY,  gameKey);
        // Varargs always arrive as an array, so calling args() with no names stores an empty array
        // rather than null.
        args.putStringArray (KEY_USERNAMES, usernames);

        return args;
    }
}
