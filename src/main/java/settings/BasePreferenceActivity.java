/*
 * Preference screens extend this base; calls to trackEvent from them run an empty body and return
 * at once.
 */
package settings;

import android.preference.PreferenceActivity;

/**
 * Parent of the preference screens; trackEvent is the analytics hook, which records nothing.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

    protected void trackEvent(String category, String action, String label, int value) {
    }
}
