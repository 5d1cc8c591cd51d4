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
import android.widget.TextView;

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
    private MultiplayerScreens() {
    }

    /** The multiplayer hub, opened from the main menu. */
    static ActivityMultiplayerLanding hub() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.activity_main_btnMultiplayer).performClick();
        return (ActivityMultiplayerLanding) next(main);
    }

    /** Clicks the view and starts the screen it opens. */
    static Activity tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return next(activity);
    }

    /** Starts the screen the activity opened last (fails if none). */
    static Activity next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        return start(intent);
    }

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks the options-menu item if the screen's menu shows it; answers whether it was shown. */
    static boolean menu(Activity activity, int id) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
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
        TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** Signs the user up on the stand-in through the client's own call (email NAME@example.org, password "pw-NAME"). */
    static User account(String name) throws Exception {
        JsonObject answer = new JsonObject(FlagUrlBuilder.signup(new RequestSigner(App.userAgent, App.versionName), name, "pw-" + name, name + "@example.org", "France", null));
        assertEquals(answer.toString(), 0, answer.getInt("code"));
        return new User(answer.getJsonObject("user"));
    }

    /** Signs the user up and keeps the login in the Session, as the login screen does. */
    static User logIn(String name) throws Exception {
        JsonObject answer = new JsonObject(FlagUrlBuilder.login(new RequestSigner(App.userAgent, App.versionName), account(name).getUsername(), "pw-" + name, null));
        User user = new User(answer.getJsonObject("user"));
        Session.getInstance().saveLogin(RuntimeEnvironment.getApplication(), user, answer.getString("token"));
        return user;
    }
}
