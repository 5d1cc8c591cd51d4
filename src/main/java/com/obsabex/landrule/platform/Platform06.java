package com.obsabex.landrule.platform;

import android.app.Activity;

/**
 * Base for the oldest platforms, where every hook is a no-op.
 */
public class Platform06 extends Platform {

	@Override
	public void invalidateOptionsMenu(Activity activity) {
		// No-op on older platforms
	}

	@Override
	public void setDisplayHomeAsEnabled(Activity activity, boolean enabled) {
		// No-op on older platforms
	}
	
	@Override
	public void onCreateMainActivityGCM(Activity activity) {
		// No-op: no GCM support on older platforms
	}
}
