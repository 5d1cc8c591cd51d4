/*
 * List adapter that turns a list of ChatMessage objects into rows showing the sender, message text
 * and formatted timestamp. Each row also carries a color swatch looked up by username from a map
 * that setUsernamesAndColors fills. setChatMessages must be called before the list asks for the
 * count or items, because mMessages is null until then. Rows are recycled: the ViewHolder stored
 * in a row's tag keeps its child view lookups.
 */
package com.obsabex.landrule.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrule.util.ColorBorderDrawable;
import com.obsabex.landrule.util.ColorDrawableCache;
import com.obsabex.landrule.util.TextFormat;
import com.obsabex.landrulemodel.types.ChatMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessagesAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ChatMessage> mMessages;
	private Map<String, Integer> mUserColors;
	private ColorDrawableCache mColorDrawableCache;

	public ChatMessagesAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mUserColors = new HashMap<>();
		mColorDrawableCache = new ColorDrawableCache(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// Only a fresh row pays for inflation and the findViewById lookups; the holder built
			// here is reused through the tag on every later bind of this view.
			convertView = mInflater.inflate(R.layout.list_item_chatmessage, null);

			holder = new ViewHolder();
			holder.usercolor = convertView.findViewById(R.id.usercolor);
			holder.username = convertView.findViewById(R.id.line1);
			holder.message = convertView.findViewById(R.id.line2);
			holder.timestamp = convertView.findViewById(R.id.line3);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		ChatMessage msg = (ChatMessage)getItem(position);

		// Grey is set first so that a recycled row never keeps the previous sender's color when
		// this sender has no entry or the cache returns no drawable.
		holder.usercolor.setImageDrawable(mColorDrawableCache.getDrawableGrey());
		Integer color = mUserColors.get(msg.getUsername());
		if (color != null) {
			ColorBorderDrawable drawable = mColorDrawableCache.getDrawable(color);
			if (drawable != null) {
				holder.usercolor.setImageDrawable(drawable);
			}
		}

		holder.username.setText(msg.getUsername());
		holder.message.setText(msg.getMessage());
		holder.timestamp.setText(TextFormat.fmtDateTime(msg.getTimestamp()));

		return convertView;
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever messages are inserted before a row.
		return position;
	}
	
	/**
	 * Pairs the two lists by index and replaces every earlier entry, so users left out fall back
	 * to grey. colors must be at least as long as usernames, or get(i) throws. For a repeated
	 * username, the later color wins.
	 */
	public void setUsernamesAndColors(List<String> usernames, List<Integer> colors) {
		mUserColors.clear();
		for (int i=0; i<usernames.size(); i++) {
			mUserColors.put(usernames.get(i), colors.get(i));
		}
	}

	public void setChatMessages(List<ChatMessage> messages) {
		mMessages = messages;
	}

	private static class ViewHolder {
		ImageView usercolor;
		TextView username;
		TextView message;
		TextView timestamp;
	}
}
