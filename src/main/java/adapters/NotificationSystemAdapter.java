/*
 * Backs a list with NotificationSystem items handed in through setNotifications, inflating one row
 * per item and reusing it through a view holder kept in the row's tag. Each row takes its
 * background and text colors from its notification, and shows the chevron only when the
 * notification has a non-empty click action URL. The list field starts null, so setNotifications
 * has to run before the list asks for getCount or getView.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.NotificationSystem;

import java.util.List;

public class NotificationSystemAdapter extends BaseAdapter {

	private List notifications;
	private LayoutInflater inflater;
	
	public NotificationSystemAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Keeps the given list reference itself, so the adapter reads whatever that list holds when
	 * the rows are next bound.
	 */
	public void setNotifications(List notifications) {
		this.notifications = notifications;
	}
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return notifications.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return notifications.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids follow list order rather than the notifications
		// themselves.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = convertView;
		NotificationViewHolder holder;
		
		// The layout is inflated only for a new row; the holder caches the three child views so
		// recycled rows skip the findViewById lookups.
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.list_item_notification_system, null);
			holder = new NotificationViewHolder();
			
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.chevron = (TextView) convertView.findViewById(R.id.chevron);
			
			convertView.setTag(holder);
		}
		else {
			holder = (NotificationViewHolder)convertView.getTag();
		}
		
		NotificationSystem notification = (NotificationSystem) this.getItem(position);
		
		// All colors are set on every bind because a recycled row still carries the colors of the
		// item it showed before.
		holder.layout.setBackgroundColor(notification.getHintColorBackground());
		holder.message.setText(notification.getMessage());
		holder.message.setTextColor(notification.getHintColorText());
		holder.chevron.setTextColor(notification.getHintColorText());
		
		// TextUtils.isEmpty is true for both null and "", so the chevron is hidden in either case;
		// both branches set the visibility so a recycled row never keeps a stale chevron.
		if (!TextUtils.isEmpty(notification.getUrlActionClick())) {
			holder.chevron.setVisibility(View.VISIBLE);
		}
		else {
			holder.chevron.setVisibility(View.GONE);
		}
		
		result = convertView;
		
		return result;
	}

	private static class NotificationViewHolder {
		
		LinearLayout layout;
		TextView message;
		TextView chevron;
	}
}
