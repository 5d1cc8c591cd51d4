/*
 * Makes one request per intent on the worker thread. It signs with the app's user agent and
 * version, asks for the current session's username, and stores the count only when the response
 * reports success. Nothing is broadcast; readers pick up the value from the default preferences.
 */
package com.obsabex.landrule.services;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obsabex.landrule.App;

import account.Session;
import app.api2.FlagUrlBuilder;
import app.api2.RequestSigner;
import app.map.Logger;
import json.JsonObject;

/**
 * Fetches how many games the logged-in user takes part in and keeps the count in the default
 * preferences under "numGamesParticipatingLastKnown", as the older LoggedInUser did.
 */
public class ServiceGetNumberGamesUserParticipatingIn extends IntentService {

	public ServiceGetNumberGamesUserParticipatingIn() {
		super("ServiceGetNumberGamesUserParticipatingIn");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			RequestSigner signer = new RequestSigner(App.userAgent, App.versionName);
			JsonObject json = new JsonObject(FlagUrlBuilder.getNumGamesParticipating(signer, Session.getInstance().getUsername()));
			// optInt gives 0 for a missing "code", so a response without one also counts as
			// success. numGamesParticipating likewise reads as 0 when it is absent.
			if (json.optInt("code") == 0) {
				// commit writes synchronously, which does not block the UI because this already
				// runs off the main thread.
				PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putInt("numGamesParticipatingLastKnown", json.optInt("numGamesParticipating"))
					.commit();
			}
		} catch (Exception e) {
			// On any failure the last stored value stays as it was.
			Logger.error("ServiceGetNumberGamesUserParticipatingIn", "Error fetching the number of games.", e);
		}
	}
}
