/*
 * Static helpers the multiplayer tests use to walk through real screens under Robolectric and to
 * prepare accounts and rooms on the test server. Navigation always goes through the intent an
 * activity last started: click a view, take the shadow's next started intent, then build that
 * activity class by name with the intent through setup. Server calls use the app's own
 * FlagUrlBuilder and RequestSigner, so requests are built and signed as the client builds them,
 * and each asserts that the answer's code is 0 before returning. List helpers read rows by having
 * the adapter build each row view.
 */
package com.obsabex.landrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.obsabex.landrulemodel.types.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import account.Session;
import app.api2.FlagUrlBuilder;
import app.api2.RequestSigner;
import json.JsonObject;

/** Multiplayer test helper: starting screens, following the screens they open, accounts on the stand-in. */
final class MultiplayerScreens {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private MultiplayerScreens() {
    }

    /** The multiplayer hub, opened from the main menu. */
    static ActivityMultiplayerLanding hub() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.activity_main_btnMultiplayer).performClick();
        // The cast fails if the multiplayer button opens any screen other than the landing screen.
        return (ActivityMultiplayerLanding) next(main);
    }

    /** Clicks the view and starts the screen it opens. */
    static Activity tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return next(activity);
    }

    /** Starts the screen the activity opened last (fails if none). */
    static Activity next(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each opened screen
        // is followed only once; a second call without a new click fails the assertion.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        return start(intent);
    }

    static Activity start(Intent intent) {
        try {
            // Resolves the class from the intent's component name, so only explicit intents work;
            // a component naming a class that is not an Activity makes asSubclass throw
            // ClassCastException.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks the options-menu item if the screen's menu shows it; answers whether it was shown. */
    static boolean menu(Activity activity, int id) {
        // A fresh RoboMenu is filled by the activity's own callbacks, so the check sees the same
        // items and visibility the screen would give a real options menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Prepare runs after create because it acts on the items create added; an item hidden
        // there is reported as not shown and is not selected.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        if (item == null || !item.isVisible()) {
            return false;
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return true;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a toast and answers its text (each toast is answered once). */
    static String toast() {
        // Waits for any toast, then resets, so the next call waits for a newer toast rather than
        // answering the same one again.
        TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** Signs the user up on the stand-in through the client's own call (email NAME@example.org, password "pw-NAME"); answers the token. */
    static String account(String name) throws Exception {
        // Signs up through the client's own signup call with country France and a null last
        // argument; a non-zero code fails with the whole answer as the message.
        JsonObject answer = new JsonObject(FlagUrlBuilder.signup(new RequestSigner(App.userAgent, App.versionName), name, "pw-" + name, name + "@example.org", "France", null));
        assertEquals(answer.toString(), 0, answer.getInt("code"));
        return answer.getString("token");
    }

    /** Signs the user up and keeps the login in the Session, as the login screen does; answers the token. */
    static String logIn(String name) throws Exception {
        account(name);
        JsonObject answer = new JsonObject(FlagUrlBuilder.login(new RequestSigner(App.userAgent, App.versionName), name, "pw-" + name, null));
        // The Session is given the user object and token from the login answer, not from the
        // signup answer.
        Session.getInstance().saveLogin(RuntimeEnvironment.getApplication(), new User(answer.getJsonObject("user")), answer.getString("token"));
        return answer.getString("token");
    }

    /** A call to the stand-in as the user with that token (fields: names and values); fails unless it succeeds. */
    static JsonObject post(String name, String token, String path, String... fields) throws Exception {
        // Appends the username and token pairs after the caller's fields: fields {"a", "1"} become
        // {"a", "1", "username", name, "token", token}, six entries in all.
        String[] all = Arrays.copyOf(fields, fields.length + 4);
        all[fields.length] = "username";
        all[fields.length + 1] = name;
        all[fields.length + 2] = "token";
        all[fields.length + 3] = token;
        JsonObject answer = new JsonObject(new RequestSigner(App.userAgent, App.versionName).post(FlagUrlBuilder.getBaseUrl() + path, all));
        assertEquals(answer.toString(), 0, answer.getInt("code"));
        return answer;
    }

    /** Hosts a room on the stand-in; answers its key. */
    static String host(String name, String token, String gameName, int players, boolean isPublic) throws Exception {
        // Every room is hosted on earth with a turn-time-limit of 60; the key is read from the
        // gameroom object of the answer.
        return post(name, token, "/gameroom/host", "game-name", gameName, "map-name", "earth", "num-players", String.valueOf(players),
                "turn-time-limit", "60", "is-public", String.valueOf(isPublic)).getJsonObject("gameroom").getString("key");
    }

    /** Each row of the screen's list as the texts it shows, joined by " | " (the list's adapter builds every row). */
    static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // Goes through the adapter rather than the list's child views, so rows outside the visible
        // area are included as well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter build a new view for every row.
            texts(list.getAdapter().getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Depth-first walk that skips any view not VISIBLE together with everything under it. Empty
     * TextViews add nothing, and " | " goes only between texts: labels bob and 3 give "bob | 3".
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the first list row showing the text and starts the screen it opens. */
    static Activity tapRow(Activity activity, String text) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                // Clicks with the row's view, position and id, so the list's item click listener
                // gets what a tap would give; then follows the screen it opened.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return next(activity);
            }
        }
        // The failure lists every row, so the missing text can be compared with what the list
        // shows.
        throw new AssertionError("no row shows " + text + " in " + rows);
    }
}
