/*
 * Lists saved replay entries, each with a title, created and modified times and an optional note.
 * Each row reads a ReplayFile.ReplayEntry. The title switches to the locked-title string when the
 * entry reports itself enabled, and the file size line is hidden on every row.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obsabex.landrule.R;

import app.map.GameRoomText;
import app.multiplayer.ReplayFile;

import java.text.DecimalFormat;
import java.util.List;

public class ReplayListAdapter extends BaseAdapter {
	
	
	private List replays;
	private LayoutInflater inflater;
	/**
	 * Set in the constructor to exactly two fraction digits, so 1.5 formats as "1.50" and 3 as
	 * "3.00".
	 */
	private DecimalFormat sizeFormat;
	
	
	public ReplayListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.sizeFormat = new DecimalFormat();
		this.sizeFormat.setMaximumFractionDigits(2);
		this.sizeFormat.setMinimumFractionDigits(2);
	}
	
	
	public void setReplays(List replays) {
		this.replays = replays;
	}
	
	
	@Override
	public int getCount() {
		return replays.size();
	}

	
	@Override
	public Object getItem(int position) {
		return replays.get(position);
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ReplayViewHolder viewholder;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_game_replay, null);
			viewholder = new ReplayViewHolder();
			viewholder.title = (TextView) view.findViewById(R.id.title);
			viewholder.created = (TextView) view.findViewById(R.id.dateCreated);
			viewholder.modified = (TextView) view.findViewById(R.id.dateLastModified);
			viewholder.fileSize = (TextView) view.findViewById(R.id.filesize);
			viewholder.note = (TextView) view.findViewById(R.id.usernote);
			view.setTag(viewholder);
		} else {
			viewholder = (ReplayViewHolder) view.getTag();
		}
		
		ReplayFile.ReplayEntry entry = (ReplayFile.ReplayEntry) getItem(position);
		
		String title = entry.getGameName();
		if (entry.isEnabled()) {
			// The game name is passed as the format argument of the locked-title resource.
			title = viewholder.title.getContext().getString(R.string.game_replay_file_title_locked, title);
		}
		viewholder.title.setText(title);
		
		String when = GameRoomText.formatDateTime(entry.getUpdateTime());
		// The "created" line shows the update time, which the header keeps from the file's creation,
		// and the "last modified" line below shows the file's modification time.
		viewholder.created.setText(viewholder.created.getContext().getString(R.string.created_time, when));
		
		when = GameRoomText.formatDateTime(entry.getLastModified());
		// Each time is formatted first and then inserted into its own string resource.
		viewholder.modified.setText(viewholder.modified.getContext().getString(R.string.last_modified_time, when));
		
		viewholder.fileSize.setVisibility(View.GONE);
		
		// TextUtils.isEmpty treats null and "" alike, so either one hides the note line. Setting
		// it back to visible for non-empty data undoes a hidden state left by a recycled row.
		if (!TextUtils.isEmpty(entry.getSaveData())) {
			viewholder.note.setText(entry.getSaveData());
			viewholder.note.setVisibility(View.VISIBLE);
		} else {
			viewholder.note.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	
	private static class ReplayViewHolder {
		
		TextView title;
		TextView created;
		TextView modified;
		TextView fileSize;
		TextView note;
	}
}
