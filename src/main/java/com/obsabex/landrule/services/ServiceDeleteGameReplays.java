/*
 * Callers use startService, which reads the preference at call time and carries it in the intent.
 * The worker thread therefore follows the setting as it was at that moment, not later changes. The
 * size cap applies only when recording is on.
 */
package com.obsabex.landrule.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.map.Logger;
import app.multiplayer.ReplayFile;

/**
 * Housekeeping of the game replays, started once per start of the main screen: with replay
 * recording off the unlocked replays are deleted, with it on they are trimmed, oldest first, to
 * MAX_REPLAYS_SIZE. Locked (enabled) replays are kept either way.
 */
public class ServiceDeleteGameReplays extends IntentService {
    private static final String TAG = ServiceDeleteGameReplays.class.getSimpleName();
    private static final String EXTRA_RECORD_GAME_REPLAYS = "com.obsabex.landrule.services.ServiceDeleteGameReplays.EXTRA_RECORD_GAME_REPLAYS";
    /**
     * 10 MiB: 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    private static final long MAX_REPLAYS_SIZE = 10L * 1024L * 1024L;

    public ServiceDeleteGameReplays() {
        super("ServiceDeleteGameReplays");
    }

    public static void startService(Context context, SharedPreferences preferences) {
        Intent intent = new Intent(context, ServiceDeleteGameReplays.class);
        // A missing preference counts as recording off, which leads to clearAll.
        intent.putExtra(EXTRA_RECORD_GAME_REPLAYS, preferences.getBoolean("record_game_replays", false));
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A missing extra also reads as false, so an intent built without startService clears
            // the replays.
            if (intent.getBooleanExtra(EXTRA_RECORD_GAME_REPLAYS, false)) {
                ReplayFile.trimToSize(MAX_REPLAYS_SIZE);
            } else {
                ReplayFile.clearAll();
            }
        } catch (Exception e) {
            // Errors are only logged. Nothing is retried within this run.
            Logger.error(TAG, "Error deleting game replays.", e);
        }
    }
}
