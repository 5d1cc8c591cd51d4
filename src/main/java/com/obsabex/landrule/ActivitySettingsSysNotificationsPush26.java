/*
 * Builds a reduced push notification preference screen that hands the per-channel sound and
 * vibration options over to the system notification settings. updatePreferenceState marks the
 * settings category as not registered when there is no token or no subscription, and hides the
 * system settings and help entries for logged-out users. Taps on those two entries log a tracking
 * event and open either the help screen or the system channel page for this app's default push
 * channel. As in the older screen, all stored settings are written to the log at creation.
 */
package com.obsabex.landrule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import java.util.Map;

import app.core.SecurePrefs;
import account.Session;
import settings.BasePreferenceActivity;
import app.map.Logger;

public class ActivitySettingsSysNotificationsPush26 extends BasePreferenceActivity {

    private static final String TAG = ActivitySettingsSysNotificationsPush26.class.getSimpleName();

    // -----------------------------------------------------------------------------------------------------------------
    // Functions called from onCreate()
    // -----------------------------------------------------------------------------------------------------------------
    private void updatePreferenceState() {
        boolean registered = false;
        boolean isSubscribed = false;
        // Either call may throw.
        try {
            String token = SecurePrefs.getToken();
            registered = !TextUtils.isEmpty(token);

            isSubscribed = SecurePrefs.isSubscribed();
        } catch (Exception e) {
            Toast.makeText(this, "Please contact us for help with push notifications.", Toast.LENGTH_SHORT).show();
        }

        PreferenceCategory prefCat = (PreferenceCategory) this.findPreference("sysnotifications_push_settings");
        if (!registered || !isSubscribed) {
            prefCat.setTitle(this.getString(R.string.notification_settings) + " (not registered!)");
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Preference systemSettings = findPreference("sysnotifications_system_settings");

        // Both entries are removed only when the session is logged out, so logged-in users see
        // them.
        if (!Session.getInstance().isLoggedIn())
            prefCat.removePreference(systemSettings);


        Preference helpPref = this.findPreference("sysnotifications_push_help");
        if (!Session.getInstance().isLoggedIn())
            prefCat.removePreference(helpPref);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the XML resource for this screen before updatePreferenceState looks up its
        // preferences by key.
        this.addPreferencesFromResource(R.xml.preferences_sysnotifications_push_26);

        ActivitySettingsSysNotificationsPush26.dumpPreferences(this);
        this.updatePreferenceState();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    // -----------------------------------------------------------------------------------------------------------------
    // Click handlers
    // -----------------------------------------------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String preferenceKey = preference.getKey();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Compares with equals on the key, so a preference without a key would throw here.
        if (preferenceKey.equals("sysnotifications_push_help")) {
            trackEvent("gcm-settings", "notifs-help" + prefs.getBoolean(preferenceKey, false), null, 0);
            Intent intent = new Intent(this, ActivityMultiplayerNotificationsHelp.class);
            // Uses request code 500, but this class has no onActivityResult of its own, so any
            // result goes to the base class.
            this.startActivityForResult(intent, 500);
        } else if (preferenceKey.equals("sysnotifications_system_settings")) {
            trackEvent("gcm-settings", "system-settings-26-plus",null, 0);
            // Opens the system notification settings for one channel of this package; the channel
            // ID comes from a string resource, and this intent action exists from API level 26.
            final Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, getString(R.string.fcm_notification_channel_id_default));
            startActivity(intent);
        }

        // Reports every click as handled, including keys other than the two above.
        return true;
    }

    /**
     * Logs every stored default preference as key and value lines at warning level.
     */
    private static void dumpPreferences(Context context) {
        Logger.warn(TAG, "Dumping prefs:");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> entries = prefs.getAll();

        for(Map.Entry<String, ?> entry : entries.entrySet()) {
            Logger.warn(TAG, "  " + entry.getKey() + " -> " + entry.getValue());
        }
    }
}
