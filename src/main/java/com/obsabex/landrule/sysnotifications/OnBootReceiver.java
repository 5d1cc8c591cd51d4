/*
 * On boot, if the SDK level is below 8 and pull notifications are enabled in preferences,
 * reschedules the repeating pull alarm using the stored interval in minutes.
 */
package com.obsabex.landrule.sysnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import app.map.Logger;

public class OnBootReceiver extends BroadcastReceiver {
	private static final String TAG = "LandruleBoot";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.verbose(TAG, "Boot receiver executing.");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (Build.VERSION.SDK_INT < 8) {
			boolean pull = prefs.getBoolean("sysnotifications_pull", false);
			if (pull) {
				String str = prefs.getString("sysnotifications_pull_refresh_interval_in_minutes", "60");
				// A stored value that is not a number makes parseInt throw, and no alarm is
				// scheduled.
				int refreshIntervalInMinutes = Integer.parseInt(str);
				
				// The first run comes 3 minutes after boot.
				ReceiverPull.scheduleAlarm(context, 3, refreshIntervalInMinutes);
			}
		}
	}

}
