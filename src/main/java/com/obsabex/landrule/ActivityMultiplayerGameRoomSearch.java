package com.obsabex.landrule;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.multiplayer2.GameRoomsFragment;

/**
 * Game search: game name, map name and player name, each optional. The matching rooms are listed
 * by GameRoomsFragment, which sends the filters to the server.
 */
public class ActivityMultiplayerGameRoomSearch extends ActivityBase {

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void search() {
		String gameName = text(R.id.activity_multiplayer_game_room_search_etGameName);
		String mapName = text(R.id.activity_multiplayer_game_room_search_etMapName);
		String username = text(R.id.activity_multiplayer_game_room_search_etUsername);

		// The explanation row above the results names each filter that was filled in.
		StringBuilder explanation = new StringBuilder();
		if (!TextUtils.isEmpty(gameName)) {
			explanation.append(getString(R.string.activity_multiplayer_game_room_search_explanation_game, gameName)).append('\n');
		}
		if (!TextUtils.isEmpty(mapName)) {
			explanation.append(getString(R.string.activity_multiplayer_game_room_search_explanation_map, mapName)).append('\n');
		}
		if (!TextUtils.isEmpty(username)) {
			explanation.append(getString(R.string.activity_multiplayer_game_room_search_explanation_user, username)).append('\n');
		}

		Intent i = ActivityShell.createIntent(this, GameRoomsFragment.class);
		i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_TITLE", getString(R.string.activity_multiplayer_game_rooms_title_search_results));
		i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_GAMENAME", gameName);
		i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_MAPNAME", mapName);
		i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_USERNAME", username);
		i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_SEARCH_EXPLANATION", explanation.toString().trim());
		i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_SHOW_SEARCH_OPTION", false);
		startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiplayer_game_room_search);
		setTitle(getString(R.string.activity_multiplayer_game_room_search_title));

		findViewById(R.id.activity_multiplayer_game_room_search_btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}
}
