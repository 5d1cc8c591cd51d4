/*
 * Feeds a spinner with leaderboard filter options, each shown as its title in a single text row.
 * setOptions must supply LeaderboardFilters.LeaderboardOption items before the spinner reads the
 * count, since getView casts each item to that type.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.obsabex.landrule.R;

import filters.LeaderboardFilters;

import java.util.List;

public class LeaderboardOptionAdapter extends BaseListAdapter implements SpinnerAdapter {
	
	
	private LayoutInflater inflater;
	private List options;
	
	
	public LeaderboardOptionAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}
	
	
	public void setOptions(List options) {
		this.options = options;
	}
	
	
	@Override
	public int getCount() {
		return options.size();
	}
	
	
	@Override
	public Object getItem(int position) {
		return options.get(position);
	}
	
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LeaderboardOptionViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_leaderboard_option, null);
			viewholder = new LeaderboardOptionViewHolder();
			viewholder.label = (TextView) view.findViewById(R.id.text);
			view.setTag(viewholder);
		} else {
			viewholder = (LeaderboardOptionViewHolder) view.getTag();
		}
		
		LeaderboardFilters.LeaderboardOption option = (LeaderboardFilters.LeaderboardOption) getItem(position);
		// Only the title is shown, and it replaces whatever text a recycled row held.
		viewholder.label.setText(option.getTitle());
		
		return view;
	}
	
	
	private static class LeaderboardOptionViewHolder {
		
		TextView label;
	}
}
