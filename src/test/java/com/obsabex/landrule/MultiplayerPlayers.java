/*
 * Keeps the signup reply of each user created on a GameServer, keyed by username. Later calls can
 * then post to the server as any of those users with their token, and the app session can be
 * switched to any of them. call builds and sends a form POST with OkHttp, and host wraps it to
 * create a room and return its key. The static helpers click, follow and open wait for a screen's
 * action-bar progress view to be hidden before returning.
 */
package com.obsabex.landrule;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

import com.obsabex.landrulemodel.types.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import account.Session;
import gameserver.GameServer;
import json.JsonObject;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Test helper (multiplayer): users signed up on the server stand-in, the session switched between
 * them as the login screen sets it, direct calls to the stand-in, and screens followed and waited on.
 */
final class MultiplayerPlayers {
    private final GameServer server;
    /**
     * Maps each username to its signup reply; login and call read the "user" and "token" fields
     * from it, so a name that was never signed up fails with a NullPointerException.
     */
    private final Map<String, JsonObject> logins = new HashMap<>();

    private MultiplayerPlayers(GameServer server) {
        this.server = server;
    }

    /** Signs the users up on the stand-in (/signup); the first one is logged in. */
    static MultiplayerPlayers signUp(GameServer server, String... usernames) throws Exception {
        MultiplayerPlayers players = new MultiplayerPlayers(server);
        for (String name : usernames) {
            // All users get the same password and an email address built from their name; a
            // repeated name replaces the earlier reply.
            players.logins.put(name, players.call(null, "/signup", "username", name, "password", "secret1",
                    "email", name + "@example.com", "country", "---"));
        }
        // usernames[0] needs at least one name; an empty list throws
        // ArrayIndexOutOfBoundsException.
        players.login(usernames[0]);
        return players;
    }

    /** Makes the user the session user, as the login screen does. */
    void login(String username) throws Exception {
        JsonObject login = logins.get(username);
        Session.getInstance().saveLogin(RuntimeEnvironment.getApplication(), new User(login.getJsonObject("user")), login.getString("token"));
    }

    /** POSTs to the stand-in as the user (null: nobody) and answers its reply. */
    JsonObject call(String username, String path, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        if (username != null) {
            // Username and token are sent ahead of the other fields; with no user, only the given
            // fields are sent, as for signup.
            form.add("username", username).add("token", logins.get(username).getString("token"));
        }
        // Fields come in name, value pairs, so an odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(server.getBaseUrl() + path).post(form.build()).build();
        // Try-with-resources closes the response; the body must be JSON, or parsing it fails.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonObject(response.body().string());
        }
    }

    /** The user hosts a room on earth (turn time unlimited); answers its key. */
    String host(String username, String gameName, int seats, String password) throws Exception {
        // The password field is only sent when one is given; "0" sets the turn time to unlimited.
        JsonObject reply = password == null
                ? call(username, "/gameroom/host", "game-name", gameName, "map-name", "earth", "num-players", String.valueOf(seats), "turn-time-limit", "0")
                : call(username, "/gameroom/host", "game-name", gameName, "map-name", "earth", "num-players", String.valueOf(seats), "turn-time-limit", "0", "password", password);
        return reply.getJsonObject("gameroom").getString("key");
    }

    /** Waits until the screen's progress spinner (ProgressController, in the action bar) is hidden. */
    static void settle(Activity activity) {
        // A screen without an action bar counts as settled; otherwise the wait lasts until the
        // DISPLAY_SHOW_CUSTOM bit is cleared.
        TestServer.waitFor(() -> activity.getActionBar() == null
                || (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == 0);
    }

    /** Clicks the view and waits for the calls it starts. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle(activity);
    }

    /** Starts the screen the activity started last (it must be of that class) and waits for its first calls. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Reading the next started intent consumes it, so a second follow on the same activity
        // gets the intent started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        return open(screen, next);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // A wrong screen class fails with both class names; a null intent fails with a
        // NullPointerException.
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent.getComponent().getClassName() + ", not " + screen.getName());
        }
        // setup runs the activity through create, start, resume and becoming visible, so its first
        // calls begin before the wait.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(activity);
        return activity;
    }
}
