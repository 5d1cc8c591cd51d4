/*
 * Static helpers shared by the core tests. Most of them follow a click to the screen it opens:
 * they take the next started intent, check its class and build that screen with the same intent.
 * runStartedService and the board helpers block until background work is done. Because each read
 * of a started activity or service removes it from Robolectric's queue, the order of calls
 * matters: every click should be followed before the next one.
 */
package com.obsabex.landrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper of the core area: follows a click to the screen it opens, runs a started service. */
final class CoreScreens {
    private CoreScreens() {
    }

    /** The intent of the screen the activity started next, checked to be of the given class. */
    static Intent next(Activity from, Class<? extends Activity> screen) {
        // Reading the next started activity removes it from the shadow's queue, so later calls see
        // only later starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened from " + from.getClass().getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The screen the activity started next, checked to be of the given class and set up. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // The screen is built from the captured intent, so it receives the same extras the source
        // activity put in.
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    /** Clicks the view with the id and follows the screen it opens. */
    static <T extends Activity> T click(Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        return follow(from, screen);
    }

    /** Main menu -> Settings. */
    static ActivityController<ActivitySettings> settings() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.activity_main_btnSettings).performClick();
        // The controller is returned instead of the activity so callers can pause the screen,
        // which applies its changes.
        return Robolectric.buildActivity(ActivitySettings.class, next(main, ActivitySettings.class)).setup();
    }

    /** Main menu -> New game -> Start: the board's intent for the new single-player game. */
    static Intent startNewGame() {
        ActivitySinglePlayerNewGame setup = click(Robolectric.buildActivity(ActivityMain.class).setup().get(),
                R.id.activity_main_btnNewSinglePlayerGame, ActivitySinglePlayerNewGame.class);
        // Starting the game can finish in the background, so the board's intent may only appear
        // after a wait.
        setup.findViewById(R.id.activity_new_game_btnStartGame).performClick();
        // A one-element array lets the lambda store the intent it found, since a lambda may only
        // capture effectively final locals.
        Intent[] board = new Intent[1];
        TestServer.waitFor(() -> (board[0] = shadowOf(setup).getNextStartedActivity()) != null);
        return board[0];
    }

    /** Opens the board and waits until it shows the game's state. */
    static <T extends GameBoardActivity> ActivityController<T> openBoard(Class<T> board, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(board, intent).setup();
        T activity = controller.get();
        // The board loads its game asynchronously, so the wait lasts until the map controller
        // exists and holds the game state.
        TestServer.waitFor(() -> activity.getMapController() != null && activity.getMapController().hasGameState());
        return controller;
    }

    /** Clicks the preference with the key in the screen's list, as a tap on its row does. */
    static void clickPreference(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not a Preference, such as other row types, are skipped; the first row
            // whose key matches wins.
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                // The row index is passed as both the position and the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Reaching this point means the screen does not show the key at all, for example a
        // preference left out of one variant of the screen.
        throw new AssertionError("no preference " + key + " shown");
    }

    /** Runs the next service of the class that the app started (others started before it are passed over) until it stops itself. */
    static void runStartedService(Class<? extends IntentService> service) {
        Intent intent;
        // Started services of other classes are discarded until one of the requested class
        // appears; an empty queue fails the assertion.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(service.getSimpleName() + " not started", intent);
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        // The service is created and handed its intent with flags 0 and start id 1. It handles the
        // intent on its worker thread and stops itself when done, which is what the wait below
        // detects.
        IntentService running = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        TestServer.waitFor(() -> shadowOf(running).isStoppedBySelf());
    }

    /** Selects the spinner's entry equal to the item. */
    static void select(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Entries are matched by equals against the spinner's items, and the first match is
            // selected.
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }
}
