/*
 * Rows pair a flag image with the label GameRoomText builds from the user's name and the session's
 * username. setUsers only stores the reference, and until it is called getCount reports 0, so the
 * list asks for no rows.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.User;

import java.util.List;

import account.Session;
import app.api2.FlagUrlBuilder;
import app.core.ImageLoader;
import app.map.GameRoomText;

/**
 * Lists users with their country flag. The list is kept by reference, so changes to it show after
 * notifyDataSetChanged.
 */
public class UserListAdapter extends BaseListAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List users;

	/**
	 * Holds the row's two child views on its tag, so a recycled row skips findViewById.
	 */
	private static class UserViewHolder {
		ImageView icon;
		TextView username;
	}

	public UserListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setUsers(List users) {
		this.users = users;
	}

	@Override
	public int getCount() {
		return users != null ? users.size() : 0;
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
		UserViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_user, null);
			viewholder = new UserViewHolder();
			viewholder.icon = (ImageView) view.findViewById(R.id.icon);
			viewholder.username = (TextView) view.findViewById(R.id.username);
			view.setTag(viewholder);
		} else {
			viewholder = (UserViewHolder) view.getTag();
		}

		User user = (User) getItem(position);
		viewholder.username.setText(GameRoomText.getPlayerLabel(context, user.getUsername(), Session.getInstance().getUsername(), false, false));
		// The flag loads asynchronously through ImageLoader. flag_none shows until the flag
		// arrives and stays when it can't be had. A recycled row's ImageView is re-pointed to the
		// new URL, so a flag still loading for the previous user never lands on it.
		ImageLoader.getInstance().display(viewholder.icon, FlagUrlBuilder.getFlagImageUrl(user.getCountry(), 48), R.drawable.flag_none, false);

		return view;
	}
}
