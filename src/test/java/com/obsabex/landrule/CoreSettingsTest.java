/*
 * Robolectric tests that change settings through the screens a user sees and then check both the
 * stored preferences and the behaviour of screens built afterwards. List preferences are changed
 * with choose, which drives the selection dialog. The touch options are stored as a sum of bit
 * values in a string preference. The notification tests also log a user in through Session and, in
 * the pull test, talk to a local GameServer started by TestServer. An @After step logs out so that
 * no test depends on another's login.
 */
package com.obsabex.landrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceCategory;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.obsabex.landrule.sysnotifications.NotificationFormatter;
import com.obsabex.landrule.sysnotifications.ServicePull;
import com.obsabex.landrulemodel.types.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import account.Session;
import app.api2.RequestSigner;

import app.core.DiskCache;
import app.core.StorageDirs;
import app.db.games.GameStatesClientTable;
import app.map.AppSettings;
import app.map.MapDownloader;
import gameserver.GameServer;
import json.JsonObject;

/** The settings screen, its renderer and touch options, and what the board makes of them. */
@RunWith(RobolectricTestRunner.class)
public class CoreSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences are the ones the settings screens write, so the tests read
     * stored values from here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void logOut() {
        // Session is a single shared instance; logging out after each test keeps one test's login
        // from reaching the next.
        Session.getInstance().logout(app);
    }

    private static ActivityMain main() {
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    /** Picks the list preference's entry at the index in its dialog, as the user does. */
    private static void choose(PreferenceActivity screen, String key, int index) {
        CoreScreens.clickPreference(screen, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the dialog's row at the index selects that entry; null stands for the row's
        // view.
        dialog.getListView().performItemClick(null, index, index);
        // The row's click posts the dialog's dismissal (which stores the value) on a runnable that
        // Robolectric never runs: dismissed here.
        dialog.dismiss();
        // Runs any main-thread work still posted after the dismissal.
        ShadowLooper.idleMainLooper();
    }

    private static CheckBox box(ActivitySettingsRendererAndUiOptions options, int id) {
        return (CheckBox) options.findViewById(id);
    }

    @Test
    public void aChangedSettingIsStoredAndReadByTheBoard() {
        ActivityController<ActivitySettings> settings = CoreScreens.settings();
        // From the assertions below: entry 1 of the rotation list stores "Landscape", and entry 3
        // of the animation speed list stores "2.0".
        choose(settings.get(), "lock_screen_rotation", 1);
        choose(settings.get(), "animation_speed", 3);
        assertEquals("Landscape", prefs.getString("lock_screen_rotation", null));
        assertEquals("2.0", prefs.getString("animation_speed", null));
        settings.pause();
        // Only after the screen is paused does AppSettings report the new animation speed, as the
        // float 2.0.
        assertEquals(2.0f, AppSettings.getInstance().getAnimationSpeed(), 0f);

        GameBoardActivity board = CoreScreens.openBoard(ActivityGameBoardSinglePlayer.class, CoreScreens.startNewGame()).get();
        // A board started after the change reads the rotation lock and requests landscape
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, board.getRequestedOrientation());
    }

    @Test
    public void clearCacheEmptiesTheCaches() throws Exception {
        GameStatesClientTable games = new GameStatesClientTable(app);
        // A saved game is inserted so the end of the test can show that clearing the cache also
        // removes saved games.
        games.insertGame("spg1", "", "earth", "(none)", 0, System.currentTimeMillis());
        games.close();
        StorageDirs dirs = StorageDirs.getInstance();
        // One file is placed in each of four storage directories. The map file sits in a
        // subdirectory, hence the mkdirs before creating it.
        File[] files = {new File(dirs.getConversationsDir(), "c1.json"), new File(dirs.getPrimaryCacheDir(), "t.tmp"),
                new File(dirs.getMapsDir(), "earth/earth.png"), new File(dirs.getWallpapersDir(), "w.png")};
        for (File f : files) {
            f.getParentFile().mkdirs();
            // createNewFile returns true only if the file did not exist, so each file is known to
            // be created by this test.
            assertTrue(f.createNewFile());
        }
        DiskCache images = new DiskCache(app, "images");
        // One byte is stored in the "images" disk cache under the key "flag", giving the cache
        // something to clear.
        images.write("flag", new ByteArrayInputStream(new byte[] {1}));
        assertTrue(images.getFile("flag").exists());

        // Clicking the row clears the caches immediately; the checks that follow need no wait.
        CoreScreens.clickPreference(CoreScreens.settings().get(), "clear_cache");
        for (File f : files) {
            assertFalse(f.getPath(), f.exists());
        }
        assertFalse(images.getFile("flag").exists());
        assertEquals(app.getString(R.string.activity_settings_cache_cleared), ShadowToast.getTextOfLatestToast());
        // A main menu built after the clearing hides the continue button, so the saved game row is
        // gone as well.
        assertEquals(View.GONE, main().findViewById(R.id.activity_main_btnContinueSinglePlayerGame).getVisibility());
    }

    @Test
    public void rendererOptionsStoreTheTouchOptionsAsBitFlags() {
        ActivitySettings settings = CoreScreens.settings().get();
        CoreScreens.clickPreference(settings, "renderer_and_ui_options");
        ActivitySettingsRendererAndUiOptions options = CoreScreens.follow(settings, ActivitySettingsRendererAndUiOptions.class);
        // By default: fling and pinch zoom (1 + 2).
        assertTrue(box(options, R.id.fling_support).isChecked() && box(options, R.id.pinch_zoom_support).isChecked());
        assertFalse(box(options, R.id.zoom_buttons).isChecked());

        box(options, R.id.zoom_buttons).performClick();
        // Turning on zoom buttons adds 16 to the default 1 + 2, giving 19.
        assertEquals("19", prefs.getString("ui_interaction_type", null));
        box(options, R.id.pinch_zoom_support).performClick();
        box(options, R.id.triple_tap_to_zoom_out_support).performClick();
        // Turning off pinch zoom gives 19 - 2 = 17, and turning on triple tap gives 25, so triple
        // tap adds 8.
        assertEquals("25", prefs.getString("ui_interaction_type", null));
        assertFalse(box(options, R.id.pinch_zoom_support).isChecked());

        // The board shows its zoom buttons (16) on the map view of render type 2.
        GameBoardActivity board = CoreScreens.openBoard(ActivityGameBoardSinglePlayer.class, CoreScreens.startNewGame()).get();
        assertEquals(View.VISIBLE, board.findViewById(R.id.activity_game_board_zoom_buttons).getVisibility());
        ViewGroup map = (ViewGroup) board.findViewById(R.id.activity_game_board_map_placeholder);
        // The map view is the first child of the board's map placeholder.
        assertTrue(map.getChildAt(0) instanceof app.zoomview.ZoomImageView);
    }

    @Test
    public void renderTypeOneClearsTheTouchOptions() {
        ActivitySettingsRendererAndUiOptions options = Robolectric.buildActivity(ActivitySettingsRendererAndUiOptions.class).setup().get();
        box(options, R.id.zoom_buttons).performClick();
        Spinner type = (Spinner) options.findViewById(R.id.spinner_renderer_mode);
        // Spinner entry 0 is render type "1"; idling the looper lets the selection listener store
        // it.
        type.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals("1", prefs.getString("render_type", null));
        // Render type 1 resets the stored touch options to 0, and every box is left unchecked and
        // disabled.
        assertEquals("0", prefs.getString("ui_interaction_type", null));
        for (int id : new int[] {R.id.fling_support, R.id.pinch_zoom_support, R.id.double_tap_to_zoom_in_support,
                R.id.triple_tap_to_zoom_out_support, R.id.zoom_buttons}) {
            assertFalse(box(options, id).isChecked() || box(options, id).isEnabled());
        }

        GameBoardActivity board = CoreScreens.openBoard(ActivityGameBoardSinglePlayer.class, CoreScreens.startNewGame()).get();
        assertEquals(View.GONE, board.findViewById(R.id.activity_game_board_zoom_buttons).getVisibility());
        ViewGroup map = (ViewGroup) board.findViewById(R.id.activity_game_board_map_placeholder);
        // With render type 1 the board uses a different map view class than under type 2.
        assertTrue(map.getChildAt(0) instanceof app.sellavex.ZoomImageView);

        // Back to type 2: the options can be set again, and start cleared.
        type.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("2", prefs.getString("render_type", null));
        assertTrue(box(options, R.id.fling_support).isEnabled());
        // The options stored as 0 stay cleared after switching back, so fling is enabled but not
        // checked.
        assertFalse(box(options, R.id.fling_support).isChecked());
    }

    @Test
    public void inGameSettingsLeaveOutClearCacheAndGoBackToTheGame() {
        // From the main menu, Up goes to the main menu.
        ActivitySettings fromMenu = CoreScreens.settings().get();
        // Up from settings opened on the main menu starts ActivityMain.
        shadowOf(fromMenu).clickMenuItem(android.R.id.home);
        CoreScreens.next(fromMenu, ActivityMain.class);

        ActivityController<ActivityGameBoardSinglePlayer> board = CoreScreens.openBoard(ActivityGameBoardSinglePlayer.class, CoreScreens.startNewGame());
        // Before the change, the map controller reports the reactable as visible.
        assertTrue(board.get().getMapController().isReactableVisible());
        shadowOf(board.get()).clickMenuItem(R.id.menu_settings);
        Intent intent = CoreScreens.next(board.get(), ActivitySettings.class);
        // The board marks its settings intent with EXTRA_IN_GAME set to true, which selects the
        // in-game variant of the screen.
        assertTrue(intent.getBooleanExtra(ActivitySettings.EXTRA_IN_GAME, false));
        // The board is paused as it would be while settings cover it; resuming it later makes it
        // pick up the change.
        board.pause();
        ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup();
        // The in-game screen has no clear_cache preference at all.
        assertNull(settings.get().findPreference("clear_cache"));
        choose(settings.get(), "done_button_placement", 1);
        shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        assertTrue(settings.get().isFinishing());
        // In-game, Up finishes the screen without starting any activity, so the board beneath
        // comes back.
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
        settings.pause();

        // Back in the game, the done button moves to the other side.
        board.resume();
        assertFalse(board.get().getMapController().isReactableVisible());
    }

    @Test
    public void notificationSettingsOpenTheSystemChannelPageOrPickASound() throws Exception {
        ActivitySettings settings = CoreScreens.settings().get();
        CoreScreens.clickPreference(settings, "notification_settings");
        ActivitySettingsSysNotificationsPush26 push26 = CoreScreens.follow(settings, ActivitySettingsSysNotificationsPush26.class);
        // Logged out and without a push token: no link, and the title says so.
        PreferenceCategory category = (PreferenceCategory) push26.findPreference("sysnotifications_push_settings");
        assertEquals("Notification settings (not registered!)", category.getTitle().toString());
        // The system settings link is absent while the user is not registered.
        assertNull(push26.findPreference("sysnotifications_system_settings"));

        User ann = new User();
        ann.setUsername("ann");
        // The user is logged in with the token "t1", and a new screen is built afterwards so it is
        // set up with the session present.
        Session.getInstance().saveLogin(app, ann, "t1");
        push26 = Robolectric.buildActivity(ActivitySettingsSysNotificationsPush26.class).setup().get();
        CoreScreens.clickPreference(push26, "sysnotifications_system_settings");
        Intent system = shadowOf(push26).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, system.getAction());
        // The system page is opened for the app's notification channel, named by its channel id
        // extra.
        assertEquals("landrule_default", system.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // Below Android 8 the app keeps its own sound: the picked one is stored, "silent" removes it.
        ActivitySettingsSysNotificationsPush push = Robolectric.buildActivity(ActivitySettingsSysNotificationsPush.class).setup().get();
        CoreScreens.clickPreference(push, "sysnotifications_push_ringtone");
        Intent picker = shadowOf(push).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // A picked sound comes back as RingtoneManager.EXTRA_RINGTONE_PICKED_URI and is stored as
        // the Uri's string.
        shadowOf(push).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), prefs.getString("sysnotifications_push_ringtone", null));
        // A result without a picked Uri, which is what silent returns, removes the stored sound.
        shadowOf(push).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertFalse(prefs.contains("sysnotifications_push_ringtone"));
    }

    private static JsonObject post(GameServer server, String path, String... fields) throws Exception {
        // The request is signed with null user agent and version. Any reply whose code is not 0
        // fails the test, and the whole reply is shown as the message.
        JsonObject answer = new JsonObject(new RequestSigner(null, null).post(server.getBaseUrl() + path, fields));
        assertEquals(answer.toString(), 0, answer.getInt("code"));
        return answer;
    }

    private static String hostRoom(GameServer server, JsonObject host, String name) throws Exception {
        // Hosts a two-player room on the earth map as the given user and returns the new room's
        // key.
        return post(server, "/gameroom/host", "token", host.getString("token"), "username", host.getJsonObject("user").getString("username"),
                "game-name", name, "map-name", "earth", "num-players", "2").getJsonObject("gameroom").getString("key");
    }

    @Test
    public void pullNotificationsComeOnTheirAlarm() throws Exception {
        // The local game server is stopped in the finally block even if a step fails.
        GameServer server = TestServer.start();
        try {
            // The earth map is cached first because both rooms are created on that map.
            MapDownloader.updateMapCache(app, "earth");
            JsonObject ann = post(server, "/signup", "username", "ann", "password", "pw", "email", "ann@example.com");
            JsonObject bob = post(server, "/signup", "username", "bob", "password", "pw", "email", "bob@example.com");
            String full = hostRoom(server, ann, "Full room");
            // Bob joining fills the two-player room, which should give Ann a room-filled
            // notification.
            post(server, "/gameroom/join", "token", bob.getString("token"), "username", "bob", "key-game", full);
            String started = hostRoom(server, ann, "Started room");
            post(server, "/gameroom/action", "token", ann.getString("token"), "username", "ann", "key-game", started, "action", "make-ai", "slot-index", "1");
            // Slot 1 is made an AI and the game is started, so it becomes Ann's turn in that room.
            post(server, "/gameroom/startgame", "token", ann.getString("token"), "username", "ann", "key-game", started);
            // Ann is logged in on the device with her token, so the pull service asks for her
            // notifications.
            Session.getInstance().saveLogin(app, new User(ann.getJsonObject("user")), ann.getString("token"));

            ActivitySettingsSysNotificationsPull pull = Robolectric.buildActivity(ActivitySettingsSysNotificationsPull.class).setup().get();
            CoreScreens.clickPreference(pull, "sysnotifications_pull");
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // The pull alarm repeats every 60 × 60 × 1000 = 3,600,000 ms, that is, hourly.
            assertEquals(60 * 60 * 1000L, alarm.interval);
            alarms.fireAlarm(alarm);
            // Firing the alarm starts ServicePull through main-thread work; idling runs it so the
            // service start is queued before it is run.
            ShadowLooper.idleMainLooper();
            CoreScreens.runStartedService(ServicePull.class);

            Set<String> tags = new HashSet<>();
            for (StatusBarNotification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                tags.add(n.getTag());
            }
            Set<String> expected = new HashSet<>();
            expected.add(NotificationFormatter.NOTIFICATION_TYPE_GAMEROOM_USERS_TURN_SIGNATURE + started);
            expected.add(NotificationFormatter.NOTIFICATION_TYPE_GAMEROOM_HOST_FILLED_SIGNATURE + full);
            // Each tag is a type signature followed by a room key, so the set holds exactly one
            // notification per room: the started room's turn and the full room's filled notice.
            assertEquals(expected, tags);

            // Turned off, the alarm goes.
            CoreScreens.clickPreference(pull, "sysnotifications_pull");
            // Clicking the preference a second time turns pulling off and cancels the alarm.
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        } finally {
            TestServer.stop(server);
        }
    }
}
