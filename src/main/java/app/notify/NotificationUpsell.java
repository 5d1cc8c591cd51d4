package app.notify;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import app.core.Counter;

/**
 * Decides when to show the notification permission prompt
 */
public class NotificationUpsell {
    private final String upsellCountKey = "notificationsUpsellCount";
    private final int maxUpsellCount = 50;

    public NotificationUpsell() {}

    /**
     * Whether we should show the permissions prompt, and updates our stats for the next round
     */
    public boolean shouldShowPrompt(Activity activity) {
        // API 33 is the first level where POST_NOTIFICATIONS has to be requested at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        // If you've been granted push permissions, no need to do anything further
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // If you've been denied permission, don't directly ask again here
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            return false;
        }
        // A count above zero means a prompt was already allowed before, so it is not shown again
        // this time.
        if (Counter.getInstance().getCount() > 0) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A first run reads -1, so the stored count starts at 0 once the prompt has been shown.
        int upsellCount = prefs.getInt(upsellCountKey, -1);
        // After 50 stored showings the prompt is never offered again.
        if (upsellCount >= maxUpsellCount) {
            return false;
        }
        // The counter is updated and the stored count raised before returning true, so callers
        // need not record the showing.
        Counter.getInstance().increment();
        // Keep track of how many times we've shown this prompt as we don't want to be too annoying
        prefs.edit().putInt(upsellCountKey, upsellCount + 1).apply();

        return true;
    }
}
