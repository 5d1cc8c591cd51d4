package com.obsabex.landrule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;

import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import json.JsonException;
import app.map.ErrorToast;
import app.map.Logger;
import app.multiplayer.ReplayFile;
import app.sellavex.Viewport;

/**
 * Plays a recorded game (ReplayFile) back on the board in replay mode: the turn states are read
 * from the replay file instead of a game server, the board is watched as a spectator and no move
 * is sent. The board's game key is the replay's own ("replay-" + game id), so watching never
 * moves the played game's saved turn index.
 */
public class ActivityGameReplayBoard extends GameBoardActivity {

    public static final String EXTRA_REPLAY_GAME_ID = "com.obsabex.landrule.ActivityGameReplayBoard.EXTRA_REPLAY_GAME_ID";

    private boolean loading;

    public static Intent createIntent(Context context, ReplayFile.ReplayEntry entry) {
        Intent intent = new Intent(context, ActivityGameReplayBoard.class);
        intent.putExtra(EXTRA_REPLAY_GAME_ID, entry.getGameId());
        intent.putExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_KEY", "replay-" + entry.getGameId());
        intent.putExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_MAP_NAME", entry.getMapName());
        return intent;
    }

    @Override protected void onStateUpdated() {
        setProgressVisible(isLoading() || loading);
    }

    // No player: the board shows every side as a spectator would.
    @Override protected String getBoardStyle() { return "(none)"; }

    @Override public boolean usesFullscreenMap() { return true; }

    @Override protected void onMapControllerCreated() {
        new ReplayTask().execute(getIntent().getStringExtra(EXTRA_REPLAY_GAME_ID));
    }

    @Override public void submitDecision(String gameId, TurnStateDecision decision, long turnIndex) {
        // A replay takes no moves.
    }

    @Override public void saveLastTurnIndex(String gameId, long turnIndex) {
    }

    @Override public void abortGame() {
        // Start Stats activity.
        try {
            Intent intent = new Intent(this, ActivityStatsGame.class);
            intent.putExtra("com.obsabex.landrule.ActivityStatsGameINTENT_EXTRA_GAME_STATE_AS_JSON_STRING", getMapController().toGameJson().toString());
            intent.putExtra("com.obsabex.landrule.ActivityStatsGameINTENT_EXTRA_TURNSTATE_INDEX_LAST_ANIMATED", getMapController().getSavedTurnIndex());
            startActivity(intent);
        } catch (JsonException err) {
            Logger.error("ActivityGameReplayBoard", "Error starting info.", err);
        }
    }

    @Override public void drawOverlay(Canvas canvas, Viewport viewport) {
    }

    /** Reads every turn state of the replay, then hands them to the board at once. */
    private class ReplayTask extends AsyncTask<String, Void, GameState> {
        private Exception error;

        @Override protected void onPreExecute() {
            loading = true;
            onStateUpdated();
        }

        @Override protected GameState doInBackground(String... gameId) {
            try {
                return ReplayFile.readReplay(gameId[0], Integer.MAX_VALUE, 0).getState();
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override protected void onPostExecute(GameState gameState) {
            loading = false;
            // The board may have been closed while the replay was read.
            if (getMapController() == null) {
                return;
            }
            if (gameState != null && !gameState.getTurnStates().isEmpty()) {
                getMapController().setGameState(gameState);
            } else {
                Logger.error("ActivityGameReplayBoard", "Error reading game replay.", error);
                ErrorToast.showError(ActivityGameReplayBoard.this, error);
            }
            onStateUpdated();
        }
    }
}
