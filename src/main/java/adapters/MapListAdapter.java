/*
 * Adapter over a raw List that must hold CatalogItem objects, because getView casts each row's
 * item; each row uses the platform simple_list_item_1 layout and shows only the title.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.store.CatalogItem;

/**
 * List of maps, one CatalogItem per row, showing its title.
 */
public class MapListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List items;

	public MapListAdapter(Context context, List items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView is a row this adapter inflated earlier, and simple_list_item_1's
		// root is a TextView, so the cast holds and the row is reused rather than inflated again.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		view.setText(((CatalogItem) getItem(position)).getTitle());
		return view;
	}
}
