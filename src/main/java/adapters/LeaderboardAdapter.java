/*
 * Draws leaderboard entries as ranked rows with a flag, a player label and a win count, and
 * highlights the session user's row. The rank comes from the list position, so the entries given
 * through setEntries must already be in rank order.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.LeaderboardItem;

import account.Session;
import app.core.ImageLoader;
import app.map.GameRoomText;
import app.api2.FlagUrlBuilder;

import java.util.List;

public class LeaderboardAdapter extends BaseListAdapter {
	
	
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Must be set before the list asks for its count.
	 */
	private List entries;
	
	
	public LeaderboardAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	
	public void setEntries(List entries) {
		this.entries = entries;
	}
	
	
	@Override
	public int getCount() {
		return entries.size();
	}
	
	
	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}
	
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LeaderboardViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_leaderboard, null);
			viewholder = new LeaderboardViewHolder();
			viewholder.row = view.findViewById(R.id.parent);
			viewholder.rank = (TextView) view.findViewById(R.id.rank);
			viewholder.icon = (ImageView) view.findViewById(R.id.icon);
			viewholder.username = (TextView) view.findViewById(R.id.username);
			viewholder.stats = (TextView) view.findViewById(R.id.stats);
			view.setTag(viewholder);
		} else {
			viewholder = (LeaderboardViewHolder) view.getTag();
		}
		
		LeaderboardItem entry = (LeaderboardItem) getItem(position);		
		
		// highlight the current user's row
		if (Session.getInstance().getUsername().equals(entry.getUser().getUsername())) {
			// Both branches set a background so that a recycled highlighted row is reset;
			// 0x00000000 is fully transparent.
			viewholder.row.setBackgroundColor(0x88FFAA00);
		} else {
			viewholder.row.setBackgroundColor(0x00000000);
		}
		
		// Position is zero-based, so the first entry reads "#1" and the tenth reads "#10".
		viewholder.rank.setText("#" + String.valueOf((position + 1)));
		viewholder.username.setText(GameRoomText.getPlayerLabel(context, entry.getUser().getUsername(), Session.getInstance().getUsername(), false, false));
		// The entry's value is shown as the win count.
		viewholder.stats.setText("Wins: " + GameRoomText.formatNumber(entry.getValue()));
		
		String imageUrl = FlagUrlBuilder.getFlagImageUrl(entry.getUser().getCountry(), 48);
		// Passes no_image as the resource here, where the invite list passes flag_none.
		ImageLoader.getInstance().display(viewholder.icon, imageUrl, R.drawable.no_image, false);
		
		return view;
	}
	
	
	private static class LeaderboardViewHolder {
		
		View row;
		TextView rank;
		ImageView icon;
		TextView username;
		TextView stats;
	}
}
