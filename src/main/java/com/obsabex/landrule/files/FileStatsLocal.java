/*
 * Keeps cumulative play statistics on the device: a global count of games and wins, per-map
 * counts, and within each map counts per pair of AI difficulty and number of players, all stored
 * as one JSON object in statsLocal.json. incrementNumGamesPlayed starts a game by raising the
 * counters and recording a CurrentGame; incrementNumWins credits a win only to that recorded game
 * and only once. Neither increment writes to disk, so callers load() before changing counts and
 * save() afterwards. The nested CurrentGame, MapStat and OpponentStat types each convert
 * themselves to and from JSON for save and load.
 */
package com.obsabex.landrule.files;

import android.text.TextUtils;

import com.obsabex.landrule.util.Constants;
import com.obsabex.landrule.util.Util;
import com.obsabex.landrulemodel.ai.AiNaiveCluster;
import com.obsabex.landrulemodel.json.JSONArray;
import com.obsabex.landrulemodel.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Absolute, cumulative stats kept locally
 * 
 */
public class FileStatsLocal {

	// Global stats
	private long mNumGamesPlayed;
	private long mNumWins;
	/**
	 * Keyed by map name; being a TreeMap, save writes the per-map entries in name order.
	 */
	private SortedMap<String, MapStat> mStatsMap;

	// Current game in progress (exists while a game has started, and
	// is not yet resolved with a result)
	private CurrentGame mCurrentGame;

	/**
	 * A CurrentGame with a null id marks that no game is in progress, which incrementNumWins
	 * checks.
	 */
	public FileStatsLocal() {
		mNumGamesPlayed = 0;
		mNumWins = 0;
		mStatsMap = new TreeMap<String, MapStat>();
		mCurrentGame = new CurrentGame(null, null, 0, 0);
	}

	public long getNumGamesPlayed() {
		return mNumGamesPlayed;
	}

	/**
	 * A map seen for the first time gets a MapStat with zero counts before it is incremented, so
	 * after its first game its count is 1. The new CurrentGame replaces any earlier one, finished
	 * or not, so only the latest started game can receive a win; its id is the start time in
	 * milliseconds as a string.
	 */
	public void incrementNumGamesPlayed(String mapName, int aiDifficulty, int numPlayers) {

		// Add to global count
		++mNumGamesPlayed;

		// Add to map-specific count
		MapStat statsMap = mStatsMap.get(mapName);
		if (statsMap == null) {
			statsMap = new MapStat();
			statsMap.setMapName(mapName);
			statsMap.setNumGames(0);
			statsMap.setNumWins(0);
			mStatsMap.put(mapName, statsMap);
		}
		statsMap.incrementNumGamesPlayed(aiDifficulty, numPlayers);

		// Record the current game in progress
		mCurrentGame = new CurrentGame(String.valueOf(System.currentTimeMillis()), mapName, aiDifficulty, numPlayers);
	}

	public long getNumWins() {
		return mNumWins;
	}

	/**
	 * Example: start a game, then call this twice; the first call adds one win to the global, map
	 * and opponent counts and sets loggedWin, the second returns at once. A null id, meaning
	 * nothing started or a loaded file without currentGame, also returns.
	 */
	public void incrementNumWins() {

		// Don't increment if a game is not in progress
		if (mCurrentGame.getGameId() == null || mCurrentGame.getLoggedWin()) {
			return;
		}

		// Add to global count
		++mNumWins;

		// Add to map-specific and opponent-specific counts
		MapStat statsMap = mStatsMap.get(mCurrentGame.getMapName());
		statsMap.incrementNumWins(mCurrentGame.getAiDifficulty(), mCurrentGame.getNumPlayers());

		// Mark the current game as logged
		mCurrentGame.setLoggedWin(true);
	}

	public Map<String, MapStat> getMapsPlayed() {
		return mStatsMap;
	}

	/**
	 * Nothing is reset when the file is missing or empty, so the in-memory values stay as they
	 * were. Missing numeric keys read as 0.
	 */
	public void load() throws Exception {
		// Read the contents of the file
		File file = getFile();
		if (file.exists()) {
			final String contents = Util.fileContentsToString(file.getAbsolutePath());
			if (!TextUtils.isEmpty(contents)) {
				// Load top-level stats
				JSONObject json = new JSONObject(contents);
				mNumGamesPlayed = json.optLong("numGamesPlayed");
				mNumWins = json.optLong("numWins");

				// Parse map stats
				mStatsMap = new TreeMap<String, MapStat>();
				JSONArray jsonArrayStatsMaps = json.optJSONArray("statsMaps");
				if (jsonArrayStatsMaps != null) {
					for (int i = 0; i < jsonArrayStatsMaps.length(); ++i) {
						MapStat stat = new MapStat(jsonArrayStatsMaps.getJSONObject(i));
						mStatsMap.put(stat.getMapName(), stat);
					}
				}

				// Load current game record
				if (json.has("currentGame")) {
					mCurrentGame = new CurrentGame(json.getJSONObject("currentGame"));
				} else {
					mCurrentGame = new CurrentGame(null, null, 0, 0);
				}
			}
		}
	}

	/**
	 * The current game is written too, so a game started before saving can still be credited with
	 * a win after a reload.
	 */
	public void save() throws Exception {
		// Construct JSON arrays
		JSONArray jsonArrayStatsMaps = new JSONArray();
		Iterator<Map.Entry<String, MapStat>> iterator = mStatsMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, MapStat> item = iterator.next();
			MapStat stat = item.getValue();
			jsonArrayStatsMaps.put(stat.toJson());
		}

		// Construct the new file contents by bundling up the top-level data
		JSONObject json = new JSONObject();
		json.put("numGamesPlayed", mNumGamesPlayed);
		json.put("numWins", mNumWins);
		json.put("statsMaps", jsonArrayStatsMaps);
		json.put("currentGame", mCurrentGame.toJson());

		File file = getFile();
		Util.stringToFile(file, json.toString());
	}

	/**
	 * Deletes only the file; counts in memory are unchanged.
	 */
	public void remove() {
		File file = getFile();
		if (file.exists()) {
			file.delete();
		}
	}

	private File getFile() {
		return new File(Constants.instance().getFolderStatsLocal(), "statsLocal.json");
	}

	/**
	 * Returns the raw file text without parsing it, or null when the file does not exist.
	 */
	public String toStringJson() throws Exception {
		File file = getFile();
		return file.exists() ? Util.fileContentsToString(file.getAbsolutePath()) : null;
	}

	/**
	 * Spinner position 1 maps to hard and every other position to easy; neither overload returns
	 * AI_DIFFICULTY_MEDIUM.
	 */
	public static final int getDifficultyForAi(int spinnerPosition) {
		return spinnerPosition == 1 ? OpponentStat.AI_DIFFICULTY_HARD : OpponentStat.AI_DIFFICULTY_EASY;
	}

	/**
	 * Hard when any entry equals the simple class name of AiNaiveCluster; a null list or no match
	 * gives easy.
	 */
	public static final int getDifficultyForAi(List<String> classNamesAi) {
		if (classNamesAi != null) {
			for (String currClassName : classNamesAi) {
				if (AiNaiveCluster.class.getSimpleName().equals(currClassName)) {
					return OpponentStat.AI_DIFFICULTY_HARD;
				}
			}
		}
		return OpponentStat.AI_DIFFICULTY_EASY;
	}

	/**
	 * Record of the most recently started game: its id, map, difficulty, player count and whether
	 * its win has been counted.
	 */
	public static class CurrentGame {
		private String mGameId;
		private String mMapName;
		private int mAiDifficulty;
		private int mNumPlayers;
		private boolean mLoggedWin;

		public CurrentGame(String gameId, String mapName, int aiDifficulty, int numPlayers) {
			mGameId = gameId;
			mMapName = mapName;
			mAiDifficulty = aiDifficulty;
			mNumPlayers = numPlayers;
			mLoggedWin = false;
		}

		/**
		 * Missing keys give a null id and map, zero counts and loggedWin false, the last leaving a
		 * restored game still eligible for one win.
		 */
		public CurrentGame(JSONObject json) throws Exception {
			mGameId = json.optString("gameId", null);
			mMapName = json.optString("mapName", null);
			mAiDifficulty = json.optInt("aiDifficulty");
			mNumPlayers = json.optInt("numPlayers");
			mLoggedWin = json.optBoolean("loggedWin");
		}

		public JSONObject toJson() throws Exception {
			JSONObject json = new JSONObject();
			json.put("gameId", mGameId);
			json.put("mapName", mMapName);
			json.put("aiDifficulty", mAiDifficulty);
			json.put("numPlayers", mNumPlayers);
			json.put("loggedWin", mLoggedWin);
			return json;
		}

		public String getGameId() {
			return mGameId;
		}

		public String getMapName() {
			return mMapName;
		}

		public int getAiDifficulty() {
			return mAiDifficulty;
		}

		public int getNumPlayers() {
			return mNumPlayers;
		}

		public boolean getLoggedWin() {
			return mLoggedWin;
		}

		/**
		 * Called by incrementNumWins so a second call for the same game is ignored.
		 */
		protected void setLoggedWin(boolean logged) {
			mLoggedWin = logged;
		}
	}

	/**
	 * Counts for one map, with one OpponentStat per distinct pair of AI difficulty and player
	 * count.
	 */
	public static class MapStat {
		private String mMapName;
		private long mNumGames, mNumWins;
		private List<OpponentStat> mOpponentStats;

		/**
		 * Name stays null and counts zero until set; the outer incrementNumGamesPlayed sets them
		 * right after construction.
		 */
		public MapStat() {
			mOpponentStats = new ArrayList<OpponentStat>();
		}

		public MapStat(JSONObject json) throws Exception {
			mMapName = json.optString("mapName", null);
			mNumGames = json.optLong("numGames");
			mNumWins = json.optLong("numWins");
			mOpponentStats = new ArrayList<OpponentStat>();
			JSONArray jsonArrayStatsOpponents = json.optJSONArray("statsOpponents");
			if (jsonArrayStatsOpponents != null) {
				OpponentStat stat;
				for (int i = 0; i < jsonArrayStatsOpponents.length(); ++i) {
					stat = new OpponentStat(jsonArrayStatsOpponents.getJSONObject(i));
					mOpponentStats.add(stat);
				}
			}
		}

		public JSONObject toJson() throws Exception {
			JSONObject json = new JSONObject();
			json.put("mapName", mMapName);
			json.put("numGames", mNumGames);
			json.put("numWins", mNumWins);
			JSONArray jsonArrayStatsOpponents = new JSONArray();
			for (OpponentStat stat : mOpponentStats) {
				jsonArrayStatsOpponents.put(stat.toJson());
			}
			json.put("statsOpponents", jsonArrayStatsOpponents);
			return json;
		}

		public String getMapName() {
			return mMapName;
		}

		public void setMapName(String mapName) {
			mMapName = mapName;
		}

		public long getNumGames() {
			return mNumGames;
		}

		public void setNumGames(long numGames) {
			mNumGames = numGames;
		}

		public long getNumWins() {
			return mNumWins;
		}

		public void setNumWins(long numWins) {
			mNumWins = numWins;
		}

		public List<OpponentStat> getOpponentStats() {
			return mOpponentStats;
		}

		/**
		 * Linear search for an entry with the same difficulty and player count. Example: a first
		 * game on a map at AI_DIFFICULTY_HARD with 2 players leaves numGames 1 and one entry with
		 * 1 game and 0 wins; a second identical game makes both game counts 2, while 3 players
		 * would add a second entry.
		 */
		public void incrementNumGamesPlayed(int aiDifficulty, int numPlayers) {
			++mNumGames;

			boolean found = false;
			for (OpponentStat stat : mOpponentStats) {
				if (stat.getAiDifficulty() == aiDifficulty && stat.getNumPlayers() == numPlayers) {
					stat.setNumGames(stat.getNumGames() + 1);
					found = true;
					break;
				}
			}

			if (!found) {
				OpponentStat stat = new OpponentStat();
				stat.setAiDifficulty(aiDifficulty);
				stat.setNumPlayers(numPlayers);
				stat.setNumGames(1);
				stat.setNumWins(0);
				mOpponentStats.add(stat);
			}
		}

		/**
		 * The map's win count rises even when no opponent entry matches; a match normally exists
		 * because the same pair was recorded when the game started.
		 */
		public void incrementNumWins(int aiDifficulty, int numPlayers) {
			++mNumWins;

			for (OpponentStat stat : mOpponentStats) {
				if (stat.getAiDifficulty() == aiDifficulty && stat.getNumPlayers() == numPlayers) {
					stat.setNumWins(stat.getNumWins() + 1);
					break;
				}
			}
		}
	}

	/**
	 * Counts for one map played against a given AI difficulty and player count.
	 */
	public static class OpponentStat {

		/**
		 * Difficulties are stored as plain ints under aiDifficulty; the getDifficultyForAi
		 * overloads return EASY or HARD.
		 */
		public static final int AI_DIFFICULTY_EASY = 1000;
		public static final int AI_DIFFICULTY_MEDIUM = 5000;
		public static final int AI_DIFFICULTY_HARD = 10000;

		private int mAiDifficulty, mNumPlayers;
		private long mNumGames, mNumWins;

		public OpponentStat() {
		}

		/**
		 * Missing keys read as 0.
		 */
		public OpponentStat(JSONObject json) throws Exception {
			mAiDifficulty = json.optInt("aiDifficulty");
			mNumPlayers = json.optInt("numPlayers");
			mNumGames = json.optLong("numGames");
			mNumWins = json.optLong("numWins");
		}

		public JSONObject toJson() throws Exception {
			JSONObject json = new JSONObject();
			json.put("aiDifficulty", mAiDifficulty);
			json.put("numPlayers", mNumPlayers);
			json.put("numGames", mNumGames);
			json.put("numWins", mNumWins);
			return json;
		}

		public int getAiDifficulty() {
			return mAiDifficulty;
		}

		public void setAiDifficulty(int aiDifficulty) {
			mAiDifficulty = aiDifficulty;
		}

		public int getNumPlayers() {
			return mNumPlayers;
		}

		public void setNumPlayers(int numPlayers) {
			mNumPlayers = numPlayers;
		}

		public long getNumGames() {
			return mNumGames;
		}

		public void setNumGames(long numGames) {
			mNumGames = numGames;
		}

		public long getNumWins() {
			return mNumWins;
		}

		public void setNumWins(long numWins) {
			mNumWins = numWins;
		}
	}

}
