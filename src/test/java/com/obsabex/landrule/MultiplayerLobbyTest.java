/*
 * Drives the multiplayer lobby screens end to end under Robolectric against a game server that is
 * started empty before each test and stopped after it. Each test first seeds the server directly
 * with posts: accounts, hosted rooms, friendships and push registrations. It then opens screens
 * from the landing hub by tapping its buttons. It waits for list rows, toasts or a finishing
 * activity before checking both what the screens show and what the server stored. The private
 * helpers here count friends on the server, wait for a row's text, fill in the host form and look
 * up a dialog fragment by its tag.
 */
package com.obsabex.landrule;

import static com.obsabex.landrule.MultiplayerScreens.host;
import static com.obsabex.landrule.MultiplayerScreens.hub;
import static com.obsabex.landrule.MultiplayerScreens.logIn;
import static com.obsabex.landrule.MultiplayerScreens.rows;
import static com.obsabex.landrule.MultiplayerScreens.tap;
import static com.obsabex.landrule.MultiplayerScreens.tapRow;
import static com.obsabex.landrule.MultiplayerScreens.toast;
import static com.obsabex.landrule.MultiplayerScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.obsabex.landrule.store.ActivityStoreNew2;
import com.obsabex.landrulemodel.types.GameRoom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import app.core.ChatManager;
import app.core.UserRepository;
import app.map.MapDownloader;
import app.multiplayer.GameHistory;
import app.notify.PushMessageRouter;
import gameserver.GameServer;
import json.JsonObject;

/** Game lists, game search, hosting, leaderboard, profiles, friends, user search, private chat, invites. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerLobbyTest {
    /**
     * The server for the current test; tests also seed it with notifications and read the push
     * messages it recorded per user.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // Starting a new server per test keeps accounts, rooms and pushes from one test out of the
        // lists checked by another.
        server = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop(server);
    }

    /**
     * Counts the entries of the friends array in the server's reply and rethrows any failure as an
     * unchecked IllegalStateException, so callers need no throws clause.
     */
    private static int friendsOnServer(String name, String token) {
        try {
            return MultiplayerScreens.post(name, token, "/friends").getJsonArray("friends").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the screen's list shows a row with the text; answers the rows. */
    private static List<String> listed(Activity screen, String text) {
        // The wait matches against the joined text of all rows, so the text may be part of any row
        // rather than a whole row; the rows are then read again and returned.
        TestServer.waitFor(() -> rows(screen).toString().contains(text));
        return rows(screen);
    }

    @Test
    public void listsRoomsWithNoticesAndMyFinishedGames() throws Exception {
        String eve = MultiplayerScreens.account("Eve");
        // Eve hosts one public and one non-public room, so the open-games list can be checked for
        // showing the first and hiding the second.
        host("Eve", eve, "Eve's open game", 3, true);
        host("Eve", eve, "Hidden", 3, false);
        server.addNotification("Servers restart at noon");
        host("Me", logIn("Me"), "My game", 2, true);
        GameHistory history = new GameHistory();
        // Hosted directly on the server and parsed from the text of the gameroom object; giving it
        // a start value and saving it to the local game history is what later puts it under the
        // ended section of My games.
        GameRoom old = new GameRoom(new JsonObject(MultiplayerScreens.post("Eve", eve, "/gameroom/host", "game-name", "Old game",
                "map-name", "earth", "num-players", "2", "is-public", "true").getJsonObject("gameroom").toString()));
        old.setStarted(1000);
        history.addGame(old);
        history.save();

        ActivityMultiplayerLanding hub = hub();
        Activity open = tap(hub, R.id.activity_multiplayer_landing_btnOpenGames);
        List<String> rows = listed(open, "Eve's open game");
        // The server notification is expected in the first row, above the rooms.
        assertTrue(rows.toString(), rows.get(0).contains("Servers restart at noon"));
        assertTrue(rows.toString().contains("My game"));
        assertFalse(rows.toString().contains("Hidden"));

        Activity running = tap(hub, R.id.activity_multiplayer_landing_btnRunningGames);
        // Nothing has been started, so the running-games list settles on its empty text.
        TestServer.waitFor(() -> "No matching games found.".equals(MultiplayerScreens.text(running.getWindow().getDecorView(), R.id.emptyTextView)));

        Activity mine = tap(hub, R.id.activity_multiplayer_landing_btnMyGames);
        rows = listed(mine, "Old game");
        // Expected order on My games: the hosting-and-waiting header at row 1, My game at row 2,
        // the ended header at row 3 and Old game at row 4; row 0 is not checked.
        assertEquals(mine.getString(R.string.activity_multiplayer_game_rooms_section_hosting_me_waiting), rows.get(1));
        assertTrue(rows.get(2).startsWith("My game"));
        assertEquals(mine.getString(R.string.activity_multiplayer_game_rooms_section_me_ended), rows.get(3));
        assertTrue(rows.get(4).startsWith("Old game"));

        Activity search = tap(hub, R.id.activity_multiplayer_landing_btnSearchGames);
        // The search term is typed in lower case while the room name starts with "Eve", and three
        // rows are expected in the results.
        type(search, R.id.activity_multiplayer_game_room_search_etGameName, "eve");
        Activity found = tap(search, R.id.activity_multiplayer_game_room_search_btnSearch);
        rows = listed(found, "Eve's open game");
        assertEquals(3, rows.size());
        Activity room = tapRow(found, "Eve's open game");
        assertEquals(ActivityMultiplayerGameRoom.class, room.getClass());
    }

    /** The host form: fills it in and taps start. */
    private static void hostForm(Activity form, String name, int players, int turnTime, String password) {
        // The player spinner is indexed from two players, so 4 players selects index 2; the
        // turn-time argument is used directly as an index; index 1 of the public spinner gives a
        // room that the server reports as not public.
        type(form, R.id.activity_multiplayer_host_game_etGameName, name);
        ((Spinner) form.findViewById(R.id.activity_multiplayer_host_game_spinnerNumPlayers)).setSelection(players - 2);
        ((Spinner) form.findViewById(R.id.activity_multiplayer_host_game_spinnerTurnTimeLimit)).setSelection(turnTime);
        ((Spinner) form.findViewById(R.id.activity_multiplayer_host_game_spinnerIsPublic)).setSelection(1);
        type(form, R.id.activity_multiplayer_host_game_etPassword, password);
        type(form, R.id.activity_multiplayer_host_game_etDescription, "Bring snacks");
        form.findViewById(R.id.activity_multiplayer_host_game_btnStartGame).performClick();
        // Running the main looper until idle lets the work posted by the click happen before the
        // caller checks for dialogs or finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean dialogShown(Activity form, String tag) {
        // The cast requires the form to be a FragmentActivity; a dialog counts as shown when a
        // fragment with the tag is attached.
        return ((androidx.fragment.app.FragmentActivity) form).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void hostsARoomAfterTheOneTimeWarnings() throws Exception {
        String token = logIn("Hal");
        ActivityMultiplayerLanding hub = hub();
        Activity form = tap(hub, R.id.activity_multiplayer_landing_btnHostGame);
        hostForm(form, "Friday game", 4, 2, "secret");
        // The first start only shows the private-games dialog, and the second start also leaves
        // the form open; only the third start finishes it and opens the room.
        assertTrue(dialogShown(form, "tagDlgPrivateGames"));
        hostForm(form, "Friday game", 4, 2, "secret");
        assertFalse(form.isFinishing());
        hostForm(form, "Friday game", 4, 2, "secret");
        TestServer.waitFor(form::isFinishing);
        Activity room = MultiplayerScreens.next(form);
        assertEquals(ActivityMultiplayerGameRoom.class, room.getClass());
        // Filtering by Hal's name leaves a single room, so index 0 is the room just hosted.
        GameRoom hosted = new GameRoom(MultiplayerScreens.post("Hal", token, "/gamerooms", "filter-username", "Hal").getJsonArray("gamerooms").getJsonObject(0));
        assertEquals("Friday game", hosted.getGameName());
        assertEquals(4, hosted.getNumPlayers());
        // Turn-time index 2 is expected to mean 60 × 60000 ms, which is one hour.
        assertEquals(60 * 60000L, hosted.getShotClockDuration());
        // getPassword only says whether a password is set; the password text is not returned.
        assertTrue(hosted.getPassword());
        assertFalse(hosted.getIsPublic());
        assertEquals("Bring snacks", hosted.getDescription());

        // The second host, at 2 players and turn-time index 0, finishes without being sent through
        // the warnings again.
        form = tap(hub, R.id.activity_multiplayer_landing_btnHostGame);
        hostForm(form, "Second game", 2, 0, "secret");
        TestServer.waitFor(form::isFinishing);
    }

    @Test
    public void lockedMapIsNotHosted() throws Exception {
        String token = logIn("Lu");
        Activity form = tap(hub(), R.id.activity_multiplayer_landing_btnHostGame);
        Spinner maps = (Spinner) form.findViewById(R.id.activity_multiplayer_host_game_spinnerMapName);
        assertEquals("earth", maps.getSelectedItem());
        // A shipped map that is sold in the store, not bought.
        CoreScreens.select(maps, "camelot");
        assertEquals("camelot", maps.getSelectedItem());
        type(form, R.id.activity_multiplayer_host_game_etGameName, "Knights");
        form.findViewById(R.id.activity_multiplayer_host_game_btnStartGame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting with the unbought map shows the locked-map dialog instead of hosting.
        assertTrue(dialogShown(form, "tagDlgLockedMap"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(form).getNextStartedActivity();
        assertEquals(ActivityStoreNew2.class.getName(), store.getComponent().getClassName());
        assertEquals("com.obsabex.maps.camelot", store.getStringExtra(ActivityStoreNew2.HILITE_SKU_EXTRA));
        assertFalse(form.isFinishing());
        // No room with Lu as host reached the server, so the locked map really was not hosted.
        assertEquals(0, MultiplayerScreens.post("Lu", token, "/gamerooms", "filter-username", "Lu").getJsonArray("gamerooms").length());
    }

    @Test
    public void leaderboardRanksPlayersAndOpensTheirProfile() throws Exception {
        String ann = MultiplayerScreens.account("Ann");
        String bob = MultiplayerScreens.account("Bob");
        // The stand-in builds the board from the map files the app installs.
        MapDownloader.updateMapCache(RuntimeEnvironment.getApplication(), "earth");
        // Ann hosts a two-seat room, Bob joins, Ann starts it and both leave. This gives each of
        // them one game played and none won, which the profile check below relies on.
        String key = host("Ann", ann, "Duel", 2, true);
        MultiplayerScreens.post("Bob", bob, "/gameroom/join", "key-game", key);
        MultiplayerScreens.post("Ann", ann, "/gameroom/startgame", "key-game", key);
        MultiplayerScreens.post("Bob", bob, "/gameroom/leave", "key-game", key);
        MultiplayerScreens.post("Ann", ann, "/gameroom/leave", "key-game", key);

        Activity board = tap(hub(), R.id.activity_multiplayer_landing_btnLeaderboard);
        // This week's board, then last week's (no one).
        List<String> rows = listed(board, "Bob");
        // Four rows are expected, with Ann ranked first at row 1 and Bob second at row 2, both on
        // zero wins.
        assertEquals(4, rows.size());
        assertEquals("#1 | Ann | Wins: 0", rows.get(1));
        assertEquals("#2 | Bob | Wins: 0", rows.get(2));
        ((Spinner) board.findViewById(R.id.spinner)).setSelection(2);
        rows = listed(board, "All time");
        assertEquals(3, rows.size());
        Activity profile = tapRow(board, "Bob");
        View shown = profile.getWindow().getDecorView();
        // The profile fills in later, so the test waits until games played reads 1 before checking
        // the other fields.
        TestServer.waitFor(() -> "1".equals(MultiplayerScreens.text(shown, R.id.activity_multiplayer_game_room_user_details_num_games_played)));
        assertEquals("Bob", MultiplayerScreens.text(shown, R.id.activity_multiplayer_game_room_user_details_username));
        assertEquals("0", MultiplayerScreens.text(shown, R.id.activity_multiplayer_game_room_user_details_num_games_won));
        // MultiplayerScreens.menu reports whether the item was handled: add-friend is not offered
        // here, while the games item opens an ActivityShell.
        assertFalse(MultiplayerScreens.menu(profile, R.id.menu_add_friend));
        assertTrue(MultiplayerScreens.menu(profile, R.id.menu_games));
        assertEquals(ActivityShell.class, MultiplayerScreens.next(profile).getClass());
    }

    @Test
    public void searchesAUserAndAddsThemAsFriend() throws Exception {
        String token = logIn("Me");
        MultiplayerScreens.account("Bob");
        MultiplayerScreens.account("Bobby");
        MultiplayerScreens.account("Al");
        ActivityMultiplayerLanding hub = hub();
        Activity friends = tap(hub, R.id.activity_multiplayer_landing_btnFriends);
        // With no friends yet, the list settles on its empty text.
        TestServer.waitFor(() -> friends.getString(R.string.you_dont_have_any_friends_yet).equals(MultiplayerScreens.text(friends.getWindow().getDecorView(), R.id.emptyTextView)));
        assertTrue(MultiplayerScreens.menu(friends, R.id.menu_search));
        Activity search = MultiplayerScreens.next(friends);
        // The search button starts disabled and only becomes usable after text is typed.
        assertFalse(search.findViewById(R.id.searchBtn).isEnabled());
        type(search, R.id.searchBox, "bob");
        search.findViewById(R.id.searchBtn).performClick();
        listed(search, "Bobby");
        // "bob" matches Bob and Bobby but not Al, giving exactly two rows.
        assertEquals(2, rows(search).size());

        Activity profile = tapRow(search, "Bob");
        assertTrue(MultiplayerScreens.menu(profile, R.id.menu_add_friend));
        // Adding a friend confirms with a toast, and after that the add-friend item is no longer
        // handled.
        assertEquals(profile.getString(R.string.friend_added, "Bob"), toast());
        assertFalse(MultiplayerScreens.menu(profile, R.id.menu_add_friend));
        assertEquals(1, MultiplayerScreens.post("Me", token, "/friends").getJsonArray("friends").length());
        listed(tap(hub, R.id.activity_multiplayer_landing_btnFriends), "Bob");
    }

    @Test
    public void chatsPrivatelyWithAFriend() throws Exception {
        String token = logIn("Me");
        String bob = MultiplayerScreens.account("Bob");
        MultiplayerScreens.post("Me", token, "/friends/add", "usernameFriend", "Bob");
        // Registering a push id makes the server record push messages for Me, which the test later
        // hands to the router.
        MultiplayerScreens.post("Me", token, "/android/gcm/register", "registrationId", "my-phone");
        ActivityMultiplayerLanding hub = hub();
        Activity friends = tap(hub, R.id.activity_multiplayer_landing_btnFriends);
        listed(friends, "Bob");
        Activity profile = tapRow(friends, "Bob");
        assertTrue(MultiplayerScreens.menu(profile, R.id.menu_chat));
        Activity chat = MultiplayerScreens.next(profile);
        type(chat, R.id.et_chat_message, "Hello Bob");
        chat.findViewById(R.id.btn_post).performClick();
        listed(chat, "Hello Bob");
        // Posting a message clears the input box.
        assertEquals("", MultiplayerScreens.text(chat.getWindow().getDecorView(), R.id.et_chat_message));

        MultiplayerScreens.post("Bob", bob, "/friends/message", "usernameFriend", "Me", "message", "Hi there");
        List<Map<String, String>> pushes = server.getPushes("Me");
        // Bob's reply reaches the chat screen only when the latest push recorded for Me is passed
        // to the router.
        PushMessageRouter.onMessageReceived(chat, pushes.get(pushes.size() - 1));
        listed(chat, "Hi there");

        // The conversation is kept on disk: a new process shows it again.
        ChatManager.init(RuntimeEnvironment.getApplication());
        // The chat is reopened with the same intent after ChatManager is initialised again.
        chat = MultiplayerScreens.start(chat.getIntent());
        List<String> rows = rows(chat);
        assertEquals(3, rows.size());
        // The later message appears above the earlier one: Bob's reply at row 1, Me's message at
        // row 2.
        assertTrue(rows.get(1), rows.get(1).startsWith("Bob | Hi there"));
        assertTrue(rows.get(2), rows.get(2).startsWith("Me | Hello Bob"));

        assertTrue(MultiplayerScreens.menu(chat, R.id.menu_remove_friend));
        assertEquals(chat.getString(R.string.friend_removed, "Bob"), toast());
        assertTrue(chat.isFinishing());
        // Removing a friend closes the chat and drops Bob from the local user repository at once.
        assertFalse(UserRepository.getInstance().hasUser("Bob"));
        // The server is polled, because its friend count is only expected to reach zero
        // eventually.
        TestServer.waitFor(() -> friendsOnServer("Me", token) == 0);
    }

    @Test
    public void invitesFriendsUntilTheRateLimit() throws Exception {
        String token = logIn("Me");
        String bob = MultiplayerScreens.account("Bob");
        MultiplayerScreens.post("Me", token, "/friends/add", "usernameFriend", "Bob");
        // Bob registers for pushes so that each invitation shows up in the server's record for
        // him.
        MultiplayerScreens.post("Bob", bob, "/android/gcm/register", "registrationId", "bobs-phone");
        String key = host("Me", token, "Party", 4, true);
        ActivityMultiplayerLanding hub = hub();
        listed(tap(hub, R.id.activity_multiplayer_landing_btnFriends), "Bob");
        Activity mine = tap(hub, R.id.activity_multiplayer_landing_btnMyGames);
        listed(mine, "Party");
        Activity room = tapRow(mine, "Party");
        Activity invites = tap(room, R.id.btn_invite);
        // The invite button leads to an ActivityRouter screen.
        assertEquals(ActivityRouter.class, invites.getClass());
        invites.findViewById(R.id.btnSend).performClick();
        // Sending with nobody selected only shows a toast, and the screen stays open.
        assertEquals(invites.getString(R.string.activity_multiplayer_invites_none_selected), toast());

        // Each round selects the first row, sends, and checks that the push count equals the round
        // number. The newest push must be an invitation carrying the room key. The screen is then
        // reopened with the same intent for the next round.
        for (int sent = 1; sent <= 3; sent++) {
            ListView list = (ListView) invites.findViewById(android.R.id.list);
            list.performItemClick(null, 0, 0);
            invites.findViewById(R.id.btnSend).performClick();
            assertEquals("Invitation sent to Bob.", toast());
            assertTrue(invites.isFinishing());
            List<Map<String, String>> pushes = server.getPushes("Bob");
            assertEquals(sent, pushes.size());
            assertEquals("invitation", pushes.get(sent - 1).get("type"));
            assertEquals(key, pushes.get(sent - 1).get("gk"));
            invites = MultiplayerScreens.start(invites.getIntent());
        }
        // A friend invited three times in five minutes is left out: nobody is left to invite.
        assertEquals(invites.getString(R.string.activity_multiplayer_invites_hourly_rate_exceeded), toast());
        assertTrue(invites.isFinishing());
    }
}
