/*
 * Gives fragments two services through their host. setLoadingVisible toggles the action-bar
 * spinner, and showHostMessage opens a dialog whose single OK button only dismisses it.
 */
package com.obsabex.landrule;

import android.app.AlertDialog;
import android.view.MenuItem;

import base.BaseFragmentActivity;

/**
 * Fragment host that fragments report to: the loading spinner and messages for the user. Up
 * goes back to the main screen, as on ActivityBase.
 */
public abstract class ActivityCallbacks extends BaseFragmentActivity {

    public void setLoadingVisible(boolean loadingVisible) {
        getProgressController().setVisible(loadingVisible);
    }

    /**
     * Shows the message in a dialog with the title; detailTitle and level are not shown.
     */
    public void showHostMessage(String title, String message, String detailTitle, int level) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returns true so the platform does no further handling of Up.
            ActivityBase.openMainActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
