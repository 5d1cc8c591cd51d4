package com.obsabex.landrule.platform;

import android.app.Activity;

import com.obsabex.landrule.GCMIntentService;

/**
 * SDK level 8 and up hand GCM setup to GCMIntentService.
 */
public class Platform08 extends Platform07 {

	@Override
	public void onCreateMainActivityGCM(Activity activity) {
		GCMIntentService.onCreateMainActivity(activity);
	}
}
