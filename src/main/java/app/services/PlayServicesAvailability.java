/*
 * Eagerly created holder with no state. Each call to checkAvailability asks GoogleApiAvailability
 * for this device's Play services status.
 */
package app.services;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Whether Google Play services, which push messaging needs, can be used on this device.
 */
public class PlayServicesAvailability {

	private static final PlayServicesAvailability instance = new PlayServicesAvailability();

	public static PlayServicesAvailability getInstance() {
		return instance;
	}

	/**
	 * 0 (ConnectionResult.SUCCESS) when Play services are available, otherwise its error code.
	 */
	public int checkAvailability(Context context) {
		// Nothing is cached here, so every call asks again.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}
}
