/*
 * Presents a sequence of pieces as one list adapter. Every positional method walks the pieces in
 * order, subtracting each piece's size until the position falls inside one. It then answers from
 * that piece, using the remaining offset as the position within it. View types are renumbered so
 * that each piece adapter has its own range. One shared observer forwards piece changes to this
 * adapter's own observers.
 */
package merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list adapter made of pieces in order: single views (added with addView, shown as disabled
 * rows) and whole adapters. Add the pieces before the adapter is given to the list; a change in
 * a piece adapter is passed on as a change of the whole.
 */
public class MergeAdapter extends BaseAdapter {

	/**
	 * Each element is either a View, which counts as one row, or a ListAdapter, which counts as
	 * getCount rows. The list order is the display order.
	 */
	private final List<Object> pieces = new ArrayList<Object>();

	/**
	 * One observer instance serves every piece adapter, so any piece's change refreshes the whole
	 * merged list.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/**
	 * Adds one view as a row of its own; the row is not enabled, so it can't be clicked.
	 */
	public void addView(View view) {
		pieces.add(view);
		notifyDataSetChanged();
	}

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Object piece : pieces) {
			// Example: a view, an adapter of 3 rows and another view give 1 + 3 + 1 = 5 rows.
			count += (piece instanceof View) ? 1 : ((ListAdapter) piece).getCount();
		}
		return count;
	}

	/**
	 * Returns the view itself for a row added with addView, else the piece adapter's item.
	 */
	@Override
	public Object getItem(int position) {
		for (Object piece : pieces) {
			int size = (piece instanceof View) ? 1 : ((ListAdapter) piece).getCount();
			// Tracing position 2 through a view followed by a 3-row adapter: the view's size 1 is
			// skipped, leaving 1, and the adapter returns its item 1.
			if (position < size) {
				return (piece instanceof View) ? piece : ((ListAdapter) piece).getItem(position);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (Object piece : pieces) {
			int size = (piece instanceof View) ? 1 : ((ListAdapter) piece).getCount();
			if (position < size) {
				// Single views report -1 as their id, as does a position past the end.
				return (piece instanceof View) ? -1 : ((ListAdapter) piece).getItemId(position);
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Object piece : pieces) {
			int size = (piece instanceof View) ? 1 : ((ListAdapter) piece).getCount();
			if (position < size) {
				if (piece instanceof View) {
					return (View) piece;
				}
				// The convertView goes straight to the piece adapter. Because type ranges do not
				// overlap, the list only recycles views of that piece's own types into it.
				return ((ListAdapter) piece).getView(position, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	/**
	 * Rows added with addView are never recycled; each piece adapter keeps its own view types,
	 * shifted past those of the adapters before it.
	 */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Object piece : pieces) {
			if (piece instanceof ListAdapter) {
				count += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		// Adapter views require at least one view type, so a merge made only of single views still
		// reports 1.
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (Object piece : pieces) {
			if (piece instanceof View) {
				if (position == 0) {
					return AdapterView.ITEM_VIEW_TYPE_IGNORE;
				}
				position -= 1;
			} else {
				ListAdapter adapter = (ListAdapter) piece;
				if (position < adapter.getCount()) {
					int type = adapter.getItemViewType(position);
					// Negative types such as AdapterView.ITEM_VIEW_TYPE_IGNORE are kept as they
					// are. Otherwise the type is shifted: for example, after a first adapter with
					// 2 types, a second adapter's type 1 becomes 3.
					return type < 0 ? type : typeOffset + type;
				}
				position -= adapter.getCount();
				// Only piece adapters move the offset; single views use ITEM_VIEW_TYPE_IGNORE and
				// take no slot in the type range.
				typeOffset += adapter.getViewTypeCount();
			}
		}
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (Object piece : pieces) {
			// A single view row is never enabled, so one such piece is enough to make the answer
			// false.
			if (piece instanceof View || !((ListAdapter) piece).areAllItemsEnabled()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		for (Object piece : pieces) {
			int size = (piece instanceof View) ? 1 : ((ListAdapter) piece).getCount();
			if (position < size) {
				// Positions past the last row are reported as disabled.
				return !(piece instanceof View) && ((ListAdapter) piece).isEnabled(position);
			}
			position -= size;
		}
		return false;
	}
}
