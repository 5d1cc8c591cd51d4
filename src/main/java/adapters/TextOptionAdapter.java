/*
 * Backs a spinner whose items are CountryList.Country objects, showing each country's name in both
 * the closed view and the drop-down rows, which differ only in layout. The item list is given once
 * in the constructor and stored as passed, without copying.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obsabex.landrule.R;

import app.multiplayer.CountryList;

import java.util.List;

public class TextOptionAdapter extends BaseAdapter {

	
	private LayoutInflater inflater;
	/**
	 * Every element must be a CountryList.Country, since both view methods cast items to that
	 * type.
	 */
	private List items;
	
	
	public TextOptionAdapter(Context context, List items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	
	@Override
	public int getCount() {
		return items.size();
	}

	
	/**
	 * Inflates the drop-down layout but otherwise binds a row the same way getView does.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		TextOptionViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_new_game_item_dropdown, null);
			viewholder = new TextOptionViewHolder();
			viewholder.label = (TextView) view.findViewById(R.id.text);
			view.setTag(viewholder);
		} else {
			viewholder = (TextOptionViewHolder) view.getTag();
		}
		
		CountryList.Country country = (CountryList.Country) items.get(position);
		viewholder.label.setText(country.getName());
		
		return view;
	}
	
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		TextOptionViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_new_game_item, null);
			viewholder = new TextOptionViewHolder();
			viewholder.label = (TextView) view.findViewById(R.id.text);
			view.setTag(viewholder);
		} else {
			viewholder = (TextOptionViewHolder) view.getTag();
		}
		
		CountryList.Country country = (CountryList.Country) items.get(position);

		viewholder.label.setText(country.getName());
		
		return view;
	}
	
	
	private static class TextOptionViewHolder {
		
		public TextView label;
	}
}
