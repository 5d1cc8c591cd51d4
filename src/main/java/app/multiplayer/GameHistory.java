/*
 * Keeps a list of past games as GameRoom objects, newest start first, and stores it as a JSON
 * object with a "history" array in the multiplayer history directory. addGame skips a room whose
 * key is already present and caps the list at ten. excludeGames returns a filtered copy without
 * touching the stored list. load appends the file's rooms to whatever the list already holds.
 */
package app.multiplayer;

import android.text.TextUtils;

import com.obsabex.landrulemodel.types.GameRoom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import app.core.StorageDirs;
import app.map.AppUtils;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class GameHistory {
	private List history;
	
	public GameHistory(){
		history = new ArrayList();
	}
	
	private File getHistoryFile(){
		return new File(StorageDirs.getInstance().getMultiplayerHistoryDir(), "multiplayer_history.json");
	}
	
	public static final void sortByStartedDesc(List history){
		Collections.sort(history, new Comparator(){
			public int compare(Object oLeft, Object oRight) {
				GameRoom gameLeft = (GameRoom) oLeft;
				GameRoom gameRight = (GameRoom) oRight;
				// The reversed comparison gives descending order: a game started at 200 sorts
				// before one started at 100. Equal times keep their relative order because
				// Collections.sort is stable.
				if(gameLeft.getStarted() < gameRight.getStarted()){
					return 1;
				}
				else if(gameLeft.getStarted() > gameRight.getStarted()){
					return -1;
				}
				return 0;
			}
		});
	}
	
	public void addGame(GameRoom room){
		for(GameRoom existing: (List<GameRoom>) history){
			if(existing.getKey().equals(room.getKey())){
				// don't add duplicate games
				return;
			}
		}
		
		// Every added room gets ended set to -1, which changes the caller's object as well.
		room.setEnded(-1L);
		history.add(room);
		sortByStartedDesc(history);
		// The list was just sorted newest first, so removing the last element drops the oldest
		// start. Each add grows the list by at most one, so removing one element keeps it at ten
		// once it is there.
		if(history.size() > 10){
			history.remove(history.size()-1);
		}
	}
	
	public List excludeGames(Set loadedGameIds){
		// exclude games from rooms
		List newHistory = new ArrayList();
		for(GameRoom room: (List<GameRoom>) history){
			// Keeps games whose key is not in the set; with an empty set the copy holds every
			// game.
			if(!loadedGameIds.contains(room.getKey())){
				newHistory.add(room);
			}
		}
		return newHistory;
	}
	
	public void load() throws IOException, JsonException{
		File file = getHistoryFile();
		if(file.exists()){
			String content = AppUtils.readFile(file.getAbsolutePath());
			if(!TextUtils.isEmpty(content)){
				JsonObject json = new JsonObject(content);
				JsonArray arr = json.optJsonArray("history");
				if(arr != null){
					for(int i=0; i<arr.length(); i++){
						GameRoom room = new GameRoom(arr.getJsonObject(i));
						history.add(room);
					}
				}
			}
		}
	}
	
	public void save() throws IOException, JsonException{
		JsonArray array = new JsonArray();
		for(GameRoom room: (List<GameRoom>) history){
			array.put(room.toJson());
		}
		
		JsonObject obj = new JsonObject();
		obj.put("history", array);
		
		AppUtils.writeFile(getHistoryFile(), obj.toString());
	}
}
