package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.map.FrameDrawableCache;
import app.map.StrokeColorDrawable;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.Continent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter for continents, showing a colour swatch, the territory count and the bonus units.
 */
public class ContinentAdapter extends BaseAdapter {

	private List continents;
	private Map colorsByName;
	private LayoutInflater inflater;
	private Context context;
	private FrameDrawableCache iconProvider;
	
	public ContinentAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		continents = new ArrayList();
		// Starts out empty so the adapter can be bound before setData is called.
		colorsByName = new HashMap<String,Integer>();
		iconProvider = new FrameDrawableCache(context);
	}

	/**
	 * The adapter keeps the caller's list and map and does not copy them. The map is expected to
	 * hold Integer colour indices keyed by continent name.
	 */
	public void setData(List continents, Map colorsByName) {
		this.continents = continents;
		this.colorsByName = colorsByName;
	}
	
	/**
	 * Returns the number of items in the data set represented by this Adapter. 
	 * 
	 * @return Number of items.
	 */
	@Override
	public int getCount() {
		return continents.size();
	}

	/**
	 * Get the data item associated with the specified position in the data set.
	 * 
	 * @param position Position of the item whose data we want within the adapter's data set.
	 * @return The data at the specified position.
	 */
	@Override
	public Object getItem(int position) {
		return continents.get(position);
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
	 * @param position The position of the item within the adapter's data set of the item whose view we want.
	 * 
	 * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view. Heterogeneous lists can specify their number of view types, so that this View is always of the right type (see getViewTypeCount() and getItemViewType(int)).
	 * @param parent The parent that this view will eventually be attached to.
	 * 
	 * @return A View corresponding to the data at the specified position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = convertView;
		ContinentViewHolder holder;
		
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.list_item_stats_game_map, null);
			
			holder = new ContinentViewHolder();
			holder.colorSwatch = (ImageView) convertView.findViewById(R.id.continent_color);
			holder.nameLabel = (TextView) convertView.findViewById(R.id.continent_name);
			holder.territoryCountLabel = (TextView) convertView.findViewById(R.id.num_units_num_territories);
			holder.bonusLabel = (TextView) convertView.findViewById(R.id.num_units_bonus);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ContinentViewHolder)convertView.getTag();
		}
		
		
		Continent continent = (Continent) continents.get(position);
		
		// look up color
		if (colorsByName.containsKey(continent.getName())) {

			// Unboxes the value; a non-Integer value fails here with ClassCastException.
			int colorIndex = (int) (Integer) colorsByName.get(continent.getName());
			
			StrokeColorDrawable d = iconProvider.getDrawable(colorIndex);
	
			holder.colorSwatch.setImageDrawable(d);
			
			holder.colorSwatch.setVisibility(View.VISIBLE);
		}
		else {
			holder.colorSwatch.setVisibility(View.GONE);
		}
		
		holder.nameLabel.setText(continent.getName());
		holder.territoryCountLabel.setText(context.getString(R.string.activity_stats_game_map_continent_num_territories, continent.getTerritories().size()));
		holder.bonusLabel.setText(context.getString(R.string.activity_stats_game_map_continent_num_unit_bonus, continent.getBonusValue()));
		
		result = convertView;
		
		return result;
	}

	private static class ContinentViewHolder {
		
		ImageView colorSwatch;
		TextView nameLabel;
		TextView territoryCountLabel;
		TextView bonusLabel;
	}
}
