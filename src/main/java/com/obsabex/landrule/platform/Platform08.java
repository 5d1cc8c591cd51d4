package com.obsabex.landrule.platform;

import android.app.Activity;

import app.core.FcmManager;

/**
 * SDK level 8 and up hand push setup to FcmManager, which sends the saved token to the server.
 */
public class Platform08 extends Platform07 {

	@Override
	public void onCreateMainActivityGCM(Activity activity) {
		FcmManager.getInstance().registerToken();
	}
}
