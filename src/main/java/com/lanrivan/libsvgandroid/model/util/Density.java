/*
 * Holds one process-wide display density factor, defaulting to 1.0, in a lazily created singleton
 * that StaticParser or setDensity overwrite.
 */
package com.lanrivan.libsvgandroid.model.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Density {
	public static Density mInstance = null;

	public float DENSITY = 1.0f;
	private Density() {
	}

	public static Density get() {
		if (mInstance == null) {
			mInstance = new Density();
		}
		return mInstance;
	}

	public void setDensity(Activity a) {
		DisplayMetrics metrics = new DisplayMetrics();
		// Density is read from the activity's default display.
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		DENSITY = metrics.density;
	}
}
