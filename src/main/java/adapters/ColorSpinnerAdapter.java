/*
 * Supplies a spinner with entries that pair a label with a color swatch from FrameDrawableCache.
 * Names and colors are held as parallel arrays indexed by position. The closed view and the
 * drop-down rows fill the same holder from those arrays and differ only in the layout they
 * inflate.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obsabex.landrule.R;

import app.map.FrameDrawableCache;

import java.util.List;

public class ColorSpinnerAdapter extends BaseAdapter implements ListAdapter {
	
	private CharSequence[] names;
	private int[] colors;
	private LayoutInflater inflater;
	private FrameDrawableCache icons;
	
	
	/**
	 * Copies both lists into arrays, unboxing each color from an Integer, so every color element
	 * must be a non-null Integer.
	 */
	public ColorSpinnerAdapter(Context context, List names, List colors) {
		this.names = new CharSequence[names.size()];
		for (int i = 0; i < names.size(); i++) {
			this.names[i] = (CharSequence) names.get(i);
		}
		
		this.colors = new int[colors.size()];
		for (int i = 0; i < colors.size(); i++) {
			this.colors[i] = ((Integer) colors.get(i)).intValue();
		}
		
		this.inflater = LayoutInflater.from(context);
		this.icons = new FrameDrawableCache(context);
	}
	
	
	/**
	 * Stores the given arrays as they are, without copying them.
	 */
	public ColorSpinnerAdapter(Context context, CharSequence[] names, int[] colors) {
		this.inflater = LayoutInflater.from(context);
		this.names = names;
		this.colors = colors;
		this.icons = new FrameDrawableCache(context);
	}
	
	
	/**
	 * Returns the color at the same index as the label, so a spinner's selected position maps
	 * straight to its color.
	 */
	public int getColor(int index) {
		return colors[index];
	}
	
	
	@Override
	public int getCount() {
		// The count comes from names alone, so colors must hold at least as many entries or
		// reading a row's color throws.
		return names.length;
	}

	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ColorViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_new_game_color_dropdown, null);
			viewholder = new ColorViewHolder();
			viewholder.icon = (ImageView) view.findViewById(R.id.photo);
			viewholder.label = (TextView) view.findViewById(R.id.text);
			view.setTag(viewholder);
		} else {
			viewholder = (ColorViewHolder) view.getTag();
		}
		
		viewholder.icon.setImageDrawable(icons.getDrawable(colors[position]));
		viewholder.label.setText(names[position]);
		
		return view;
	}	
	
	
	@Override
	public Object getItem(int position) {
		return names[position];
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ColorViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_new_game_color, null);
			viewholder = new ColorViewHolder();
			viewholder.icon = (ImageView) view.findViewById(R.id.photo);
			viewholder.label = (TextView) view.findViewById(R.id.text);
			view.setTag(viewholder);
		} else {
			viewholder = (ColorViewHolder) view.getTag();
		}
		
		viewholder.icon.setImageDrawable(icons.getDrawable(colors[position]));
		viewholder.label.setText(names[position]);
		
		return view;
	}

	
	/**
	 * Caches the swatch and label views of one row so that a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ColorViewHolder {
		
		public ImageView icon;
		public TextView label;
	}
}
