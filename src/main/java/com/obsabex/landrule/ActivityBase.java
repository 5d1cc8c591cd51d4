/*
 * Shared base for the app's activities. The action bar home button leads back to ActivityMain,
 * progress visibility goes to the inherited progress controller, and every setContentView call
 * also runs ActivityHooks.onExit once the layout is set.
 */
package com.obsabex.landrule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.map.ActivityHooks;
import app.map.Logger;

import base.BaseActivity;

/// Base class for all landrule activities.
public abstract class ActivityBase extends BaseActivity {

    /**
     * Starts ActivityMain with FLAG_ACTIVITY_CLEAR_TOP, so a running instance in the task comes
     * forward and the activities above it are removed. It then finishes the caller, and any
     * failure is only logged.
     */
    protected static void openMainActivity(Activity returnTo) {
        try {
            Intent main = new Intent(returnTo, ActivityMain.class);
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            returnTo.startActivity(main);
            returnTo.finish();
        } catch (Exception e) {
            Logger.error("ActivityBase", "Error starting main activity.", e);
        }
    }

    protected void trackEvent(String category, String action, String label, int value) {
    }

    public void setProgressVisible(boolean visible) {
        getProgressController().setVisible(visible);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            openMainActivity(this);
        }
        // The home item still reaches super, so super's return value decides whether the event
        // counts as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ActivityHooks.onExit(this);
    }
}
