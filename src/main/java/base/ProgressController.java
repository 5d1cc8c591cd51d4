/*
 * Builds the spinner once, on the first setVisible, and installs it as the action bar's custom
 * view pinned to the right. Afterwards it only toggles whether the custom view is shown. Without
 * an action bar every call does nothing.
 */
package base;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Gravity;
import android.widget.ProgressBar;

/**
 * Shows or hides a small indeterminate progress spinner at the right of the activity's action bar.
 */
public class ProgressController {

    private final Activity activity;
    private ProgressBar progressBar;

    public ProgressController(Activity activity) {
        this.activity = activity;
    }

    public void setVisible(boolean visible) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        if (progressBar == null) {
            // The action bar's themed context gives the spinner colours that suit the bar.
            progressBar = new ProgressBar(actionBar.getThemedContext(), null, android.R.attr.progressBarStyleSmall);
            progressBar.setIndeterminate(true);
            actionBar.setCustomView(progressBar, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        }
        // Hiding only turns off the custom view, so the spinner stays attached for the next call.
        actionBar.setDisplayShowCustomEnabled(visible);
    }
}
