/*
 * Hosts one fragment chosen by the simple class name stored in the launching intent: createIntent
 * writes that name and onCreate reads it. Only FragmentMultiplayerInvites is recognised, and any
 * other name, or a missing one, throws IllegalArgumentException. All intent extras, the class name
 * among them, become the fragment's arguments, so callers can add more extras to the returned
 * intent.
 */
package com.obsabex.landrule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.multiplayer2.FragmentMultiplayerInvites;

public class ActivityRouter extends ActivityCallbacks {

	private static final String EXTRA_FRAGMENT_CLASSNAME = "ActivityRouter.EXTRA_FRAGMENT_CLASSNAME";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_single_pane);

		// If a saved state is available, the fragment manager has already figured which fragment to instantiate.
		if (savedInstanceState == null) {
			String fragClass = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASSNAME);
			Fragment frag = null;
			if (FragmentMultiplayerInvites.class.getSimpleName().equals(fragClass)) {
				frag = new FragmentMultiplayerInvites();
				frag.setArguments(getIntent().getExtras());
			} else {
				throw new IllegalArgumentException("Unknown fragment target: " + fragClass);
			}

			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.fragement_pane0, frag);
			trans.commit();
		}
	}

	/**
	 * Stores only the simple name, so onCreate matches by simple name, and a class not listed
	 * there fails when the activity is launched.
	 */
	public static final Intent createIntent(Context context, Class fragClass) {
		Intent intent = new Intent(context, ActivityRouter.class);
		intent.putExtra(EXTRA_FRAGMENT_CLASSNAME, fragClass.getSimpleName());
		return intent;
	}

}
