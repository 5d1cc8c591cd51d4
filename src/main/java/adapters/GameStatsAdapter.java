package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.map.FrameDrawableCache;
import app.map.Logger;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.AttackStat;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.GameStats;
import com.obsabex.landrulemodel.types.UserGameStat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uses reflection to iterate over the getter methods in UserGameStat. Those
 * methods that are not hidden are shown in the UI.
 */
public class GameStatsAdapter extends BaseAdapter {

	/**
	 * Builds one section per visible statistic getter of UserGameStat, each section holding a row
	 * per player.
	 */
	private static final String LOG_TAG = "q";
	
	private GameStats gameStats;
	private LayoutInflater inflater;
	private List sections;
	private FrameDrawableCache iconProvider;
	
	public GameStatsAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.sections = new ArrayList();
		this.iconProvider = new FrameDrawableCache(context);
	}

	/**
	 * Rebuilds sections from gameStats, which must already be set. The order follows sortMethods,
	 * and players appear in the stats map's iteration order.
	 */
	private void buildSections(GameState gameState) throws IllegalAccessException, InvocationTargetException {
		
		sections.clear();
		
		Method[] methods = UserGameStat.class.getDeclaredMethods();
		
		sortMethods(methods);
		
		for (Method m : methods) {
			
			// Only getters count. Hidden ones marked true, and those returning AttackStat, are
			// skipped, so the formatAttack branch below is not reached from these sections.
			if (!m.getName().startsWith("get")) {
				continue;
			}
			
			// skip methods annotated with @Hidden
			UserGameStat.Hidden hidden = m.getAnnotation(UserGameStat.Hidden.class);
			
			if (hidden != null && hidden.value()) {
				continue;
			}
			
			if (m.getReturnType() == AttackStat.class) {
				continue;
			}	
			
			// Build new data section. Iterate over all players. 
			StatSection section = new StatSection(formatMethodName(m.getName()));
			
			Map playersStats = gameStats.getUserGameStats();
			for (Iterator i = playersStats.entrySet().iterator(); i.hasNext(); ) {
				
				Map.Entry e = (Map.Entry) i.next();
				
				String userId = (String) e.getKey();
				
				// add a row to this section.
				
				// get color
				int colorIdx = gameState.getMostRecentTurnState().getUserColor(userId);
				
				UserGameStat stat = (UserGameStat) e.getValue();
				
				
				Object result = m.invoke(stat);
				String value;
				
				if (result instanceof Integer) {
					value = result.toString();
				}
				else if (result instanceof AttackStat) {
					value = formatAttack((AttackStat)result);
				}
				else {
					// Any return type other than Integer or AttackStat is shown as "?".
					value = "?";
				}
				
				section.addRow(colorIdx, userId, value);
			}
			
			sections.add(section);
		}
	}
	
	/**
	 * Shows "attacking vs defending", e.g. "5 vs 3", or "-" when no units attacked.
	 */
	private final String formatAttack(AttackStat as) {
		
		if (as.getNumUnitsAttacking() > 0) {
			return as.getNumUnitsAttacking() + " vs " + as.getNumUnitsDefending();
		}
		else {
			return "-";
		}
	}
	/**
	 * Get a human-readable version of a camel case getter name, like:
	 * 
	 * getNumUnitsAttacking becomes "Num Units Attacking " (with a trailing space).
	 * 
	 * @param methodName the method name
	 * @return the readable name
	 */
	private String formatMethodName(String methodName) {
		
		StringBuilder sb = new StringBuilder();
		
		// Splits between a lowercase and an uppercase letter, e.g. "getNumUnits" becomes
		// get|Num|Units. "get " is then dropped.
		String[] tokens = methodName.split("(?<=[a-z])(?=[A-Z])");
		
		for (String token : tokens) {
			sb.append(token);
			sb.append(" ");
		}
		
		if (sb.indexOf("get") == 0) {
			sb.delete(0, 3);
		}
		
		// sometimes there are leading 'm' or whitespace chars. Convert "m Num Units" to "Num Units"
		if (sb.charAt(0) == 'm') {
			sb.delete(0, 1);
		}
		if (sb.charAt(0) == ' ') {
			sb.delete(0, 1);
		}
		
		return sb.toString();
	}
	
	/**
	 * Adds one empty row per pair to parent and records each view in the holder. Sizes scale with
	 * density, e.g. at density 2: 20px icon, 10px padding, 10px icon margin.
	 */
	private void addStatRows(ViewGroup parent, GameStatsViewHolder holder, StatSection section) {
		
		Resources resources = parent.getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		float density = metrics.density;
		int iconDimensions = (int)(10f * density);
		int verticalPadding = (int)(5f * density);
		int horizontalPadding = iconDimensions / 2;
		
		LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams(iconDimensions, iconDimensions);
		paramsIcon.setMargins(0, 0, horizontalPadding, 0);
		
		// One params object is shared, giving label and value half the width each.
		LinearLayout.LayoutParams paramsLabel = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
		
		
		// Iterate over all the stat rows. Add a row for each one
		for (int i = 0; i < section.getPairs().size(); i++) {
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Only the first row gets a top margin; every row gets the bottom one.
			params.setMargins(0, i == 0 ? verticalPadding : 0, 0, verticalPadding);
			
			LinearLayout row = new LinearLayout(parent.getContext());
			row.setLayoutParams(params);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			
			ImageView icon = new ImageView(parent.getContext());
			
			icon.setLayoutParams(paramsIcon);
			
			row.addView(icon);
			holder.icons.add(icon);
			
			TextView label = new TextView(parent.getContext());
			
			label.setLayoutParams(paramsLabel);
			label.setIncludeFontPadding(false);
			
			row.addView(label);
			holder.labels.add(label);
			
			TextView value = new TextView(parent.getContext());
			
			value.setLayoutParams(paramsLabel);
			value.setIncludeFontPadding(false);
			
			row.addView(value);
			holder.values.add(value);
			
			parent.addView(row);
		}
	}
	
	private void sortMethods(Method[] methods) {
		
		Arrays.sort(methods, new Comparator() {
			
			private int compareMethods(Method m1, Method m2) {
				
				UserGameStat.Order o1 = (UserGameStat.Order)m1.getAnnotation(UserGameStat.Order.class);
				UserGameStat.Order o2 = (UserGameStat.Order)m2.getAnnotation(UserGameStat.Order.class);
				
				// Subtraction is fine for small order values but could overflow for extreme ones.
				if (o1 != null && o2 != null)
				    return o1.value() - o2.value();
				
				if (o1 != null && o2 == null)
				    return -1;
				
				if (o1 == null && o2 != null)
				    return 1;
				
				return m1.getName().compareTo(m2.getName());
			}

			/* (non-Javadoc)
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			@Override
			public int compare(Object a, Object b) {
				return compareMethods((Method)a, (Method)b);
			}
		});
	}
	
	/**
	 * Rebuilds the dataset given the new gameState.
	 */
	public void updateData(GameState gameState) {
		
		// On a reflection failure the sections stay partly built; the error is only logged.
		this.gameStats = gameState.getGameStats();
		
		try {
			buildSections(gameState);
		}
		catch (Exception ex) {
			Logger.error(LOG_TAG, "Error building dataset.", ex);
		}
	}
	
	/**
	 * How many items are in the data set represented by this Adapter. 
	 * 
	 * @return Count of items.
	 */
	@Override
	public int getCount() {
		return sections.size();
	}

	/**
	 * Get the data item associated with the specified position in the data set.
	 * 
	 * @param position Position of the item whose data we want within the adapter's data set.
	 * @return The data at the specified position.
	 */
	@Override
	public Object getItem(int position) {
		return sections.get(position);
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
		
		// each position has a stat. stat name -> section title
		// values for stat are color of icon -> label -> value
		
		View result = convertView;
		GameStatsViewHolder holder;
		
		StatSection section = (StatSection) sections.get(position);
		
		// The rows are built only when a view is first inflated. A recycled view keeps the row
		// count of the section it was made for, and the loop below assumes that count matches.
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.list_item_stats_game_global, null);
			
			holder = new GameStatsViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			
			// add rows, but don't fill them with values yet
			this.addStatRows((ViewGroup)convertView, holder, section);
			
			convertView.setTag(holder);
		}
		else {
			holder = (GameStatsViewHolder)convertView.getTag();
		}
		
		holder.title.setText(section.getTitle());
		
		// load content into the icons, text (labels and values)
		for (int i = 0; i < section.getPairs().size(); i++) {
			
			// icons
			((ImageView)holder.icons.get(i)).setImageDrawable(this.iconProvider.getDrawable((Integer) section.getIconIds().get(i)));

			// label
			((TextView)holder.labels.get(i)).setText(((String[])section.getPairs().get(i))[0]);
			
			// value
			((TextView)holder.values.get(i)).setText(((String[])section.getPairs().get(i))[1]);
		}
		
		result = convertView;
		
		return result;
	}

	/**
	 * Represents one section of the list. Has a title, plus several rows. Each row
	 * has an image, a user label, and a stat value.
	 */
	private static class StatSection {
		
		private String title;
		
		private List iconIds;
		/**
		 * Each element is a String[2]: the user label at 0, the value at 1. It is kept the same
		 * length as iconIds.
		 */
		private List pairs;		// string[] 0 contains user label, 1 contains value
		
		public StatSection(String title) {
			this.title = title;
			this.pairs = new ArrayList();
			this.iconIds = new ArrayList();
		}
		
		public void addRow(int colorIndex, String label, String value) {
			pairs.add(new String[] {
					label, value
			});
			iconIds.add(colorIndex);
		}
		
		/**
		 * @return the iconIds
		 */
		public List getIconIds() {
			return iconIds;
		}
		
		/**
		 * @return the pairs
		 */
		public List getPairs() {
			return pairs;
		}
		
		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}
	}
	
	private static class GameStatsViewHolder {
		
		TextView title;
		List icons = new ArrayList();		// ImageView
		List labels = new ArrayList();		// TextView
		List values = new ArrayList();		// TextView
	}
}
