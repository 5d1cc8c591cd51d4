/*
 * Lists the player slots of one game room, one row per slot up to the room's player count. A
 * filled slot shows a color swatch and a label built from the username, host flag and AI flag. It
 * also shows a games-played line unless the adapter is compact or the player is an AI. A slot with
 * no detail is shown as open.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.GameRoom;

import account.Session;
import app.map.FrameDrawableCache;
import app.map.GameRoomText;
import app.map.StrokeColorDrawable;

public class GameRoomUserAdapter extends BaseAdapter {
	
	
	private Context context;
	private LayoutInflater inflater;
	private FrameDrawableCache icons;
	private GameRoom room;
	/**
	 * When true, the games-played line is hidden for every player.
	 */
	private boolean compact;
	
	
	public GameRoomUserAdapter(Context context, boolean compact) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.icons = new FrameDrawableCache(context);
		this.compact = compact;
	}
	
	
	public void setRoom(GameRoom room) {
		this.room = room;
	}
	
	
	@Override
	public int getCount() {
		// Counts slots from the room's player number rather than from the number of details, and
		// returns zero until setRoom supplies a room.
		return (room != null ? room.getNumPlayers() : 0);
	}

	
	@Override
	public Object getItem(int position) {
		// Returns null when no room is set; getView draws a null detail as an open slot.
		return (room != null ? room.getUserDetails().get(position) : null);
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		GameRoomUserViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_gameroom_user, null);
			viewholder = new GameRoomUserViewHolder();
			viewholder.icon = (ImageView) view.findViewById(R.id.icon);
			viewholder.name = (TextView) view.findViewById(R.id.line1);
			viewholder.status = (TextView) view.findViewById(R.id.line2);
			view.setTag(viewholder);
		} else {
			viewholder = (GameRoomUserViewHolder) view.getTag();
		}
		
		GameRoom.UserGameRoomDetail user = (GameRoom.UserGameRoomDetail) getItem(position);
		if (user != null) {
			// The host flag is true when the room's host matches this player's username.
			String label = GameRoomText.getPlayerLabel(context, user.getUsername(), Session.getInstance().getUsername(), room.getHost().equals(user.getUsername()), user.getIsAi());
			StrokeColorDrawable icon = icons.getDrawable(user.getColor());
			viewholder.icon.setImageDrawable(icon);
			viewholder.name.setText(label);
			if (compact || user.getIsAi()) {
				// INVISIBLE rather than GONE keeps the row height the same whether or not the
				// status line shows.
				viewholder.status.setVisibility(View.INVISIBLE);
			} else {
				String numGamesPlayed = GameRoomText.formatNumber(user.getUser().getNumGamesPlayed());
				viewholder.status.setText("games played: " + numGamesPlayed);
				viewholder.status.setVisibility(View.VISIBLE);
			}
			label.equals(Session.getInstance().getUsername());
		} else {
			// empty slot in the room
			viewholder.icon.setImageDrawable(icons.getDefaultDrawable());
			viewholder.name.setText("(open)");
			viewholder.status.setVisibility(View.INVISIBLE);
		}		
		
		return view;
	}
	
	
	private static class GameRoomUserViewHolder {
		
		ImageView icon;
		TextView name;
		TextView status;
	}
}
