/*
 * Robolectric tests of the main menu. Each test builds ActivityMain through its full start-up,
 * then checks the title and button visibility, or clicks every menu button and builds the screen
 * its intent names. Robolectric gives each test a fresh application, so the continue button
 * depends only on rows the test itself inserts.
 */
package com.obsabex.landrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.obsabex.landrule.store.ActivityStoreNew2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.games.GameStatesClientTable;

/** The program starts through the manifest's App and its main menu opens each area. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private static ActivityMain start() {
        // setup drives the activity through create, start, resume and becoming visible, so its
        // views are inflated and laid out.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private static Button button(Activity activity, int id) {
        // The cast requires the id to name a Button; an id missing from the layout gives null, and
        // the caller then fails on it.
        return (Button) activity.findViewById(id);
    }

    @Test
    public void startsWithTheMainMenu() {
        // Confirms that Robolectric built the application class declared in the manifest, not a
        // default one.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        ActivityMain main = start();
        assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
        assertEquals(View.VISIBLE, button(main, R.id.activity_main_btnNewSinglePlayerGame).getVisibility());
        assertEquals(View.GONE, button(main, R.id.activity_main_btnContinueSinglePlayerGame).getVisibility());
    }

    @Test
    public void continueShowsWithASavedGame() {
        GameStatesClientTable table = new GameStatesClientTable(RuntimeEnvironment.getApplication());
        // The row is inserted before the menu is built, so the menu finds one saved game when it
        // starts.
        table.insertGame("spg1", "", "earth", "(none)", 0, System.currentTimeMillis());
        table.close();
        assertEquals(View.VISIBLE, button(start(), R.id.activity_main_btnContinueSinglePlayerGame).getVisibility());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        // buttons and screens are parallel arrays: the button at index i must open the screen at
        // the same index.
        int[] buttons = {R.id.activity_main_btnNewSinglePlayerGame, R.id.activity_main_btnMultiplayer,
                R.id.activity_main_btnSettings, R.id.activity_main_btnStore, R.id.activity_main_btnMore};
        Class<?>[] screens = {ActivitySinglePlayerNewGame.class, ActivityMultiplayerLanding.class,
                ActivitySettings.class, ActivityStoreNew2.class, ActivityMore.class};
        ActivityMain main = start();
        for (int i = 0; i < buttons.length; i++) {
            button(main, buttons[i]).performClick();
            // Reading the next started activity also removes it from the queue, so each pass sees
            // only the intent from its own click.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The screen is built from the menu's own intent, so it gets exactly the extras the
            // menu supplied; a screen that rejects them finishes at once and fails the check
            // below.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            assertTrue(screens[i].getSimpleName(), !screen.isFinishing());
        }
    }
}
