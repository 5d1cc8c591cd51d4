package com.obsabex.landrule.platform;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Uses Activity methods that older levels lack, so only levels above 10 get this class.
 */
public class Platform11 extends Platform08 {

	@Override
	public void invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}

	@Override
	public void setDisplayHomeAsEnabled(Activity activity, boolean enabled) {
		final ActionBar actionBar = activity.getActionBar();
		// An activity without an action bar returns null here, so the call is skipped.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(enabled);
		}
	}
}
