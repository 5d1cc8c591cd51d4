package adapters;

import android.widget.BaseAdapter;

/**
 * Base class for ListView Adapters.
 */
public abstract class BaseListAdapter extends BaseAdapter {
	
}
