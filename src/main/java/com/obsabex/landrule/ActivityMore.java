/*
 * Secondary menu screen whose buttons open the instructions in a web view, the local stats, the
 * game replays and the about screen. The listeners are wired once in onCreate, after the layout is
 * inflated.
 */
package com.obsabex.landrule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActivityMore extends ActivityBase {

    private void initButtons() {
        setTitle(getString(R.string.more));

        final Button btnInstructions = (Button)findViewById(R.id.activity_more_btnInstructions);
        btnInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The web view gets its title and URL through intent extras.
                Intent in = new Intent(ActivityMore.this, ActivityWebView.class);
                in.putExtra("com.obsabex.landrule.ActivityMultiplayerInfo.INTENT_EXTRA_TITLE", getString(R.string.activity_about_btn_instructions));
                in.putExtra("com.obsabex.landrule.ActivityMultiplayerInfo.INTENT_EXTRA_URL", "https://www.strategy-app.example/info/instructions/");
                startActivity(in);

                // The instructions tap is recorded as an analytics event with no label and a value
                // of 0.
                trackEvent("activityAbout", "btnInstructions", null, 0);
            }
        });

        Button btnStats = (Button)findViewById(R.id.activity_more_btnStats);
        btnStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityMore.this, ActivityStatsLocal.class));
            }
        });

        Button btnReplays = (Button)findViewById(R.id.activity_more_btnGameReplays);
        btnReplays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityMore.this, ActivityGameReplays.class));
            }
        });

        Button btnAbout = (Button)findViewById(R.id.activity_more_btnAbout);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityMore.this, ActivityAbout.class));
            }
        });

    }

    @Override public void onCreate(Bundle bundle){
        super.onCreate(bundle);

        setContentView(R.layout.activity_more);
        // Must come after setContentView, otherwise findViewById returns null for these buttons.
        initButtons();
    }
}
