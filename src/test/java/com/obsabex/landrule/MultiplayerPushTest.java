/*
 * Tests the push-messaging path under Robolectric against a fresh test server holding two
 * signed-up players, ann and bob. Tests either drive the app's screens or call the server's
 * endpoints so that the server records pushes per user. Those recorded maps are then fed back
 * through PushMessagingService.onMessageReceived as a device would receive them. The shadow
 * NotificationManager is where results are read: helpers clear it, deliver one message and take
 * the single notification posted. The saved intent behind that notification is then opened to
 * check which screen it leads to. The server is stopped after every test, so no registration or
 * push list carries over.
 */
package com.obsabex.landrule;

import static com.obsabex.landrule.MultiplayerPlayers.follow;
import static com.obsabex.landrule.MultiplayerPlayers.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.obsabex.landrulemodel.types.ChatMessage;
import com.obsabex.landrulemodel.types.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import account.Session;
import app.core.SecurePrefs;
import app.core.UserRepository;
import app.map.MapDownloader;
import app.multiplayer.InviteStore;
import app.services.PushMessagingService;
import gameserver.GameServer;

/** Push messaging: the token's registration with the server stand-in, each message's notification, the help screen. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerPushTest {
    /**
     * Started in setUp and stopped in tearDown; its per-user push lists and registration ids are
     * what the tests compare against.
     */
    private GameServer server;
    private MultiplayerPlayers players;
    /**
     * Built through Robolectric's service controller with create(), so onMessageReceived and
     * onNewToken run on a service whose onCreate has already run.
     */
    private PushMessagingService service;
    private NotificationManager manager;
    /**
     * Shadow of the same manager, so cancelAll on manager empties what size() and
     * getAllNotifications() report here.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Both users exist before any test; later calls name them only by username.
        players = MultiplayerPlayers.signUp(server, "ann", "bob");
        service = Robolectric.buildService(PushMessagingService.class).create().get();
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop(server);
    }

    /**
     * Copies each string pair into a Bundle and wraps it in a RemoteMessage, so the service reads
     * it as a real data payload; a null map throws NullPointerException at entrySet.
     */
    private void deliver(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * Pairs consecutive arguments as key and value: push("type", "pmsg", "un", "ann") gives
     * {type=pmsg, un=ann}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and
     * a repeated key keeps its later value.
     */
    private static Map<String, String> push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /** Delivers the stand-in's last push of that type to the user and answers the notification it posted. */
    private Notification deliverLast(String username, String type) {
        // The loop overwrites on every match, so the match nearest the end of the list wins; with
        // no match last stays null and deliver throws.
        Map<String, String> last = null;
        for (Map<String, String> p : server.getPushes(username)) {
            if (type.equals(p.get("type"))) {
                last = p;
            }
        }
        // Clearing first makes the size check below count only what this one delivery posts.
        manager.cancelAll();
        deliver(last);
        // Exactly one: a push type that posts nothing, or posts two, fails here rather than
        // returning the wrong notification.
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0);
    }

    private static Intent target(Notification notification) {
        // Reads the Intent the shadow PendingIntent was built from, so a test can start that
        // screen itself without firing the intent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Saves a User carrying only the username into the local repository. The message and
     * invitation cases below rely on this to tell a friend's push from a stranger's.
     */
    private static void friend(String username) {
        User user = new User();
        user.setUsername(username);
        UserRepository.getInstance().saveUser(user);
    }

    /**
     * Follows one token through its life: stored but not sent while logged out, registered once
     * the login screen succeeds, and withdrawn from the server on logout from the profile menu.
     */
    @Test
    public void newTokenIsRegisteredAfterLoginAndDroppedOnLogout() throws Exception {
        // Starting logged out means onNewToken can only store the token, which is why isSubscribed
        // is still false below.
        Session.getInstance().logout(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(ActivityMain.class).setup();
        service.onNewToken("device-ann");
        TestServer.waitFor(() -> true);
        assertEquals("device-ann", SecurePrefs.getToken());
        assertFalse(SecurePrefs.isSubscribed());

        ActivityMultiplayerLogin login = Robolectric.buildActivity(ActivityMultiplayerLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_etEmail)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.activity_login_etPassword)).setText("secret1");
        login.findViewById(R.id.activity_login_btnLogIn).performClick();
        // Polls the subscribed flag, which turns true only after registration, before checking
        // that the server holds the same token for ann.
        TestServer.waitFor(SecurePrefs::isSubscribed);
        assertTrue(login.isFinishing());
        assertEquals("device-ann", server.getRegistrationId("ann"));

        // Logout from the own profile (Multiplayer -> My Stats -> menu).
        Activity landing = Robolectric.buildActivity(ActivityMultiplayerLanding.class).setup().get();
        landing.findViewById(R.id.activity_multiplayer_landing_btnMyStats).performClick();
        Activity profile = follow(landing, ActivityShell.class);
        shadowOf(profile).clickMenuItem(R.id.menu_logout);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the server has dropped ann's registration, so the session checks below run
        // after the logout's server call.
        TestServer.waitFor(() -> server.getRegistrationId("ann") == null);
        assertFalse(Session.getInstance().isLoggedIn());
        assertFalse(SecurePrefs.isSubscribed());
    }

    /**
     * Walks the notification help screen through its states. It starts registered with the
     * messaging service but not with the server, then Refresh brings it to ok, then the daily
     * refresh limit refuses a ninth try, then the runtime notification permission goes through its
     * three states.
     */
    @Test
    public void helpScreenFromTheSettingsShowsTheStateAndLimitsRefreshes() throws Exception {
        Session.getInstance().logout(RuntimeEnvironment.getApplication());
        service.onNewToken("device-ann");
        // Logged out, the token is kept but not sent; FcmManager's broadcast ends the attempt.
        TestServer.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // Ann logs in only after that attempt has ended, so the help screen opens in its error
        // state.
        players.login("ann");
        Activity landing = Robolectric.buildActivity(ActivityMultiplayerLanding.class).setup().get();
        landing.findViewById(R.id.activity_multiplayer_landing_btnNotifications).performClick();
        ActivitySettingsSysNotificationsPush26 settings = follow(landing, ActivitySettingsSysNotificationsPush26.class);
        // Calls the preference click directly with the help entry; the screen answers by starting
        // the help activity for a result, which the next line takes from the shadow.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("sysnotifications_push_help"));
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityMultiplayerNotificationsHelp help = open(ActivityMultiplayerNotificationsHelp.class, intent);
        // Kept as a reference, since the same view is read again after the refresh.
        TextView summary = (TextView) help.findViewById(R.id.tvSummary);
        assertEquals(help.getString(R.string.gcm_registered_with_google_ok), ((TextView) help.findViewById(R.id.tvIsRegisteredWithGoogle)).getText().toString());
        assertEquals(help.getString(R.string.gcm_registered_with_landrule_error), ((TextView) help.findViewById(R.id.tvIsRegisteredWithLandrule)).getText().toString());
        assertEquals(help.getString(R.string.gcm_registration_is_bad), summary.getText().toString());

        // Refresh registers the token with the stand-in; the registration broadcast updates the screen.
        help.findViewById(R.id.btnRefreshRegistration).performClick();
        // The overlay is shown while a refresh runs and hidden when the registration broadcast
        // arrives; waiting for GONE is how the test knows a request has ended.
        assertEquals(View.VISIBLE, help.findViewById(R.id.overlay).getVisibility());
        TestServer.waitFor(() -> help.findViewById(R.id.overlay).getVisibility() == View.GONE);
        assertEquals("device-ann", server.getRegistrationId("ann"));
        assertEquals(help.getString(R.string.gcm_registration_is_ok), summary.getText().toString());

        // Eight refreshes a day.
        for (int i = 1; i < 8; i++) {
            help.findViewById(R.id.btnRefreshRegistration).performClick();
            TestServer.waitFor(() -> help.findViewById(R.id.overlay).getVisibility() == View.GONE);
        }
        // Clears older toasts so the latest one can only come from the ninth tap.
        ShadowToast.reset();
        help.findViewById(R.id.btnRefreshRegistration).performClick();
        assertEquals(help.getString(R.string.rate_limit_refresh_registration), ShadowToast.getTextOfLatestToast());

        // The notification permission (API 33+): missing, asked for, refused for good (only system
        // settings can grant it then), granted.
        TextView permission = (TextView) help.findViewById(R.id.tvHasNotificationsPermission);
        assertEquals(help.getString(R.string.notification_permission_missing), permission.getText().toString());
        help.findViewById(R.id.btnGrantNotificationsPermission).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(help).getLastRequestedPermission().requestedPermissions[0]);
        // The result is fed to the screen directly, denied first, which turns the button into a
        // route to the system settings.
        help.onRequestPermissionsResult(123714, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(help.getString(R.string.notification_permissions_denied), permission.getText().toString());
        assertEquals(help.getString(R.string.go_to_system_settings), ((TextView) help.findViewById(R.id.btnGrantNotificationsPermission)).getText().toString());
        // The shadow application is granted the permission before the granted result arrives, so a
        // direct permission check and the result array agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        help.onRequestPermissionsResult(123714, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(help.getString(R.string.notification_permissions_granted), permission.getText().toString());
        assertEquals(View.GONE, help.findViewById(R.id.btnGrantNotificationsPermission).getVisibility());
    }

    /**
     * Makes the server emit each push type for ann, then sends each through the service and checks
     * its text and the screen it opens. Three further pushes must post nothing.
     */
    @Test
    public void eachMessageTypePostsItsNotification() throws Exception {
        // Caches the earth map so the multiplayer board opened from the turn notification has its
        // map.
        MapDownloader.updateMapCache(RuntimeEnvironment.getApplication(), "earth");
        // Registers ann's token through the server endpoint, so the server records pushes for ann.
        players.call("ann", "/android/gcm/register", "registrationId", "device-ann");
        // Hosting, joining and starting a two-player room makes the room-full and your-turn pushes
        // used below.
        String key = players.host("ann", "Duel", 2, null);
        players.call("bob", "/gameroom/join", "key-game", key);
        players.call("ann", "/gameroom/startgame", "key-game", key);
        players.call("ann", "/pushnotifications/test");
        // The body carries the sender's prefix; the saved chat entry checked below holds only good
        // luck, so the receiving side keeps the text without it.
        players.call("bob", "/friends/message", "usernameFriend", "ann", "message", "bob: good luck");

        Notification test = deliverLast("ann", "test");
        assertEquals("Test notification for ann", shadowOf(test).getContentText().toString());
        assertEquals(ActivityMain.class.getName(), target(test).getComponent().getClassName());

        // Room full: opens the room.
        Notification full = deliverLast("ann", "hgrf");
        ActivityMultiplayerGameRoom room = open(ActivityMultiplayerGameRoom.class, target(full));
        assertEquals("Duel", room.getTitle().toString());

        // Your turn: opens the multiplayer board of the game.
        Notification turn = deliverLast("ann", "t");
        assertEquals("Your turn in Duel.", shadowOf(turn).getContentText().toString());
        ActivityGameBoardMultiPlayer board = open(ActivityGameBoardMultiPlayer.class, target(turn));
        assertEquals(key, board.getGameKey());
        // The push only names the game, so the board still has to load the game before its control
        // strip shows the place-units prompt.
        TestServer.waitFor(() -> ((TextView) board.findViewById(R.id.activity_game_board_control_strip_message)).getText().toString().startsWith("Place units"));

        // A private message from a friend is saved and its notification opens the chat.
        friend("bob");
        Notification chat = deliverLast("ann", "pmsg");
        Activity conversation = open(ActivityShell.class, target(chat));
        ListView messages = (ListView) conversation.findViewById(android.R.id.list);
        // The newest message is the last row, so the one just received is read at count minus one.
        ChatMessage saved = (ChatMessage) messages.getItemAtPosition(messages.getCount() - 1);
        assertEquals("good luck", saved.getMessage());
        assertEquals("bob", saved.getUsername());

        // Ignored: from someone not a friend, to another user, in-room chat.
        manager.cancelAll();
        deliver(push("type", "pmsg", "un", "ann", "unFrom", "cat", "m", "cat: hi", "time", "5"));
        deliver(push("type", "pmsg", "un", "dan", "unFrom", "bob", "m", "bob: hi", "time", "6"));
        deliver(push("type", "chat", "m", "hi", "gk", key));
        assertEquals(0, notifications.size());
    }

    /**
     * An invitation from a friend is stored and noticed, only once per game; one from a stranger
     * is stored but posts nothing.
     */
    @Test
    public void anInvitationIsStoredAndNoticedOncePerGameFromAFriend() throws Exception {
        // Turns the invitation notification on in the default preferences; commit writes it at
        // once, before the service reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sysnotifications_show_notification_invitation", true).commit();
        friend("bob");
        players.call("ann", "/android/gcm/register", "registrationId", "device-ann");
        String key = players.host("bob", "Duel", 2, null);
        players.call("bob", "/gameroom/invite", "key-game", key, "usernames", "ann");

        Notification invitation = deliverLast("ann", "invitation");
        assertEquals("bob invites you to Duel.", shadowOf(invitation).getContentText().toString());
        // The room key travels as the intent's extra, which the game room screen reads to open
        // that room.
        assertEquals(key, target(invitation).getStringExtra(ActivityMultiplayerGameRoom.INTENT_EXTRA_GAMEROOM_KEY));
        // A new InviteStore loaded from storage shows that the invitation was saved, not only held
        // by the service.
        InviteStore store = new InviteStore();
        store.load();
        assertTrue(store.hasInviteForGame(key));

        // Again for the same game: no second notice.
        manager.cancelAll();
        // Delivers the newest push to ann again, the same invitation for the same game key.
        deliver(server.getPushes("ann").get(server.getPushes("ann").size() - 1));
        assertEquals(0, notifications.size());

        // From someone not a friend: stored, not noticed.
        deliver(push("type", "invitation", "m", "cat invites you.", "gk", "g-cat", "un", "cat"));
        assertEquals(0, notifications.size());
        // Reloaded again, so the stranger's invitation is read back from what was saved.
        store = new InviteStore();
        store.load();
        assertTrue(store.hasInviteForGame("g-cat"));
    }
}
