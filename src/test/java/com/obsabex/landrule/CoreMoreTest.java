/*
 * Robolectric tests of the More menu and the game log screen. Most tests reach a screen the way a
 * user does, building the main menu, clicking through with CoreScreens and reading the resulting
 * views. Some arrange state first by writing game rows, replay files or preferences directly.
 * Background work is completed before checking: started services are run with
 * CoreScreens.runStartedService, and TestServer.waitFor polls until asynchronously loaded state is
 * present.
 */
package com.obsabex.landrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsabex.landrule.services.ServiceDeleteGameReplays;
import com.obsabex.landrule.services.ServiceUpdateLocalStats;
import com.obsabex.landrulemodel.game.MasterCore;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.core.StorageDirs;
import app.db.chat.GameStateTable;
import app.map.MapDownloader;
import app.multiplayer.ReplayFile;

/** The More menu's jobs (instructions, local stats, game replays, about) and the game log screen. */
@RunWith(RobolectricTestRunner.class)
public class CoreMoreTest {
    /**
     * Extra name under which the board's intent carries the game's key; the tests read it from
     * intents the new-game screen starts.
     */
    private static final String GAME_KEY = "com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_KEY";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every call builds a fresh main menu and follows its More button, so each caller gets a new
     * ActivityMore.
     */
    private static ActivityMore more() {
        return CoreScreens.click(Robolectric.buildActivity(ActivityMain.class).setup().get(), R.id.activity_main_btnMore, ActivityMore.class);
    }

    /**
     * Both events are sent because an activity's Back handling completes on the key-up that
     * follows a tracked key-down.
     */
    private static void pressBack(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void instructionsPageLoadsItsUrl() {
        ActivityWebView page = CoreScreens.click(more(), R.id.activity_more_btnInstructions, ActivityWebView.class);
        WebView web = (WebView) page.findViewById(R.id.activity_multiplayer_info_webview);
        assertEquals("https://www.strategy-app.example/info/instructions/", shadowOf(web).getLastLoadedUrl());
        assertEquals(page.getString(R.string.activity_about_btn_instructions), page.getTitle().toString());

        // A link opens in the same view; Back returns to the page before it, then leaves the screen.
        String link = "https://www.strategy-app.example/info/cards/";
        // The page's WebViewClient is called directly, as it would be for a tapped link, and the
        // same view is expected to load it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // (Robolectric's WebView keeps no history of its own: the two pages are entered as a WebView records them.)
        shadowOf(web).pushEntryToHistory("https://www.strategy-app.example/info/instructions/");
        shadowOf(web).pushEntryToHistory(link);
        pressBack(page);
        // With two history entries, the first Back goes back one page and leaves the screen open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        pressBack(page);
        // The second Back finds nothing to go back to: goBack is not called again and the activity
        // finishes instead.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(page.isFinishing());

        // Without a URL there is nothing to show.
        assertTrue(Robolectric.buildActivity(ActivityWebView.class, new Intent(app, ActivityWebView.class)).setup().get().isFinishing());
    }

    @Test
    public void aWonGameRaisesTheLocalStats() throws Exception {
        // A fresh install lists each installed map under its name before any game is played.
        assertEquals(installedMapNames(), localStatsMapNames());

        Intent board = CoreScreens.startNewGame();
        // The new game also starts the local stats service. Running it here consumes that start,
        // so the later run picks up the start that follows the game's end.
        CoreScreens.runStartedService(ServiceUpdateLocalStats.class);

        // The saved game ends with a win of its one player.
        String key = board.getStringExtra(GAME_KEY);
        GameStateTable table = new GameStateTable(app);
        // The row's column at index 2 is read as the saved game's JSON and restored against the
        // earth board.
        Cursor cursor = table.query(key);
        cursor.moveToFirst();
        MasterCore game = new MasterCore();
        game.restore(cursor.getString(2), Launcher.loadBoard("earth"));
        cursor.close();
        // Forcing the game over leaves a TurnStateGameOver as the latest state; the loop then
        // names as victor each user whose getAi is false, which here is the single human player.
        game.forceGameOverOnOnlyPublicAisLeft();
        for (Map.Entry<String, UserState> user : game.getMostRecentTurnState().getUserStates().entrySet()) {
            if (!user.getValue().getAi()) {
                ((TurnStateGameOver) game.getMostRecentTurnState()).setVictors(Collections.singletonList(user.getKey()));
            }
        }
        // Writing the ended game back means the board opens on a finished game and reacts to it.
        table.update(key, game.toJson().toString());
        table.close();
        CoreScreens.openBoard(ActivityGameBoardSinglePlayer.class, board);
        // Opening the ended game starts a service asynchronously, so the test waits until one has
        // been started before running it.
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        CoreScreens.runStartedService(ServiceUpdateLocalStats.class);

        ActivityStatsLocal stats = CoreScreens.click(more(), R.id.activity_more_btnStats, ActivityStatsLocal.class);
        assertEquals("Games played: 1, games won: 1", ((TextView) stats.findViewById(R.id.activity_stats_local_tvTotals)).getText().toString());
        ListView maps = (ListView) stats.findViewById(R.id.activity_stats_local_list);
        int wins = 0;
        for (int i = 0; i < maps.getAdapter().getCount(); i++) {
            // The one win can sit in any map's row, so numWins is summed over all rows instead of
            // being read from one.
            wins += Integer.parseInt(((TextView) maps.getAdapter().getView(i, null, maps).findViewById(R.id.numWins)).getText().toString());
        }
        assertEquals(1, wins);
        // Playing a game must not add, drop or duplicate any map row in the stats list.
        assertEquals(installedMapNames(), localStatsMapNames());
    }

    private List<String> installedMapNames() {
        List<String> names = new ArrayList<>();
        for (Object id : MapDownloader.listCachedMaps(app)) {
            // Each cached map id is cast to String and has its underscores turned into spaces,
            // matching how names appear in the stats list; for example, "a_b" becomes "a b".
            names.add(((String) id).replace('_', ' '));
        }
        Collections.sort(names);
        return names;
    }

    private List<String> localStatsMapNames() {
        ActivityStatsLocal stats = CoreScreens.click(more(), R.id.activity_more_btnStats, ActivityStatsLocal.class);
        ListView maps = (ListView) stats.findViewById(R.id.activity_stats_local_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < maps.getAdapter().getCount(); i++) {
            names.add(((TextView) maps.getAdapter().getView(i, null, maps).findViewById(R.id.mapName)).getText().toString());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void aRecordedGameIsListedAndPlaysBack() throws Exception {
        ActivityController<ActivitySettings> settings = CoreScreens.settings();
        // Recording is switched on by clicking the preference's row. Pausing the screen, as
        // leaving it would, lets the change apply before the game starts.
        CoreScreens.clickPreference(settings.get(), "record_game_replays");
        settings.pause();
        Intent board = CoreScreens.startNewGame();
        // Opening the new game's board and finishing it is what leaves a replay on disk.
        CoreScreens.openBoard(ActivityGameBoardSinglePlayer.class, board).get().finish();

        ActivityGameReplays replays = CoreScreens.click(more(), R.id.activity_more_btnGameReplays, ActivityGameReplays.class);
        // Runs work posted to the main thread so the replay list has its entries before it is
        // read.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) replays.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        ReplayFile.ReplayEntry entry = (ReplayFile.ReplayEntry) list.getAdapter().getItem(0);
        assertEquals(board.getStringExtra(GAME_KEY), entry.getGameId());
        // Clicking the first row with its own view opens the replay board for that entry.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        ActivityGameReplayBoard replay = CoreScreens.follow(replays, ActivityGameReplayBoard.class);
        TestServer.waitFor(() -> replay.getMapController() != null && replay.getMapController().hasGameState());
        // The replay board's game JSON must name the same game id as the listed entry.
        assertEquals(entry.getGameId(), replay.getMapController().toGameJson().optString("game-id"));
    }

    @Test
    public void unlockedReplaysAreDeletedOnStartWhenRecordingIsOff() throws Exception {
        GameState game = new GameState("spg1", "Game 1", "earth");
        // A game-over turn state is added before the game is handed to
        // ReplayFile.appendTurnStates, which produces the one replay file checked below.
        game.getTurnStates().add(new TurnStateGameOver());
        ReplayFile.appendTurnStates(game);
        File dir = StorageDirs.getInstance().getReplaysDir();

        // Recording on: a small replay stays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("record_game_replays", true).commit();
        // Building the main menu starts ServiceDeleteGameReplays, which is then run to completion
        // before the directory is counted.
        Robolectric.buildActivity(ActivityMain.class).setup();
        CoreScreens.runStartedService(ServiceDeleteGameReplays.class);
        assertEquals(1, dir.list().length);

        // Recording off: it is deleted, unless it is locked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("record_game_replays", false).commit();
        // After setEnabled(..., true) the file survives a deletion run with recording off; after
        // setEnabled(..., false) it is removed.
        ReplayFile.setEnabled(new ReplayFile.ReplayEntry(dir.listFiles()[0]), true);
        Robolectric.buildActivity(ActivityMain.class).setup();
        CoreScreens.runStartedService(ServiceDeleteGameReplays.class);
        assertEquals(1, dir.list().length);
        ReplayFile.setEnabled(new ReplayFile.ReplayEntry(dir.listFiles()[0]), false);
        Robolectric.buildActivity(ActivityMain.class).setup();
        CoreScreens.runStartedService(ServiceDeleteGameReplays.class);
        // The deletion may remove the directory itself, so either no directory or an empty one
        // passes.
        assertFalse(dir.exists() && dir.list().length > 0);
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() {
        ActivityAbout about = CoreScreens.click(more(), R.id.activity_more_btnAbout, ActivityAbout.class);
        assertEquals("Landrule", ((TextView) about.findViewById(R.id.activity_about_tvAppName)).getText().toString());
        assertEquals("Version 2024.06.01 (2024060100)", ((TextView) about.findViewById(R.id.activity_about_tvVersion)).getText().toString());
    }

    @Test
    public void gameLogShowsTheStateItIsGiven() throws Exception {
        GameState game = new GameState("spg1", "Game 1", "earth");
        Intent intent = new Intent(app, ActivityLog.class)
                .putExtra("com.obsabex.landrule.ActivityLogINTENT_EXTRA_GAME_STATE_AS_JSON_STRING", game.toJson().toString());
        ActivityLog log = Robolectric.buildActivity(ActivityLog.class, intent).setup().get();
        assertEquals(game.toString(false), ((TextView) log.findViewById(R.id.actvity_log_tvLog)).getText().toString());

        Intent empty = new Intent(app, ActivityLog.class).putExtra("com.obsabex.landrule.ActivityLogINTENT_EXTRA_GAME_STATE_AS_JSON_STRING", "");
        // An empty JSON string makes the log screen finish during setup instead of showing
        // anything.
        assertTrue(Robolectric.buildActivity(ActivityLog.class, empty).setup().get().isFinishing());
    }
}
