/*
 * List adapter that turns a list of GameRoom objects into rows. Each row has a status icon, the
 * game name and up to five label/value lines. The icon depends on whether the game has ended or
 * started, or is still waiting for players, and on whether the logged-in user owns the shotclock
 * or hosts the game. When the description is empty, the remaining lines move up one slot and the
 * last slot is blanked. setGames must be called before the list asks for the count or items, since
 * mGames starts null.
 */
package com.obsabex.landrule.ui.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrule.game.LoggedInUser;
import com.obsabex.landrule.util.TextFormat;
import com.obsabex.landrulemodel.types.GameRoom;

import java.util.List;

public class GameRoomAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<GameRoom> mGames;
	private Context mContext;

	public GameRoomAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row looks up its icon and all eleven text views once and keeps them in the holder.
		// Recycled rows reuse that holder from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_gameroom, null);

			holder = new ViewHolder();
			holder.icon = convertView.findViewById(R.id.icon);
			holder.line1 = convertView.findViewById(R.id.line1);

			holder.line2Left = convertView.findViewById(R.id.line2Left);
			holder.line2Right = convertView.findViewById(R.id.line2Right);
			holder.line3Left = convertView.findViewById(R.id.line3Left);
			holder.line3Right = convertView.findViewById(R.id.line3Right);
			holder.line4Left = convertView.findViewById(R.id.line4Left);
			holder.line4Right = convertView.findViewById(R.id.line4Right);
			holder.line5Left = convertView.findViewById(R.id.line5Left);
			holder.line5Right = convertView.findViewById(R.id.line5Right);
			holder.line6Left = convertView.findViewById(R.id.line6Left);
			holder.line6Right = convertView.findViewById(R.id.line6Right);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		GameRoom g = (GameRoom)getItem(position);
		
		// is the logged in user one of the shotclock owners of this game?
		boolean myTurn = (g.getShotClockUsernames() != null && g.getShotClockUsernames().contains(LoggedInUser.get().getUsername()));
		
		// Checks run in this order: ended, then started, then not yet started. An ended game shows
		// the ended icon even if the user still appears among the shotclock owners.
		if (g.getEnded() > 0) {
			holder.icon.setImageResource(R.drawable.multiplayer_star_icon_ended_games);
		} else if (g.getStarted() > 0) {
			holder.icon.setImageResource(R.drawable.multiplayer_star_icon_started_games);
			// Overrides the started icon set just above. For example, a started game whose
			// shotclock usernames include the logged-in user shows the my_host_ready icon.
			if (myTurn) holder.icon.setImageResource(R.drawable.multiplayer_star_icon_my_host_ready);
		} else {
			// A game is ready when every seat is taken. Four players out of four registered is
			// ready; three out of four falls to the open icon below.
			if (g.getNumPlayers() == g.getNumRegistered()) {
				// all players have registered; this game is ready to begin
				boolean imHost = g.getHost().equals(LoggedInUser.get().getUsername());
				// Only the host of a full, unstarted game gets the ready icon; other users still
				// see the open icon.
				if (imHost) {
					holder.icon.setImageResource(R.drawable.multiplayer_star_icon_my_host_ready);
				} else {
					holder.icon.setImageResource(R.drawable.multiplayer_star_icon_open_games);
				}
			} else { // there aren't enough players 
				holder.icon.setImageResource(R.drawable.multiplayer_star_icon_open_games);
			}
		}
		
		holder.line1.setText(g.getGameName());
		
		// we calculate all presented information so that we know if/when to show the optional row descriptor
		String strDescription = g.getDescription();
		String strMapName = g.getMapName();
		String strNumPlayers = TextFormat.buildNumPlayersString(mContext, g);
		String strShotclockDurationAndOwners = TextFormat.buildShotclockDurationAndOwners(mContext, g); // shotclock duration and owners
		String strShotclockEnds = TextFormat.fmtDateTime(g.getShotClockEnd()); // shotclock ends date
		String strCreated = TextFormat.fmtDateTime(g.getTimestamp()); // created date
		
		if (!TextUtils.isEmpty(strDescription)) {
			// include 'Description:' row
			holder.line2Left.setText(mContext.getResources().getString(R.string.activity_multiplayer_game_rooms_description_title));
			holder.line2Right.setText(strDescription);
			
			// include 'Map Name:' row
			holder.line3Left.setText(mContext.getResources().getString(R.string.activity_multiplayer_game_rooms_map_name_title));
			holder.line3Right.setText(strMapName);
			
			// include 'Players Joined/Total:' row
			holder.line4Left.setText(mContext.getResources().getString(R.string.activity_multiplayer_game_rooms_players_title));
			holder.line4Right.setText(strNumPlayers);
			
			// include 'Shotclock:' row
			holder.line5Left.setText(mContext.getResources().getString(R.string.activity_multiplayer_game_rooms_shotclock_title));
			holder.line5Right.setText(strShotclockDurationAndOwners);

			// A shotclock end above zero shows when the shotclock ends; otherwise the row falls
			// back to the creation date. Both strings are formatted beforehand regardless.
			if (g.getShotClockEnd() > 0) {
				// include 'Shotclock Ends:' row
				holder.line6Left.setText("Shotclock Ends:");
				holder.line6Right.setText(strShotclockEnds);
			} else {
				// include 'Created:' row
				holder.line6Left.setText("Created:");
				holder.line6Right.setText(strCreated);
			}
		} else {
			// no 'Description:' row

			// include 'Map Name:' row
			holder.line2Left.setText(mContext.getResources().getString(R.string.activity_multiplayer_game_rooms_map_name_title));
			holder.line2Right.setText(strMapName);
			
			// include 'Players Joined/Total:' row
			holder.line3Left.setText(mContext.getResources().getString(R.string.activity_multiplayer_game_rooms_players_title));
			holder.line3Right.setText(strNumPlayers);
			
			// include 'Shotclock:' row
			holder.line4Left.setText(mContext.getResources().getString(R.string.activity_multiplayer_game_rooms_shotclock_title));
			holder.line4Right.setText(strShotclockDurationAndOwners);

			if (g.getShotClockEnd() > 0) {
				// include 'Shotclock Ends:' row
				holder.line5Left.setText("Shotclock Ends:");
				holder.line5Right.setText(strShotclockEnds);
			} else {
				// include 'Created:' row
				holder.line5Left.setText("Created:");
				holder.line5Right.setText(strCreated);
			}
			
			// last row is left empty
			holder.line6Left.setText("");
			holder.line6Right.setText("");
		}

		return convertView;
	}

	@Override
	public int getCount() {
		// Throws if setGames has not been called yet.
		return mGames.size();
	}

	@Override
	public Object getItem(int position) {
		return mGames.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the list position, not an identifier from the game room.
		return position;
	}

	public void setGames(List<GameRoom> games) {
		mGames = games;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView line1;
		TextView line2Left, line2Right, line3Left, line3Right, line4Left, line4Right, line5Left, line5Right, line6Left, line6Right;
	}
}
