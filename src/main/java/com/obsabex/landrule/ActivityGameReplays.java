/*
 * Hosts GameReplaysFragment in a single-pane layout and gives it the launching intent's extras as
 * arguments. The fragment is added only on a fresh start, since after recreation the fragment
 * manager restores it.
 */
package com.obsabex.landrule;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.multiplayer2.GameReplaysFragment;

public class ActivityGameReplays extends ActivityCallbacks{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_single_pane);

        if (savedInstanceState == null){
            Fragment fragment = new GameReplaysFragment();
            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.fragement_pane0, fragment);
            trans.commit();
        }
    }
}
