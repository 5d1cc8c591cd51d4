package com.obsabex.landrule;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import app.map.AppSettings;
import app.map.ClearCacheUtil;
import settings.BasePreferenceActivity;

/**
 * The settings screen: screen rotation, animation speed, done-button side and replay recording,
 * plus links to the renderer options and the notification settings, and a cache wipe. Opened
 * from a game (EXTRA_IN_GAME) it leaves out the cache wipe, which would delete the game being
 * played, and Up goes back to the game.
 */
public class ActivitySettings extends BasePreferenceActivity {

    public static final String EXTRA_IN_GAME = "com.obsabex.landrule.ActivitySettings.EXTRA_IN_GAME";

    private boolean inGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.activity_settings_title));
        addPreferencesFromResource(R.xml.preferences);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        inGame = getIntent().getBooleanExtra(EXTRA_IN_GAME, false);
        if (inGame) {
            getPreferenceScreen().removePreference(findPreference("clear_cache"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screens that use the settings read them from AppSettings.
        AppSettings.loadSettings(getApplicationContext());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if ("renderer_and_ui_options".equals(key)) {
            startActivity(new Intent(this, ActivitySettingsRendererAndUiOptions.class));
            return true;
        } else if ("notification_settings".equals(key)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startActivity(new Intent(this, ActivitySettingsSysNotificationsPush26.class));
            } else {
                startActivity(new Intent(this, ActivitySettingsSysNotificationsPush.class));
            }
            return true;
        } else if ("clear_cache".equals(key)) {
            ClearCacheUtil.clearAllCaches(this);
            trackEvent("settings", "clear-cache", null, 0);
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (inGame) {
                finish();
            } else {
                ActivityBase.openMainActivity(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
