package com.obsabex.landrule.sysnotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obsabex.landrule.App;
import com.obsabex.landrulemodel.LandruleException;

import account.Session;
import app.api2.FlagUrlBuilder;
import app.api2.RequestSigner;
import app.map.Logger;
import json.JsonArray;
import json.JsonObject;

/**
 * 
 * Go to server, come back, process json and notify the user of game rooms
 * waiting on them.
 */
public final class ServicePull extends WakefulIntentService {
	/**
	 * The name given to the superclass names the worker.
	 */
	public ServicePull() {
		super("ServicePull");
	}

	@Override
	void doWakefulWork(Intent intent) {
		// All exceptions are caught and logged, so a failed pull waits for the next alarm instead
		// of crashing.
		try {
			work();
		} catch (Exception ex) {
			Logger.error("WakefulIntentService", "Error fetching games waiting on user.", ex);
		}
	}

	/**
	 * Fetches the game rooms waiting on the logged in user and posts notifications for them
	 */
	private void work() throws Exception {
		Logger.verbose("WakefulIntentService", "Running service.");
		// An empty username or token means no login, and the service quits without a network call.
		String username = Session.getInstance().getUsername();
		String token = Session.getInstance().getToken();

		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(token)) {
			Logger.verbose("WakefulIntentService", "User is not logged in, will not continue.");
			return;
		}

		//---------- Fetch game rooms awaiting action ----------
		RequestSigner http = new RequestSigner(App.userAgent, App.versionName);

		// This network call runs on the service's worker thread, not the main thread.
		String result = http.post(FlagUrlBuilder.getBaseUrl() + "/gamerooms/waitingonuser", "token", token, "username", username);

		//---------- Process returned json ----------
		JsonObject json = new JsonObject(result);

		// A code of 0 means success; any other code throws with the server's message, which the
		// catch above logs.
		int code = json.getInt("code");

		if (code == 0) {
			//---------- Flip through rooms, notify user of actions required ----------

			NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			/* * * * * * * * * * * * * * * * * * * * * * * * * * * * *
			 * Process gamerooms that are waiting for your turn. This means you,
			 * as user, need to play your turn in these game rooms. 
			 * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

			if (json.has("waiting-turn")) {
				JsonArray arrayWaitingTurn = json.getJsonArray("waiting-turn");
				// Each room posts its own notification, tagged by its key, so repeats on later
				// pulls replace rather than stack.
				for (int i = 0; i < arrayWaitingTurn.length(); i++) {
					JsonObject jsonGameRoom = arrayWaitingTurn.getJsonObject(i);
					String key = jsonGameRoom.getString("key");
					String mapname = jsonGameRoom.getString("mapname");
					String prompt = jsonGameRoom.getString("prompt");
					NotificationFormatter.generateNotificationYourTurn(this, nm, key, mapname, prompt);
				}
			}

			/* * * * * * * * * * * * * * * * * * * * * * * * * * * * *
			 * Process gamerooms that are (have) waiting(ed) for host. This means
			 * that you, as user, created a map and turned it into a game room
			 * but not enough players signed up yet. Prompt user that it's
			 * time to come back and invite more people to the game
			 * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

			if (json.has("waiting-host")) {
				// Missing keys end the loop with a JSON exception, so rooms after a malformed
				// entry are skipped.
				JsonArray arrayWaitingHost = json.getJsonArray("waiting-host");
				for (int i = 0; i < arrayWaitingHost.length(); i++) {
					JsonObject jsonGameRoom = arrayWaitingHost.getJsonObject(i);
					String key = jsonGameRoom.getString("key");
					String prompt = jsonGameRoom.getString("prompt");
					NotificationFormatter.generateNotificationHostGameRoomFilled(this, nm, key, prompt);
				}
			}

		} else {
			throw new LandruleException(json.getString("message"));
		}
	}
}
