package adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.map.Logger;
import app.map.MapDownloader;

import com.obsabex.landrule.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Spinner adapter over the names of cached maps, each row a label plus a thumbnail read from the
 * app assets. An optional "random pick" entry is appended last.
 */
public class MapNameAdapter extends BaseAdapter {

	private List mapNames;
	private Context context;
	private LayoutInflater inflater;
	
	public MapNameAdapter(Context context, boolean addRandom) {
		
		this.context = context;
		
		// The returned list is added to below, so it must be mutable.
		mapNames = MapDownloader.listCachedMaps(context);
		inflater = LayoutInflater.from(context);
		
		if (addRandom) {
			// This literal must match the check in loadThumbnail, or the random entry looks up a
			// thumbnail named after itself.
			mapNames.add("random pick");
		}
	}
	
	/**
	 * Opens maps_thumbnails/<mapName>.jpg, or random_map.jpg for the random entry. Throws
	 * IOException when no such asset exists, and callers catch it.
	 */
	private Bitmap loadThumbnail(Context context, String mapName) throws IOException {
		
		boolean randomPick = "random pick".equals(mapName);
		
		AssetManager am = context.getAssets();
		InputStream is = am.open(randomPick ? "maps_thumbnails/random_map.jpg" : "maps_thumbnails/" + mapName + ".jpg");
		
		Bitmap map;
		try {
			map = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
		
		return map;
	}
	
	/**
	 * Selects the first entry equal to currentMapName. If none matches, the spinner selection is
	 * left unchanged.
	 */
	public static final void selectMap(Spinner spinner, MapNameAdapter adapter, String currentMapName) {
		
		for (int i = 0; i < adapter.mapNames.size(); i++) {
			// Assumes every entry is a String; a non-String element fails the cast here.
			if (((String) adapter.mapNames.get(i)).equals(currentMapName)) {
				spinner.setSelection(i);
				break;
			}
		}
	}
	
	/** 
	 * Returns the number of items in this adapter.
	 * 
	 * @return The number of items in the adapter.
	 */
	@Override
	public int getCount() {
		
		return mapNames.size();
	}

	/**
	 * Returns a View suitable for appending to the dropdown.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		View result = convertView;
		MapNameViewHolder holder;
		
		// Row views are reused. The holder created here is stored as the tag so a recycled view
		// can skip the findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_mapname_dropdown, null);
			holder = new MapNameViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.label = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		}
		else {
			holder = (MapNameViewHolder)convertView.getTag();
		}
		
		String mapName = (String) mapNames.get(position);
		// Underscores are shown as hyphens, e.g. "north_america" displays as "north-america". The
		// raw name is still used for the asset lookup.
		if (mapName.contains("_")) {
			holder.label.setText(mapName.replace('_', '-'));
		}
		else {
			holder.label.setText(mapName);
		}
		
		try {
			// The thumbnail is decoded on every bind, on the calling thread, with no caching.
			Bitmap map = loadThumbnail(this.context, mapName);
			holder.photo.setImageBitmap(map);
		} catch (Exception e) {
			Logger.error("MapNameAdapter", "Error loading thumbnail for dropdown.", e);
		}
		
		result = convertView;
		
		return result;
	}

	/**
	 * Get the data item associated with the specified position in the data set.
	 * 
	 * @param position Position of the item whose data we want within the adapter's data set.
	 * @return The data at the specified position.
	 */
	@Override
	public Object getItem(int position) {
		
		return mapNames.get(position);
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
		MapNameViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_mapname, null);
			holder = new MapNameViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.label = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		}
		else {
			holder = (MapNameViewHolder)convertView.getTag();
		}
		
		String mapName = (String) mapNames.get(position);
		if (mapName.contains("_")) {
			holder.label.setText(mapName.replace('_', '-'));
		}
		else {
			holder.label.setText(mapName);
		}
		
		try {
			Bitmap map = loadThumbnail(this.context, mapName);
			holder.photo.setImageBitmap(map);
		} catch (Exception e) {
			Logger.error("MapNameAdapter", "Error loading thumbnail for dropdown.", e);
		}
		
		result = convertView;
		
		return result;
	}
	
	private static class MapNameViewHolder {
		public TextView label;
		public ImageView photo;
	}
}
