/*
 * Shows a list of multiplayer game rooms, filtered by the fragment's arguments and preceded by any
 * system notifications. loadData enqueues one GetGameRoomsRequest with roomsCallback; handleResult
 * stores the notifications and the sectioned rooms in retained fields. populateList then rebuilds
 * a MergeAdapter from those fields: an optional search-explanation header, the notifications, and
 * one GameRoomListAdapter per section, with dividers only when sorting is requested.
 * updateEmptyState derives the loading and empty views from the callback state. Tapping a room
 * opens it if its map is installed, and otherwise offers a store link through a confirm dialog.
 */
package app.multiplayer2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsabex.landrule.ActivityMultiplayerGameRoom;
import com.obsabex.landrule.ActivityMultiplayerGameRoomHost;
import com.obsabex.landrule.ActivityMultiplayerGameRoomSearch;
import com.obsabex.landrule.ActivityMultiplayerLogin;
import com.obsabex.landrule.App;
import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.NotificationSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import adapters.GameRoomListAdapter;
import adapters.NotificationSystemAdapter;
import adapters.SectionDivider;
import account.Session;
import app.api.ErrorReportingRequest;
import app.api.GetGameRoomsRequest;
import app.map.AppUtils;
import app.map.MapDownloader;
import app.download.Request;
import app.download.RequestManager;
import merge.MergeAdapter;

public class GameRoomsFragment extends LoadableListFragment implements ConfirmDialogFragment.ConfirmListener
	{
	/**
	 * Rebuilt on every populateList call and fed from the gameRooms list.
	 */
	private NotificationSystemAdapter notificationAdapter;
	private MergeAdapter mergeAdapter;

	/**
	 * Insertion-ordered, so sections are shown in the order groupRoomsBySection inserted them;
	 * empty until a result arrives.
	 */
	private Map sectionedRooms; // section string : gamerooms
	/**
	 * Despite its name, this holds only the NotificationSystem items from the last result; the
	 * rooms themselves live in sectionedRooms.
	 */
	private List gameRooms;

	/**
	 * Cleared on every result; when it has text, updateEmptyState shows it instead of the default
	 * empty text.
	 */
	private String emptyMessage;

	private boolean showSearchOption;
	private boolean showHostOption;

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		return inflater.inflate(
			R.layout.activity_multiplayer_game_rooms,
			container,
			false
		);
		}

	@Override
	public void onResume()
		{
		super.onResume();

		// Refreshes the spinner and empty view, because a request may have finished while the
		// fragment was paused.
		updateEmptyState();
		}

	@Override
	public void onPositiveClick(String tag, String data)
		{
		// Only the missing-map dialog from openGameRoom reacts to the positive button, by opening
		// the store page.
		if(TAG_DLG_NM.equals(tag))
			{
			AppUtils.openBrowser(getActivity(), App.getPlayStoreUrl());
			}
		}

	@Override
	public void onNegativeClick(String tag, String data)
		{
		}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
		{
		super.onActivityCreated(savedInstanceState);

		if(getArguments() != null && !TextUtils.isEmpty(getArguments().getString("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_TITLE")))
			{
			// An empty or absent title argument leaves the activity's own title unchanged.
			getActivity().setTitle(getArguments().getString("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_TITLE"));
			}

		// Because the instance is retained, this rebuilds the list from data kept across a
		// configuration change before any new load.
		populateList();

		// A load is scheduled only while the callback has not finished, so a recreated view reuses
		// the rooms it already has.
		if(!roomsCallback.isFinished())
			scheduleLoad();
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		sectionedRooms = new LinkedHashMap();
		gameRooms = new ArrayList();

		// Both menu options default to shown when there are no arguments or the key is absent.
		showSearchOption = getArguments() != null
			? getArguments().getBoolean("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_SHOW_SEARCH_OPTION", true)
			: true;

		showHostOption = getArguments() != null
			? getArguments().getBoolean("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_SHOW_HOST_GAME_OPTION", true)
			: true;

		// Retaining the instance keeps sectionedRooms, gameRooms and the in-flight roomsCallback
		// alive across rotation.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		}

	// region Options menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_activity_multiplayer_game_rooms, menu);

		// Removing items after inflation lets callers hide search or hosting, for example on a
		// screen that is already a search result.
		if(!showSearchOption)
			{
			menu.removeItem(R.id.menu_search);
			}
		if(!showHostOption)
			{
			menu.removeItem(R.id.menu_host_game);
			}
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch(item.getItemId())
			{
			case R.id.menu_search:
				{
				openSearch();
				return true;
				}
			case R.id.menu_host_game:
				{
				// Hosting needs a logged-in session; otherwise the user is sent to the login
				// screen.
				if(Session.getInstance().isLoggedIn())
					{
					openHostGame();
					}
				else
					{
					openLogin();
					}
				return true;
				}
			case R.id.menu_refresh:
				{
				// A refresh calls loadData directly, and loadData ignores it while a request is
				// still pending.
				loadData();
				return true;
				}
			default:
				{
				return super.onOptionsItemSelected(item);
				}
			}
		}
	// endregion Options menu

	private AdapterView.OnItemClickListener itemClickListener =
		new AdapterView.OnItemClickListener()
	{
	@Override
	public void onItemClick(
		AdapterView<?> parent, View view, int position, long id)
	{
	// Positions count the header view and section dividers too, so the item is looked up in the
	// merged adapter, and anything that is neither a room nor a notification is ignored.
	Object obj = mergeAdapter.getItem(position);
	if(obj != null)
		{
		if(obj instanceof GameRoom)
			{
			openGameRoom((GameRoom)obj);
			}
		else if(obj instanceof NotificationSystem)
			{
			NotificationSystem ns = (NotificationSystem)obj;
			if(!TextUtils.isEmpty(ns.getUrlActionClick()))
				{
				// Starting a view intent for an arbitrary notification URL can throw, for example
				// when no app handles it; the tap is then dropped silently.
				try
					{
					Intent intent = new Intent();
					intent.setData(Uri.parse(ns.getUrlActionClick()));
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
					}
				catch(Exception ex)
					{
					// nothing
					}
				}
			}
		}
	}
	};

	@Override
	protected void loadData()
		{
		// The pending check stops duplicate requests when refresh is tapped repeatedly or a load
		// is scheduled while one is running.
		if(!RequestManager.getInstance().hasPending(roomsCallback))
			{
			// Without arguments every filter is left unset.
			Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
			// Any filter whose key is absent stays null and is passed to the request as such.
			String filterStartState = args.getString(
				"com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_START_STATE"
			);

			String filterUsername = args.getString(
				"com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_USERNAME"
			);

			String filterGameName = args.getString(
				"com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_GAMENAME"
			);

			String filterMapName = args.getString(
				"com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_MAPNAME"
			);

			GetGameRoomsRequest request = new GetGameRoomsRequest(
				filterUsername,
				filterGameName,
				filterMapName,
				filterStartState
			);

			RequestManager.getInstance().enqueue(request, roomsCallback);
			}
		}

	// region Request callbacks
	private ErrorReportingRequest roomsCallback = new ErrorReportingRequest()
		{
		@Override
		public void onComplete(Request request)
			{
			handleResult((GetGameRoomsRequest)request);
			}

		@Override
		public void onFinished()
			{
			updateEmptyState();
			}

		public void handleResult(GetGameRoomsRequest request)
			{
			// Old data is cleared first, so a failed request leaves an empty list and not stale
			// rooms.
			sectionedRooms.clear();
			gameRooms.clear();
			emptyMessage = null;

			GetGameRoomsRequest.GameRoomsResult result =
				(GetGameRoomsRequest.GameRoomsResult)request.getResult();

			// A missing result is replaced by an empty one so the code below can run unchanged,
			// and the error is shown to the user.
			if(result == null)
				{
				result = new GetGameRoomsRequest.GameRoomsResult();
				showError(getActivity(), request);
				}

			// notifications
			if(result.getNotifications().size() > 0)
				{
				gameRooms.addAll(result.getNotifications());
				}

			// The request's logged-in-user flag decides between the detailed per-user sections and
			// a single plain list.
			sectionedRooms = groupRoomsBySection(
				getActivity(),
				result.getGameRooms(),
				result.getFinishedRooms(),
				request.isFilterUserLoggedIn()
			);

			// Must run after both fields are set, because populateList reads them to build the
			// adapters.
			populateList();
			}
		};
	// endregion Request callbacks

	// region Private methods
	private void populateList()
		{
		// Callbacks can arrive while no view exists; the data is then kept and shown by the next
		// populateList from onActivityCreated.
		if(getView() == null)
			return;

		// A new adapter is built each time and not updated in place, so header, notifications and
		// sections always match the current fields.
		mergeAdapter = new MergeAdapter();

		String searchExplanation = null;
		if(getArguments() != null)
			{
			searchExplanation = getArguments().getString("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_SEARCH_EXPLANATION");
			}

		if(!TextUtils.isEmpty(searchExplanation))
			{
			View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_gamerooms_search_attributes,
				null
			);

			TextView textView = (TextView)view.findViewById(R.id.text);
			textView.setText(searchExplanation);
			mergeAdapter.addView(view);
			}

		// notifications
		notificationAdapter = new NotificationSystemAdapter(getActivity());
		notificationAdapter.setNotifications(gameRooms);
		mergeAdapter.addAdapter(notificationAdapter);

		for(Object o : sectionedRooms.entrySet())
			{
			Map.Entry entry = (Map.Entry)o;

			GameRoomListAdapter adapter = new GameRoomListAdapter(getActivity());
			adapter.setRooms((List) entry.getValue());

			// When sorting is not requested, sections still get separate adapters but no titled
			// dividers, so the groups appear back to back.
			boolean sorted = getArguments() != null && getArguments().getBoolean(
				"com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_SORT",
				false
			);

			if(sorted)
				{
				SectionDivider sectionDividerView = new SectionDivider(getActivity(), (String)entry.getKey(), "");
				mergeAdapter.addView(sectionDividerView.getRoot());
				}

			mergeAdapter.addAdapter(adapter);
			}

		ListView listView = getListView();
		listView.setAdapter(mergeAdapter);
		listView.setSmoothScrollbarEnabled(true);
		listView.setOnItemClickListener(itemClickListener);

		updateEmptyState();
		}

	private void updateEmptyState()
		{
		if(getView() == null)
			return;

		// Loading counts as true both while a request is queued and before the callback has ever
		// finished, so the empty text never flashes before the first result.
		boolean loading = RequestManager.getInstance().hasPending(roomsCallback) || !roomsCallback.isFinished();

		setLoading(loading);

		// When sections exist, the empty view is left as it is.
		if(sectionedRooms.size() == 0)
			{
			if(loading)
				{
				hideEmpty();
				}
			else if(!TextUtils.isEmpty(emptyMessage))
				{
				showEmpty(emptyMessage);
				}
			else
				{
				showEmpty("No matching games found.");
				}
			}
		}

	/**
	 * Groups rooms into titled sections and returns a map from title to room list in display
	 * order. With userGamesOnly, each room is tested in turn for ended, then started, then full,
	 * then waiting, and within that for whether the current user hosts it or is listed in it. For
	 * example, a room with 4 of 4 players registered, not started and hosted by the user goes to
	 * section 0. Sections are numbered 0 to 10 to fix their order, then mapped to titles; lists
	 * that share a title are merged.
	 */
	private static Map groupRoomsBySection(Context context, List gameRooms, List finishedRooms, boolean userGamesOnly)
		{
		Map result = new LinkedHashMap();

		// A null context, such as when the fragment is detached, gives an empty map because titles
		// cannot be looked up.
		if(context == null)
			return result;

		if(gameRooms.size() == 0 && finishedRooms.size() == 0)
			return result;

		List mySectionReadyHosting = new ArrayList();
		List mySectionWaitingHosting = new ArrayList();
		List mySectionStarted = new ArrayList();
		List mySectionReady = new ArrayList();
		List mySectionWaiting = new ArrayList();
		List mySectionFinished = new ArrayList();

		List otherSectionReady = new ArrayList();
		List otherSectionWaiting = new ArrayList();
		List otherSectionStarted = new ArrayList();
		List otherSectionFinished = new ArrayList();

		List otherSection = new ArrayList();

		// The session username is the identity compared against each room's host and user list.
		String userId = Session.getInstance().getUsername();
		for(Object o : gameRooms)
			{
			GameRoom gameRoom = (GameRoom)o;

			if(userGamesOnly)
				{
				// Distribute game rooms into multiple sections
				if(gameRoom.getEnded() > 0)
					{
					// User is in this gameroom
					if(gameRoom.getUsers().contains(userId))
						{
						mySectionFinished.add(gameRoom);
						}
					else
						{
						otherSectionFinished.add(gameRoom);
						}
					}
				else if(gameRoom.getStarted() > 0)
					{
					// Active Game
					if(gameRoom.getUsers().contains(userId))
						{
						// User is in this game
						mySectionStarted.add(gameRoom);
						}
					else
						{
						otherSectionStarted.add(gameRoom);
						}
					}
				else if(gameRoom.getNumRegistered() == gameRoom.getNumPlayers())
					{
					// Ready to start, but hasn't hit ended or finished
					if(gameRoom.getHost().equals(userId))
						{
						// User is hosting
						mySectionReadyHosting.add(gameRoom);
						}
					else
						{
						if(gameRoom.getUsers().contains(userId))
							{
							// User is part of a full game, waiting for host to start
							mySectionReady.add(gameRoom);
							}
						else
							{
							otherSectionReady.add(gameRoom);
							}
						}
					}
				else
					{
					// Not full, user may have registered
					if(gameRoom.getHost().equals(userId))
						{
						// User is hosting
						mySectionWaitingHosting.add(gameRoom);
						}
					else
						{
						if(gameRoom.getUsers().contains(userId))
							{
							mySectionWaiting.add(gameRoom);
							}
						else
							{
							otherSectionWaiting.add(gameRoom);
							}
						}
					}
				}
			else
				{
				// Simple list
				otherSection.add(gameRoom);
				}
			}

		// Add finished rooms
		mySectionFinished.addAll(finishedRooms);

		// The integer keys only fix the order; a section is added only when it has rooms, so no
		// empty group gets a divider.
		Map tempSections = new LinkedHashMap();
		if(mySectionReadyHosting.size() > 0)
			{
			tempSections.put(0, mySectionReadyHosting);
			}

		if(mySectionWaitingHosting.size() > 0)
			{
			tempSections.put(1, mySectionWaitingHosting);
			}

		if(mySectionStarted.size() > 0)
			{
			tempSections.put(2, mySectionStarted);
			}

		if(mySectionReady.size() > 0)
			{
			tempSections.put(3, mySectionReady);
			}

		if(mySectionWaiting.size() > 0)
			{
			tempSections.put(4, mySectionWaiting);
			}

		if(mySectionFinished.size() > 0)
			{
			tempSections.put(5, mySectionFinished);
			}

		if(otherSectionReady.size() > 0)
			{
			tempSections.put(6, otherSectionReady);
			}

		if(otherSectionWaiting.size() > 0)
			{
			tempSections.put(7, otherSectionWaiting);
			}

		if(otherSectionStarted.size() > 0)
			{
			tempSections.put(8, otherSectionStarted);
			}

		if(otherSectionFinished.size() > 0)
			{
			tempSections.put(9, otherSectionFinished);
			}

		if(otherSection.size() > 0)
			{
			tempSections.put(10, otherSection);
			}

		Resources res = context.getResources();
		for(Object o : tempSections.entrySet())
			{
			Map.Entry entry = (Map.Entry)o;
			int sectionId = (Integer)entry.getKey();

			// Sections other than the user's own get no title
			String sectionString = "";

			switch(sectionId)
				{
				case 0:
					{
					sectionString = res.getString(R.string.activity_multiplayer_game_rooms_section_hosting_me_ready);
					break;
					}
				case 1:
					{
					sectionString = res.getString(R.string.activity_multiplayer_game_rooms_section_hosting_me_waiting);
					break;
					}
				case 2:
					{
					sectionString = res.getString(R.string.activity_multiplayer_game_rooms_section_me_started);
					break;
					}
				case 3:
					{
					sectionString = res.getString(R.string.activity_multiplayer_game_rooms_section_me_ready);
					break;
					}
				case 4:
					{
					sectionString = res.getString(R.string.activity_multiplayer_game_rooms_section_me_waiting);
					break;
					}
				case 5:
					{
					sectionString = res.getString(R.string.activity_multiplayer_game_rooms_section_me_ended);
					break;
					}
				}

			// The first list stored under a title is the one that is extended, so for the empty
			// title the other-ready list grows to hold the later groups.
			Object existing = result.get(sectionString);
			if(existing != null)
				((List)existing).addAll((List)entry.getValue());
			else
				result.put(sectionString, entry.getValue());
			}

		return result;
		}

	private void openGameRoom(GameRoom room)
		{
		// The room is opened only when its map is already on the device; otherwise the confirm
		// dialog tagged TAG_DLG_NM offers the store page.
		if(MapDownloader.mapExists(getActivity(), room.getMapName()))
			{
			try
				{
				// The room travels to the next activity as a JSON string extra, and a
				// serialization or start failure is ignored.
				Intent intent = new Intent(getActivity(), ActivityMultiplayerGameRoom.class);
				intent.putExtra(
					"com.obsabex.landrule.ActivityMultiplayerGameRoom.INTENT_EXTRA_GAMEROOM_AS_JSON_STRING",
					room.toJson().toString()
				);
				startActivity(intent);
				}
			catch(Exception ex)
				{
				// nothing
				}
			}
		else
			{
			// Ask to got to play store
			ConfirmDialogFragment.newInstance(
				TAG_DLG_NM,
				getString(R.string.check_for_updates),
				getString(R.string.missing_map),
				getString(R.string.ok)
			).show(getParentFragmentManager(), TAG_DLG_NM);
			}
		}

	private void openHostGame()
		{
		startActivity(new Intent(getActivity(), ActivityMultiplayerGameRoomHost.class));
		}

	private void openLogin()
		{
		startActivity(new Intent(getActivity(), ActivityMultiplayerLogin.class));
		}

	private void openSearch()
		{
		startActivity(new Intent(getActivity(), ActivityMultiplayerGameRoomSearch.class));
		}
	// endregion Private methods

	private final static String TAG_DLG_NM = "TAG_DLG_NM";
	}
