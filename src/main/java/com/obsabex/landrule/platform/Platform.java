package com.obsabex.landrule.platform;

import android.app.Activity;
import android.os.Build;

/** Interface (and factory) for functionality that 
 * must be implemented differently for different versions of Android. */
public abstract class Platform {

	public static Platform get() {
		// SDK levels up to 6 use Platform06, 7 uses Platform07, 8 to 10 use Platform08, and every later
		// level uses Platform11; for example level 10 gets Platform08.
		return (Build.VERSION.SDK_INT <= 6) ?
			new Platform06() : (Build.VERSION.SDK_INT <= 7) ?
					new Platform07()  : (Build.VERSION.SDK_INT <= 10) ?
							new Platform08() : new Platform11();
	}

	/**
	 * Introduced in Honeycomb
	 */
	public abstract void invalidateOptionsMenu(Activity activity);

	public abstract void setDisplayHomeAsEnabled(Activity activity, boolean enabled);
	
	/**
	 * Hook for the main activity's onCreate to start GCM work; levels 6 and 7 do nothing here.
	 */
	public abstract void onCreateMainActivityGCM(Activity activity);
}
