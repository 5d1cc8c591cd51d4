/*
 * Builds the push notification preference screen from an XML resource and adjusts it from stored
 * push registration state, the saved notification sound and the login session.
 * updatePreferenceState is run on creation and again after a sound is picked, so the ringtone
 * summary and category title always follow the stored values. Taps on preferences either log a
 * tracking event with the preference's current stored value or open another activity, and the
 * sound picker result is written back to the default shared preferences. All stored settings are
 * also written to the log at creation.
 */
package com.obsabex.landrule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import java.util.Map;

import app.core.SecurePrefs;
import account.Session;
import settings.BasePreferenceActivity;
import app.map.Logger;

public class ActivitySettingsSysNotificationsPush extends BasePreferenceActivity {

    private static final String TAG = "ActivitySettingsSysNotificationsPush";

    private static final int REQUEST_CODE_RINGTONE_PICKER = 500;


    // -----------------------------------------------------------------------------------------------------------------
    // Functions called from onCreate()
    // -----------------------------------------------------------------------------------------------------------------
    private void updatePreferenceState() {
        // Kept as 0 or 1 rather than a boolean; 0 means no non-empty token was found.
        int registered = 0;
        boolean isSubscribed = false;
        // Either call may throw.
        try {
            String token = SecurePrefs.getToken();
            registered = !TextUtils.isEmpty(token) ? 1 : 0;

            isSubscribed = SecurePrefs.isSubscribed();
        } catch (Exception e) {
            Toast.makeText(this, "Please contact us for help with push notifications.", Toast.LENGTH_SHORT).show();
        }

        PreferenceCategory prefCat = (PreferenceCategory) this.findPreference("sysnotifications_push_settings");
        // The suffix is added when there is no token or no subscription, so being registered but
        // not subscribed still shows it.
        if (registered == 0 || !isSubscribed) {
            prefCat.setTitle(this.getString(R.string.notification_settings) + " (not registered!)");
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // pick ringtone
        String ringtoneStr = null;
        ringtoneStr = prefs.getString("sysnotifications_push_ringtone", null);
        String summaryString = "";
        // With no stored sound the summary is empty; an unparseable URI or a failed lookup,
        // including a null Ringtone from RingtoneManager, is logged and also leaves it empty.
        if (!TextUtils.isEmpty(ringtoneStr)) {
            Uri ringtoneUri = Uri.parse(ringtoneStr);
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
                String name = ringtone.getTitle(this);
                summaryString = name;
            } catch (Exception e) {
                Logger.warn(TAG, "Error getting ringtone name.");
            }
        }
        this.findPreference("sysnotifications_push_ringtone").setSummary(summaryString);

        Preference helpPref = this.findPreference("sysnotifications_push_help");
        // The help entry is removed for users who are not logged in, and only if the resource
        // defines it.
        if (helpPref != null && !Session.getInstance().isLoggedIn()) {
            prefCat.removePreference(helpPref);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be added before updatePreferenceState, which looks them up by key
        // and casts the category.
        this.addPreferencesFromResource(R.xml.preferences_sysnotifications_push);

        ActivitySettingsSysNotificationsPush.dumpPreferences(this);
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
        // Each tracking event includes the value stored for the tapped key at the time of the
        // callback; keys read as booleans default to false, and the repeat count, read as a
        // string, defaults to "?".
        String preferenceKey = preference.getKey();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = null;

        switch (preferenceKey) {
            case "sysnotifications_push_ringtone":
                // Asks the platform picker for notification sounds, passing the saved sound as the
                // current selection when there is one.
                intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, this.getString(R.string.pick_a_push_notification_sound));
                String ringtoneUriStr = prefs.getString("sysnotifications_push_ringtone", null);
                if (!TextUtils.isEmpty(ringtoneUriStr)) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUriStr));
                }
                break;
            case "sysnotifications_push_vibrate":
                trackEvent("gcm-settings", "notifs-turns-" + prefs.getBoolean(preferenceKey, false), null, 0);
                break;
            case "sysnotifications_push_vibrate_notification_invitation":
                trackEvent("gcm-settings", "notifs-invitations-" + prefs.getBoolean(preferenceKey, false), null, 0);
                break;
            case "sysnotifications_push_vibrate_notification_chat":
                trackEvent("gcm-settings", "notifs-invitations-" + prefs.getBoolean(preferenceKey, false), null, 0);
                break;
            case "sysnotifications_push_num_repeats":
                String repeatsVibrate = prefs.getString(preferenceKey, "?");
                trackEvent("gcm-settings", "vibration-repeats-" + repeatsVibrate, null, 0);
                break;
            case "sysnotifications_show_notification_invitation":
                trackEvent("gcm-settings", "show-inivitations-" + prefs.getBoolean(preferenceKey, false), null, 0);
                break;
            case "sysnotifications_push_help":
                trackEvent("gcm-settings", "notifs-help" + prefs.getBoolean(preferenceKey, false), null, 0);
                // Opens the help screen; like the picker, it is launched below with
                // REQUEST_CODE_RINGTONE_PICKER.
                intent = new Intent(this, ActivityMultiplayerNotificationsHelp.class);
                break;
            default:
                break;
        }

        // Only the ringtone and help keys create an intent; the other keys just log an event.
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_RINGTONE_PICKER);
        }

        // Returning true reports every click as handled, including keys with no case.
        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Activity result
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PICKER:

                // A cancelled picker leaves the stored sound unchanged.
                if (resultCode == RESULT_OK) {

                    // A null URI means the user picked the silent entry, so the key is removed
                    // rather than set to an empty string.
                    Uri uri = dataIntent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    SharedPreferences.Editor editor = prefs.edit();
                    if (uri != null) {
                        editor.putString("sysnotifications_push_ringtone", uri.toString());
                    } else {
                        // picked silent
                        editor.remove("sysnotifications_push_ringtone");
                    }
                    // commit writes synchronously, so updatePreferenceState below already reads
                    // the new value for the summary.
                    editor.commit();

                    this.updatePreferenceState();

                }
                    break;
            default:
                break;

        }
    }

    /**
     * Logs every entry in the default shared preferences, one key and value per line, at warning
     * level.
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
