/*
 * Shows a fixed help layout under a title. It reads no extras and holds no state.
 */
package com.obsabex.landrule.billing;

import android.os.Bundle;

import com.obsabex.landrule.ActivityBase;
import com.obsabex.landrule.R;

/**
 * Store help: how purchases work, how they come back on a new device, and whom to ask.
 */
public class ActivityStoreHelp extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All of the help text lives in this layout resource, so changing it needs no code change.
		setContentView(R.layout.activity_store_help);
		setTitle(getString(R.string.activity_store_help_title));
	}
}
