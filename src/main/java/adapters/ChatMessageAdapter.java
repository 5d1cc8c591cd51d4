/*
 * Binds a list of ChatMessage objects to chat rows, recycling row views through a holder stored in
 * each view's tag. Callers supply the message list with setMessages and an optional
 * username-to-color table with setUserColors, and getView reads both when it draws a row. Sticky
 * messages show only their text on a highlight background. Ordinary messages show the sender, the
 * time and, when any colors are known, a color mark, and the sender's name is tinted when it
 * matches the session user.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.ChatMessage;

import account.Session;
import app.map.FrameDrawableCache;
import app.map.GameRoomText;
import app.map.StrokeColorDrawable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageAdapter extends BaseAdapter {

	
	private LayoutInflater inflater;
	private FrameDrawableCache icons;
	/**
	 * Must be set through setMessages before the list asks for its count, since getCount reads it
	 * directly.
	 */
	private List messages;
	/**
	 * Maps a username to its color as an Integer; when the map is empty, the color mark is hidden
	 * on every row.
	 */
	private Map userColors;
	
	
	/**
	 * These four colors are read from resources once in the constructor, so getView does no
	 * resource lookups per row.
	 */
	private int stickyColor;
	private int backgroundColor;
	private int textColor;
	private int myTextColor;

	
	public ChatMessageAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.userColors = new HashMap();
		this.icons = new FrameDrawableCache(context);
		
		stickyColor = context.getResources().getColor(R.color.sticky_chat_message);
		backgroundColor = context.getResources().getColor(R.color.activity_background);
		textColor = context.getResources().getColor(R.color.text_color);
		myTextColor = context.getResources().getColor(R.color.text_color_me_chat_message);
	}
	
	
	public void setMessages(List messages) {
		this.messages = messages;
	}
	
	
	/**
	 * Rebuilds the color table from two parallel lists, pairing each username with the color at
	 * the same index, so colors needs at least as many entries as usernames. If a username appears
	 * twice, the later color wins.
	 */
	public void setUserColors(List usernames, List colors) {
		userColors.clear();
		for (int i = 0; i < usernames.size(); i++) {
			String username = (String) usernames.get(i);
			Integer color = (Integer) colors.get(i);
			userColors.put(username, color);
		}
	}
	
	
	@Override
	public int getCount() {
		return messages.size();
	}

	
	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ChatMessageViewHolder viewholder;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// child lookups are cached in the holder.
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_chatmessage, null);
			viewholder = new ChatMessageViewHolder();
			viewholder.layout = view.findViewById(R.id.layout);
			viewholder.colorMark = (ImageView) view.findViewById(R.id.usercolor);
			viewholder.username = (TextView) view.findViewById(R.id.line1);
			viewholder.message = (TextView) view.findViewById(R.id.line2);
			viewholder.timestamp = (TextView) view.findViewById(R.id.line3);
			viewholder.avatar = (ImageView) view.findViewById(R.id.useravatar);
			view.setTag(viewholder);
		} else {
			viewholder = (ChatMessageViewHolder) view.getTag();
		}
		
		ChatMessage msg = (ChatMessage) getItem(position);
		
		// Each visibility and background set in one branch is reset in the other, because a
		// recycled view may last have shown the opposite kind of message.
		if (msg.isSticky()) {
			viewholder.username.setVisibility(View.GONE);
			viewholder.colorMark.setVisibility(View.GONE);
			viewholder.timestamp.setVisibility(View.GONE);
			viewholder.avatar.setVisibility(View.GONE);
			
			viewholder.layout.setBackgroundColor(stickyColor);
		} else {
			viewholder.username.setVisibility(View.VISIBLE);
			viewholder.timestamp.setVisibility(View.VISIBLE);
			// The avatar stays hidden for both kinds of message.
			viewholder.avatar.setVisibility(View.GONE);
			
			if (userColors.size() > 0) {
				viewholder.colorMark.setVisibility(View.VISIBLE);
				// The default mark is set first so a recycled row never keeps the previous
				// sender's color. It is replaced only when the sender has a color and the cache
				// returns a drawable for it.
				viewholder.colorMark.setImageDrawable(icons.getDefaultDrawable());	
				Integer color = (Integer) userColors.get(msg.getUsername());
				if (color != null) {
					 StrokeColorDrawable drawable = icons.getDrawable(color.intValue());
					 if (drawable != null) {
						 viewholder.colorMark.setImageDrawable(drawable);
					 }
				 }				
			} else {
				viewholder.colorMark.setVisibility(View.GONE);
			}
			
			viewholder.layout.setBackgroundColor(backgroundColor);
			viewholder.username.setText(msg.getUsername());
			viewholder.timestamp.setText(GameRoomText.formatDateTime(msg.getTimestamp()));
			
			// A sender whose name matches the session username gets the highlighted name color;
			// any other sender gets the normal text color.
			if (Session.getInstance().getUsername().equals(msg.getUsername())) {
				viewholder.username.setTextColor(myTextColor);
			} else {
				viewholder.username.setTextColor(textColor);
			}
		}
		
		// The message body is set for both sticky and ordinary messages.
		viewholder.message.setText(msg.getMessage());
		
		return view;
	}

	
	private static class ChatMessageViewHolder {
	
		View layout;
		ImageView colorMark;
		TextView username;
		TextView message;
		TextView timestamp;
		ImageView avatar;
	}
}
