/*
 * A plain value holder: the three strings are stored as given, with no checks. The values built
 * here are "all", "week", "month" and "all-time". getOptions makes new filter objects on every
 * call, and each LeaderboardOption reads board, range and mode through its filters.
 */
package filters;

import java.util.ArrayList;
import java.util.List;

/**
 * What a leaderboard request asks for: the board (map, or "all" for all maps), the time range
 * and the mode (number of players, or "all"). Also lists the time ranges the leaderboard screen
 * offers.
 */
public class LeaderboardFilters {

	private String board;
	private String range;
	private String mode;

	public LeaderboardFilters(String board, String range, String mode) {
		this.board = board;
		this.range = range;
		this.mode = mode;
	}

	public String getBoard() {
		return board;
	}

	public String getRange() {
		return range;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * All maps and player counts over the current week; the same as the first option.
	 */
	public static LeaderboardFilters defaultFilters() {
		// A new object is made on every call. There are no setters, so callers cannot change the
		// shared defaults.
		return new LeaderboardFilters("all", "week", "all");
	}

	/**
	 * The time ranges offered, in spinner order.
	 */
	public static List getOptions() {
		// A raw List of LeaderboardOption. All three options cover all maps and all modes; only
		// the range differs.
		List options = new ArrayList();
		// The first option is built from defaultFilters, so choosing it gives the same filters as
		// the default.
		options.add(new LeaderboardOption("This week", defaultFilters()));
		options.add(new LeaderboardOption("This month", new LeaderboardFilters("all", "month", "all")));
		options.add(new LeaderboardOption("All time", new LeaderboardFilters("all", "all-time", "all")));
		return options;
	}

	/**
	 * One choice in the leaderboard spinner: a title and the filters it stands for.
	 */
	public static class LeaderboardOption {
		private String title;
		private LeaderboardFilters filters;
		private String source;

		/**
		 * Leaves filters null. getBoard, getRange and getMode then throw until setFilters is
		 * called.
		 */
		public LeaderboardOption() {
		}

		public LeaderboardOption(String title, LeaderboardFilters filters) {
			this.title = title;
			this.filters = filters;
		}

		public String getTitle() {
			return title;
		}

		public String getBoard() {
			return filters.getBoard();
		}

		public String getRange() {
			return filters.getRange();
		}

		public String getMode() {
			return filters.getMode();
		}

		public void setFilters(LeaderboardFilters filters) {
			this.filters = filters;
		}

		public void setSource(String source) {
			this.source = source;
		}
	}
}
