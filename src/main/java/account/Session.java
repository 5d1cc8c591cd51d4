/*
 * Keeps one process-wide Session, made on first getInstance, whose user and token are mirrored in
 * the private "session" preferences under the keys "user" (the User as JSON text) and "token".
 * restore fills the fields from the file, saveLogin writes the file first and then the fields, and
 * logout empties both. isLoggedIn and getUsername look only at user, so a stored token with no
 * user still counts as logged out.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsabex.landrulemodel.types.User;

import json.JsonObject;

/**
 * Holds the logged in user and access token, and keeps them in the "session" preferences so that
 * they survive a restart.
 */
public class Session {
    /**
     * Returned by getUsername in place of a name, so callers that compare names get a non-null
     * string even with nobody logged in.
     */
    public static final String NONE = "(none)";

    private static Session instance;

    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    private User user;
    private String token;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** The user's name, or NONE when nobody is logged in. */
    public String getUsername() {
        return user != null ? user.getUsername() : NONE;
    }

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /** Loads the saved user and token; text that is not valid JSON throws. */
    public void restore(Context context) throws Exception {
        SharedPreferences preferences = prefs(context);
        String savedUser = preferences.getString("user", null);
        // A missing "user" key gives a null user, so the restored session is logged out even if a
        // token was stored.
        user = savedUser != null ? new User(new JsonObject(savedUser)) : null;
        token = preferences.getString("token", null);
    }

    /** Keeps the user and token of a login or sign up. */
    public void saveLogin(Context context, User user, String token) throws Exception {
        // user.toJson runs before commit, so if it throws nothing is written and the fields keep
        // their old values. commit writes synchronously, and the fields change only after the file
        // does.
        prefs(context).edit()
                .putString("user", user.toJson().toString())
                .putString("token", token)
                .commit();
        this.user = user;
        this.token = token;
    }

    /** Forgets the user and token. */
    public void logout(Context context) {
        user = null;
        token = null;
        // clear removes every key in the "session" file, not just these two.
        prefs(context).edit().clear().commit();
    }
}
