package adapters;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.map.FrameDrawableCache;
import app.map.StrokeColorDrawable;
import account.Session;

import com.obsabex.landrule.R;

import java.util.List;

/**
 * List adapter for per-player game statistics, one PlayerStatRow per row.
 */
public class UserStatsAdapter extends BaseAdapter {

	private List rows;
	private LayoutInflater inflater;
	private Context context;
	private FrameDrawableCache iconProvider;
	/**
	 * -1 means not captured yet. Both flag sets are taken once, from the first inflated label, and
	 * then reused for every row.
	 */
	private int normalPaintFlags = -1;
	private int struckPaintFlags = -1;
	
	public UserStatsAdapter(Context context) {
		
		this.context = context;
		inflater = LayoutInflater.from(context);
		iconProvider = new FrameDrawableCache(context);
	}

	/**
	 * Must be called before binding, since rows starts out null.
	 */
	public void setRows(List rows) {
		this.rows = rows;
	}
	
	/**
	 * How many items are in the data set represented by this Adapter. 
	 * 
	 * @return Count of items.
	 */
	@Override
	public int getCount() {
		return rows.size();
	}

	/**
	 * Get the data item associated with the specified position in the data set.
	 * 
	 * @param position Position of the item whose data we want within the adapter's data set.
	 * @return The data at the specified position.
	 */
	@Override
	public Object getItem(int position) {
		
		return rows.get(position);
	}

	/**
	 * Get the row id associated with the specified position in the list.
	 * 
	 * @return The id of the item at the specified position.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Get a View that displays the data at the specified position in the data set.
	 * 
	 * @param position The position of the item within the adapter's data set of the item whose view we want.
	 * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view. Heterogeneous lists can specify their number of view types, so that this View is always of the right type (see getViewTypeCount() and getItemViewType(int)).
	 * @param parent The parent that this view will eventually be attached to.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = convertView;
		UserStatsViewHolder holder;
		
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.list_item_stats_game_userstate, null);
			
			holder = new UserStatsViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.nameLabel = (TextView) convertView.findViewById(R.id.username);
			holder.unitsNextTurn = (TextView) convertView.findViewById(R.id.num_units_generated_next_turn);
			holder.logicRuleLabel = (TextView) convertView.findViewById(R.id.num_units_generated_next_turn_logic_rule);
			holder.bonusLabel = (TextView) convertView.findViewById(R.id.num_units_generated_next_turn_logic_bonus);
			holder.territoriesLabel = (TextView) convertView.findViewById(R.id.num_territories_owned);
			holder.unitsOwnedLabel = (TextView) convertView.findViewById(R.id.num_units_owned);
			
			convertView.setTag(holder);

			// Both normal and struck flags are stored because recycled rows switch between them.
			// Struck is normal OR STRIKE_THRU_TEXT_FLAG.
			if (normalPaintFlags == -1) {
				normalPaintFlags = holder.nameLabel.getPaintFlags();
				struckPaintFlags = holder.nameLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
			}
		}
		else {
			holder = (UserStatsViewHolder)convertView.getTag();
		}
		
		PlayerStatRow row = (PlayerStatRow) this.getItem(position);
		
		String name = row.getName();
		
		// An AI player with an empty AI name keeps its plain name.
		if (row.isAi()) {
			if (!TextUtils.isEmpty(row.getAiName())) {
				name = row.getAiName() + " (ai)";
			}
		}
		else if (Session.getInstance().getUsername().equals(name)) {
			if (name.equals("(none)")) {
				name = context.getString(R.string.thats_you, context.getString(R.string.activity_stats_game_players_human));
			}
			else {
				name = context.getString(R.string.thats_you, name);
			}
		}
		holder.nameLabel.setText(name);
		holder.unitsNextTurn.setText(String.valueOf(row.getUnitsGenerated()));
		holder.logicRuleLabel.setText(row.getLogicRuleText());
		holder.bonusLabel.setText(row.getBonusText());
		holder.territoriesLabel.setText(String.valueOf(row.getTerritoriesOwned()));
		holder.unitsOwnedLabel.setText(String.valueOf(row.getUnitsOwned()));
		
		StrokeColorDrawable d = iconProvider.getDrawable(row.getColorIndex());
		holder.icon.setImageDrawable(d);
			
		if (row.isWinner()) {
			// Overrides the text set above, so the winner suffix follows any AI or "you"
			// decoration.
			holder.nameLabel.setText(name + "     *(winner)");
		}
		
		// Inactive players get struck-through names and dashes for the per-turn counts. Active
		// rows must restore both, because views are recycled.
		if (row.isActive()) {
			holder.nameLabel.setPaintFlags(normalPaintFlags);
		}
		else {
			holder.nameLabel.setPaintFlags(struckPaintFlags);
			holder.unitsNextTurn.setText("-");
			holder.territoriesLabel.setText("-");
			holder.unitsOwnedLabel.setText("-");
		}
		
		result = convertView;
		
		return result;
	}

	private static class UserStatsViewHolder {
		
		ImageView icon;
		TextView nameLabel;
		TextView unitsNextTurn;
		TextView logicRuleLabel;
		TextView bonusLabel;
		TextView territoriesLabel;
		TextView unitsOwnedLabel;
	}
	
	/**
	 * Plain data row. Natural ordering is by territories owned, most first, and ties compare as 0.
	 * rank is stored but never read here.
	 */
	public static class PlayerStatRow implements Comparable {
		
		private String name;
		private String aiName;
		private boolean ai;
		private boolean active;
		private int rank;
		private int unitsGenerated;
		private String logicRuleText;		// text for logic rule.
		private String bonusText;
		private int territoriesOwned;
		private int unitsOwned;
		private int colorIndex;
		private boolean winner;
		
		// territories comparison. sort from most to least territories owned
		public int compareTerritories(PlayerStatRow p2) {
			
			if (this.territoriesOwned > p2.territoriesOwned) {
				return -1;
			}
			else if (this.territoriesOwned < p2.territoriesOwned) {
				return 1;
			}
			else {
				return 0;
			}
		}
		
		
		
		/**
		 * @return the ai
		 */
		public boolean isAi() {
			return ai;
		}

		/**
		 * @return the active
		 */
		public boolean isActive() {
			return active;
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(Object obj) {
			// Comparing with a non-PlayerStatRow throws ClassCastException.
			return this.compareTerritories((PlayerStatRow)obj);
		}

		/**
		 * @return the territoriesOwned
		 */
		public int getTerritoriesOwned() {
			return territoriesOwned;
		}

		/**
		 * @return the unitsGenerated
		 */
		public int getUnitsGenerated() {
			return unitsGenerated;
		}

		/**
		 * @return the bonusText
		 */
		public String getBonusText() {
			return bonusText;
		}

		/**
		 * @return the logicRuleText
		 */
		public String getLogicRuleText() {
			return logicRuleText;
		}

		/**
		 * @return the unitsOwned
		 */
		public int getUnitsOwned() {
			return unitsOwned;
		}

		/**
		 * @return the colorIndex
		 */
		public int getColorIndex() {
			return colorIndex;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the aiName
		 */
		public String getAiName() {
			return aiName;
		}
		
		public boolean isWinner() {
			return winner;
		}

		/**
		 * @param ai the ai to set
		 */
		public void setAi(boolean ai) {
			this.ai = ai;
		}


		/**
		 * @param active the active to set
		 */
		public void setActive(boolean active) {
			this.active = active;
		}

		/**
		 * @param territoriesOwned the territoriesOwned to set
		 */
		public void setTerritoriesOwned(int territoriesOwned) {
			this.territoriesOwned = territoriesOwned;
		}

		/**
		 * @param unitsGenerated the unitsGenerated to set
		 */
		public void setUnitsGenerated(int unitsGenerated) {
			this.unitsGenerated = unitsGenerated;
		}

		/**
		 * @param bonusText the bonusText to set
		 */
		public void setBonusText(String bonusText) {
			this.bonusText = bonusText;
		}

		/**
		 * @param logicRuleText the logicRuleText to set
		 */
		public void setLogicRuleText(String logicRuleText) {
			this.logicRuleText = logicRuleText;
		}

		/**
		 * @param unitsOwned the unitsOwned to set
		 */
		public void setUnitsOwned(int unitsOwned) {
			this.unitsOwned = unitsOwned;
		}

		/**
		 * @param colorIndex the colorIndex to set
		 */
		public void setColorIndex(int colorIndex) {
			this.colorIndex = colorIndex;
		}

		/**
		 * @param rank the rank to set
		 */
		public void setRank(int rank) {
			this.rank = rank;
		}

		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @param aiName the aiName to set
		 */
		public void setAiName(String aiName) {
			this.aiName = aiName;
		}
		
		public void setWinner(boolean winner) {
			this.winner = winner;
		}
	}
}
