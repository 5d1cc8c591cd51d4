/*
 * Loads the stats once in onCreate and shows a totals line above a per-map list. The list's
 * adapter reads the same GameStats2 object, so both parts always agree.
 */
package com.obsabex.landrule;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import adapters.LocalMapStatsAdapter;
import app.map.Logger;
import app.multiplayer.GameStats2;

/**
 * Local statistics: games played and won in total and per map, as kept by GameStats2.
 */
public class ActivityStatsLocal extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_local);
        setTitle(getString(R.string.activity_stats_local_title));

        GameStats2 gameStats = new GameStats2();
        // A failed load is not fatal. The totals and the list then come from the GameStats2 as it
        // stands without loaded data.
        try {
            gameStats.load(this);
        } catch (Exception e) {
            Logger.error("ActivityStatsLocal", "Error loading local stats.", e);
        }

        TextView totals = (TextView) findViewById(R.id.activity_stats_local_tvTotals);
        totals.setText(getString(R.string.activity_stats_local_totals, gameStats.getNumGamesPlayed(), gameStats.getNumWins()));

        ListView list = (ListView) findViewById(R.id.activity_stats_local_list);
        // The empty view is shown instead of the list whenever the adapter has no rows.
        list.setEmptyView(findViewById(R.id.activity_stats_local_empty));
        list.setAdapter(new LocalMapStatsAdapter(this, gameStats));
    }
}
