/*
 * Lets the player pick friends to invite to a game and sends the invites through a loader.
 * onCreate loads the friend list and keeps only friends that SentInviteStore does not rate-limit.
 * It finishes the activity when loading fails with anything but FileNotFoundException, when no
 * friends or no unlimited friends remain, or when the game key argument is missing. Tapping a row
 * toggles that friend in InviteListAdapter. The send button records up to eight selected names in
 * the store and then starts the send loader. The list and button stay disabled while that loader
 * runs.
 */
package app.multiplayer2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.obsabex.landrule.ActivityCallbacks;
import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.User;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import adapters.InviteListAdapter;
import app.map.ErrorToast;
import app.map.Logger;
import app.multiplayer.FriendList;
import app.multiplayer.SentInviteStore;
import loaders.InvitesLoader;
import loaders.LoaderCallbacks;
import merge.MergeAdapter;
import account.Session;

public class FragmentMultiplayerInvites extends LoadableListFragment {

	/**
	 * The rate-filtered friends from onCreate, read by initViews each time the list is rebuilt.
	 */
	private List friends;
	private MergeAdapter adapter;
	/**
	 * Same object as the InviteListAdapter inside the merge adapter, so it holds the usernames
	 * toggled by row clicks and read by sendInvites.
	 */
	private InviteListAdapter friendSelection;
	private Button sendButton;
	/**
	 * Created and loaded in onCreate; the same instance filters rate-limited friends there and
	 * records sent invites in sendInvites.
	 */
	private SentInviteStore inviteSender;

	private AdapterView.OnItemClickListener friendClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView adapterView, View view, int position, long id) {
			// Rows are User objects and selection is keyed by username, so a second tap on the
			// same row deselects it.
			User user = (User)adapterView.getItemAtPosition(position);
			friendSelection.toggleSelected(user.getUsername());
		}
	};

	private void initViews() {
		getActivity().setTitle(getString(R.string.activity_multiplayer_invites_title));

		adapter = new MergeAdapter();
		InviteListAdapter invites = new InviteListAdapter(getActivity());
		friendSelection = invites;

		if(friends.size() > 0) {
			invites.setUsers(friends);
			adapter.addAdapter(invites);
		}

		if(friends.size() == 0) {
			showEmpty(getString(R.string.you_dont_have_any_friends_yet));
		}

		ListView list = getListView();
		list.setAdapter(adapter);
		list.setSmoothScrollbarEnabled(true);
		list.setOnItemClickListener(friendClickListener);

        // Must be assigned before updateLoadingState below, which enables or disables this button.
        sendButton = (Button)getView().findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInvites();
			}
		});

		// Puts the list and button back into the disabled state if a send loader is still running
		// when the views are rebuilt.
		updateLoadingState();
	}

	private void updateLoadingState() {
		// This key must match the one passed to startLoader in sendInvites, or the loading state
		// is never seen.
		boolean loading = loaderCallbacks.isLoading("LOADER_ID_SEND_INVITES");
		((ActivityCallbacks) getActivity()).setLoadingVisible(loading);

		getListView().setEnabled(!loading);
		sendButton.setEnabled(!loading);
	}

	private final void sendInvites() {
		Set userIds = friendSelection.getSelected();
		if(userIds == null || userIds.size() == 0) {
			Toast.makeText(getActivity(), getString(R.string.activity_multiplayer_invites_none_selected), Toast.LENGTH_SHORT).show();
			return;
		}

		// Limit the number of friends allowed to be invited all at once.
		List selected = new ArrayList();
		// Set iteration order decides which names are kept: with 10 selected, the loop adds 8,
		// breaks, and the other 2 are not invited.
		Iterator j = userIds.iterator();
		while(j.hasNext()) {
			String userId = (String) j.next();
			selected.add(userId);
			if(selected.size() >= 8) {
				break;
			}
		}

		try {
			// Invites are recorded locally before the request starts; if recording throws, the
			// event is tracked and no loader is started.
			inviteSender.sendInvites(getActivity(), selected);
		} catch(Exception e) {
			trackEvent("invites", "fail", "error-saving", 0);
			Logger.error("FragmentMultiplayerInvites", "Error saving.", e);
			return;
		}

		if(selected.size() > 0) {
			// The label carries the count, e.g. three names give "num-sent-3".
			trackEvent("invites", "ok", "num-sent-" + selected.size(), 0);

			// The loader args are the session username and token, the game key (checked non-null
			// in onCreate), and the chosen usernames as an array.
			loaderCallbacks.startLoader(
				LoaderManager.getInstance(this), "LOADER_ID_SEND_INVITES", InvitesLoader.createArgs(
					Session.getInstance().getUsername(),
					Session.getInstance().getToken(),
					getArguments().getString("FragmentMultiplayerInvites.INTENT_EXTRA_GAME_KEY"),
					(String[])selected.toArray(new String[]{})));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_multiplayer_invites, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		// Runs after initViews, so the list and button exist if the callbacks reach
		// onCreateLoader, which calls updateLoadingState.
		loaderCallbacks.initLoader(LoaderManager.getInstance(this));
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		FriendList friendList = new FriendList();
		try {
			// A missing file is treated as having no friends, so the empty check below shows the
			// no-friends toast and finishes.
			friendList.load();
		} catch(FileNotFoundException e) {

		} catch(Exception e) {
			Logger.error("FragmentMultiplayerInvites", "Error loading file.", e);
			getActivity().finish();
			return;
		}

		if(friendList.getFriends().size() == 0) {
			Toast.makeText(getActivity(), getString(R.string.activity_multiplayer_invites_no_friends), Toast.LENGTH_SHORT).show();
			getActivity().finish();
			return;
		}

		if(getArguments().getString("FragmentMultiplayerInvites.INTENT_EXTRA_GAME_KEY") == null) {
			Logger.warn("FragmentMultiplayerInvites", "Missing game key parameter.");
			getActivity().finish();
			return;
		}

		friends = new ArrayList();

		List sentInviteFriends = null;
		try {
			inviteSender = new SentInviteStore();
			inviteSender.load(getActivity());

			// The exception's message from loading or filtering is shown to the user as the toast
			// text, and the failure is tracked as a global rate limit.
			sentInviteFriends = inviteSender.filterRateLimited(getActivity(), friendList.getFriends());
			friends = sentInviteFriends;

		} catch(Exception e) {
			trackEvent("invites", "fail", "global-rate-limit", 0);
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
			getActivity().finish();
			return;
		}

		// An empty result means every friend is currently rate-limited.
		if(sentInviteFriends.size() == 0) {
			trackEvent("invites", "fail", "friend-rate-limit", 0);
			Toast.makeText(getActivity(), getString(R.string.activity_multiplayer_invites_hourly_rate_exceeded), Toast.LENGTH_SHORT).show();
			getActivity().finish();
			return;
		}

		// Retaining the instance keeps friends, the selection and inviteSender across
		// configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	private LoaderCallbacks loaderCallbacks = new LoaderCallbacks() {
		@Override
		public void onLoadFinished(Loader loader, Object result) {
			// The loader is destroyed first, so isLoading reports false when initViews below calls
			// updateLoadingState, and a later send starts a new loader.
			destroyLoader(LoaderManager.getInstance(FragmentMultiplayerInvites.this), loader);

			// On an exception the activity stays open and the rebuilt list lets the user try
			// again. Any other result shows its optional String message and finishes the activity.
			if(result instanceof Exception) {
				ErrorToast.showError(getActivity(), (Exception)result);

			} else {
				if(result instanceof String) {
					Toast.makeText(getActivity(), (String)result, Toast.LENGTH_SHORT).show();
				}
				getActivity().finish();
			}

			initViews();
		}

		@Override
		public Loader onCreateLoader(int id, Bundle args) {
			// Runs as the send loader is created, disabling the list and button until
			// onLoadFinished.
			updateLoadingState();
			return new InvitesLoader(getActivity(), args);
		}
	};
}
