/*
 * Offers render types 1 and 2 in a Spinner, showing each as a localized label from typeLabel in
 * both the closed view and the dropdown. The items are the raw int codes, and selectType maps a
 * code back to its spinner position. typeLabel throws IllegalStateException for 0 and for any code
 * other than 1 or 2, so the array may hold only those two.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsabex.landrule.R;

public class RenderTypeAdapter extends BaseAdapter {

	/**
	 * Array order is the spinner order: position 0 holds type 1 and position 1 holds type 2.
	 */
	private int[] renderTypes;
	private LayoutInflater inflater;
	
	public RenderTypeAdapter(Context context) {
		
		// 1 = slightly better, 2 = best
		renderTypes = new int[] {
				1,
				2
		};
		
		inflater = LayoutInflater.from(context);
	}
	

	
	private String typeLabel(Context context, int type) {
		
		int textId;
		
		// Maps a code to its string resource, for example 2 to render_type_best; 0 and unknown
		// codes throw instead of returning a label.
		switch (type) {
			
		case 0: {
			throw new IllegalStateException("Original type no longer supported: [" + type + "]");
		}
		case 1: {
			textId = R.string.render_type_slightly_better;
			break;
		}
		case 2: {
			textId = R.string.render_type_best;
			break;
		}
		default:
			throw new IllegalStateException("Unknown type: [" + type + "]");
		}
		
		return context.getString(textId);
	}
	
	/**
	 * Scans the array for the first matching code, for example type 2 is found at i = 1, giving
	 * setSelection(1); when no entry matches, the spinner keeps its current selection.
	 */
	public static final void selectType(Spinner spinner, RenderTypeAdapter adapter, int type) {
		
		for (int i = 0; i < adapter.renderTypes.length; i++) {
			if (adapter.renderTypes[i] == type) {
				spinner.setSelection(i);
				return;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return renderTypes.length;
	}

	/* (non-Javadoc)
	 * @see android.widget.SpinnerAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		View result = convertView;
		RenderTypeViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_render_type, null);
			holder = new RenderTypeViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		}
		else {
			holder = (RenderTypeViewHolder)convertView.getTag();
		}
		
		int type = this.renderTypes[position];
		
		// The label text comes from the inflated view's own context.
		holder.label.setText(this.typeLabel(convertView.getContext(), type));
		
		result = convertView;
		
		return result;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Returns the int code autoboxed as an Integer, not a label.
		return this.renderTypes[position];
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = convertView;
		RenderTypeViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_render_type, null);
			holder = new RenderTypeViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		}
		else {
			holder = (RenderTypeViewHolder)convertView.getTag();
		}
		
		int type = this.renderTypes[position];
		
		holder.label.setText(this.typeLabel(convertView.getContext(), type));
		
		result = convertView;
		
		return result;
	}

	private static class RenderTypeViewHolder {
		
		public TextView label;
	}
}
