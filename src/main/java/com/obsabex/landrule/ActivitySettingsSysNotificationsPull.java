/*
 * Preference screen for pulling notifications from the server. It loads its preferences from XML,
 * reports a page view to Google Analytics, and reschedules the pull alarm through ReceiverPull
 * when the feature is toggled or the interval is changed. Clicking the interval preference
 * attaches a change listener, so a value picked afterwards reschedules with the new interval.
 */
package com.obsabex.landrule;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obsabex.landrule.sysnotifications.ReceiverPull;

/**
 * Screen where user configures pulling notifications from the server.
 *
 */
public class ActivitySettingsSysNotificationsPull extends PreferenceActivity
{
	private static final String TAG = "ActivitySettingsSysNotificationsPull";
	
	/**
	 * True only if the tracker started without an exception; onDestroy dispatches and stops it
	 * only in that case.
	 */
	private boolean mOk;
	private GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences_sysnotifications_pull);
		
		mOk = true;
		
		try
		{
	    	// Get an analytics tracker to report page views.
	    	tracker = GoogleAnalyticsTracker.getInstance();
	    
	    	// Start the tracker in manual dispatch mode...
	    	tracker.start(getResources().getString(R.string.google_analytics_key), this);
	    	tracker.trackPageView("/android/" + getClass().getSimpleName());
		}
		catch (Exception ex) 
		{
			mOk = false;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (mOk)
		{
			try
			{
				tracker.dispatch();
				tracker.stop();
			}
			catch (Exception ex) {}
		}
	}
	
	private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener()
	{		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// The preference delivers its value as a string of minutes, for example "30" becomes
			// 30, which is passed as both interval arguments.
			int intervalInMinutes = Integer.parseInt((String) newValue);
			ReceiverPull.scheduleAlarm(ActivitySettingsSysNotificationsPull.this, intervalInMinutes, intervalInMinutes);
			
			return true;
		}
	};
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference)
	{
		String key = preference.getKey();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Toggling pulling reschedules with the stored interval, which must be a numeric string
		// because parseInt cannot read the empty default.
		if (key.equals("sysnotifications_pull"))
		{
			int intervalInMinutes = Integer.parseInt(prefs.getString("sysnotifications_pull_refresh_interval_in_minutes", ""));
			ReceiverPull.scheduleAlarm(this, intervalInMinutes, intervalInMinutes);
		}
		else if (key.equals("sysnotifications_pull_refresh_interval_in_minutes"))
		{
			// Reschedule the alarm when the refresh interval changes.
			preference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		}
		
		// Every click is reported as handled.
		return true;
	}
}
