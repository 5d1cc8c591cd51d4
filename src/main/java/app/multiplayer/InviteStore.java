package app.multiplayer;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.StorageDirs;
import app.map.AppUtils;
import t4.a_2;
import t4.b_2;
import t4.c_2;

/**
 * Invites are kept newest first: addInvite inserts at index 0, so trimming from the end drops the
 * oldest.
 */
public class InviteStore {
	private List invites;
	
	public static class Invite{
		private String gameKey;
		private String message;
		private long timestamp;
		private String usernameSender;
		private boolean read;
		
		public Invite(c_2 json){
			timestamp = json.t("timestamp");
			message = json.v("message");
			gameKey = json.v("gameKey");
			usernameSender = json.v("usernameSender");
			read = json.m("isRead");
		}
		
		public Invite(String gameKey_, String message_, String usernameSender_, long timestamp_){
			gameKey = gameKey_;
			message = message_;
			timestamp = timestamp_;
			usernameSender = usernameSender_;
			read = false;
		}
		
		public c_2 toJson() throws b_2{
			c_2 out = new c_2();
			out.z("timestamp", timestamp);
			out.A("message", message);
			out.A("gameKey", gameKey);
			out.A("usernameSender", usernameSender);
			out.C("isRead", read);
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
			if(invite.getGameKey().equals(gameKey)){
				return true;
			}
		}
		return false;
	}
	
	
	public void save() throws IOException, b_2{
		a_2 array = new a_2();
		for(Invite invite: (List<Invite>) invites){
			array.m(invite.toJson());
		}
		
		c_2 obj = new c_2();
		obj.A("invitations", array);
		
		AppUtils.writeFile(getInvitesFile(), obj.toString());
	}
	
	/**
	 * Appends to the current list without clearing it, so calling load twice duplicates every
	 * invite.
	 */
	public void load() throws IOException, b_2{
		File file = getInvitesFile();
		if(file.exists()){
			String content = AppUtils.readFile(file.getAbsolutePath());
			if(!TextUtils.isEmpty(content)){
				c_2 json = new c_2(content);
				a_2 arr = json.r("invitations");
				if(arr != null){
					for(int i=0; i<arr.h(); i++){
						c_2 friendObj = arr.e(i);
						invites.add(new Invite(friendObj));
					}
				}
			}
		}
	}
	
	/**
	 * Age pruning runs before the size cap, so the cap only counts invites younger than two days.
	 */
	private void pruneInvites(){
		long now = System.currentTimeMillis();
		
		// remove old items from invites
		for(int i=invites.size()-1; i>-1; i--){
			Invite leftInvite = (Invite) invites.get(i);
			// 1000*60*60*24*2 = 172,800,000 ms, two days; this still fits in an int before
			// widening.
			if(now - leftInvite.getTimestamp() > 1000*60*60*24*2){
				invites.remove(i);
			}
		}
		
		// prune list to 50 entries, only saving most recent entries
		while(invites.size() > 50){
			invites.remove(invites.size()-1);
		}
	}
	
	public void addInvite(String gameId, String message, String usernameSender){
		Invite invite = new Invite(gameId, message, usernameSender, System.currentTimeMillis());
		invites.add(0, invite);
		pruneInvites();
	}
}
