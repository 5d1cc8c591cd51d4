package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.multiplayer.GameStats2;

import com.obsabex.landrule.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * List adapter for local per-map statistics, one row for each MapStats value.
 */
public class LocalMapStatsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List rows;
	
	public LocalMapStatsAdapter(Context context, GameStats2 gameStats) {
		this.inflater = LayoutInflater.from(context);
		this.rows = new ArrayList();
		
		// Rows are copied once here, in the map's iteration order, and are not refreshed when the
		// stats change later.
		for (Iterator i = gameStats.getStatsMaps().entrySet().iterator(); i.hasNext(); ) {
			
			Map.Entry e = (Map.Entry) i.next();
			
			rows.add((GameStats2.MapStats)e.getValue());
		}	
	}
	
	/**
	 * How many items are in the data set represented by this Adapter. 
	 * 
	 * @return Count of items.
	 */
	@Override
	public int getCount() {
		return rows.size();
	}

	/**
	 * Get the data item associated with the specified position in the data set.
	 * 
	 * @param position Position of the item whose data we want within the adapter's data set.
	 * @return The data at the specified position.
	 */
	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	/**
	 * Get the row id associated with the specified position in the list.
	 * 
	 * @return The id of the item at the specified position.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Get a View that displays the data at the specified position in the data set.
	 * 
	 * @param position The position of the item within the adapter's data set of the item whose view we want.
	 * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view. Heterogeneous lists can specify their number of view types, so that this View is always of the right type (see getViewTypeCount() and getItemViewType(int)).
	 * @param parent The parent that this view will eventually be attached to.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = convertView;
		LocalMapStatsViewHolder holder;
		
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.list_item_stats_local_map, null);
			
			holder = new LocalMapStatsViewHolder();
			holder.mapNameText = (TextView) convertView.findViewById(R.id.mapName);
			holder.gamesText = (TextView) convertView.findViewById(R.id.numGames);
			holder.winsText = (TextView) convertView.findViewById(R.id.numWins);
			convertView.setTag(holder);
		}
		else {
			holder = (LocalMapStatsViewHolder)convertView.getTag();
		}
		
		GameStats2.MapStats mapStats = (GameStats2.MapStats) getItem(position);
		
		holder.mapNameText.setText(mapStats.getDisplayName());
		holder.gamesText.setText(String.valueOf(mapStats.getNumGames()));
		holder.winsText.setText(String.valueOf(mapStats.getNumWins()));
		
		result = convertView;
		
		return result;
	}

	private static class LocalMapStatsViewHolder {
		TextView mapNameText;
		TextView gamesText;
		TextView winsText;
	}
}
