/*
 * Keeps a user's friends and enemies as two lists of User, each sorted by username ignoring case,
 * and persists both to friends.json in the relationships folder as one JSON object with "friends"
 * and "enemies" arrays. The constructor starts with empty lists and save() overwrites the whole
 * file with what is in memory, so callers load() before changing anything. addUser and removeUser
 * update the lists and save at once, matching users by exact username. addAsFriend bundles load,
 * add and save into one call and reports the outcome with a toast.
 */
package com.obsabex.landrule.files;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obsabex.landrule.R;
import com.obsabex.landrule.util.Constants;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrule.util.Util;
import com.obsabex.landrulemodel.json.JSONArray;
import com.obsabex.landrulemodel.json.JSONObject;
import com.obsabex.landrulemodel.types.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileRelationships {

	private static final String TAG = "FileRelationships";
	private static final String FILENAME = "friends.json";

	/**
	 * Both lists are handed out directly by the getters, so changes made through them are written
	 * by the next save.
	 */
	private List<User> mUsersFriends;
	private List<User> mUsersEnemies;

	public FileRelationships() {
		mUsersFriends = new ArrayList<User>();
		mUsersEnemies = new ArrayList<User>();
	}

	public List<User> getFriends() {
		return mUsersFriends;
	}

	public List<User> getEnemies() {
		return mUsersEnemies;
	}

	/**
	 * Removes the username from both lists before adding, so moving a user from enemies to friends
	 * needs no separate call, and a username added here sits in at most one list, once. Both lists
	 * are re-sorted and the file rewritten.
	 */
	public void addUser(Context ctx, User user, boolean isFriend) throws Exception {
		removeIfExists(mUsersFriends, user);
		removeIfExists(mUsersEnemies, user);
		if (isFriend) {
			mUsersFriends.add(user);
		} else {
			mUsersEnemies.add(user);
		}
		sortByUsername(mUsersFriends);
		sortByUsername(mUsersEnemies);
		save();
	}

	/**
	 * A user found in neither list leaves the lists unchanged, yet the file is still rewritten.
	 */
	public void removeUser(User user) throws Exception {
		removeIfExists(mUsersFriends, user);
		removeIfExists(mUsersEnemies, user);
		sortByUsername(mUsersFriends);
		sortByUsername(mUsersEnemies);
		save();
	}

	/**
	 * Comparison is exact and case-sensitive, unlike the ordering used by sortByUsername.
	 */
	public boolean isFriend(String username) {
		boolean result;
		for (User curr : mUsersFriends) {
			if (curr.getUsername().equals(username)) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	public boolean isEnemy(String username) {
		boolean result;
		for (User curr : mUsersEnemies) {
			if (curr.getUsername().equals(username)) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	/**
	 * Stops at the first entry whose username matches, so a list that already held duplicates, for
	 * example from the file, keeps the others. The break right after remove keeps the index loop
	 * from skipping the element that shifts into slot i.
	 */
	private void removeIfExists(List<User> target, User user) {
		for (int i = 0; i < target.size(); ++i) {
			if (target.get(i).getUsername().equals(user.getUsername())) {
				target.remove(i);
				break;
			}
		}
	}

	/**
	 * Clears both lists first, so a missing or empty file leaves them empty rather than holding
	 * earlier contents. A missing "friends" or "enemies" key gives an empty list; each array
	 * element becomes a User through its JSON constructor.
	 */
	public void load() throws Exception {
		mUsersFriends.clear();
		mUsersEnemies.clear();

		// Read the contents of the file
		File file = getFile();
		if (file.exists()) {
			final String contents = Util.fileContentsToString(file.getAbsolutePath());

			if (!TextUtils.isEmpty(contents)) {
				// Parse
				JSONObject json = new JSONObject(contents);
				JSONArray jsonArrayFriends = json.optJSONArray("friends");
				if (jsonArrayFriends != null) {
					for (int i = 0; i < jsonArrayFriends.length(); ++i) {
						mUsersFriends.add(new User(jsonArrayFriends.getJSONObject(i)));
					}
				}
				JSONArray jsonArrayEnemies = json.optJSONArray("enemies");
				if (jsonArrayEnemies != null) {
					for (int i = 0; i < jsonArrayEnemies.length(); ++i) {
						mUsersEnemies.add(new User(jsonArrayEnemies.getJSONObject(i)));
					}
				}
			}
		}

		// Sorting here means the order stored in the file does not matter.
		sortByUsername(mUsersFriends);
		sortByUsername(mUsersEnemies);
	}

	/**
	 * Both arrays are written even when empty, replacing the previous file contents entirely.
	 */
	public void save() throws Exception {
		JSONArray jsonArrayFriends = new JSONArray();
		for (User user : mUsersFriends) {
			jsonArrayFriends.put(user.toJson());
		}
		JSONArray jsonArrayEnemies = new JSONArray();
		for (User user : mUsersEnemies) {
			jsonArrayEnemies.put(user.toJson());
		}

		// Construct the new file contents by bundling up the top-level data
		JSONObject json = new JSONObject();
		json.put("friends", jsonArrayFriends);
		json.put("enemies", jsonArrayEnemies);

		File file = getFile();
		Util.stringToFile(file, json.toString());
	}

	public void clear() throws Exception {
		mUsersFriends.clear();
		mUsersEnemies.clear();
		save();
	}

	/**
	 * Deletes only the file; the in-memory lists are left as they are.
	 */
	public void remove() {
		File file = getFile();
		if (file.exists()) {
			file.delete();
		}
	}

	private File getFile() {
		return new File(Constants.instance().getFolderRelationships(), FILENAME);
	}

	/**
	 * Returns the raw file text without parsing it, or null when the file does not exist.
	 */
	public String toStringJson() throws Exception {
		File file = getFile();
		return file.exists() ? Util.fileContentsToString(file.getAbsolutePath()) : null;
	}

	/**
	 * Case-insensitive: "bob" sorts before "Carl", although plain String order would put 'C'
	 * first.
	 */
	private void sortByUsername(List<User> target) {
		Comparator<User> comparator = new Comparator<User>() {
			@Override
			public int compare(User object1, User object2) {
				return object1.getUsername().compareToIgnoreCase(object2.getUsername());
			}
		};
		Collections.sort(target, comparator);
	}

	/**
	 * A null user or empty username returns without any toast. Loading first keeps the existing
	 * friends and enemies in the rewritten file. On any exception it logs, shows the error toast
	 * with the username and returns before the success toast.
	 */
	public static final void addAsFriend(Context ctx, User user) {
		if (user == null || TextUtils.isEmpty(user.getUsername())) {
			return;
		}
		try {
			FileRelationships file = new FileRelationships();
			file.load();
			file.addUser(ctx, user, true);
			file.save();
		} catch (Exception ex) {
			Log.e(TAG, "Error saving friend!", ex);
			Toast.makeText(ctx, ctx.getResources().getString(R.string.added_friend_error, user.getUsername()),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(ctx, ctx.getResources().getString(R.string.added_friend_ok, user.getUsername()),
				Toast.LENGTH_SHORT).show();
	}

}
