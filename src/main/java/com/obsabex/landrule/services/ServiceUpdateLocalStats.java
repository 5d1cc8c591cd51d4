/*
 * Both launch methods queue an intent that carries an action. onHandleIntent loads the stats,
 * applies the one change that action names, and saves. IntentService takes queued intents in
 * arrival order. So a start followed by a win is applied in that order, each one on top of the
 * file the previous one saved.
 */
package com.obsabex.landrule.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.map.Logger;
import app.multiplayer.GameStats2;

/**
 * Records local (single-player) statistics in GameStats2 off the main thread: a game started on
 * a map, or a win of the game last started. The work runs one intent at a time, so the stats
 * file is read and written by one writer.
 */
public class ServiceUpdateLocalStats extends IntentService {
    private static final String TAG = ServiceUpdateLocalStats.class.getSimpleName();
    /**
     * These action strings tell onHandleIntent which change to make. An intent with any other
     * action is loaded and saved without change.
     */
    private static final String ACTION_INCREMENT_GAME_STARTED = "com.obsabex.landrule.services.ServiceUpdateLocalStats.ACTION_INCREMENT_GAME_STARTED";
    private static final String ACTION_INCREMENT_WIN = "com.obsabex.landrule.services.ServiceUpdateLocalStats.ACTION_INCREMENT_WIN";
    private static final String EXTRA_MAP_NAME = "com.obsabex.landrule.services.ServiceUpdateLocalStats.EXTRA_MAP_NAME";
    private static final String EXTRA_AI_DIFFICULTY = "com.obsabex.landrule.services.ServiceUpdateLocalStats.EXTRA_AI_DIFFICULTY";
    private static final String EXTRA_NUM_PLAYERS = "com.obsabex.landrule.services.ServiceUpdateLocalStats.EXTRA_NUM_PLAYERS";

    public ServiceUpdateLocalStats() {
        super("ServiceUpdateLocalStats");
    }

    /**
     * aiDifficulty and numPlayers are passed to GameStats2.startGame unchanged; their meaning and
     * ranges are defined there.
     */
    public static void launchServiceIncrementGameStarted(Context context, String mapName, int aiDifficulty, int numPlayers) {
        Intent intent = new Intent(context, ServiceUpdateLocalStats.class);
        intent.setAction(ACTION_INCREMENT_GAME_STARTED);
        intent.putExtra(EXTRA_MAP_NAME, mapName);
        intent.putExtra(EXTRA_AI_DIFFICULTY, aiDifficulty);
        intent.putExtra(EXTRA_NUM_PLAYERS, numPlayers);
        context.startService(intent);
    }

    public static void launchServiceIncrementWin(Context context) {
        Intent intent = new Intent(context, ServiceUpdateLocalStats.class);
        intent.setAction(ACTION_INCREMENT_WIN);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            GameStats2 stats = new GameStats2();
            // Loading comes before every change, so each update builds on the saved state rather
            // than on an empty object.
            stats.load(this);
            if (ACTION_INCREMENT_GAME_STARTED.equals(intent.getAction())) {
                stats.startGame(intent.getStringExtra(EXTRA_MAP_NAME),
                        intent.getIntExtra(EXTRA_AI_DIFFICULTY, 0),
                        intent.getIntExtra(EXTRA_NUM_PLAYERS, 0));
            } else if (ACTION_INCREMENT_WIN.equals(intent.getAction())) {
                stats.recordWin();
            }
            // Saved even when the action matched nothing, which rewrites the same data.
            stats.save();
        } catch (Exception e) {
            // An error in load or in the change means save is never reached, so nothing is written
            // for this intent.
            Logger.error(TAG, "Error updating local stats.", e);
        }
    }
}
