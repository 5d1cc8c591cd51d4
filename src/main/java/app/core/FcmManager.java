package app.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obsabex.landrulemodel.LandruleException;

import account.Session;
import app.api.RegisterGcmRequest;
import app.api.UnregisterGcmRequest;
import json.JsonException;
import app.download.ApiClient;
import app.download.AsyncApiCall;
import app.download.Request;
import app.download.RequestManager;
import app.services.PlayServicesAvailability;

import java.io.IOException;

public class FcmManager {

	private static final String TAG = "d";
	/**
	 * Built from the class name, so renaming the class changes the action that receivers register
	 * for.
	 */
	public static final String REGISTRATION_ACTION = "com.obsabex.landrule." + FcmManager.class.getSimpleName()
		+ ".BROADCAST_FCM_REGISTRATION_FINISHED";

	private static FcmManager instance;

	private boolean playServicesAvailable;
	private Context context;
	private final AsyncApiCall tokenTaskListener = new AsyncApiCall() {

		@Override
		public void onSuccess(Request request) {
			handleRegistered((SendTokenRequest)request);
		}

		public void handleRegistered(SendTokenRequest request) {
			// Sent after any successful request, including when no token was saved or the user was
			// signed out and nothing was sent.
			broadcastRegistrationFinished();
		}
	};
	private final AsyncApiCall unregisterListener = new AsyncApiCall() {

		@Override
		public void onSuccess(Request request) {
			handleUnregistered((app.api.UnregisterGcmRequest)request);
		}

		public void handleUnregistered(app.api.UnregisterGcmRequest request) {}
	};

	private FcmManager(Context context) {
		this.context = context;
		// A status of 0 means available; when it is not, every registration method does nothing.
		playServicesAvailable = PlayServicesAvailability.getInstance().checkAvailability(context) == 0;
	}

	public static FcmManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException();
		}

		return instance;
	}

	public static void init(Context context) {
		instance = new FcmManager(context);
	}

	/**
	 * Send a broadcast that the registration process has finished.
	 */
	private void broadcastRegistrationFinished() {

		Intent localIntent = new Intent(REGISTRATION_ACTION);
		context.sendBroadcast(localIntent);
	}

	/**
	 * Clear the subscribed flag and send the saved token to the server again.
	 */
	public void checkRegistration() {

		if (!playServicesAvailable) {
			return;
		}
		
		// Skips the work while a token request is already in flight, so repeated calls do not
		// queue duplicates.
		if (RequestManager.getInstance().hasPending(tokenTaskListener)) {
			return;
		}

		// Cleared first so the flag stays false unless sendTokenToServer succeeds and sets it
		// again.
		SecurePrefs.setSubscribed(false);
		registerToken();
	}

	/**
	 * Enqueue a request that sends the saved token to our server.  A broadcast is sent when it completes.
	 */
	public void registerToken() {

		if (!playServicesAvailable) {
			return;
		}

		if (RequestManager.getInstance().hasPending(tokenTaskListener)) {
			return;
		}

		SendTokenRequest request = new SendTokenRequest(context);
		RequestManager.getInstance().enqueue(request, tokenTaskListener);
	}

	/**
	 * Send the token to our push servers if the user is signed in.  Has no effect for an empty token.
	 */
	public void sendTokenToServer(String localUser, String localDeviceId, String fcmToken) throws LandruleException, IOException, JsonException {

		if (TextUtils.isEmpty(fcmToken)) {
			return;
		}

		if (Session.getInstance().isLoggedIn()) {

			RegisterGcmRequest request = new RegisterGcmRequest(localDeviceId, localUser, fcmToken);
			// Runs synchronously on the calling thread; the flag is set only when execute returns
			// without throwing.
			request.execute(null);
			SecurePrefs.setSubscribed(true);
		}
	}

	/**
	 * Save the given token to permanent storage, marked as not subscribed.
	 * @param token The token.
	 */
	public void saveToken(String token) {

		try {
			SecurePrefs.saveToken(token, false);
		} catch (Exception ex) {
			Log.e(TAG, "Error saving FCM token.", ex);
		}
	}

	/**
	 * Start a request to clear this user:device pairing from our push servers if a token exists.
	 */
	public void unregisterToken() {

		try {
			String token = SecurePrefs.getToken();
			boolean subscribed = SecurePrefs.isSubscribed();
			// Cleared before the request is sent, so a failed unregister is not retried by a later
			// call.
			SecurePrefs.setSubscribed(false);

			if (!TextUtils.isEmpty(token) && subscribed) {

				if (!RequestManager.getInstance().hasPending(unregisterListener)) {

					UnregisterGcmRequest request = new UnregisterGcmRequest(
						Session.getInstance().getToken(), Session.getInstance().getUsername(), token);
					RequestManager.getInstance().enqueue(request, unregisterListener);
				}
			}

		} catch (Exception ex) {
			Log.e(TAG, "Error clearing fcm on server.", ex);
		}
	}

	/**
	 * Reads the token on the worker thread and reports errors only in the log, so the listener
	 * still sees a success.
	 */
	private static class SendTokenRequest extends Request {

		private Context context;

		public SendTokenRequest(Context context) {
			this.context = context;
		}

		@Override
		public void execute(ApiClient client) {

			try {

				String fcmToken = SecurePrefs.getToken();
				if (!TextUtils.isEmpty(fcmToken)) {

					// Arguments are user then device, matching sendTokenToServer, which reorders
					// them for RegisterGcmRequest.
					FcmManager.getInstance().sendTokenToServer(Session.getInstance().getUsername(), Session.getInstance().getToken(), fcmToken);
				}

			} catch (Exception e) {
				Log.e(TAG, "Error sending FCM token to our server.", e);	
			}
		}
	}
}
