/*
 * Same set-up as BaseActivity for FragmentActivity hosts: Up is shown in onCreate, and one
 * ProgressController is created on first request. The platform getActionBar is used, so without a
 * platform action bar there is no Up arrow and no spinner.
 */
package base;

import android.app.ActionBar;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Parent of the fragment hosts: a FragmentActivity with the Up arrow shown in the action bar and
 * a progress spinner there.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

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
        if (progressController == null) {
            progressController = new ProgressController(this);
        }
        return progressController;
    }
}
