/*
 * Keeps received game invitations, newest first, in memory and in a JSON object with an
 * "invitations" array in the secondary cache directory. addInvite puts each new invite at the
 * front and then prunes invites older than two days and any beyond fifty; nothing is written until
 * save runs. load appends the file's entries to the current list.
 */
package app.multiplayer;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.StorageDirs;
import app.map.AppUtils;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class InviteStore {
	private List invites;
	
	public static class Invite{
		private String gameKey;
		private String message;
		private long timestamp;
		private String usernameSender;
		/**
		 * Stored under "isRead"; false for new invites and kept as read from the file otherwise.
		 */
		private boolean read;
		
		public Invite(JsonObject json){
			// Missing fields fall back to the opt defaults instead of throwing.
			timestamp = json.optLong("timestamp");
			message = json.optString("message");
			gameKey = json.optString("gameKey");
			usernameSender = json.optString("usernameSender");
			read = json.optBoolean("isRead");
		}
		
		public Invite(String gameKey_, String message_, String usernameSender_, long timestamp_){
			gameKey = gameKey_;
			message = message_;
			timestamp = timestamp_;
			usernameSender = usernameSender_;
			read = false;
		}
		
		public JsonObject toJson() throws JsonException{
			JsonObject out = new JsonObject();
			out.put("timestamp", timestamp);
			out.put("message", message);
			out.put("gameKey", gameKey);
			out.put("usernameSender", usernameSender);
			out.put("isRead", read);
			return out;
		}
		
		public String getGameKey(){
			return gameKey;
		}
		
		public long getTimestamp(){
			return timestamp;
		}
	}
	
	public InviteStore(){
		invites = new ArrayList();
	}
	
	private File getInvitesFile(){
		return new File(StorageDirs.getInstance().getSecondaryCacheDir(), "invites.json");
	}
	
	public boolean hasInviteForGame(String gameKey){
		for(Invite invite: (List<Invite>) invites){
			// Exact, case-sensitive match; a null argument matches nothing and gives false.
			if(invite.getGameKey().equals(gameKey)){
				return true;
			}
		}
		return false;
	}
	
	
	public void save() throws IOException, JsonException{
		JsonArray array = new JsonArray();
		for(Invite invite: (List<Invite>) invites){
			array.put(invite.toJson());
		}
		
		JsonObject obj = new JsonObject();
		obj.put("invitations", array);
		
		AppUtils.writeFile(getInvitesFile(), obj.toString());
	}
	
	public void load() throws IOException, JsonException{
		File file = getInvitesFile();
		if(file.exists()){
			String content = AppUtils.readFile(file.getAbsolutePath());
			if(!TextUtils.isEmpty(content)){
				JsonObject json = new JsonObject(content);
				JsonArray arr = json.optJsonArray("invitations");
				if(arr != null){
					for(int i=0; i<arr.length(); i++){
						JsonObject friendObj = arr.getJsonObject(i);
						invites.add(new Invite(friendObj));
					}
				}
			}
		}
	}
	
	private void pruneInvites(){
		long now = System.currentTimeMillis();
		
		// remove old items from invites
		for(int i=invites.size()-1; i>-1; i--){
			Invite leftInvite = (Invite) invites.get(i);
			// The limit is 1000*60*60*24*2 = 172,800,000 ms, two days, which still fits in int
			// arithmetic.
			if(now - leftInvite.getTimestamp() > 1000*60*60*24*2){
				invites.remove(i);
			}
		}
		
		// prune list to 50 entries, only saving most recent entries
		while(invites.size() > 50){
			invites.remove(invites.size()-1);
		}
	}
	
	/**
	 * Stamped with the current time; only memory changes, so save is needed to persist it.
	 */
	public void addInvite(String gameId, String message, String usernameSender){
		Invite invite = new Invite(gameId, message, usernameSender, System.currentTimeMillis());
		invites.add(0, invite);
		pruneInvites();
	}
}
