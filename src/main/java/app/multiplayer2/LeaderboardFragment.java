/*
 * Shows a leaderboard for a chosen time-range option, with the current board and an optional
 * previous board in one merged list. onCreate starts with an empty board, a default option and the
 * option list, and retains the instance. onActivityCreated builds the list and the time-range
 * spinner, and schedules a load if no request has finished yet. loadData enqueues a
 * LeaderboardRequest through RequestManager; the refresh menu item and spinner changes call it.
 * Results replace the boards and rebuild the list, and tapping an entry opens that user's details.
 */
package app.multiplayer2;

import android.content.Intent;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.obsabex.landrule.ActivityShell;
import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.Leaderboard;
import com.obsabex.landrulemodel.types.LeaderboardItem;
import com.obsabex.landrulemodel.types.User;

import java.util.ArrayList;
import java.util.List;

import adapters.LeaderboardAdapter;
import adapters.LeaderboardOptionAdapter;
import app.api.ErrorReportingRequest;
import app.api.LeaderboardRequest;
import app.map.Logger;
import filters.LeaderboardFilters;
import merge.MergeAdapter;
import app.download.Request;
import app.download.RequestManager;

public class LeaderboardFragment extends LoadableListFragment {
	private static final String TAG = "k";

	private Leaderboard leaderboard;
	/**
	 * The previous-period board, null until a result supplies one; when present its items are made
	 * non-null in handleResult.
	 */
	private Leaderboard otherLeaderboard;
	private List timeRanges;
	private Spinner timeRangeSpinner;
	/**
	 * Position of the chosen option, written by the spinner listener and restored into the spinner
	 * in onActivityCreated.
	 */
	private int selectedIndex;
	private LeaderboardFilters.LeaderboardOption selectedTimeRange;
	private String emptyMessage;
	private MergeAdapter adapter;

	/**
	 * Builds a fresh MergeAdapter each time. For each board it adds a title row when the
	 * time-range title is non-empty, then that board's entries.
	 */
	private void rebuildList() {
		getActivity().setTitle(getString(R.string.activity_multiplayer_leaderboard_title));

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		adapter = new MergeAdapter();

		TextView text;
		if(leaderboard != null) {
			if(!TextUtils.isEmpty(leaderboard.getTitleTimeRange())) {
				View view = inflater.inflate(R.layout.view_leaderboard_date_range_title, null);
				text = (TextView) view.findViewById(R.id.title);
				text.setText(leaderboard.getTitleTimeRange());
				adapter.addView(view);

				// The "no leaders" row is added only for the current board, and only when it has a
				// title and an empty item list.
				if(leaderboard.getItems() != null && leaderboard.getItems().size() == 0) {
					view = inflater.inflate(R.layout.view_leaderboard_no_leaders, null);
					adapter.addView(view);
				}
			}

			LeaderboardAdapter leaderboardAdapter = new LeaderboardAdapter(getActivity());
			leaderboardAdapter.setEntries(leaderboard.getItems());
			adapter.addAdapter(leaderboardAdapter);
		}

		if(otherLeaderboard != null) {
			if(!TextUtils.isEmpty(otherLeaderboard.getTitleTimeRange())) {
				View view = inflater.inflate(R.layout.view_leaderboard_date_range_title, null);
				text = (TextView) view.findViewById(R.id.title);
				text.setText(otherLeaderboard.getTitleTimeRange());
				adapter.addView(view);
			}

			LeaderboardAdapter otherAdapter = new LeaderboardAdapter(getActivity());
			otherAdapter.setEntries(otherLeaderboard.getItems());
			adapter.addAdapter(otherAdapter);
		}

		ListView list = getListView();
		list.setAdapter(adapter);
		list.setSmoothScrollbarEnabled(false);
		list.setOnItemClickListener(leaderboardClickListener);
		updateEmptyState();
	}

	private void updateEmptyState() {
		// Counts as loading while a request is queued or before the callbacks have finished; on
		// first display no request has finished, so the loading state is shown.
		boolean loading = (RequestManager.getInstance().hasPending(leaderboardCallbacks) || !leaderboardCallbacks.isFinished());
		setLoading(loading);

		// While loading, the empty view is hidden. Once finished with no entries, emptyMessage is
		// shown, or the default string when emptyMessage is empty.
		if(loading) {
			// leaderboard is never null here, since onCreate creates it and handleResult keeps the
			// current board. Its items are made non-null in both places too.
			if(leaderboard.getItems().size() == 0) {
				hideEmpty();
			}
		} else if(leaderboard.getItems().size() == 0) {
			showEmpty(!TextUtils.isEmpty(emptyMessage)? emptyMessage : getString(R.string.leaderboard_empty));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_refresh, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_multiplayer_leaderboard, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_refresh:
			loadData();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A request may have finished while paused, so the loading and empty state is recomputed
		// on return.
		updateEmptyState();
	}

	@Override
	protected void loadData() {
		// Only one request runs at a time for these callbacks; while one is pending, a refresh or
		// new spinner choice starts no second request.
		if(!RequestManager.getInstance().hasPending(leaderboardCallbacks)) {
			LeaderboardRequest request = new LeaderboardRequest(
					selectedTimeRange.getBoard(),
					selectedTimeRange.getMode(),
					selectedTimeRange.getRange()
			);
			RequestManager.getInstance().enqueue(request, leaderboardCallbacks);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		rebuildList();

		LeaderboardOptionAdapter adapter = new LeaderboardOptionAdapter(getActivity());
		adapter.setOptions(timeRanges);

		timeRangeSpinner = (Spinner)getView().findViewById(R.id.spinner);
		timeRangeSpinner.setAdapter(adapter);
		// The saved position is restored before the listener is attached.
		timeRangeSpinner.setSelection(selectedIndex, false);
		timeRangeSpinner.setOnItemSelectedListener(timeRangeSelectedListener);

		// Once a request has finished, a reattached retained fragment keeps its boards instead of
		// loading again.
		if(!leaderboardCallbacks.isFinished()) {
			scheduleLoad();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty board with a non-null item list lets updateEmptyState read the item count
		// before any result arrives.
		this.leaderboard = new Leaderboard();
		this.leaderboard.setItems(new ArrayList());
		this.selectedTimeRange = new LeaderboardFilters.LeaderboardOption();
		this.selectedTimeRange.setFilters(LeaderboardFilters.defaultFilters());
		this.selectedTimeRange.setSource("legacy");
		this.timeRanges = LeaderboardFilters.getOptions();

		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	private ErrorReportingRequest leaderboardCallbacks = new ErrorReportingRequest() {
		@Override
		public void onSuccess(Request request) {
			handleResult((LeaderboardRequest)request);
		}

		@Override
		public void onFailure(Request request) {
			handleFailure((LeaderboardRequest)request);
		}

		public void handleResult(LeaderboardRequest request) {
			// A null result leaves both boards unchanged and shows an error only while the
			// fragment is attached.
			LeaderboardRequest.LeaderboardResult result = (LeaderboardRequest.LeaderboardResult)request.getResult();
			if(result != null) {
				leaderboard = result.getCurrent();
				// Null items are replaced with an empty list so updateEmptyState can call size on
				// them.
				if(leaderboard.getItems() == null) {
					leaderboard.setItems(new ArrayList());
				}

				otherLeaderboard = result.getPrevious();
				if(otherLeaderboard != null && otherLeaderboard.getItems() == null) {
					otherLeaderboard.setItems(new ArrayList());
				}
			} else if(isAdded()) {
				showError(getActivity(), request);
			}

			// A detached fragment keeps the result; onActivityCreated rebuilds the list on reattach.
			if(isAdded()) {
				rebuildList();
			}
		}

		public void handleFailure(LeaderboardRequest request) {
			// Failure only refreshes the loading and empty state; the boards keep their earlier
			// contents.
			if(isAdded()) {
				updateEmptyState();
			}
		}
	};

	private AdapterView.OnItemSelectedListener timeRangeSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
			// Ignores selections that arrive while the fragment is detached.
			if(!isAdded()) {
				return;
			}

			Object item = adapterView.getItemAtPosition(position);
			// An item that isn't an option leaves selectedIndex and selectedTimeRange as they
			// were.
			if(!(item instanceof LeaderboardFilters.LeaderboardOption)) {
				return;
			}

			selectedIndex = position;
			selectedTimeRange = (LeaderboardFilters.LeaderboardOption)item;
			loadData();
		}

		@Override
		public void onNothingSelected(AdapterView adapterView) {

		}
	};

	private AdapterView.OnItemClickListener leaderboardClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView adapterView, View view, int position, long id) {
			Object item = adapterView.getItemAtPosition(position);
			// Only LeaderboardItem rows open user details; other rows are ignored.
			if(item instanceof LeaderboardItem) {
				try {
					User user = ((LeaderboardItem)item).getUser();
					Intent intent = ActivityShell.createIntent(getActivity(), UserDetailsFragment.class);
					UserDetailsFragment.putUserExtra(intent, user);
					startActivity(intent);
				} catch(Exception e) {
					Logger.error(TAG, "Error starting user details activity.", e);
				}
			}
		}
	};
}
