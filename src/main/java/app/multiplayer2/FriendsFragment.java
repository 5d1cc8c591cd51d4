/*
 * The screen's list lives in the friends field, created once in onCreate and shared with the
 * adapter, and showFriends always refills it from UserRepository. A GetFriendsRequest saves the
 * server's users into that repository, and its onComplete redraws from it.
 * RequestManager.hasPending on the single friendsCallback both stops duplicate requests and drives
 * the loading and empty states. setRetainInstance keeps the list and callback across recreation,
 * so a request still running reports into the same fragment.
 */
package app.multiplayer2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obsabex.landrule.ActivityShell;
import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.User;

import java.util.ArrayList;
import java.util.List;

import adapters.UserListAdapter;
import app.api.ErrorReportingRequest;
import app.api.GetFriendsRequest;
import app.core.UserRepository;
import app.download.Request;
import app.download.RequestManager;

/**
 * The logged-in user's friends: the list kept on the device, replaced by the server's list when
 * it arrives. Tapping a friend opens the profile; new friends are found through the user search.
 */
public class FriendsFragment extends LoadableListFragment {
	private List friends;
	private UserListAdapter userAdapter;

	/**
	 * Opens the user's profile in ActivityShell, passing the user as JSON through
	 * UserDetailsFragment.putUserExtra.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
			User user = (User) userAdapter.getItem(index);
			Intent intent = ActivityShell.createIntent(getActivity(), UserDetailsFragment.class);
			UserDetailsFragment.putUserExtra(intent, user);
			startActivity(intent);
		}
	};

	private ErrorReportingRequest friendsCallback = new ErrorReportingRequest() {
		@Override
		public void onSuccess(Request request) {
			// The server's users are only stored here. The list on screen changes through
			// showFriends, which onComplete calls.
			UserRepository.getInstance().saveUsers((List<User>) ((GetFriendsRequest) request).getResult());
		}

		@Override
		public void onFailure(Request request) {
			showError(getActivity(), request);
		}

		@Override
		public void onComplete() {
			showFriends();
		}
	};

	/**
	 * Refills the shared list from the stored friends; the adapter holds the same list.
	 */
	private void showFriends() {
		// The list is cleared and refilled in place rather than replaced, because the adapter
		// holds this same object. A new list would leave the adapter showing the old one.
		friends.clear();
		friends.addAll(UserRepository.getInstance().getAllUsers());
		// userAdapter is null until onActivityCreated, which can come after a callback on a
		// retained fragment.
		if (userAdapter != null) {
			userAdapter.notifyDataSetChanged();
		}
		updateEmptyState();
	}

	private void updateEmptyState() {
		// With no view there is nothing to update, as when a request finishes after the view is
		// destroyed.
		if (getView() == null) {
			return;
		}

		boolean loading = RequestManager.getInstance().hasPending(friendsCallback);
		setLoading(loading);

		// The empty state is touched only when the list is empty. An empty list shows the message
		// only once no request is pending, so "no friends yet" never flashes while the first load
		// runs.
		if (friends.size() == 0) {
			if (loading) {
				hideEmpty();
			} else {
				showEmpty(getString(R.string.you_dont_have_any_friends_yet));
			}
		}
	}

	@Override
	protected void loadData() {
		// Refresh taps while a request is pending add no second request and only update the
		// loading state.
		if (!RequestManager.getInstance().hasPending(friendsCallback)) {
			RequestManager.getInstance().enqueue(new GetFriendsRequest(), friendsCallback);
		}
		updateEmptyState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Made once per fragment instance. Because the instance is retained, the list outlives
		// view recreation.
		friends = new ArrayList();

		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(getString(R.string.activity_multiplayer_friends_title));

		userAdapter = new UserListAdapter(getActivity());
		userAdapter.setUsers(friends);

		ListView listView = getListView();
		// The adapter was given the list before it is attached, so showFriends'
		// notifyDataSetChanged reaches a ListView already showing it.
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(itemClickListener);

		showFriends();

		// The server's list is fetched once; after recreation the list already shown is kept.
		if (!friendsCallback.isFinished()) {
			scheduleLoad();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A friend added or removed on another screen shows on return.
		showFriends();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_friends, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// A manual refresh goes through loadData, so it is skipped while a request is pending.
			loadData();
			return true;
		}
		if (item.getItemId() == R.id.menu_search) {
			startActivity(ActivityShell.createIntent(getActivity(), UserSearchFragment.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
