/*
 * Builds one scrolling list out of a MergeAdapter. The first section is a header row and a
 * GameStatsAdapter filled from the GameState parsed from the intent extra. If the map's board JSON
 * can be read, a second header and a ContinentAdapter follow. When the extra is missing or fails
 * to parse, the activity closes before any list is filled. When only the map part fails, just that
 * section is dropped and the players' stats still show.
 */
package com.obsabex.landrule;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.TextView;

import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.SellaVex;

import java.io.File;
import java.util.ArrayList;

import adapters.ContinentAdapter;
import adapters.GameStatsAdapter;
import app.core.StorageDirs;
import app.map.AppUtils;
import app.map.Logger;
import json.JsonObject;
import merge.MergeAdapter;

/**
 * In-game statistics: the players' stats of the game state handed over in the extras, followed by
 * the continents of its map (read from the map's cached JSON).
 */
public class ActivityStatsGame extends ActivityBase {

    /**
     * Extra key under which callers pass the GameState as JSON text. onCreate parses it with new
     * GameState(new JsonObject(...)).
     */
    public static final String INTENT_EXTRA_GAME_STATE_AS_JSON_STRING = "com.obsabex.landrule.ActivityStatsGameINTENT_EXTRA_GAME_STATE_AS_JSON_STRING";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_game);
        setTitle(getString(R.string.activity_stats_game_title));

        String gameJson = getIntent().getStringExtra(INTENT_EXTRA_GAME_STATE_AS_JSON_STRING);
        // TextUtils.isEmpty is true for null too, so a missing extra and an empty one both end the
        // activity here.
        if (TextUtils.isEmpty(gameJson)) {
            Logger.warn("ActivityStatsGame", "ActivityStatsGame requires a GameState object as json string in activity extras.");
            // The return is needed because finish does not stop onCreate. The layout is already
            // set, but nothing in it has been filled.
            finish();
            return;
        }

        GameState gameState;
        try {
            // Any exception from parsing is caught, not only JsonException, and it ends the
            // activity the same way.
            gameState = new GameState(new JsonObject(gameJson));
        } catch (Exception err) {
            Logger.error("ActivityStatsGame", "Error parsing passed GameState extra.", err);
            finish();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        MergeAdapter listAdapter = new MergeAdapter();

        // Inflated with a null parent because the row is handed to the MergeAdapter, not attached
        // here. The cast works because the root of simple_list_item_1 is a TextView.
        TextView statsHeader = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
        statsHeader.setText(getString(R.string.activity_stats_game_header_players));
        listAdapter.addView(statsHeader);
        GameStatsAdapter statsAdapter = new GameStatsAdapter(this);
        statsAdapter.updateData(gameState);
        listAdapter.addAdapter(statsAdapter);

        // The continents come from the board JSON that MapDownloader wrote next to the map's SVG.
        try {
            // The board file is <map dir>/<mapName>.json, where the directory comes from
            // StorageDirs.getMapFile for the same name. For example, map "europe" reads
            // europe.json inside its map directory.
            File boardFile = new File(StorageDirs.getInstance().getMapFile(gameState.getMapName()), gameState.getMapName() + ".json");
            SellaVex board = new SellaVex(new JsonObject(AppUtils.readFile(boardFile.getAbsolutePath())));

            // The map header is only added after the board has parsed, so a failed read leaves
            // neither the header nor the continents.
            TextView mapHeader = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
            mapHeader.setText(getString(R.string.activity_stats_game_header_map, gameState.getMapName()));
            listAdapter.addView(mapHeader);
            ContinentAdapter continentAdapter = new ContinentAdapter(this);
            // The continents map's values are copied into a raw ArrayList in the map's iteration
            // order, together with the board's colours.
            continentAdapter.setData(new ArrayList(board.getContinents().values()), board.getContinentColors());
            listAdapter.addAdapter(continentAdapter);
        } catch (Exception err) {
            // The error is logged and swallowed, so the list still shows the players' section.
            Logger.error("ActivityStatsGame", "Error reading the map's continents.", err);
        }

        ListView listView = (ListView) findViewById(R.id.activity_stats_game_listview);
        // The adapter is set last, once both sections are in, so the list sees the full merged
        // content at once.
        listView.setAdapter(listAdapter);
    }
}
