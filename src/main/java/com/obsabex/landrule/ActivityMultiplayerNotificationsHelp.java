/*
 * Shows whether push notifications for multiplayer play are set up and lets a logged-in user
 * repair them. Two status rows come from SecurePrefs: one checks for a non-empty stored token and
 * the other reads a subscription flag. A third row, shown on API 33 and up, tracks the
 * POST_NOTIFICATIONS permission and offers either the system request dialog or the app's settings
 * page. A refresh press shows an overlay and asks FcmManager to check registration, and the
 * receiver registered between onResume and onPause hides the overlay when the registration
 * broadcast arrives. Refresh and test presses are capped through counters in default
 * SharedPreferences, which onCreate resets once 24 hours have passed since the last press.
 */
package com.obsabex.landrule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.core.FcmManager;
import app.core.SecurePrefs;
import app.map.Logger;
import app.api2.FlagUrlBuilder;
import app.api2.RequestSigner;
import json.JsonObject;
import account.Session;

public class ActivityMultiplayerNotificationsHelp extends ActivityBase {
	private static final String TAG = ActivityMultiplayerNotificationsHelp.class.getSimpleName();

	/**
	 * Text colours for rows in a good state and in a bad state, used by both the registration rows
	 * and the permission row.
	 */
	private final int colorOk = 0xFF197600;
	private final int colorError = 0xFF9E0000;

	/**
	 * True from a refresh press until the registration broadcast arrives; while it is true,
	 * updateRegistrationStatus keeps the overlay visible.
	 */
	private boolean registrationRefreshing;

	// Set when a request here was refused for good, so that no dialog shows any more.
	private boolean permissionRefused;

	@Override
	@SuppressLint("SetTextI18n")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiplayer_notifications_help);

		// Returns before any state or view is touched when no user is logged in, so nothing below
		// runs for a signed-out user.
		if (!Session.getInstance().isLoggedIn()) {
			finish();
			return;
		}

		// Must run before any press can consume an attempt, so that counters older than a day are
		// cleared first.
		resetExpiredAttempts();
		updateRegistrationStatus();
	}

	@Override
	public void onPause(){
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the exception is ignored so that such a pause does not crash the screen.
		try {
			unregisterReceiver(registrationReceiver);
		} catch (Exception e) {}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only the code sent by requestNotificationPermission is handled. A grant redraws the
		// whole screen, permission row included. An empty result, which Android delivers when the
		// request is interrupted, changes nothing.
		switch (requestCode) {
			case 123714:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
					updateRegistrationStatus();
				} else if (grantResults.length > 0 && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
					// A denial while Android no longer wants a rationale means the system dialog
					// will not appear again, so the row switches to the settings button. A denial
					// that still wants a rationale is left unchanged here.
					permissionRefused = true;
					updatePermissionStatus();
				}
				break;
		}

	}

	@Override
	public void onResume(){
		super.onResume();
		// Registered on every resume and removed on every pause, so a registration broadcast that
		// arrives while paused is missed; onResume only refreshes the permission row.
		// From Android 14 on a receiver for the app's own broadcast must say it isn't exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(registrationReceiver, new IntentFilter(FcmManager.REGISTRATION_ACTION), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(registrationReceiver, new IntentFilter(FcmManager.REGISTRATION_ACTION));
		}
		// The permission can change in system settings while this screen is in the background, so
		// the row is rebuilt on each resume.
		updatePermissionStatus();
	}

	/**
	 * Set by TestNotificationTask before its request goes out and cleared when the result is
	 * handled.
	 */
	private boolean testInProgress;
	/**
	 * Sends a test push for the given session token and user name off the UI thread. Any failure,
	 * including a reply whose code is not 0, is kept in error and shown as a toast on the UI
	 * thread.
	 */
	private static class TestNotificationTask extends AsyncTask<Void, Void, Void> {
		private Exception error;
		private ActivityMultiplayerNotificationsHelp activity;
		private String token;
		private String userId;

		public TestNotificationTask(ActivityMultiplayerNotificationsHelp activity, String token, String userId) {
			this.activity = activity;
			this.token = token;
			this.userId = userId;
		}

		@Override
		protected Void doInBackground(Void... dunno) {
			return sendTestNotification(dunno);
		}

		protected Void sendTestNotification(Void... dunno) {
			try {
				// The reply is JSON with an integer code, where 0 means success. Any other code
				// turns the reply's message into the exception text, which the toast shows later.
				// For example, a reply with code 3 and message X leads to a toast reading X.
				RequestSigner signer = new RequestSigner(App.userAgent, App.versionName);
				String json = FlagUrlBuilder.testPushNotification(signer, token, userId);
				JsonObject result = new JsonObject(json);
				if (result.getInt("code") != 0) {
					throw new Exception(result.getString("message"));
				}
			} catch (Exception ex) {
				Logger.error(TAG, "Error testing.", ex);
				// Written on the background thread and read in onPostExecute on the UI thread;
				// AsyncTask makes the write visible there.
				error = ex;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void dunno) {
			handleTestResult(dunno);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the flag is set before the request
			// goes out.
			if (null != activity) {
				activity.testInProgress = true;
				activity.onTestStateChanged();
			}
		}

		protected void handleTestResult(Void dunno) {
			if (null != activity) {
				activity.testInProgress = false;
				activity.onTestStateChanged();
				if (null != error) {
					Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private View.OnClickListener refreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The press is tracked even when the daily limit then refuses it, and the refusal is
			// tracked as a second event.
			trackEvent("activity-notifications-help", "btn-refresh", null, 0);
			if (!tryConsumeRefreshAttempt()) {
				trackEvent("activity-notifications-help", "btn-refresh-exhausted", null, 0);
				Toast.makeText(ActivityMultiplayerNotificationsHelp.this, getString(R.string.rate_limit_refresh_registration), Toast.LENGTH_LONG).show();
				return;
			}

			// The flag is set before the redraw so that the overlay appears at once; only
			// registrationReceiver clears it.
			registrationRefreshing = true;
			updateRegistrationStatus();
			try {
				FcmManager.getInstance().checkRegistration();
			} catch (Exception ex) {
				Toast.makeText(ActivityMultiplayerNotificationsHelp.this, "There was a problem refreshing registration, please contact us for help.", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener testListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Needs a logged-in session, because the session token and user name go into the
			// request.
			if (Session.getInstance().isLoggedIn()) {
				trackEvent("activity-notifications-help", "btn-test", null, 0);

				// At most 10 test presses are accepted until the counter is reset. The refusal
				// toast reuses the refresh-limit text.
				if (!tryConsumeTestAttempt()) {
					trackEvent("activity-notifications-help", "btn-test-exhausted", null, 0);
					Toast.makeText(ActivityMultiplayerNotificationsHelp.this, getString(R.string.rate_limit_refresh_registration), Toast.LENGTH_LONG).show();
					return;
				}

				new TestNotificationTask(ActivityMultiplayerNotificationsHelp.this, Session.getInstance().getToken(), Session.getInstance().getUsername()).execute();
			}
		}
	};

	private void onTestStateChanged() {

	}

	@SuppressLint("SetTextI18n")
	private void updateRegistrationStatus() {
		setTitle(getString(R.string.activity_multiplayer_notifications_help_title));


		View overlay = findViewById(R.id.overlay);

		if (registrationRefreshing) {
			overlay.setVisibility(View.VISIBLE);
		} else {
			overlay.setVisibility(View.GONE);
		}

		// Both flags start false, so if reading SecurePrefs throws, any row not yet read shows its
		// error state. For example, if getToken works and isSubscribed throws, the first row shows
		// ok and the second shows error.
		boolean isRegisteredWithGoogle = false;
		boolean isRegisteredWithLandrule = false;
		try {
			isRegisteredWithGoogle = !TextUtils.isEmpty(SecurePrefs.getToken());
			isRegisteredWithLandrule = SecurePrefs.isSubscribed();
		} catch (Exception ex) {
			Toast.makeText(ActivityMultiplayerNotificationsHelp.this, "Please contact us for help with push notifications.", Toast.LENGTH_SHORT).show();
		}

		TextView isRegisteredWithGoogleText = ((TextView) findViewById(R.id.tvIsRegisteredWithGoogle));
		if (isRegisteredWithGoogle) {
			isRegisteredWithGoogleText.setTextColor(colorOk);
			isRegisteredWithGoogleText.setText(getString(R.string.gcm_registered_with_google_ok));
		} else {
			isRegisteredWithGoogleText.setTextColor(colorError);
			isRegisteredWithGoogleText.setText(getString(R.string.gcm_registered_with_google_error));
		}

		TextView isRegisteredWithLandruleText = ((TextView) findViewById(R.id.tvIsRegisteredWithLandrule));
		if (isRegisteredWithLandrule) {
			isRegisteredWithLandruleText.setTextColor(colorOk);
			isRegisteredWithLandruleText.setText(getString(R.string.gcm_registered_with_landrule_ok));
		} else {
			isRegisteredWithLandruleText.setTextColor(colorError);
			isRegisteredWithLandruleText.setText(getString(R.string.gcm_registered_with_landrule_error));
		}

		// The summary reads ok only when both rows are ok.
		boolean allOk = isRegisteredWithGoogle && isRegisteredWithLandrule;

		((TextView) findViewById(R.id.tvSummary)).setText(allOk ? R.string.gcm_registration_is_ok : R.string.gcm_registration_is_bad);

		((Button) findViewById(R.id.btnRefreshRegistration)).setOnClickListener(refreshListener);

		((Button) findViewById(R.id.btnTestPushNotification)).setVisibility(View.GONE);

		// The permission row is rebuilt as well, so one call refreshes the whole screen.
		updatePermissionStatus();
	}


	/// Change the text accordingly.
	private void updatePermissionStatus() {
		// Views are looked up by id on each call, so this can run from onResume, from a permission
		// result or from a full redraw.
		final View divider = findViewById(R.id.notificationPermissionsDivider);
		final TextView statusText = ((TextView) findViewById(R.id.tvHasNotificationsPermission));
		final Button button = ((Button) findViewById(R.id.btnGrantNotificationsPermission));
		// POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so below that the whole
		// permission section is hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			divider.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			return;
		}

		divider.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.VISIBLE);

		// When the permission is granted, the row reads ok and no button is needed.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
			statusText.setText(R.string.notification_permissions_granted);
			statusText.setTextColor(colorOk);
			button.setVisibility(View.GONE);
			return;
		}

		// Now we know the app doesn't have permission.

		// Maybe the app is temporarily denied permission, in which case "it is a
		// good idea to explain to the user why an app requires a permission to
		// give the user a better understanding of how that feature benefits the
		// user." A request refused for good here can also be granted only in system settings.
		if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) || permissionRefused) {
			// The button's listener is swapped together with its text, so each press does what the
			// label says.
			statusText.setText(R.string.notification_permissions_denied);
			statusText.setTextColor(colorError);
			button.setText(R.string.go_to_system_settings);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(settingsListener);
			return;
		}

		// No rationale needed: offer to request the permission.
		statusText.setText(R.string.notification_permission_missing);
		statusText.setTextColor(colorError);
		button.setText(R.string.request_notifications_permission);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(permissionListener);
	}


	/// Used to send a premade intent to Android's system settings.
	private View.OnClickListener settingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens this app's details page in system settings, where the user can turn
			// notifications on; the data URI has the form package:<package name>.
			Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", ActivityMultiplayerNotificationsHelp.this.getPackageName(), null);
			i.setData(uri);
			startActivity(i);
		}
	};


	/// Either use Android's permission request dialog or the rationale dialog.
	private View.OnClickListener permissionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Android wants a rationale after an earlier denial, so the explanation dialog is
			// shown instead of the system request.
			if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
				showPermissionRationale();
				return;
			}
			requestNotificationPermission();
		}
	};


	/// Explain why the app wants notification permission from the user.
	private void showPermissionRationale() {
		// The neutral button has an empty listener because AlertDialog closes itself after any of
		// its buttons is pressed.
		AlertDialog alertDialog = (new AlertDialog.Builder(this)).create();
		alertDialog.setTitle("Notification Permission");
		alertDialog.setMessage("Notifications are used to alert you about multiplayer game events, like when it's your turn. You can enable this permission in system settings.");
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Close the dialog.
					}
		});
		alertDialog.show();
	}


	/// Suggest that the app should receive push-notification permission.
	/// The user might deny it.
	private void requestNotificationPermission() {
		// Must match the case in onRequestPermissionsResult, or the answer is ignored.
		final int CallBackID = 123714;
		String ImportantPermissionID = Manifest.permission.POST_NOTIFICATIONS;

		String[] PermissionArray = {
			ImportantPermissionID
		};

		// The answer comes back later through onRequestPermissionsResult, not as a return value.
		requestPermissions(PermissionArray, CallBackID);
	}


	private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast only signals that a check finished; the status itself is read again
			// from SecurePrefs.
			registrationRefreshing = false;
			updateRegistrationStatus();
		}
	};


	/**
	 * Counts a test press and returns false once 10 presses are already recorded. Each accepted
	 * press also stores its time, which resetExpiredAttempts measures from.
	 */
	private boolean tryConsumeTestAttempt() {
		SharedPreferences prefs = (PreferenceManager.getDefaultSharedPreferences(this));
		SharedPreferences.Editor editor = prefs.edit();
		int attemptsToday = prefs.getInt("notif_help_test_attempts_today", 0);

		if (attemptsToday >= 10) {
			return false;
		}

		attemptsToday++;
		editor.putInt("notif_help_test_attempts_today", attemptsToday);
		editor.putLong("notif_help_last_test_attempt", System.currentTimeMillis());
		// commit writes synchronously, so the new count is stored before the caller goes on.
		editor.commit();

		return true;
	}

	/**
	 * Uses the same scheme as tryConsumeTestAttempt with a cap of 8: a ninth press inside the
	 * window returns false and changes nothing.
	 */
	private boolean tryConsumeRefreshAttempt() {
		SharedPreferences prefs = (PreferenceManager.getDefaultSharedPreferences(this));
		SharedPreferences.Editor editor = prefs.edit();

		int attemptsToday = prefs.getInt("notif_help_refresh_attempts_today", 0);

		if (attemptsToday >= 8) {
			return false;
		}

		attemptsToday++;

		editor.putInt("notif_help_refresh_attempts_today", attemptsToday);
		editor.putLong("notif_help_last_refresh_attempt", System.currentTimeMillis());
		editor.commit();

		return true;
	}

	private void resetExpiredAttempts() {
		SharedPreferences prefs = (PreferenceManager.getDefaultSharedPreferences(this));
		// Measured from the last accepted press, so each press moves the window forward. For
		// example, 8 refreshes with the last at time T block further refreshes until the screen is
		// opened more than 86,400,000 ms (24 hours) after T. A missing timestamp reads as 0, which
		// makes the delay the current time and resets the already-zero count.
		long lastRefreshAttemptDelay = System.currentTimeMillis() - prefs.getLong("notif_help_last_refresh_attempt", 0);
		if (lastRefreshAttemptDelay > (86400 * 1000)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("notif_help_refresh_attempts_today", 0);
			editor.putLong("notif_help_last_refresh_attempt", 0);
			editor.commit();
		}

		// The test counter is reset on its own by the same 24-hour rule, independent of the
		// refresh counter.
		long lastTestAttemptDelay = System.currentTimeMillis() - prefs.getLong("notif_help_last_test_attempt", 0);
		if (lastTestAttemptDelay > (86400 * 1000)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("notif_help_test_attempts_today", 0);
			editor.putLong("notif_help_last_test_attempt", 0);
			editor.commit();
		}
	}
}
