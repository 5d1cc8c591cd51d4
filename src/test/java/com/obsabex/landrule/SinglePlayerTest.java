/*
 * Drives the single-player flow end to end under Robolectric: it builds the main menu and new-game
 * activities, clicks their views, follows the intents they start into the board, and then checks
 * what was written to GameStateTable and GameStatesClientTable. Tests that need a particular
 * position first start a game through the screens, then use arrange to restore it in a
 * SinglePlayerServer, change the engine's state and save it back, and only then open a board on
 * the same intent. Billing is reset before each test, so every test begins with no map bought.
 * Many helpers wait on TestServer.waitFor so that posted work has run before anything is asserted.
 */
package com.obsabex.landrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.obsabex.landrule.services.ServiceUpdateLocalStats;
import com.obsabex.landrule.store.ActivityStoreNew2;
import com.obsabex.landrulemodel.game.MasterCore;
import com.obsabex.landrulemodel.types.CardBattle;
import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttackVictoryLeaveBehind;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import com.obsabex.landrulemodel.types.turnstate.TurnStateMove;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateMoveDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsGameStartDecision;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.billing.BillingManager;
import app.db.chat.GameStateTable;
import app.db.chat.SinglePlayerServer;
import app.db.games.GameStatesClientTable;
import app.map.AppSettings;
import app.map.AppUtils;
import app.map.ColorPalette;
import app.map.MapDownloader;
import app.map2.MapConfig;
import app.multiplayer.GameStats2;
import app.multiplayer.ReplayFile;
import app.sellavex.MapLoader;
import app.store.StoreCatalog;
import app.svg.PathCommand;
import app.svg.PathElement;
import app.svg.SvgViewport;
import app.svg.factory.SvgFactory;
import json.JsonArray;
import json.JsonObject;

/** Single player from the main menu: the new-game screen, the board played by taps, saved games continued, locked maps. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {
    /**
     * Intent extra that carries the game id; tests read it to find the saved game in both tables.
     */
    private static final String KEY = "com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_KEY";
    private static final String MAP = "com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_MAP_NAME";
    /**
     * Store SKU of the isthmus map, compared with the highlight extra of the store intent that the
     * locked-map paths start.
     */
    private static final String ISTHMUS = "com.obsabex.maps.isthmus";

    /**
     * One application context, shared by the table, server and settings calls so they all reach
     * the same database and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, and is also called in the middle of a test to model a refunded
     * purchase: it drops the test purchases, then forces billing to be read again.
     */
    @Before
    public void unpaid() {
        BillingClient.resetTestData();
        restartBilling();
    }

    /** BillingManager is a static singleton that asks for the purchases once: as after a restart of the program. */
    private static void restartBilling() {
        // Nulling the singleton makes the next access build a new manager, which asks for the
        // purchases again; without this, a purchase added or dropped later in the same test would
        // go unseen.
        ReflectionHelpers.setStaticField(BillingManager.class, "instance", null);
    }

    private static ActivityMain mainMenu() {
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist before any test clicks them.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private static ActivitySinglePlayerNewGame newGameScreen() {
        ActivityMain main = mainMenu();
        main.findViewById(R.id.activity_main_btnNewSinglePlayerGame).performClick();
        // The click only records the intent on the menu's shadow; the new-game activity is then
        // built from that intent so that it receives whatever extras the menu put in.
        return Robolectric.buildActivity(ActivitySinglePlayerNewGame.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void select(ActivitySinglePlayerNewGame screen, int spinnerId, Object item) {
        CoreScreens.select((Spinner) screen.findViewById(spinnerId), item);
        TestServer.waitFor(() -> true);
    }

    /** Taps Start; the board intent it starts, or null when it starts none (a toast or a dialog). */
    private static Intent start(ActivitySinglePlayerNewGame screen) {
        // Both are reset first so that a toast or dialog left over from an earlier call can't end
        // the wait below at once.
        ShadowToast.reset();
        ShadowDialog.reset();
        screen.findViewById(R.id.activity_new_game_btnStartGame).performClick();
        // Waits for one of the three ways Start can end: the screen finishing after it opens the
        // board, a toast such as too few players, or a dialog such as a locked map.
        TestServer.waitFor(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != null);
        // This consumes the recorded intent, so a second call would return null.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Intent continueFromMainMenu() {
        ActivityMain main = mainMenu();
        View button = main.findViewById(R.id.activity_main_btnContinueSinglePlayerGame);
        // Fails at once if the continue button is hidden, rather than clicking a view the player
        // couldn't reach.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // peek leaves the intent in place, so the get below still returns it.
        TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private JsonObject savedGame(String gameId) throws Exception {
        GameStateTable table = new GameStateTable(app);
        android.database.Cursor cursor = table.query(gameId);
        try {
            // Column 2 of the row holds the game's JSON; with no row for the id the result is
            // null, and the finally block still closes both the cursor and the table.
            return cursor.moveToFirst() ? new JsonObject(cursor.getString(2)) : null;
        } finally {
            cursor.close();
            table.close();
        }
    }

    private static long lastIndex(JsonObject game) throws Exception {
        JsonArray states = game.getJsonArray("turn-states");
        // The last entry of "turn-states" is the newest state, so its index is the game's latest
        // turn-state index.
        return states.getJsonObject(states.length() - 1).getLong("turn-state-index");
    }

    /**
     * Callback for arrange: it receives the live engine, its board and the human's username, and
     * may change the state or send decisions before the game is saved again.
     */
    private interface Arrangement {
        void apply(MasterCore game, SellaVex board, String human) throws Exception;
    }

    /** Test setup: plays the saved game on through the engine and arranges its board, then saves it back. */
    private void arrange(String gameId, String map, Arrangement arrangement) throws Exception {
        SinglePlayerServer server = new SinglePlayerServer(app);
        server.restoreGame(app, gameId, map);
        // The engine and its board are private fields of the server, so they are read by
        // reflection.
        MasterCore game = ReflectionHelpers.getField(server, "game");
        String human = null;
        // Keeps the last username whose state is not AI, so with one human at the table this is
        // that human; it stays null if every player is AI.
        for (String user : game.getMostRecentTurnState().getUsernames()) {
            human = game.getMostRecentTurnState().getUserStates().get(user).getAi() ? human : user;
        }
        arrangement.apply(game, ReflectionHelpers.getField(game, "mBoard"), human);
        // Saving writes the changed engine back to the table, so the next board built from the
        // same intent restores the arranged position rather than the one the screens left.
        server.saveGame();
        server.close();
    }

    /** Places the human's starting units, then lets the computer play until the human's first reinforcement. */
    private static void toFirstTurn(MasterCore game, SellaVex board, String human) throws Exception {
        TurnStatePlaceUnitsGameStartDecision start = new TurnStatePlaceUnitsGameStartDecision();
        // All 10 starting units go on whichever owned territory the owned map's key set yields
        // first.
        start.placeUnit(game.getMostRecentTurnState().getTerritoryStates().getTerritoriesOwned(board, human).keySet().iterator().next(), 10);
        game.receiveTurnStateDecisionHuman(human, start, 0, null);
        // Checks that the engine has reached a unit-placement state, which the callers' next
        // decisions expect.
        assertTrue(game.getMostRecentTurnState() instanceof TurnStatePlaceUnits);
    }

    /** Runs the next started ServiceUpdateLocalStats intent; waits for the local stats to show the counts. */
    private void runStatsService(long games, long wins) {
        Intent service;
        // Each call consumes one started service, so intents of other services are skipped until
        // the stats service turns up.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!ServiceUpdateLocalStats.class.getName().equals(service.getComponent().getClassName()));
        // Runs the service directly with flags 0 and start id 1, because Robolectric doesn't run
        // started services by itself.
        Robolectric.buildService(ServiceUpdateLocalStats.class, service).create().startCommand(0, 1);
        TestServer.waitFor(() -> {
            GameStats2 stats = new GameStats2();
            try {
                // While the stats can't be loaded yet, the poll reports false and keeps waiting
                // instead of failing the test.
                stats.load(app);
            } catch (Exception e) {
                return false;
            }
            return stats.getNumGamesPlayed() == games && stats.getNumWins() == wins;
        });
    }

    @Test
    public void aNewGameStartsFromTheMenuAndOpensItsBoard() throws Exception {
        GameStatesClientTable clients = new GameStatesClientTable(app);
        // Seeds an older single-player row (type 0, the type deleteByType(0) clears below) so that
        // the test can check the new game replaces it.
        clients.insertGame("spg1", "", "earth", "(none)", 0, 1);
        clients.close();
        ActivitySinglePlayerNewGame screen = newGameScreen();
        select(screen, R.id.activity_new_game_spinnerNumPlayersAi, "2");
        select(screen, R.id.activity_new_game_spinnerAiDifficulty, "Hard");
        // The colour dialog offers the colours nobody has; the player is renamed after the one picked.
        ListView list = (ListView) screen.findViewById(R.id.activity_new_game_listview);
        // Clicking row 1 of the player list opens the colour dialog for that player.
        list.performItemClick(null, 1, 0);
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        // The game has three players (the two AI chosen plus this one), so the dialog offers the
        // palette minus those three colours.
        assertEquals(ColorPalette.colorValues.length - 3, colours.getListView().getAdapter().getCount());
        // Picking the first free colour renames the row's player after it.
        shadowOf(colours).clickOnItem(0);
        assertEquals("Player-Orange", ((GameRoom.UserGameRoomDetail) list.getItemAtPosition(1)).getUsername());

        Intent intent = start(screen);
        assertEquals(ActivityGameBoardSinglePlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals("earth", intent.getStringExtra(MAP));
        String gameId = intent.getStringExtra(KEY);
        // The one saved single-player game is replaced by the new one, in both tables.
        clients = new GameStatesClientTable(app);
        // getFirstGameIdAndMap returns the id and the map as a two-element array, and here it is
        // the new game's.
        assertEquals(Arrays.asList(gameId, "earth"), Arrays.asList(clients.getFirstGameIdAndMap()));
        assertFalse(clients.hasGame("spg1"));
        clients.close();
        JsonObject game = savedGame(gameId);
        JsonObject users = game.getJsonArray("turn-states").getJsonObject(0);
        // Three usernames: the two AI and the human.
        assertEquals(3, users.getJsonArray("usernames").length());
        JsonArray ais = game.getJsonArray("ai");
        assertEquals(2, ais.length());
        // The stored AI type for the Hard choice is pinned exactly, so any change to how
        // difficulty maps to an AI type shows here.
        assertEquals("AiNaiveClusterMedium", ais.getJsonObject(0).getString("type"));
        // Starting the game counts one game played and no win.
        runStatsService(1, 0);

        SinglePlayerBoard board = new SinglePlayerBoard(intent);
        assertEquals("Player-Orange", board.viewer());
        assertEquals("Place units: 10 left", board.status());
        // The earth board has 31 territories, which shows the right map was loaded.
        assertEquals(31, board.board().getTerritoryCount());

        // The next new game starts from the setup of this one.
        ActivitySinglePlayerNewGame again = newGameScreen();
        // The new-game screen comes back with the previous game's spinner values and player name.
        assertEquals("2", ((Spinner) again.findViewById(R.id.activity_new_game_spinnerNumPlayersAi)).getSelectedItem());
        assertEquals("Hard", ((Spinner) again.findViewById(R.id.activity_new_game_spinnerAiDifficulty)).getSelectedItem());
        assertEquals("Player-Orange", ((GameRoom.UserGameRoomDetail) ((ListView) again.findViewById(R.id.activity_new_game_listview)).getItemAtPosition(1)).getUsername());
    }

    @Test
    public void aGameNeedsTwoPlayers() throws Exception {
        ActivitySinglePlayerNewGame screen = newGameScreen();
        select(screen, R.id.activity_new_game_spinnerNumPlayersAi, "0");
        assertNull(start(screen));
        assertEquals(app.getString(R.string.activity_new_game_not_enough_players), ShadowToast.getTextOfLatestToast());
        GameStatesClientTable clients = new GameStatesClientTable(app);
        assertNull(clients.getFirstGameId());
        clients.close();
    }

    @Test
    public void aPaidMapStaysLockedUntilBought() throws Exception {
        ActivitySinglePlayerNewGame screen = newGameScreen();
        select(screen, R.id.activity_new_game_spinnerMapName, "isthmus");
        // With no purchase, Start opens the locked-map dialog instead of a board, so no intent is
        // returned.
        assertNull(start(screen));
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.map_is_locked), shadowOf(locked).getMessage().toString());
        // The dialog's positive button opens the store with the map's SKU highlighted, and no game
        // row has been written.
        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> true);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityStoreNew2.class.getName(), store.getComponent().getClassName());
        assertEquals(ISTHMUS, store.getStringExtra(ActivityStoreNew2.HILITE_SKU_EXTRA));
        GameStatesClientTable clients = new GameStatesClientTable(app);
        assertNull(clients.getFirstGameId());
        clients.close();

        // Bought (the stand-in's test purchase), the map opens on its board.
        BillingClient.addTestPurchase(ISTHMUS);
        // The purchase only counts once billing is read again, as after a restart.
        restartBilling();
        screen = newGameScreen();
        select(screen, R.id.activity_new_game_spinnerMapName, "isthmus");
        Intent intent = start(screen);
        assertEquals("isthmus", intent.getStringExtra(MAP));
        SinglePlayerBoard board = new SinglePlayerBoard(intent);
        assertEquals(11, board.board().getTerritoryCount());
        // Choosing 10 and then tapping an owned territory places all of the starting units there.
        board.press("10");
        board.tap(board.territories(true).get(0));
        // Plays on until past turn-state index 2, tapping an owned territory while units are to be
        // placed and pressing done otherwise, to show that the bought map keeps its board open.
        while (board.now().getTurnStateIndex() <= 2) {
            if (board.now() instanceof TurnStatePlaceUnits) {
                board.tap(board.territories(true).get(0));
            } else {
                board.press("done");
            }
        }
        assertFalse(board.activity.isFinishing());
        board.close();

        // Without the purchase (refunded), the board of the saved game sends the player to the store.
        unpaid();
        board = new SinglePlayerBoard(continueFromMainMenu());
        assertTrue(board.activity.isFinishing());
        assertEquals(ISTHMUS, shadowOf(board.activity).getNextStartedActivity().getStringExtra(ActivityStoreNew2.HILITE_SKU_EXTRA));
    }

    @Test
    public void aHumanTurnIsPlayedByTappingTheBoardAndTheComputerFollows() throws Exception {
        // Turns replay recording on and reloads the settings, so the game records the replay
        // checked at the end of this test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("record_game_replays", true).commit();
        AppSettings.loadSettings(app);
        Intent intent = start(newGameScreen());
        SinglePlayerBoard board = new SinglePlayerBoard(intent);
        String me = board.viewer();
        board.press("10");
        board.tap(board.strongestFront());
        // The computer places its units (and plays its turn if it goes first), then the human reinforces.
        assertTrue(board.now() instanceof TurnStatePlaceUnits);
        assertEquals(Arrays.asList(me), board.now().getUsernames());
        String from = board.strongestFront();
        String to = board.weakestNeighbour(from);
        // The board is closed before arrange restores and rewrites the same saved game; a new
        // board is then opened on it.
        board.close();
        // Test setup: 20 units on the front against 1, so that "all" takes the territory whatever the
        // dice (the rules catch so heavy a majority).
        arrange(intent.getStringExtra(KEY), "earth", (game, map, human) -> {
            TurnState now = game.getMostRecentTurnState();
            now.getTerritoryStates().setTerritoryOwnerAndUnitCount(map, human, from, 20);
            // The target keeps its current owner but is cut down to a single unit.
            now.getTerritoryStates().setTerritoryOwnerAndUnitCount(map, now.getOwner(map, to), to, 1);
        });
        board = new SinglePlayerBoard(intent);
        // Every remaining reinforcement is tapped onto the attacking territory.
        while (board.now() instanceof TurnStatePlaceUnits) {
            board.tap(from);
        }
        assertEquals("Your turn, attack!", board.status());
        board.tap(from);
        board.tap(to);
        // After choosing source and target, the board offers the dice counts, "all" and done.
        assertTrue(board.buttons().containsAll(Arrays.asList("1", "2", "3", "all", "done")));
        board.press("all");
        assertTrue(board.now() instanceof TurnStateAttackVictoryLeaveBehind);
        assertEquals(me, board.now().getOwner(board.board(), to));
        // The first button is the fewest units that may move in, and pressing it puts exactly that
        // many on the captured territory.
        int leaveBehindMin = Integer.parseInt(board.buttons().get(0));
        board.press(board.buttons().get(0));
        assertEquals(leaveBehindMin, board.units(to));
        board.press("done");
        assertTrue(board.now() instanceof TurnStateMove);
        board.tap(from);
        board.tap(to);
        long moveIndex = board.now().getTurnStateIndex();
        // Moving one unit ends the human's turn, and the computer then plays.
        board.press("1");
        // The computer's turn follows, each of its turn states animated over many frames; then the
        // board comes back to the human's next reinforcement.
        assertTrue(board.frames + " frames for " + board.queued + " turn states", board.frames > 2 * board.queued);
        assertTrue(board.now() instanceof TurnStatePlaceUnits);
        assertEquals(Arrays.asList(me), board.now().getUsernames());
        // More than two states past the move means the computer's turn was played before control
        // came back.
        assertTrue(board.now().getTurnStateIndex() > moveIndex + 2);
        long index = board.now().getTurnStateIndex();
        String gameId = board.activity.getGameKey();
        board.close();

        // Saved on leaving: the game in the server table, the shown turn in the client table; the replay recorded.
        assertEquals(index, lastIndex(savedGame(gameId)));
        GameStatesClientTable clients = new GameStatesClientTable(app);
        assertEquals(index, clients.getLastTurnstateAnimated(gameId));
        clients.close();
        List<TurnState> replay = ReplayFile.readReplay(gameId, 1000, 0).getState().getTurnStates();
        assertEquals(index, replay.get(replay.size() - 1).getTurnStateIndex());
    }

    @Test
    public void continueRestoresTheSavedGameAndCardsCanBeTurnedIn() throws Exception {
        Intent intent = start(newGameScreen());
        String gameId = intent.getStringExtra(KEY);
        // A one-element array lets the lambda hand back the chosen territory, since captured
        // locals must be effectively final.
        final String[] mine = new String[1];
        arrange(gameId, "earth", (game, board, human) -> {
            toFirstTurn(game, board, human);
            TurnStatePlaceUnitsDecision place = new TurnStatePlaceUnitsDecision();
            // All units to place go on the human's largest territory.
            mine[0] = game.getMostRecentTurnState().getTerritoryStates().getTerritoryWithMostUnits(board, human).getName();
            place.placeUnit(mine[0], ((TurnStatePlaceUnits) game.getMostRecentTurnState()).getNumUnitsToPlace());
            game.receiveTurnStateDecisionHuman(human, place, 0, null);
            TurnStateAttackDecision noAttack = new TurnStateAttackDecision();
            noAttack.setSkip(true);
            game.receiveTurnStateDecisionHuman(human, noAttack, 0, null);
            // Hands the human one card of each kind, a set that can be traded, before ending the
            // turn; so when the computer has played, the human's next turn opens with the option
            // to turn the cards in.
            game.getMostRecentTurnState().getUserStates().get(human).setCards(new ArrayList<>(Arrays.asList(
                    new CardBattle(CardBattle.CARD_SOLDIER), new CardBattle(CardBattle.CARD_CAVALRY), new CardBattle(CardBattle.CARD_CANNON))));
            TurnStateMoveDecision noMove = new TurnStateMoveDecision();
            noMove.setSkip(true);
            game.receiveTurnStateDecisionHuman(human, noMove, 0, null);
        });
        // Read before continuing, so the restored board's index can be compared with what was
        // saved.
        JsonObject saved = savedGame(gameId);

        Intent next = continueFromMainMenu();
        assertEquals(gameId, next.getStringExtra(KEY));
        assertEquals("earth", next.getStringExtra(MAP));
        SinglePlayerBoard board = new SinglePlayerBoard(next);
        assertEquals(lastIndex(saved), board.now().getTurnStateIndex());
        assertTrue(board.now() instanceof TurnStateTurnInCardsOption);
        assertEquals("Hand in cards?", board.status());
        assertEquals(Arrays.asList("Yes", "No"), board.buttons());
        board.press("Yes");
        assertTrue(board.now() instanceof TurnStatePlaceUnits);
        assertTrue(board.now().getUserStates().get(board.viewer()).getCards().isEmpty());
        // One card of each kind is worth 10 units on top of at least 3.
        assertTrue(((TurnStatePlaceUnits) board.now()).getNumUnitsToPlace() >= 13);
    }

    @Test
    public void theGameOverOpensTheStatsAndCountsTheWin() throws Exception {
        Intent intent = start(newGameScreen());
        arrange(intent.getStringExtra(KEY), "earth", (game, board, human) -> {
            toFirstTurn(game, board, human);
            TurnState now = game.getMostRecentTurnState();
            // Every territory is made the human's with one unit; then each other player in turn is
            // set as Alaska's owner, so the last of them keeps it and it is the only enemy
            // territory left.
            for (String t : board.getTerritoriesAlpha()) {
                now.getTerritoryStates().setTerritoryOwnerAndUnitCount(board, human, t, 1);
            }
            for (String user : now.getUserStates().keySet()) {
                if (!user.equals(human)) {
                    now.getTerritoryStates().setTerritoryOwnerAndUnitCount(board, user, "Alaska", 1);
                }
            }
            // Thirty units to attack Alaska from.
            now.getTerritoryStates().setTerritoryOwnerAndUnitCount(board, human, "Northwest Territory", 30);
        });
        SinglePlayerBoard board = new SinglePlayerBoard(intent);
        List<String> pins = board.buttons();
        // The last button offered is pressed, then Northwest Territory is tapped until placement
        // ends.
        board.press(pins.get(pins.size() - 1));
        while (board.now() instanceof TurnStatePlaceUnits) {
            board.tap("Northwest Territory");
        }
        board.tap("Northwest Territory");
        board.tap("Alaska");
        // Taking the last enemy territory ends the game.
        board.press("all");
        assertTrue(board.now() instanceof TurnStateGameOver);
        assertEquals("You've won! Click here for game stats!", board.status());

        // The local stats count the game started (by the new-game screen) and won (by the board).
        runStatsService(1, 0);
        runStatsService(1, 1);

        // On game over, tapping the control strip opens the game stats for this game.
        board.activity.findViewById(R.id.activity_game_board_control_strip).performClick();
        Intent stats = shadowOf(board.activity).getNextStartedActivity();
        assertEquals(ActivityStatsGame.class.getName(), stats.getComponent().getClassName());
        ActivityStatsGame screen = Robolectric.buildActivity(ActivityStatsGame.class, stats).setup().get();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void hotSeatHidesTheBoardBetweenHumansAndTheMenuOpensStatsAndSettings() throws Exception {
        ActivitySinglePlayerNewGame screen = newGameScreen();
        // Two humans and no AI make a hot-seat game, where the board is covered between players.
        select(screen, R.id.activity_new_game_spinnerNumPlayers, "2");
        select(screen, R.id.activity_new_game_spinnerNumPlayersAi, "0");
        SinglePlayerBoard board = new SinglePlayerBoard(start(screen));
        View glass = board.activity.findViewById(R.id.activity_game_board_glass);
        TextView glassText = (TextView) board.activity.findViewById(R.id.activity_game_board_glass_text);
        String first = board.viewer();
        assertEquals(View.VISIBLE, glass.getVisibility());
        // The cover text uses the part of the name after the first '-', so "Player-Orange" shows
        // as "Orange".
        assertEquals(app.getString(R.string.activity_singleplayer_game_board_glass_text, first.substring(first.indexOf('-') + 1)), glassText.getText().toString());
        // Tapping the cover hides it for the player on turn.
        glass.performClick();
        assertEquals(View.GONE, glass.getVisibility());
        board.press("10");
        board.tap(board.territories(true).get(0));
        // Once the first human has placed, the viewer switches to the other human and the cover
        // comes back for them.
        String second = board.viewer();
        assertFalse(first.equals(second));
        assertEquals(View.VISIBLE, glass.getVisibility());
        assertTrue(glassText.getText().toString().contains(second.substring(second.indexOf('-') + 1)));
        assertEquals("Place units: 10 left", board.status());

        shadowOf(board.activity).clickMenuItem(R.id.menu_info);
        assertEquals(ActivityStatsGame.class.getName(), shadowOf(board.activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(board.activity).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(board.activity).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), settings.getComponent().getClassName());
        // Settings opened from the board are flagged as in-game.
        assertTrue(settings.getBooleanExtra(ActivitySettings.EXTRA_IN_GAME, false));
    }

    @Test
    public void everyCatalogMapShipsAndParsesIntoAConnectedBoard() throws Exception {
        List<String> shipped = new ArrayList<>();
        for (String file : app.getAssets().list("maps")) {
            // Asset files are named by the map, then '_' and a suffix; everything before the last
            // '_' is the map name.
            String map = file.substring(0, file.lastIndexOf('_'));
            shipped.add(map);
            MapDownloader.updateMapCache(app, map);
            // The light read (false) is what the engine uses; readChipSizes is needed before its
            // click rectangles are compared with the territories.
            MapConfig light = new MapConfig(map, MapLoader.load(app, map, false));
            light.readChipSizes();
            SellaVex board = light.getBoard();
            // The light read (for the engine) gives the same board as the full read (for drawing).
            assertEquals(board.toJson().toString(), new MapConfig(map, MapLoader.load(app, map, true)).getBoard().toJson().toString());
            assertEquals(new TreeSet<>(Arrays.asList(board.getTerritoriesAlpha())), new TreeSet<>(light.getClickRects().keySet()));
            // Each neighbour line links two territories, both ways; every territory can be reached.
            String svg = AppUtils.readAsset(app.getAssets(), "maps/" + file);
            // The neighbour section runs from the "group::neighbors" marker to the next closing
            // group tag.
            String neighbours = svg.substring(svg.indexOf("group::neighbors"), svg.indexOf("</g>", svg.indexOf("group::neighbors")));
            int links = 0;
            for (String t : board.getTerritoriesAlpha()) {
                for (String n : board.getTerritory(t).getNeighbors()) {
                    // Each link must go both ways, and every link is counted once from each end.
                    assertTrue(t + "-" + n, board.getTerritory(n).getNeighbors().contains(t));
                    links++;
                }
            }
            // The number of "<line" pieces minus one is the number of lines, and each line is
            // counted twice in links: 3 lines split into 4 pieces, give 6 links, and 6 / 2 = 3.
            assertEquals(neighbours.split("<line").length - 1, links / 2);
            Set<String> reached = new TreeSet<>(Arrays.asList(board.getTerritoriesAlpha()[0]));
            // Adds the neighbours of every reached territory until a full pass adds nothing; a
            // copy is iterated because reached grows during the pass.
            for (boolean grew = true; grew; ) {
                grew = false;
                for (String t : new ArrayList<>(reached)) {
                    grew |= reached.addAll(board.getTerritory(t).getNeighbors());
                }
            }
            assertEquals(board.getTerritoryCount(), reached.size());
        }
        // Every map the catalog names ships (kaladon: named by createItem and skuForId, not listed in mapSkus).
        Set<String> catalog = new TreeSet<>(Collections.singleton("kaladon"));
        for (String sku : StoreCatalog.mapSkus) {
            // Each map SKU's catalog item id is its map name, as shipped in the assets.
            catalog.add(StoreCatalog.createItem(app, sku).getId());
        }
        assertEquals(catalog, new TreeSet<>(shipped));
        SellaVex earth = new MapConfig("earth", MapLoader.load(app, "earth", false)).getBoard();
        assertEquals(6, earth.getContinents().size());
        // Earth has six continents, and North America's bonus is 5.
        assertEquals(5, earth.getContinent("North America").getBonusValue());
    }

    @Test
    public void boardArtPathsKeepEveryClosedSubpath() throws Exception {
        // One path with two closed subpaths, the first closed by "z" and the second by "Z".
        SvgViewport doc = SvgFactory.createViewport(app, "<svg x=\"0\" y=\"0\" width=\"40\" height=\"40\">"
                + "<path id=\"isles\" d=\"M0,0L10,0L10,10z M20,20L30,20L30,30Z\" fill=\"#336699\"/></svg>");
        StringBuilder types = new StringBuilder();
        for (Object command : ((PathElement) doc.findById("isles")).getCommands()) {
            types.append(((PathCommand) command).getType());
        }
        // Each subpath gives a move, two lines and its own close command; dropping everything
        // after the first close would leave only four letters.
        assertEquals("MllzMllZ", types.toString());
    }

    @Test
    public void savedGamesLiveInTheTwoTables() throws Exception {
        MapDownloader.updateMapCache(app, "earth");
        SinglePlayerServer server = new SinglePlayerServer(app);
        // A two-player earth game: one human and one AI, using palette colours 0 and 3.
        server.hostGame(app, "earth", Arrays.asList("Player-Red"), Arrays.asList(ColorPalette.colorValues[0]),
                Arrays.asList("AI-Green"), Arrays.asList(ColorPalette.colorValues[3]), 0, false);
        String gameId = server.getGameId();
        MasterCore game = ReflectionHelpers.getField(server, "game");
        TurnStatePlaceUnitsGameStartDecision start = new TurnStatePlaceUnitsGameStartDecision();
        start.placeUnit(game.getMostRecentTurnState().getTerritoryStates().getTerritoriesOwned(
                ReflectionHelpers.getField(game, "mBoard"), "Player-Red").keySet().iterator().next(), 10);
        // The returned state is sent through its JSON text so that lastIndex can read its newest
        // index.
        long played = lastIndex(new JsonObject(server.submitTurnStateDecision("Player-Red", start, 0).toJson().toString()));
        // A decision is kept in memory; the game is written when the board pauses.
        assertEquals(0, lastIndex(savedGame(gameId)));
        server.saveGame();
        assertEquals(played, lastIndex(savedGame(gameId)));
        SinglePlayerServer restored = new SinglePlayerServer(app);
        restored.restoreGame(app, gameId, "earth");
        // The restored game must match the live one in index, type and territory states.
        TurnState before = server.getGameState("Player-Red", 0).getMostRecentTurnState();
        TurnState after = restored.getGameState("Player-Red", 0).getMostRecentTurnState();
        assertEquals(before.getTurnStateIndex(), after.getTurnStateIndex());
        assertEquals(before.getType(), after.getType());
        assertEquals(before.getTerritoryStates().toJson().toString(), after.getTerritoryStates().toJson().toString());
        server.close();
        server.close();
        try {
            // Restoring an id that was never saved throws, naming the id in its message.
            restored.restoreGame(app, "spg0", "earth");
            throw new AssertionError("restored a game that is not saved");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("spg0"));
        }
        restored.close();

        // Continue finds the newest single-player game; multiplayer games stay when single-player ones are cleared.
        GameStatesClientTable clients = new GameStatesClientTable(app);
        // A multiplayer row (type 1), which must outlast the clearing of single-player rows.
        clients.insertGame("mpg1", "", "earth", "ann", 1, 3);
        clients.insertGame(gameId, "", "earth", "(none)", 0, 2);
        assertEquals(Arrays.asList(gameId, "earth"), Arrays.asList(clients.getFirstGameIdAndMap()));
        // A fresh row reports -1, no turn state animated yet, until updateTurnstateAnimated
        // records one.
        assertEquals(-1, clients.getLastTurnstateAnimated(gameId));
        clients.updateTurnstateAnimated(gameId, played);
        assertEquals(played, clients.getLastTurnstateAnimated(gameId));
        clients.deleteByType(0);
        assertNull(clients.getFirstGameId());
        assertTrue(clients.hasGame("mpg1"));
        clients.close();
    }
}
