/*
 * Holds the user's friends as a list of User objects sorted by username ignoring case, plus a set
 * of their usernames for fast membership tests. replaceFriends, addFriend and removeFriend each
 * re-sort and then write the whole list to a JSON object file in the secondary cache directory;
 * load rebuilds the collections from that file. The list and the name set must stay in step,
 * because isFriend and addFriend consult only the set while getFriend and updateFriend scan the
 * list.
 */
package app.multiplayer;

import android.text.TextUtils;

import com.obsabex.landrulemodel.types.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.StorageDirs;
import app.map.AppUtils;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class FriendList {
	private List friends;
	/**
	 * Usernames of the listed friends; isFriend answers from here, so a friend added to the list
	 * but not here would not be seen as a duplicate by addFriend.
	 */
	private transient Set friendNames;

	public FriendList() {
		friendNames = new HashSet();
		friends = new ArrayList();
	}

	private File getFriendsFile() {
		return new File(StorageDirs.getInstance().getSecondaryCacheDir(), "f12456N9");
	}

	private void sortFriends(List friendsList) {
		// Case-insensitive order, so "bob" sorts before "Carol" even though plain string order
		// puts 'C' before 'b'.
		Collections.sort(friendsList, new Comparator() {
			public int compare(Object oLeft, Object oRight) {
				User left = (User) oLeft;
				User right = (User) oRight;
				return left.getUsername().compareToIgnoreCase(
						right.getUsername());
			}
		});
	}

	public void replaceFriends(List newFriends) throws IOException, JsonException{
		// Current friends indexed by username, built before the list is cleared so matching
		// incoming users can be swapped for them.
		Map oldFriends = new HashMap();
		Iterator friendsIt = friends.iterator();
		while(friendsIt.hasNext()){
			User user = (User) friendsIt.next();
			oldFriends.put(user.getUsername(), user);
		}
		
		friends.clear();
		friendNames.clear();
		friendsIt = newFriends.iterator();
		while(friendsIt.hasNext()){
			User user = (User) friendsIt.next();
			if (oldFriends.containsKey(user.getUsername())) {
				// keep the existing User object for friends already known
				User oldFriend = (User) oldFriends.get(user.getUsername());
				friends.add(oldFriend);
			} else {
				friends.add(user);
			}
			// Both branches match on the same username, so the set gets the same name either way.
			friendNames.add(user.getUsername());
		}
		
		sortFriends(friends);
		// The file is written even when nothing changed; if writing throws, memory already holds
		// the new list.
		save();
	}
	
	public void addFriend(User addedFriend) throws IOException, JsonException {
		// A username already in the set is ignored, and nothing is saved.
		if (!isFriend(addedFriend.getUsername())) {
			friendNames.add(addedFriend.getUsername());
			friends.add(addedFriend);
			sortFriends(friends);
			save();
		}
	}

	public User getFriend(String username) {
		Iterator friendsIt = friends.iterator();
		while (friendsIt.hasNext()) {
			User friend = (User) friendsIt.next();
			if (friend.getUsername().equals(username)) {
				return friend;
			}
		}
		return null;
	}

	/**
	 * Returns the live list, so callers that change it bypass the name set and the file.
	 */
	public List getFriends() {
		return friends;
	}

	/**
	 * Returns the raw text of the StorageDirs friends file only when it parses as an object with a
	 * "friends" array whose every entry builds a User. A missing or empty file, a missing array or
	 * any exception during the check gives null, since the catch swallows everything.
	 */
	public String readFriendsJson() {
		try {
			StorageDirs dirs = StorageDirs.getInstance();
			File file = dirs.getFriendsFile();
			if (file.exists()) {
				String fileContent = AppUtils.readFile(file.getAbsolutePath());
				if(!TextUtils.isEmpty(fileContent)){
					JsonObject obj = new JsonObject(fileContent);
					JsonArray jsonFriends = obj.optJsonArray("friends");
					if(jsonFriends != null){
						if(jsonFriends.length() > 0) {
							// make sure every entry can be read as a User
							for(int i=0; i<jsonFriends.length(); i++){
								JsonObject jsonFriend = jsonFriends.getJsonObject(i);
								User user = new User(jsonFriend);
								user.getUsername();
							}
						}
						// An empty "friends" array still counts as valid and returns the text.
						return fileContent;
					}
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public boolean isFriend(String username) {
		return friendNames.contains(username);
	}

	public void load() throws IOException, JsonException {
		friends.clear();

		File file = getFriendsFile();
		if (file.exists()) {
			String fileData = AppUtils.readFile(file.getAbsolutePath());
			if (!TextUtils.isEmpty(fileData)) {
				JsonObject obj = new JsonObject(fileData);
				JsonArray arr = obj.optJsonArray("friends");
				if (arr != null) {
					for (int i = 0; i < arr.length(); i++) {
						JsonObject friendObj = arr.getJsonObject(i);
						User user = new User(friendObj);
						this.friendNames.add(user.getUsername());
						this.friends.add(user);
					}
				}
			}
		}
		sortFriends(friends);
	}

	public void removeFriend(User user) throws IOException, JsonException {
		// Matching is by username only, so a different User instance with the same name removes
		// the stored one; only the first match is removed.
		friendNames.remove(user.getUsername());
		for (int i = 0; i < friends.size(); i++) {
			User friend = (User) friends.get(i);
			if (friend.getUsername().equals(user.getUsername())) {
				friends.remove(i);
				break;
			}
		}
		sortFriends(friends);
		save();
	}

	public void save() throws IOException, JsonException {
		JsonArray array = new JsonArray();
		Iterator friendsIt = friends.iterator();
		while (friendsIt.hasNext()) {
			User user = (User) friendsIt.next();
			array.put(user.toJson());
		}

		JsonObject obj = new JsonObject();
		obj.put("friends", array);

		AppUtils.writeFile(getFriendsFile(), obj.toString());
	}

	/**
	 * Swaps in the given object at the position of the friend with the same username. The order
	 * stays correct because the username is the sort key. Only memory changes; save must be called
	 * to persist it.
	 */
	public void updateFriend(User user) {
		if (isFriend(user.getUsername())) {
			for (int i = 0; i < friends.size(); i++) {
				User friend = (User) friends.get(i);
				if (friend.getUsername().equals(user.getUsername())) {
					friends.set(i, user);
					break;
				}
			}
		}
	}
}
