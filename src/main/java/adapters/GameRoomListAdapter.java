/*
 * Renders game rooms as list rows, each with a status icon and up to five label/value lines. The
 * icon is chosen from the room's ended, started and shot clock state, and from whether the session
 * user hosts a full room. The value texts are formatted first and then placed into fixed
 * label/value slots, whose positions depend on whether the room has a description. setRooms must
 * be called before the list is drawn.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.GameRoom;

import account.Session;
import app.map.GameRoomText;

import java.util.List;

public class GameRoomListAdapter extends BaseAdapter {

	
	/**
	 * Kept for string resources and for the GameRoomText formatters that take a context.
	 */
	private Context context;
	private LayoutInflater inflater;
	private List rooms;
	
	
	public GameRoomListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	
	public void setRooms(List rooms) {
		this.rooms = rooms;
	}
	
	
	@Override
	public int getCount() {
		return rooms.size();
	}

	
	@Override
	public Object getItem(int position) {
		return rooms.get(position);
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		GameRoomViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_gameroom, null);
			viewholder = new GameRoomViewHolder();
			viewholder.icon = (ImageView) view.findViewById(R.id.icon);
			viewholder.name = (TextView) view.findViewById(R.id.line1);
			viewholder.descriptionLabel = (TextView) view.findViewById(R.id.line2Left);
			viewholder.descriptionValue = (TextView) view.findViewById(R.id.line2Right);
			viewholder.mapLabel = (TextView) view.findViewById(R.id.line3Left);
			viewholder.mapValue = (TextView) view.findViewById(R.id.line3Right);
			viewholder.playersLabel = (TextView) view.findViewById(R.id.line4Left);
			viewholder.playersValue = (TextView) view.findViewById(R.id.line4Right);
			viewholder.shotClockLabel = (TextView) view.findViewById(R.id.line5Left);
			viewholder.shotClockValue = (TextView) view.findViewById(R.id.line5Right);
			viewholder.timeLabel = (TextView) view.findViewById(R.id.line6Left);
			viewholder.timeValue = (TextView) view.findViewById(R.id.line6Right);
			view.setTag(viewholder);
		} else {
			viewholder = (GameRoomViewHolder) view.getTag();
		}
		
		GameRoom room = (GameRoom) getItem(position);
		
		// True only when the room has a shot clock list and the session user is on it; a null list
		// counts as false.
		boolean hasShotclockTurn = (room.getShotClockUsernames() != null && room.getShotClockUsernames().contains(Session.getInstance().getUsername()));
		// Any non-zero ended value, positive or negative, marks the room as ended, and this check
		// runs before the started check.
		if (room.getEnded() > 0 || room.getEnded() < 0) {
			viewholder.icon.setImageResource(R.drawable.multiplayer_star_icon_ended_games);
		} else if (room.getStarted() > 0) {
			viewholder.icon.setImageResource(R.drawable.multiplayer_star_icon_started_games);
			// In a started game, the ready icon replaces the started icon when the session user is
			// on the shot clock list.
			if (hasShotclockTurn) {
				viewholder.icon.setImageResource(R.drawable.multiplayer_star_icon_my_host_ready);
			}
		} else {
			// a full room hosted by the current user is ready to start
			if (room.getNumPlayers() == room.getNumRegistered() && room.getHost().equals(Session.getInstance().getUsername())) {
				// For example, 4 players wanted and 4 registered with the session user as host
				// gives this icon; 3 of 4, or a different host, falls through to the open icon.
				viewholder.icon.setImageResource(R.drawable.multiplayer_star_icon_my_host_ready);
			} else {
				viewholder.icon.setImageResource(R.drawable.multiplayer_star_icon_open_games);
			}
		}
		
		viewholder.name.setText(room.getGameName());
		
		String description = room.getDescription();
		String mapName = room.getMapName();
		String players = GameRoomText.getPlayersStatus(context, room);
		String canShotclock = GameRoomText.getShotClockUsernamesText(context, room);
		String shotclockEnd = GameRoomText.formatDateTime(room.getShotClockEnd());
		String created = GameRoomText.formatDateTime(room.getTimestamp());
		// The host's name is appended after the formatted creation time, joined by " by ", only
		// when a host name is present.
		if (!TextUtils.isEmpty(room.getHost())) {
			created = created + " by " + room.getHost();
		}
		// Underscores in map names are shown as hyphens, so "big_island" displays as "big-island".
		if (mapName.contains("_")) {
			mapName = mapName.replace('_', '-');
		}
	
		if (!TextUtils.isEmpty(description)) {
			viewholder.descriptionLabel.setText(context.getResources().getString(R.string.activity_multiplayer_game_rooms_description_title));
			viewholder.descriptionValue.setText(description);
			viewholder.mapLabel.setText(context.getResources().getString(R.string.activity_multiplayer_game_rooms_map_name_title));
			viewholder.mapValue.setText(mapName);
			viewholder.playersLabel.setText(context.getResources().getString(R.string.activity_multiplayer_game_rooms_players_title));
			viewholder.playersValue.setText(players);
			viewholder.shotClockLabel.setText(context.getResources().getString(R.string.activity_multiplayer_game_rooms_shotclock_title));
			viewholder.shotClockValue.setText(canShotclock);
			// When the shot clock end is positive, the last line shows the shot clock deadline
			// instead of the creation time.
			if (room.getShotClockEnd() > 0) {
				viewholder.timeLabel.setText("Shotclock Ends:");
				viewholder.timeValue.setText(shotclockEnd);
			} else {
				viewholder.timeLabel.setText("Created:");
				viewholder.timeValue.setText(created);				
			}
		} else {
			// without a description every row moves up by one line
			viewholder.descriptionLabel.setText(context.getResources().getString(R.string.activity_multiplayer_game_rooms_map_name_title));
			viewholder.descriptionValue.setText(mapName);
			viewholder.mapLabel.setText(context.getResources().getString(R.string.activity_multiplayer_game_rooms_players_title));
			viewholder.mapValue.setText(players);
			viewholder.playersLabel.setText(context.getResources().getString(R.string.activity_multiplayer_game_rooms_shotclock_title));
			viewholder.playersValue.setText(canShotclock);
			if (room.getShotClockEnd() > 0) {
				viewholder.shotClockLabel.setText("Shotclock Ends:");
				viewholder.shotClockValue.setText(shotclockEnd);
			} else {
				viewholder.shotClockLabel.setText("Created:");
				viewholder.shotClockValue.setText(created);				
			}
			// The sixth line is cleared so that a recycled row that last showed a room with a
			// description keeps no stale text.
			viewholder.timeLabel.setText("");
			viewholder.timeValue.setText("");
		}
		
		return view;
	}
	
	
	/**
	 * Holds the icon, the name and five label/value pairs; the pair names match the layout used
	 * for rooms with a description, not what every row shows.
	 */
	private static class GameRoomViewHolder {
		
		ImageView icon;
		TextView name;
		TextView descriptionLabel;
		TextView descriptionValue;
		TextView mapLabel;
		TextView mapValue;
		TextView playersLabel;
		TextView playersValue;
		TextView shotClockLabel;
		TextView shotClockValue;
		TextView timeLabel;
		TextView timeValue;
	}
}
