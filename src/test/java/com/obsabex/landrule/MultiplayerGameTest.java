package com.obsabex.landrule;

import static com.obsabex.landrule.MultiplayerPlayers.click;
import static com.obsabex.landrule.MultiplayerPlayers.follow;
import static com.obsabex.landrule.MultiplayerPlayers.open;
import static com.obsabex.landrule.MultiplayerPlayers.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsabex.landrulemodel.types.ChatMessage;
import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.User;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsDecision;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import app.core.UserRepository;
import app.map.MapDownloader;
import app.map.ColorPalette;
import app.map2.MapConfig;
import app.multiplayer.GameHistory;
import app.sellavex.MapLoader;
import app.sellavex.ZoomableView;
import gameserver.GameServer;

/** Game rooms and the multiplayer board: two users against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerGameTest {
    /**
     * The five control-strip buttons; done searches them because the done button's slot is not
     * fixed.
     */
    private static final int[] STRIP = {R.id.activity_game_board_control_strip_btn_0, R.id.activity_game_board_control_strip_btn_1,
            R.id.activity_game_board_control_strip_btn_2, R.id.activity_game_board_control_strip_btn_3, R.id.activity_game_board_control_strip_btn_4};

    private GameServer server;
    private MultiplayerPlayers players;
    /**
     * Used for hit-testing taps and for looking up territory owners on the server's board.
     */
    private MapConfig earth;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        players = MultiplayerPlayers.signUp(server, "ann", "bob");
        // The stand-in reads its boards from the map files the app keeps (Launcher.loadBoard).
        MapDownloader.updateMapCache(RuntimeEnvironment.getApplication(), "earth");
        earth = new MapConfig("earth", MapLoader.load(RuntimeEnvironment.getApplication(), "earth", false));
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop(server);
    }

    /**
     * Logs the user in first so the room screen opens with that user's session. The screen is
     * built from an intent carrying the room key, as the room list would send it.
     */
    private ActivityMultiplayerGameRoom room(String username, String key) throws Exception {
        players.login(username);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMultiplayerGameRoom.class)
                .putExtra(ActivityMultiplayerGameRoom.INTENT_EXTRA_GAMEROOM_KEY, key);
        return open(ActivityMultiplayerGameRoom.class, intent);
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Object row(ActivityMultiplayerGameRoom room, int position) {
        return ((ListView) room.findViewById(R.id.listview)).getItemAtPosition(position);
    }

    /** Rows: divider, one per seat, divider, the chat messages. */
    private static String seat(ActivityMultiplayerGameRoom room, int slot) {
        // Row 0 is the divider, so seat 0 (the host) is at position 1 and seat 1 at position 2. An
        // open seat's row holds null, which gives null here.
        GameRoom.UserGameRoomDetail detail = (GameRoom.UserGameRoomDetail) row(room, 1 + slot);
        return detail == null ? null : detail.getUsername();
    }

    private static void refresh(Activity activity) {
        // The refresh menu item reloads the screen, and settle lets its pending work finish before
        // the caller reads it.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle(activity);
    }

    private static String status(Activity board) {
        return ((TextView) board.findViewById(R.id.activity_game_board_control_strip_message)).getText().toString();
    }

    private static ZoomableView map(Activity board) {
        // The board's map view is the first child of the placeholder.
        return (ZoomableView) ((ViewGroup) board.findViewById(R.id.activity_game_board_map_placeholder)).getChildAt(0);
    }

    /** Draws the board's frames (turn states shown one after another) until its status starts so. */
    private static void waitForStatus(Activity board, String start) {
        ZoomableView map = map(board);
        // One bitmap sized to the map view is reused for every poll. Each poll draws one frame and
        // then checks the status text.
        Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        TestServer.waitFor(() -> {
            map.draw(new Canvas(screen));
            return status(board).startsWith(start);
        });
    }

    private TurnState turn() throws Exception {
        // Always asks the server as ann, whoever is logged into the client, and reads gameKey, so
        // it works only after a test has set that field.
        return new GameState(players.call("ann", "/gameroom", "key-game", gameKey).getJsonObject("gamestate")).getMostRecentTurnState();
    }

    private String gameKey;

    /** Taps a territory of the user shown on the board until its units are placed and sent. */
    private void placeUnits(ActivityGameBoardMultiPlayer board, String username) throws Exception {
        TurnState turn = turn();
        ZoomableView map = map(board);
        // Converts map image pixels to the map document's coordinates. With a document 2000 high
        // and an image 1000 high, scale is 2, so source point (300, 150) is looked up at (600,
        // 300).
        float scale = earth.getDocument().getHeight() / map.getImage().getHeight();
        int x = -1;
        int y = -1;
        // Scans the view on a 5-pixel grid, row by row. The x < 0 conditions stop both loops at
        // the first hit, so the chosen point is the first owned territory in reading order.
        for (int vy = 0; vy < map.getHeight() && x < 0; vy += 5) {
            for (int vx = 0; vx < map.getWidth() && x < 0; vx += 5) {
                PointF p = map.viewToSourceCoord(vx, vy);
                Map.Entry<?, ?> territory = earth.findTerritoryAt(p.x * scale, p.y * scale);
                // Ownership comes from the server's latest turn state, not from the client's
                // drawing.
                if (territory != null && username.equals(turn.getOwner(earth.getBoard(), (String) territory.getKey()))) {
                    x = vx;
                    y = vy;
                }
            }
        }
        assertTrue("a territory of " + username + " in view", x >= 0);
        // Each down-up pair at the same point places units there. Taps repeat until the status
        // stops reading "Place units". The cap of 100 turns a stuck board into a failure that
        // shows the status, instead of an endless loop.
        for (int taps = 0; status(board).startsWith("Place units"); taps++) {
            assertTrue(status(board), taps < 100);
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Lets the decision the last tap sent complete before the caller checks the next status.
        settle(board);
    }

    /**
     * Clicks the first visible strip button reading "done", which must be enabled. Fails with the
     * current status when no such button is shown.
     */
    private static void done(Activity board) {
        for (int id : STRIP) {
            TextView button = (TextView) board.findViewById(id);
            if (button.getVisibility() == View.VISIBLE && "done".equals(button.getText().toString())) {
                assertTrue(button.isEnabled());
                click(board, id);
                return;
            }
        }
        throw new AssertionError("no done button: " + status(board));
    }

    /** Reinforces, ends the attack and the move. */
    private void playTurn(ActivityGameBoardMultiPlayer board, String username) throws Exception {
        // Logs the player in so the decisions the board sends go out under that user's session.
        players.login(username);
        placeUnits(board, username);
        waitForStatus(board, "Your turn, attack!");
        done(board);
        waitForStatus(board, "Your turn, move!");
        done(board);
    }

    @Test
    public void twoPlayersJoinStartAndPlayTheirTurnsInOrder() throws Exception {
        // Two seats and no password; the key is kept in gameKey for turn.
        gameKey = players.host("ann", "Duel", 2, null);
        // bob: main menu -> Multiplayer -> Open games -> the room -> join.
        players.login("bob");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.activity_main_btnMultiplayer).performClick();
        // follow builds the screen the previous one started, so bob goes through the same path a
        // user would.
        Activity landing = follow(main, ActivityMultiplayerLanding.class);
        landing.findViewById(R.id.activity_multiplayer_landing_btnOpenGames).performClick();
        Activity list = follow(landing, ActivityShell.class);
        ListView games = (ListView) list.findViewById(android.R.id.list);
        // The room ann just hosted must be the first open game listed.
        assertEquals("Duel", ((GameRoom) games.getItemAtPosition(0)).getGameName());
        games.performItemClick(null, 0, 0);
        ActivityMultiplayerGameRoom bobRoom = follow(list, ActivityMultiplayerGameRoom.class);
        assertEquals("Duel", bobRoom.getTitle().toString());
        // Only the host gets a start button.
        assertFalse(shown(bobRoom, R.id.btn_start));
        click(bobRoom, R.id.btn_join);
        // ann, as host, holds seat 0, so bob takes seat 1.
        assertEquals("bob", seat(bobRoom, 1));
        assertTrue(shown(bobRoom, R.id.btn_leave));

        // ann, the host, sees bob and starts; both open the board.
        ActivityMultiplayerGameRoom annRoom = room("ann", gameKey);
        assertEquals("bob", seat(annRoom, 1));
        click(annRoom, R.id.btn_start);
        // Starting the game turns the room's start into a play button.
        assertTrue(shown(annRoom, R.id.btn_play));
        annRoom.findViewById(R.id.btn_play).performClick();
        ActivityGameBoardMultiPlayer annBoard = follow(annRoom, ActivityGameBoardMultiPlayer.class);
        waitForStatus(annBoard, "Place units");
        players.login("bob");
        // bob's room shows the state from before the start until it is refreshed; only then does
        // play appear.
        refresh(bobRoom);
        bobRoom.findViewById(R.id.btn_play).performClick();
        ActivityGameBoardMultiPlayer bobBoard = follow(bobRoom, ActivityGameBoardMultiPlayer.class);
        waitForStatus(bobBoard, "Place units");

        // Both place their first units at once; then the players take turns in seat order.
        placeUnits(bobBoard, "bob");
        // After his placement bob waits for ann. Once ann has placed hers, her status returns to
        // "Place units" because seat 0 moves first.
        waitForStatus(bobBoard, "Waiting for ann");
        players.login("ann");
        placeUnits(annBoard, "ann");
        waitForStatus(annBoard, "Place units");
        // The first of the turn state's usernames is the player whose move it is.
        assertEquals("ann", turn().getUsernames().get(0));

        // A decision out of turn is refused with the engine's message; the game stays as it was.
        players.login("bob");
        refresh(bobBoard);
        waitForStatus(bobBoard, "Waiting on player ann");
        TurnState before = turn();
        // A valid-looking decision, 3 units on the first of getTerritoriesAlpha, sent with the
        // current turn-state index, so the player is the only thing wrong with it.
        TurnStatePlaceUnitsDecision early = new TurnStatePlaceUnitsDecision();
        early.placeUnit(earth.getBoard().getTerritoriesAlpha()[0], 3);
        bobBoard.submitDecision(gameKey, early, before.getTurnStateIndex());
        settle(bobBoard);
        // The server's refusal text reaches bob as a toast word for word, and the turn-state index
        // must not move.
        assertEquals("Turnstate is for[ann] but received decision from[bob].", ShadowToast.getTextOfLatestToast());
        assertEquals(before.getTurnStateIndex(), turn().getTurnStateIndex());
        assertTrue(status(bobBoard).startsWith("Waiting on player ann"));

        // ann plays her turn; bob sees it is his, plays it, and ann sees hers again.
        playTurn(annBoard, "ann");
        waitForStatus(annBoard, "Waiting on player bob");
        players.login("bob");
        refresh(bobBoard);
        waitForStatus(bobBoard, "Place units");
        playTurn(bobBoard, "bob");
        players.login("ann");
        refresh(annBoard);
        waitForStatus(annBoard, "Place units");
        assertEquals("ann", turn().getUsernames().get(0));

        // Both leave (the stand-in ends a game left to AIs); the ended game goes into ann's local history.
        players.call("bob", "/gameroom/leave", "key-game", gameKey);
        players.call("ann", "/gameroom/leave", "key-game", gameKey);
        refresh(annBoard);
        GameHistory history = new GameHistory();
        history.load();
        assertEquals(1, history.excludeGames(Collections.emptySet()).size());
    }

    @Test
    public void roomPasswordChatAndLeave() throws Exception {
        String key = players.host("ann", "Private", 2, "pw");
        ActivityMultiplayerGameRoom bobRoom = room("bob", key);
        // A room with a password shows the password field to anyone not yet seated.
        assertTrue(shown(bobRoom, R.id.gameroom_password));
        ((EditText) bobRoom.findViewById(R.id.gameroom_password)).setText("wrong");
        click(bobRoom, R.id.btn_join);
        assertEquals("Wrong password for this game.", ShadowToast.getTextOfLatestToast());
        // A wrong password leaves seat 1 empty.
        assertNull(seat(bobRoom, 1));
        ((EditText) bobRoom.findViewById(R.id.gameroom_password)).setText("pw");
        click(bobRoom, R.id.btn_join);
        assertEquals("bob", seat(bobRoom, 1));
        // Once joined, bob no longer sees the password field.
        assertFalse(shown(bobRoom, R.id.gameroom_password));

        // In-room chat: bob posts, ann reads it in her room.
        ((EditText) bobRoom.findViewById(R.id.et_chat_message)).setText("hello ann");
        click(bobRoom, R.id.btn_post);
        // Posting clears the chat field.
        assertEquals("", ((EditText) bobRoom.findViewById(R.id.et_chat_message)).getText().toString());
        ActivityMultiplayerGameRoom annRoom = room("ann", key);
        // With two seats the rows are divider (0), seat 0 (1), seat 1 (2), divider (3), so
        // position 4 holds the first chat message.
        assertEquals("hello ann", ((ChatMessage) row(annRoom, 4)).getMessage());

        // bob leaves: his seat is open again, for him and for the host.
        players.login("bob");
        click(bobRoom, R.id.btn_leave);
        // bob's own room updates after he leaves; ann's shows the open seat only after a refresh.
        assertNull(seat(bobRoom, 1));
        assertTrue(shown(bobRoom, R.id.btn_join));
        players.login("ann");
        refresh(annRoom);
        assertNull(seat(annRoom, 1));
        // The server's own count agrees: only the host is still registered.
        assertEquals(1, players.call("ann", "/gameroom", "key-game", key).getJsonObject("gameroom").getInt("num-registered"));

        // The host leaving closes the room.
        annRoom.findViewById(R.id.btn_leave).performClick();
        TestServer.waitFor(annRoom::isFinishing);
        assertEquals(3, players.call("ann", "/gameroom", "key-game", key).getInt("code"));
    }

    /** Opens the seat editor (UserDetailsFragment2) of a seat from the host's room, clicks the button, hands its result back. */
    private static void editSeat(ActivityMultiplayerGameRoom room, int slot, int button, int hidden) {
        ((ListView) room.findViewById(R.id.listview)).performItemClick(null, 1 + slot, 1 + slot);
        // The list click starts the seat editor for a result. Its intent is taken from the record
        // and built as an ActivityShell. hidden names a control that must not show for this seat.
        Intent intent = shadowOf(room).getNextStartedActivityForResult().intent;
        ActivityShell editor = open(ActivityShell.class, intent);
        assertFalse(shown(editor, hidden));
        editor.findViewById(button).performClick();
        // The editor sets its result only after the server has answered, so the test polls for it.
        TestServer.waitFor(() -> shadowOf(editor).getResultIntent() != null);
        // The room learns of the change only when the editor's result is handed back to it here.
        shadowOf(room).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void hostEditsTheSeats() throws Exception {
        String key = players.host("ann", "Duel", 2, null);
        players.login("bob");
        players.call("bob", "/gameroom/join", "key-game", key);
        ActivityMultiplayerGameRoom room = room("ann", key);
        assertEquals("bob", seat(room, 1));

        // bob's seat: kick (no colour for the host there); the open seat: make AI (nobody to kick).
        editSeat(room, 1, R.id.widget_game_room_user_details_btnKickUser, R.id.widget_game_room_user_details_btnUpdate);
        assertNull(seat(room, 1));
        // After the kick, seat 1 is open again, so the same editor now offers make AI instead of
        // kick.
        editSeat(room, 1, R.id.widget_game_room_user_details_btnMakeAi, R.id.widget_game_room_user_details_btnKickUser);
        // Row 2 is seat 1.
        assertTrue(((GameRoom.UserGameRoomDetail) row(room, 2)).getIsAi());

        // The host's own seat: only the colour.
        ((ListView) room.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        // Position 1 is seat 0, the host's own seat.
        Intent intent = shadowOf(room).getNextStartedActivityForResult().intent;
        ActivityShell editor = open(ActivityShell.class, intent);
        assertFalse(shown(editor, R.id.widget_game_room_user_details_btnKickUser));
        assertFalse(shown(editor, R.id.widget_game_room_user_details_btnMakeAi));
        Spinner colors = (Spinner) editor.findViewById(R.id.widget_game_room_user_details_spinnerColor);
        // The host starts on palette index 0. After picking index 4 and updating, the room's seat
        // must carry ColorPalette.colorValues[4].
        assertEquals(0, colors.getSelectedItemPosition());
        colors.setSelection(4);
        editor.findViewById(R.id.widget_game_room_user_details_btnUpdate).performClick();
        TestServer.waitFor(() -> shadowOf(editor).getResultIntent() != null);
        shadowOf(room).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(ColorPalette.colorValues[4], ((GameRoom.UserGameRoomDetail) row(room, 1)).getColor());

        // Seats are taken, so the host starts against the AI.
        click(room, R.id.btn_start);
        assertTrue(shown(room, R.id.btn_play));
    }

    @Test
    public void inviteFriendsAndShareTheLink() throws Exception {
        String key = players.host("ann", "Duel", 2, null);
        // bob is saved to the local user store, and the friend list in the invite screen is then
        // expected to show him in its first row.
        User bob = new User();
        bob.setUsername("bob");
        UserRepository.getInstance().saveUser(bob);
        players.call("bob", "/android/gcm/register", "registrationId", "device-bob");
        ActivityMultiplayerGameRoom room = room("ann", key);

        // Invite: the friend list of FragmentMultiplayerInvites; the stand-in pushes the invitation to bob.
        room.findViewById(R.id.btn_invite).performClick();
        ActivityRouter invites = follow(room, ActivityRouter.class);
        ListView friends = (ListView) invites.findViewById(android.R.id.list);
        // Passes a real row view built by the adapter, unlike the null views in the other item
        // clicks here.
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        click(invites, R.id.btnSend);
        TestServer.waitFor(() -> invites.isFinishing());
        assertEquals("Invitation sent to bob.", ShadowToast.getTextOfLatestToast());
        assertEquals("invitation", server.getPushes("bob").get(0).get("type"));
        assertEquals(key, server.getPushes("bob").get(0).get("gk"));

        // Share: a text app gets the link of the room.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        mail.nonLocalizedLabel = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain"), mail);
        room.findViewById(R.id.btn_share).performClick();
        ActivityShareGameLink share = follow(room, ActivityShareGameLink.class);
        ((ListView) share.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        // Picking that app sends ACTION_SEND straight to its compose component, with the room's
        // share link in the text, and the share screen closes.
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.example.mail.Compose", send.getComponent().getClassName());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("gameroom?share=" + key));
        assertTrue(share.isFinishing());
    }
}
