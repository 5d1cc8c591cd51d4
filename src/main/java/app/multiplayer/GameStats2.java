/*
 * Tracks local game statistics: total games and wins, plus per-map counts broken down by AI
 * difficulty and number of players, all stored in one JSON file in the stats directory. startGame
 * raises the totals and the map's counters and opens a CurrentGame; recordWin then credits that
 * game at most once. load restores totals, maps and the current game from the file, then adds a
 * zero-count entry for every cached map that has none. save writes everything back, with maps in
 * key order because statsMaps is a TreeMap.
 */
package app.multiplayer;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import app.core.StorageDirs;
import app.map.AppUtils;
import app.map.MapDownloader;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class GameStats2 {
	/**
	 * Map name to MapStats, sorted by name so the saved array comes out in a stable order.
	 */
	private SortedMap statsMaps;
	private CurrentGame currentGame;
	private long numGamesPlayed = 0;
	private long numWins = 0;

	/**
	 * Games and wins for one pairing of AI difficulty and player count within a single map.
	 */
	public static class OpponentStats {
		private int aiDifficulty;
		private int numPlayers;
		private long numGames;
		private long numWins;
		
		public OpponentStats(JsonObject json){
			aiDifficulty = json.optInt("aiDifficulty");
			numPlayers = json.optInt("numPlayers");
			numGames = json.optLong("numGames");
			numWins = json.optLong("numWins");
		}
		
		public OpponentStats(){
			
		}
		
		public int getAiDifficulty() {
			return aiDifficulty;
		}

		public long getNumGames() {
			return numGames;
		}

		public int getNumPlayers() {
			return numPlayers;
		}

		public long getNumWins() {
			return numWins;
		}

		public void setAiDifficulty(int aiDifficulty) {
			this.aiDifficulty = aiDifficulty;
		}

		public void setNumGames(long numGames) {
			this.numGames = numGames;
		}

		public void setNumPlayers(int numPlayers) {
			this.numPlayers = numPlayers;
		}

		public void setNumWins(long numWins) {
			this.numWins = numWins;
		}
		
		public JsonObject toJson() throws JsonException{
			JsonObject json = new JsonObject();
			json.put("aiDifficulty", aiDifficulty);
			json.put("numPlayers", numPlayers);
			json.put("numGames", numGames);
			json.put("numWins", numWins);
			return json;
		}
	}

	public static class MapStats {
		private String mapName;
		private String displayName;
		private long numGames;
		private long numWins;
		/**
		 * OpponentStats entries, at most one per difficulty and player-count pair, because
		 * recordGame adds an entry only when no match exists.
		 */
		private List opponents;

		public MapStats() {
			opponents = new ArrayList();
		}

		public String getMapName() {
			return mapName;
		}

		public String getDisplayName(){
			return displayName;
		}
		
		public long getNumGames() {
			return numGames;
		}

		public long getNumWins() {
			return numWins;
		}

		/**
		 * Raises the map total and the matching opponent entry, creating an entry with one game
		 * and no wins the first time a pairing appears. For example, two games at difficulty 2
		 * with 4 players leave one entry with numGames 2.
		 */
		public void recordGame(int aiDifficulty, int numPlayers) {
			numGames++;
			boolean found = false;
			for (OpponentStats opponent : (List<OpponentStats>) opponents) {
				if (opponent.getAiDifficulty() == aiDifficulty
						&& opponent.getNumPlayers() == numPlayers) {
					opponent.setNumGames(opponent.getNumGames() + 1);
					found = true;
					break;
				}
			}

			if (!found) {
				OpponentStats newOpponent = new OpponentStats();
				newOpponent.setAiDifficulty(aiDifficulty);
				newOpponent.setNumPlayers(numPlayers);
				newOpponent.setNumGames(1);
				newOpponent.setNumWins(0);
				opponents.add(newOpponent);
			}
		}

		public void recordWin(int aiDifficulty, int numPlayers) {
			// The map's win total rises even when no opponent entry matches, in which case only
			// that total changes.
			numWins++;
			for (OpponentStats stats : (List<OpponentStats>) opponents) {
				if (stats.getAiDifficulty() == aiDifficulty
						&& stats.getNumPlayers() == numPlayers) {
					stats.setNumWins(stats.getNumWins() + 1);
					break;
				}
			}
		}

		public void setMapName(String mapName) {
			this.mapName = mapName;
			// Underscores become spaces for display, e.g. "Big_Island" becomes "Big Island".
			this.displayName = mapName.replaceAll("_", " ");
		}

		public void setNumGames(long numGames) {
			this.numGames = numGames;
		}

		public void setNumWins(long numWins) {
			this.numWins = numWins;
		}

		public JsonObject toJson() throws JsonException {
			JsonObject obj = new JsonObject();
			obj.put("mapName", mapName);
			obj.put("numGames", numGames);
			obj.put("numWins", numWins);
			
			JsonArray arrOpponents = new JsonArray();
			for(OpponentStats opponentStats: (List<OpponentStats>) opponents){
				arrOpponents.put(opponentStats.toJson());
			}
			obj.put("statsOpponents", arrOpponents);
			return obj;
		}
		
		public MapStats(JsonObject obj) throws JsonException{
			setMapName(obj.optString("mapName", null));
			numGames = obj.optLong("numGames");
			numWins = obj.optLong("numWins");
			
			opponents = new ArrayList();
			// A missing "statsOpponents" array leaves the list empty instead of failing.
			JsonArray arrOpponents = obj.optJsonArray("statsOpponents");
			if(arrOpponents != null){
				for(int i=0; i<arrOpponents.length(); i++){
					opponents.add(new OpponentStats(arrOpponents.getJsonObject(i)));
				}
			}
		}
	}

	/**
	 * The game started most recently, kept so recordWin knows which map and opponent pairing to
	 * credit and whether it already did.
	 */
	public static class CurrentGame {
		private String gameId;
		private String mapName;
		private int aiDifficulty;
		private int numPlayers;
		/**
		 * Set by the first recordWin for this game so that later calls don't count it again.
		 */
		private boolean loggedWin;

		public CurrentGame(String gameId, String mapName_, int winWinner,
				int numPlayers_) {
			this.gameId = gameId;
			this.mapName = mapName_;
			this.aiDifficulty = winWinner;
			this.numPlayers = numPlayers_;
			this.loggedWin = false;
		}

		public int getAiDifficulty() {
			return aiDifficulty;
		}

		public String getGameId() {
			return gameId;
		}

		public boolean isLoggedWin() {
			return loggedWin;
		}

		public String getMapName() {
			return mapName;
		}

		public int getNumPlayers() {
			return numPlayers;
		}

		protected void setLoggedWin(boolean value) {
			loggedWin = value;
		}

		public CurrentGame(JsonObject obj) {
			gameId = obj.optString("gameId", null);
			mapName = obj.optString("mapName", null);
			aiDifficulty = obj.optInt("aiDifficulty");
			numPlayers = obj.optInt("numPlayers");
			loggedWin = obj.optBoolean("loggedWin");
		}
		
		public JsonObject toJson() throws JsonException{
			JsonObject json = new JsonObject();
			json.put("gameId", gameId);
			json.put("mapName", mapName);
			json.put("aiDifficulty", aiDifficulty);
			json.put("numPlayers", numPlayers);
			json.put("loggedWin", loggedWin);
			return json;
		}
	}
	
	private File getStatsFile(){
		File statsDir = StorageDirs.getInstance().getStatsDir();
		return new File(statsDir, "statsLocal.json");
	}

	public GameStats2() {
		statsMaps = new TreeMap();
		// A placeholder with a null id; recordWin does nothing until startGame replaces it.
		this.currentGame = new CurrentGame(null, null, 0, 0);
	}
	
	/**
	 * Clears the counts and maps and writes them out at once; currentGame is not touched.
	 */
	public void reset() throws IOException, JsonException{
		numGamesPlayed = 0;
		numWins = 0;
		statsMaps = new TreeMap();
		save();
	}

	public Map getStatsMaps() {
		return statsMaps;
	}

	public long getNumGamesPlayed() {
		return numGamesPlayed;
	}

	public long getNumWins() {
		return numWins;
	}

	/**
	 * Adds a zero-count MapStats for each cached map name that is not yet in statsMaps and leaves
	 * existing entries untouched.
	 */
	private void addMissingOpponents(Context context) {
		List mapsAvailable = MapDownloader.listCachedMaps(context);

		for (String mapName : (List<String>) mapsAvailable) {
			if (!statsMaps.containsKey(mapName)) {
				// insert entry
				MapStats mapStats = new MapStats();
				mapStats.setMapName(mapName);
				mapStats.setNumGames(0);
				mapStats.setNumWins(0);

				statsMaps.put(mapName, mapStats);
			}
		}
	}

	public void startGame(String mapName, int aiDifficulty, int numPlayers) {
		// Tally a 'local' game (not multiplayer)
		numGamesPlayed++;

		// The first game on a map creates its entry with zero counts, which recordGame then raises
		// to one.
		MapStats mapStats = (MapStats) statsMaps.get(mapName);
		if (mapStats == null) {
			mapStats = new MapStats();
			mapStats.setMapName(mapName);
			mapStats.setNumGames(0);
			mapStats.setNumWins(0);

			statsMaps.put(mapName, mapStats);
		}

		mapStats.recordGame(aiDifficulty, numPlayers);

		// The id is the current time in milliseconds as text; being non-null, it enables recordWin
		// for this game.
		this.currentGame = new CurrentGame(String.valueOf(System
				.currentTimeMillis()), mapName, aiDifficulty, numPlayers);
	}

	public void recordWin() {
		// Requires a started game with a non-null id that has not been credited yet; a second call
		// for the same game does nothing.
		if (this.currentGame.getGameId() != null
				&& !this.currentGame.isLoggedWin()) {

			// Record a 'win' by the local player
			numWins++;
			MapStats mapStats = (MapStats) statsMaps.get(currentGame
					.getMapName());

			// If the map has no entry, only the overall total counts the win.
			if (mapStats != null) {
				mapStats.recordWin(this.currentGame.getAiDifficulty(),
						this.currentGame.getNumPlayers());
			}

			this.currentGame.setLoggedWin(true);
		}
	}

	/**
	 * Returns 10000 for difficulty 1 and 1000 for any other value.
	 */
	public static final int getTimeoutForDifficulty(int difficulty) {
		if (difficulty == 1) {
			return 10000;
		}
		return 1000;
	}

	public void load(Context context) throws IOException, JsonException {
		File file = getStatsFile();
		if(file.exists()){
			String content = AppUtils.readFile(file.getAbsolutePath());
			if(!TextUtils.isEmpty(content)){
				JsonObject obj = new JsonObject(content);
				// Missing totals read as zero through optLong.
				numGamesPlayed = obj.optLong("numGamesPlayed");
				numWins = obj.optLong("numWins");
				
				statsMaps = new TreeMap();
				JsonArray arrMaps = obj.optJsonArray("statsMaps");
				if(arrMaps != null){
					for(int i=0; i<arrMaps.length(); i++){
						MapStats mapStats = new MapStats(arrMaps.getJsonObject(i));
						statsMaps.put(mapStats.getMapName(), mapStats);
					}
				}
				
				// A file without "currentGame" falls back to the placeholder, so no pending win
				// can be recorded after loading.
				if(obj.has("currentGame")){
					this.currentGame= new CurrentGame(obj.getJsonObject("currentGame"));
				}
				else{
					this.currentGame= new CurrentGame(null, null, 0, 0);
				}
			}
		}
		
		// add maps which haven't had stats recorded yet (e.g. newly added maps with missing stats objects)
		addMissingOpponents(context);
	}
	
	public void save() throws IOException, JsonException{
		JsonArray arrMaps = new JsonArray();
		Set entrySet = statsMaps.entrySet();
		Iterator entryIt = entrySet.iterator();
		while(entryIt.hasNext()){
			Map.Entry entry = (Map.Entry) entryIt.next();
			arrMaps.put(((MapStats)entry.getValue()).toJson());
		}
		
		JsonObject obj = new JsonObject();
		obj.put("numGamesPlayed", numGamesPlayed);
		obj.put("numWins", numWins);
		obj.put("statsMaps", arrMaps);
		// The current game is saved along with its loggedWin flag, so after a reload a win is
		// still credited once and only once.
		obj.put("currentGame", this.currentGame.toJson());
		AppUtils.writeFile(getStatsFile(), obj.toString());
	}
}
