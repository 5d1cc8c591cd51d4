/*
 * Turns on the Up affordance in onCreate and hands out one ProgressController per activity,
 * created on first request. Reacting to the Up item is left to subclasses.
 */
package base;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * Parent of ActivityBase: a platform activity with the Up arrow shown in the action bar and a
 * progress spinner there.
 */
public abstract class BaseActivity extends Activity {

    private ProgressController progressController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public ProgressController getProgressController() {
        // One controller per activity, so repeated calls drive the same spinner.
        if (progressController == null) {
            progressController = new ProgressController(this);
        }
        return progressController;
    }
}
