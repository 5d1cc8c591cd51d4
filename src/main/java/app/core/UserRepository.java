package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.obsabex.landrulemodel.types.User;

import java.io.File;
import java.util.List;

import app.api.LegacyFriendsRequest;
import app.multiplayer.FriendList;
import app.download.AsyncApiCall;
import app.download.Request;
import app.download.RequestManager;

/**
 * Helps view and manage information about Landrule users.
 */
public class UserRepository {

	private static UserRepository instance;

	private FriendList store;
	private AsyncApiCall userListener = new AsyncApiCall() {

		@Override
		public void onSuccess(Request request) {
			// Results of unfriend requests are ignored either way; the local store is already
			// changed before the request is sent.
			handleSuccess((app.api.RemoveFriendRequest)request);
		}

		public void handleSuccess(app.api.RemoveFriendRequest request) {}

		@Override
		public void onFailure(Request request) {
			handleFailure((app.api.RemoveFriendRequest)request);
		}

		public void handleFailure(app.api.RemoveFriendRequest request) {}
	};
	private AsyncApiCall friendsListener = new AsyncApiCall() {
		
		@Override
		public void onSuccess(Request request) {
			handleSuccess((LegacyFriendsRequest)request);
		}
		
		public void handleSuccess(LegacyFriendsRequest request) {
			// A null response deletes the old friends file, so the legacy upload is not retried on
			// the next sync.
			if (request.getResponse() == null) {
				File file = StorageDirs.getInstance().getFriendsFile();
				file.delete();
			}
		}
		
		@Override
		public void onFailure(Request request) {
			handleFailure((LegacyFriendsRequest)request);
		}
		
		public void handleFailure(LegacyFriendsRequest request) {}
	};

	private UserRepository(Context context) {}

	public static UserRepository getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Call init before use.");
		}

		return instance;
	}

	public static void init(Context context) {
		instance = new UserRepository(context);
	}

	private synchronized void ensureStore() {

		if (store == null) {
			// A failed load leaves an empty list in place, and later saves then overwrite whatever
			// was on disk.
			try {
				store = new FriendList();
				store.load();
			} catch (Exception eat) {}

			if (store == null) {
				store = new FriendList();
			}
		}
	}

	/**
	 * Add a user to the store.
	 * @param user The user.
	 */
	public synchronized void saveUser(User user) {

		ensureStore();
		try {
			store.addFriend(user);
			store.save();
		} catch (Exception eat) {}
	}

	/**
	 * Replace all users with the given list.
	 * @param users Friends to replace existing data.
	 */
	public synchronized void saveUsers(List<User> users) {

		ensureStore();

		try {
			store.replaceFriends(users);
			store.save();
		} catch (Exception eat) {}
	}
	
	/**
	 * Not synchronized; the isRunning check keeps only one legacy request in flight at a time.
	 */
	public void syncFriends() {
		
		File oldFriendList = StorageDirs.getInstance().getFriendsFile();
		if (oldFriendList.exists()) {

			FriendList surrogate = new FriendList();
			String friendsJson = surrogate.readFriendsJson();
			// An empty or unreadable file is deleted with no request sent.
			if (TextUtils.isEmpty(friendsJson)) {

				oldFriendList.delete();
				return;
			}

			if (!RequestManager.getInstance().hasPending(friendsListener)) {

				LegacyFriendsRequest request = new LegacyFriendsRequest(friendsJson);
				RequestManager.getInstance().enqueue(request, friendsListener);
			}
		}
	}

	/**
	 * Get a single user.
	 * @param username The user's username.
	 * @return Current user data locally.
	 */
	public synchronized User getUser(String username) {

		ensureStore();
		return store.getFriend(username);
	}

	/**
	 * Get all the users saved locally.
	 * @return User data collection.
	 */
	public synchronized List<User> getAllUsers() {

		ensureStore();

		return store.getFriends();
	}

	/**
	 * Determine if a user is a friend.
	 * @param username The user.
	 * @return True if the user is stored as a friend.
	 */
	public synchronized boolean hasUser(String username) {

		ensureStore();
		return store.isFriend(username);
	}
	
	public synchronized void removeFriend(User user) {

		ensureStore();
		try {
			store.removeFriend(user);
			store.save();

		} catch (Exception ignored) {}

		// Sent even when the local removal or save failed.
		app.api.RemoveFriendRequest request = new app.api.RemoveFriendRequest(user.getUsername());
		RequestManager.getInstance().enqueue(request, userListener);
	}

	/**
	 * Update local friend information with the given data.
	 * @param updated Object you intend to replace the existing value with, if it already exists locally.
	 */
	public synchronized void updateFriend(User updated) {

		ensureStore();
		// Only friends already stored are updated; unknown users are not added. The nested
		// synchronized call is reentrant.
		if (hasUser(updated.getUsername())) {

			try {
				store.updateFriend(updated);
				store.save();
			} catch (Exception eat) {}
		}
	}
}
