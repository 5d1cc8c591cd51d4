package com.obsabex.landrule;

import android.os.Bundle;

import app.multiplayer2.HostGameFragment;

/**
 * Hosts the host-a-game form (HostGameFragment).
 */
public class ActivityMultiplayerGameRoomHost extends ActivityCallbacks {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiplayer_game_room_host);

		// After recreation the fragment manager has restored the form already.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment, new HostGameFragment())
				.commit();
		}
	}
}
