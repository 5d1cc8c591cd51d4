package app.render;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Single shared instance, created lazily by getInstance(); density stays 1 until updateDensity()
 * is called.
 */
public class DisplayScale {
	public static DisplayScale instance;
	public float density = 1f;

	private DisplayScale() {
		//single instance ctor is private.
	}
	
	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static DisplayScale getInstance() {
		if(instance == null) {
			instance = new DisplayScale();
		}
		return instance;
	}
	
	//-----------
	// density
	//-----------
	
	/**
	 * Reads the density from the default display of the activity's window.
	 * @param activity Activity whose window manager supplies the display metrics.
	 */
	public void updateDensity(Activity activity) {
		final DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixels per density-independent unit as reported by the display.
		density = dm.density;
	}
}
