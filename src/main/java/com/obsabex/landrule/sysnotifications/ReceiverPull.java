package com.obsabex.landrule.sysnotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Alarm target that starts the pull service while a wake lock is held.
 */
public class ReceiverPull extends BroadcastReceiver {
	private static final String TAG = "ReceiverPull";
	
	/*
	 * Helper
	 */

	/**
	 * Call to schedule a repeating alarm that runs the pull service every x minutes
	 * @param firstRunDelayInMinutes Delay before the first run
	 * @param intervalInMinutes How often the service shall run
	 */
	public static void scheduleAlarm(Context context, int firstRunDelayInMinutes, int intervalInMinutes) {
        // Cancel an already existing pending Intent that matches the one we are
        // about to create.
        cancelServiceAlarm(context);

        // With pull disabled, the alarm is only cancelled and nothing is scheduled again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean pull = prefs.getBoolean("sysnotifications_pull", false);
		if (pull) {
			// The long literals force 64-bit math so large intervals don't overflow int; 60
			// minutes gives 3,600,000 ms.
			long intervalInMilliseconds = intervalInMinutes * 60L * 1000L;
			long firstRunInMilliseconds = System.currentTimeMillis() + (firstRunDelayInMinutes * 60L * 1000L);
	        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        // RTC_WAKEUP wakes the device at wall-clock times.
	        mgr.setRepeating(AlarmManager.RTC_WAKEUP, firstRunInMilliseconds, intervalInMilliseconds, makePendingIntent(context));
		}
	}
	
	public static void cancelServiceAlarm(Context context) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancel matches by an equal intent, so it must be built the same way as when the alarm
		// was scheduled.
		mgr.cancel(makePendingIntent(context));
	}

	private static PendingIntent makePendingIntent(Context context) {
		// Request code 0 and no extras; scheduling and cancelling rely on this same identity.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, ReceiverPull.class), PendingIntent.FLAG_IMMUTABLE);
	}
	
	/*
	 * Receive
	 */

	@Override
	public void onReceive(Context context, Intent intent) {
        // The lock is taken before the service starts so the device can't sleep between the
        // broadcast and the work.
        WakefulIntentService.acquireStaticLock(context);
        context.startService(new Intent(context, ServicePull.class));
	}
}
