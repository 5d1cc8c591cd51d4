/*
 * IntentService whose onHandleIntent ignores every intent it receives.
 */
package com.obsabex.landrule.services;

import android.app.IntentService;
import android.content.Intent;

public class ServiceLinkJettyGCM extends IntentService {

	public ServiceLinkJettyGCM() {
		super("foo");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	}
	
}
