/*
 * Sends one game invitation off the main thread. createArgs packs the sender, token, game key and
 * invitee names into a Bundle, and the constructor takes a copy of it. loadInBackground posts
 * those fields to the game room invite endpoint and parses the JSON reply. Every outcome, success
 * or failure, becomes the loader's single Object result, so the caller never sees an exception
 * thrown.
 */
package loaders;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.obsabex.landrule.App;
import com.obsabex.landrulemodel.LandruleException;

import app.api2.FlagUrlBuilder;
import app.api2.RequestSigner;
import app.map.Logger;
import json.JsonObject;

/**
 * Loader for sending a game invite to friends. On success, returns the server's message or an
 * empty string. On error, returns the exception. Port of the older LoaderMultiplayerInvite.
 */
public class InvitesLoader extends AsyncTaskLoader<Object> {
    private static final String TAG = "InvitesLoader";

    private static final String KEY_USERNAME = "username";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_GAME_KEY = "gameKey";
    private static final String KEY_USERNAMES = "usernames";

    private Bundle args;

    public InvitesLoader(Context context, Bundle args) {
        super(context);
        // The loader keeps its own Bundle, so putting or removing keys in the caller's bundle
        // afterwards does not change what is sent.
        this.args = new Bundle(args);
    }

    @Override
    public Object loadInBackground() {
        Object result;

        try {
            RequestSigner signer = new RequestSigner(App.userAgent, App.versionName);
            // The invitees travel as one comma-separated field; for example, the array {"ann",
            // "bob"} is sent as "ann,bob".
            String response = signer.post(FlagUrlBuilder.getBaseUrl() + "/gameroom/invite",
                    "token", args.getString(KEY_TOKEN),
                    "username", args.getString(KEY_USERNAME),
                    "key-game", args.getString(KEY_GAME_KEY),
                    "usernames", TextUtils.join(",", args.getStringArray(KEY_USERNAMES)));

            JsonObject json = new JsonObject(response);
            // A nonzero code means the server refused; its message is returned as the exception.
            if (json.getInt("code") != 0) {
                throw new LandruleException(json.getString("message"));
            }

            // A refusal reads the message with getString, but a success may carry no message, so
            // optString is used here.
            result = json.optString("message");
        } catch (Exception ex) {
            Logger.error(TAG, "Error sending invitations.", ex);
            // Returning the exception instead of throwing it means the caller must test the result
            // with instanceof to tell failure from a message string.
            result = ex;
        }

        return result;
    }

    /**
     * The keys written here are exactly the ones loadInBackground reads; a bundle built any other
     * way needs the same four keys.
     */
    public static Bundle createArgs(String username, String token, String gameKey, String[] usernames) {
        Bundle args = new Bundle();
        args.putString(KEY_USERNAME, username);
        args.putString(KEY_TOKEN, token);
        args.putString(KEY_GAME_KEY, gameKey);
        args.putStringArray(KEY_USERNAMES, usernames);
        return args;
    }
}
