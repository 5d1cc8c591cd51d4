/*
 * Drives a server-backed board. Every fetch or decision goes through send, which locks the
 * decision controls, enqueues one GameRoomCall with stateCallback and shows the spinner.
 * stateCallback unlocks the controls, applies any returned state, appends it to the replay file
 * when enabled and records ended games in GameHistory. The loading flag is set in send and cleared
 * in onComplete, so at most one call runs at a time.
 */
package com.obsabex.landrule;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import account.Session;
import app.api.ErrorReportingRequest;
import app.download.Request;
import app.download.RequestManager;
import app.map.AppSettings;
import app.map.ErrorToast;
import app.map.Logger;
import app.multiplayer.GameHistory;
import app.multiplayer.ReplayFile;
import app.sellavex.Viewport;
import json.JsonException;

/**
 * Multiplayer game board: fetches the session user's view of the game from the server
 * (/gameroom) and sends each decision to /gameroom/turndecision, showing the state each reply
 * carries. The state is fetched again on every return to the board and from the refresh item.
 */
public class ActivityGameBoardMultiPlayer extends GameBoardActivity {
    private static final String TAG = "ActivityGameBoardMultiPlayer";

    /**
     * True from send until stateCallback.onComplete. Together with the base isLoading, it decides
     * whether the spinner shows.
     */
    private boolean loading;

    /**
     * A single callback object serves every call. That also lets send ask RequestManager whether
     * one is still pending.
     */
    private ErrorReportingRequest stateCallback = new ErrorReportingRequest() {
        @Override
        public void onSuccess(Request request) {
            GameState gameState = ((ActivityMultiplayerGameRoom.GameRoomCall) request).getGameState();
            // The controls come back before the new state sets them.
            enableDecisions();
            if (gameState != null && getMapController() != null) {
                getMapController().setGameState(gameState);
                checkMapAvailability(gameState);

                if (AppSettings.getInstance().isRecordGameReplays()) {
                    ReplayFile.appendTurnStates(gameState);
                }
            }
            GameRoom room = ((ActivityMultiplayerGameRoom.GameRoomCall) request).getGameRoom();
            if (room != null && room.getEnded() > 0) {
                // An ended game goes into the local history that My games shows.
                try {
                    GameHistory history = new GameHistory();
                    history.load();
                    history.addGame(room);
                    history.save();
                } catch (Exception e) {
                    // A history failure is only logged; the new state has already been applied.
                    Logger.error(TAG, "Error saving the game history.", e);
                }
            }
        }

        @Override
        public void onFailure(Request request) {
            // The controls are unlocked on failure too, so the player can act again after the
            // error is shown.
            enableDecisions();
            showError(ActivityGameBoardMultiPlayer.this, request);
        }

        @Override
        public void onComplete() {
            // Runs after either outcome. Clearing the flag before onStateUpdated hides the spinner
            // unless the base class is still loading.
            loading = false;
            onStateUpdated();
        }
    };

    /**
     * setDecisionLocked(true) saves the controls' states and disables them while a call is in
     * flight (ControlStrip.setButtonsLocked); false restores them.
     */
    private void enableDecisions() {
        if (getMapController() != null) {
            getMapController().setDecisionLocked(false);
        }
    }

    /**
     * Only one call is in flight at a time; calls made meanwhile are dropped.
     */
    private void send(int action, String decisionJson, long turnIndex) {
        // Two guards: the local flag and RequestManager's pending check for this callback. A
        // decision sent while a fetch runs is dropped, not queued.
        if (loading || RequestManager.getInstance().hasPending(stateCallback)) {
            return;
        }
        loading = true;
        // The controls are locked before enqueueing, so they cannot produce a second decision
        // while this one is in flight.
        getMapController().setDecisionLocked(true);
        RequestManager.getInstance().enqueue(new ActivityMultiplayerGameRoom.GameRoomCall(action, getGameKey(), null, decisionJson, turnIndex), stateCallback);
        // Shows the spinner now that loading is true.
        onStateUpdated();
    }

    @Override
    public void saveLastTurnIndex(String gameKey, long turnIndex) {
        // Nothing is saved here: the turn index goes to the server with a FETCH and no decision.
        send(ActivityMultiplayerGameRoom.GameRoomCall.FETCH, null, turnIndex);
    }

    @Override
    public void submitDecision(String username, TurnStateDecision decision, long turnIndex) {
        try {
            // If serialisation fails, send is never reached, so nothing is locked or sent and the
            // error appears as a toast.
            send(ActivityMultiplayerGameRoom.GameRoomCall.TURN, decision.toJson().toString(), turnIndex);
        } catch (JsonException e) {
            Logger.error(TAG, "Error serializing decision.", e);
            ErrorToast.showError(this, e);
        }
    }

    @Override
    public void abortGame() {
        // Start Stats activity.
        try {
            Intent intent = new Intent(this, ActivityStatsGame.class);
            // The extras carry the game as JSON text and the map controller's saved turn index.
            intent.putExtra("com.obsabex.landrule.ActivityStatsGameINTENT_EXTRA_GAME_STATE_AS_JSON_STRING", getMapController().toGameJson().toString());
            intent.putExtra("com.obsabex.landrule.ActivityStatsGameINTENT_EXTRA_TURNSTATE_INDEX_LAST_ANIMATED", getMapController().getSavedTurnIndex());
            startActivity(intent);
        } catch (JsonException err) {
            // If the game cannot be serialised, the stats screen is not opened and only a log
            // entry remains.
            Logger.error(TAG, "Error starting info.", err);
        }
    }

    @Override
    public void drawOverlay(Canvas canvas, Viewport viewport) {
    }

    @Override
    protected String getBoardStyle() {
        // The board style is the signed-in username.
        return Session.getInstance().getUsername();
    }

    @Override
    public boolean usesFullscreenMap() {
        return false;
    }

    @Override
    protected void onMapControllerCreated() {
        // Fetches the state from the last turn state shown on this device.
        getMapController().saveTurnIndex();
    }

    @Override
    protected void onStateUpdated() {
        // The spinner stays on while either the base class or a call from send is loading.
        setProgressVisible(isLoading() || loading);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.activity_multiplayer_game_board_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller may not exist yet on the first resume; onMapControllerCreated covers that
        // case.
        if (getMapController() != null) {
            getMapController().saveTurnIndex();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manual refresh, ignored until the map controller exists.
        if (item.getItemId() == R.id.menu_refresh && getMapController() != null) {
            getMapController().saveTurnIndex();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
