/*
 * Shows users as rows that can be invited, each with a country flag, a display label and a
 * checkbox, and tracks which usernames are ticked. The selection set is keyed by raw username and
 * is kept across setUsers calls, so a tick follows the user rather than the row position.
 * toggleSelected changes the set and asks the list to redraw.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.User;

import account.Session;
import app.core.ImageLoader;
import app.map.GameRoomText;
import app.api2.FlagUrlBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InviteListAdapter extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	/**
	 * Starts empty and holds usernames, not display labels.
	 */
	private Set<String> selected;
	
	private List users;
	
	
	public static class InviteViewHolder {
		ImageView icon;
		TextView username;
		CheckBox checkbox;
	}

	
	public InviteListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.selected = new HashSet();
	}
	
	
	/**
	 * Returns the live set, so callers see later toggles, and changes made through the returned
	 * set reach the adapter.
	 */
	public Set getSelected() {
		return selected;
	}
	
	
	public void setUsers(List users) {
		this.users = users;
	}
	
	
	/**
	 * Each call flips the state, so calling twice with the same name leaves the set as it was.
	 * notifyDataSetChanged makes the list rebind so the checkbox reflects the change.
	 */
	public void toggleSelected(String username) {
		if (selected.contains(username)) {
			selected.remove(username);
		} else {
			selected.add(username);
		}
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		return users.size();
	}

	
	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		InviteViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_invite, null);
			viewholder = new InviteViewHolder();
			viewholder.icon = (ImageView) view.findViewById(R.id.icon);
			viewholder.username = (TextView) view.findViewById(R.id.username);
			viewholder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			view.setTag(viewholder);
		} else {
			viewholder = (InviteViewHolder) view.getTag();
		}
		
		User user = (User) getItem(position);
		
		String username = GameRoomText.getPlayerLabel(context, user.getUsername(), Session.getInstance().getUsername(), false, false);
		viewholder.username.setText(username);
		
		// Requests the flag image at size 48 and passes the flag_none resource along with it.
		String imageUrl = FlagUrlBuilder.getFlagImageUrl(user.getCountry(), 48);
		ImageLoader.getInstance().display(viewholder.icon, imageUrl, R.drawable.flag_none, false);
		
		// The checked state is set on every bind, since a recycled row may still carry another
		// user's tick.
		viewholder.checkbox.setChecked(selected.contains(user.getUsername()));
		
		return view;
	}
}
