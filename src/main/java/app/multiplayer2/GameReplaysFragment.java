/*
 * loadData runs synchronously on whatever thread scheduleLoad uses. It wraps every file in the
 * replays folder as a ReplayFile.ReplayEntry, orders them and hands them to the ReplayListAdapter
 * made in onActivityCreated. A tap passes the chosen entry to ActivityGameReplayBoard.
 */
package app.multiplayer2;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obsabex.landrule.ActivityGameReplayBoard;

import com.obsabex.landrule.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapters.ReplayListAdapter;
import app.core.StorageDirs;
import app.multiplayer.ReplayFile;

/**
 * Lists the recorded game replays (ReplayFile entries in the replays folder), newest first; a
 * picked replay plays on the replay board.
 */
public class GameReplaysFragment extends LoadableListFragment {

    private ReplayListAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ReplayListAdapter(getActivity());
        scheduleLoad();
    }

    @Override
    protected void loadData() {
        List replays = new ArrayList();
        // listFiles returns null when the folder is missing or can't be read, which is treated
        // like an empty folder. Every file is listed, with no filter by name.
        File[] files = StorageDirs.getInstance().getReplaysDir().listFiles();
        if (files != null) {
            for (File file : files) {
                replays.add(new ReplayFile.ReplayEntry(file));
            }
        }
        ReplayFile.sortByTime(replays);
        // Reversing sortByTime's order puts the newest replay at position 0.
        Collections.reverse(replays);

        adapter.setReplays(replays);
        setListAdapter(adapter);
        // The message shows only for an empty list. The adapter is still set, so the list shows no
        // rows.
        if (replays.isEmpty()) {
            showEmpty(getString(R.string.game_replays_empty));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions match the order built in loadData, so the entry at the tapped row is the one
        // played.
        startActivity(ActivityGameReplayBoard.createIntent(getActivity(), (ReplayFile.ReplayEntry) adapter.getItem(position)));
    }
}
