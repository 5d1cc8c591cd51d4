/*
 * Wraps one ActivityGameBoardSinglePlayer built through Robolectric and gives tests a player's
 * actions on it. The constructor waits for a game state, then takes the map view from its
 * placeholder and the controller's private mapConfig by reflection. Every action, a tap on a
 * territory or a press on a control-strip button, ends in settle, which keeps drawing frames until
 * the board is idle. Queries rebuild a GameState from the controller's JSON on each call, so they
 * see the newest turn state.
 */
package com.obsabex.landrule;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.turnstate.TurnState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.map2.MapConfig;
import app.sellavex.ZoomableView;

/**
 * Test helper: drives a single-player board as a player does. Draws frames (the animations advance
 * only while the map view draws), taps territories on the map and the control strip's buttons.
 */
final class SinglePlayerBoard {
    /**
     * The five control-strip buttons in order; buttons() lists them in this order, so its index 0
     * is the first visible enabled one of these.
     */
    private static final int[] BUTTONS = {R.id.activity_game_board_control_strip_btn_0, R.id.activity_game_board_control_strip_btn_1,
            R.id.activity_game_board_control_strip_btn_2, R.id.activity_game_board_control_strip_btn_3, R.id.activity_game_board_control_strip_btn_4};

    private final ActivityController<ActivityGameBoardSinglePlayer> controller;
    final ActivityGameBoardSinglePlayer activity;
    /**
     * First child of the map placeholder; touch events go to it and frames are drawn from it.
     */
    private ZoomableView view;
    /**
     * Read by reflection from the controller's mapConfig field; it supplies the board and the
     * territories' click rectangles.
     */
    private MapConfig config;

    /** Opens the board the intent names and waits for its first game state. */
    SinglePlayerBoard(Intent intent) {
        controller = Robolectric.buildActivity(ActivityGameBoardSinglePlayer.class, intent).setup();
        activity = controller.get();
        // Both checks are needed: the controller may exist before any game state has arrived.
        TestServer.waitFor(() -> activity.getMapController() != null && activity.getMapController().hasGameState());
        view = (ZoomableView) ((ViewGroup) activity.findViewById(R.id.activity_game_board_map_placeholder)).getChildAt(0);
        config = ReflectionHelpers.getField(activity.getMapController(), "mapConfig");
        settle();
    }

    SellaVex board() {
        return config.getBoard();
    }

    /** The player the board is shown to. */
    String viewer() {
        return activity.getBoardStyle();
    }

    /** The newest turn state the board holds. */
    TurnState now() {
        return state().getMostRecentTurnState();
    }

    private GameState state() {
        try {
            // Parses the controller's JSON afresh on every call; a parse failure is rethrown
            // unchecked so callers need no throws clause.
            return new GameState(activity.getMapController().toGameJson());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.activity_game_board_control_strip_message)).getText().toString();
    }

    /** Frames drawn by the last settle, and the most turn states that waited to be shown meanwhile. */
    int frames;
    int queued;

    /** Draws frames until no decision is under way, no animation plays and no turn state is queued. */
    void settle() {
        // A 30 s deadline on the wall clock, as frame() sleeps in real time.
        long end = System.currentTimeMillis() + 30000;
        frames = 0;
        queued = 0;
        // Loops while the board's private loading flag is set, an animation plays or more than one
        // turn state is held; a single held state means the board shows the newest.
        while ((Boolean) ReflectionHelpers.getField(activity, "loading") || activity.getMapController().isAnimating() || state().getTurnStates().size() > 1) {
            assertTrue("board still busy after 30 s", System.currentTimeMillis() < end);
            // Keeps the highest count seen, so a test can weigh frames against states: 5 states
            // queued at once must take more than 10 frames to pass the check in SinglePlayerTest.
            queued = Math.max(queued, state().getTurnStates().size());
            frame();
            frames++;
        }
        // One more frame once idle, so the final state is drawn as well.
        frame();
    }

    private void frame() {
        // Skipped until layout has given the view a width, since createBitmap throws on a zero
        // size.
        if (view.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
            view.draw(new Canvas(bitmap));
            // A new bitmap is made for every frame and released right after drawing.
            bitmap.recycle();
        }
        TestServer.waitFor(() -> true);
        try {
            // The animations run on the wall clock.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Leaves the board as Back does (the game is saved on pause). */
    void close() {
        activity.finish();
        // Runs pause, stop and destroy in order, so the activity gets the lifecycle callbacks it
        // would get on leaving.
        controller.pause().stop().destroy();
    }

    /** Taps the middle of a territory on the map, then waits for what it sets off. */
    void tap(String territory) {
        // The centre of the territory's click rectangle in map coordinates, turned into screen
        // coordinates by the view, so the tap hits it at any zoom; an unknown name makes get
        // return null and getBounds throw.
        RectF r = config.getClickRects().get(territory).getBounds();
        ZoomableView.PointPair p = new ZoomableView.PointPair();
        view.toScreen(r.centerX(), r.centerY(), p);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 20 ms apart in event time, with no move between them.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.pt1.x, p.pt1.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, p.pt1.x, p.pt1.y, 0));
        settle();
    }

    /** The visible control-strip buttons that can be pressed, by their text. */
    List<String> buttons() {
        List<String> texts = new ArrayList<>();
        for (int id : BUTTONS) {
            TextView b = (TextView) activity.findViewById(id);
            if (b.getVisibility() == View.VISIBLE && b.isEnabled()) {
                texts.add(b.getText().toString());
            }
        }
        return texts;
    }

    /** Presses the control-strip button showing the text, then waits for the answer. */
    void press(String text) {
        for (int id : BUTTONS) {
            TextView b = (TextView) activity.findViewById(id);
            // Matches text ignoring case, so press("done") finds a button reading Done; hidden or
            // disabled buttons never match.
            if (b.getVisibility() == View.VISIBLE && b.isEnabled() && b.getText().toString().equalsIgnoreCase(text)) {
                b.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no button " + text + " in " + buttons());
    }

    /** The viewer's territories (mine true) or the others'. */
    List<String> territories(boolean mine) {
        List<String> list = new ArrayList<>();
        TurnState ts = now();
        for (String t : board().getTerritoriesAlpha()) {
            // Comparing the ownership test with mine puts every territory into exactly one of the
            // two lists.
            if (viewer().equals(ts.getOwner(board(), t)) == mine) {
                list.add(t);
            }
        }
        return list;
    }

    /** The viewer's territory with the most units among those next to another player's. */
    String strongestFront() {
        String best = null;
        for (String t : territories(true)) {
            // Only territories with an enemy neighbour count; on equal units the earlier one in
            // getTerritoriesAlpha order stays, and with no front at all the answer is null.
            if (weakestNeighbour(t) != null && (best == null || units(t) > units(best))) {
                best = t;
            }
        }
        return best;
    }

    /** The other players' territory next to the given one with the fewest units. */
    String weakestNeighbour(String territory) {
        String weakest = null;
        for (String n : board().getTerritory(territory).getNeighbors()) {
            // Skips the viewer's own neighbours; ties keep the first found, and null comes back
            // when every neighbour is the viewer's.
            if (!viewer().equals(now().getOwner(board(), n)) && (weakest == null || units(n) < units(weakest))) {
                weakest = n;
            }
        }
        return weakest;
    }

    int units(String territory) {
        return now().getNumUnitsAtTerritory(board(), territory);
    }
}
