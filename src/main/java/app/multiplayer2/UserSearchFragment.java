/*
 * Searches users by text and lists the matches; tapping a row opens that user's details screen. A
 * query is submitted with the search button or re-run from the refresh menu, and each search is a
 * SearchUsersRequest sent through RequestManager with searchListener as its key. While that
 * listener has a pending request, the search box and button are disabled and the host's loading
 * indicator is on. Results are copied into the list held by searchResult, which the adapter is
 * given in onActivityCreated, and the instance is retained across activity re-creation.
 */
package app.multiplayer2;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.obsabex.landrule.ActivityShell;
import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.User;
import com.obsabex.landrulemodel.types.UserSearchResult;

import adapters.UserListAdapter;
import app.api.ErrorReportingRequest;
import app.api.SearchUsersRequest;
import app.download.Request;
import app.download.RequestManager;

import java.util.ArrayList;

public class UserSearchFragment extends LoadableListFragment {
    private UserSearchResult searchResult;
    private UserListAdapter userAdapter;
    private String searchQuery;

    private EditText searchBox;
    private Button searchButton;

    /**
     * Any failure while reading the item or building the intent is swallowed, so the tap does
     * nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            try {
                final User user = (User) userAdapter.getItem(index);
                // Opens the base UserDetailsFragment with only the user, not the room-slot
                // variant.
                final Intent intent = ActivityShell.createIntent(getActivity(), UserDetailsFragment.class);
                UserDetailsFragment.putUserExtra(intent, user);
                startActivity(intent);
            } catch (Exception e) {

            }
        }
    };

    private ErrorReportingRequest searchListener = new ErrorReportingRequest() {

        @Override
        public void onSuccess(Request request) {
            onSearchResult((SearchUsersRequest) request);
        }

        @Override
        public void onFailure(Request request) {
            onSearchFailed((SearchUsersRequest) request);
        }

        public void onSearchResult(SearchUsersRequest req) {
            // Success needs both a result and a non-null user list. An empty list still counts and
            // clears the screen.
            final boolean success = req.getResult() != null
                && ((UserSearchResult) req.getResult()).getUsers() != null;

            if (success) {
                // The existing list object is emptied and refilled instead of being replaced, then
                // the adapter is told the data changed.
                searchResult.getUsers().clear();
                searchResult.getUsers().addAll(((UserSearchResult)req.getResult()).getUsers());
                userAdapter.notifyDataSetChanged();
            } else {
                showError(getActivity(), req);
            }

            updateSearchBoxState();
            updateSearchButtonState();
            updateLoadingState();
        }

        // Only the loading indicator is refreshed here; the box and button keep their current
        // state.
        public void onSearchFailed(SearchUsersRequest req) {
            updateLoadingState();
        }
    };

    private void initViews() {
        getActivity().setTitle("User Search");

        updateSearchBoxState();
        updateSearchButtonState();
        updateLoadingState();
    }

    private void updateSearchBoxState() {
        searchBox.setEnabled(!RequestManager.getInstance().hasPending(searchListener));
    }

    private void updateLoadingState() {
        setLoading(RequestManager.getInstance().hasPending(searchListener));
    }

    private void updateSearchButtonState() {
        final boolean noText = TextUtils.isEmpty(searchBox.getText().toString());
        final boolean waiting = RequestManager.getInstance().hasPending(searchListener);
        // For example, typing "al" with no search pending enables the button, while an empty box
        // or an in-flight search disables it.
        searchButton.setEnabled(!noText && !waiting);
    }

    private void submitSearch() {
        final String query = searchBox.getText().toString();

        // An empty box is ignored, so searchQuery keeps the last submitted text.
        if (TextUtils.isEmpty(query)) {
            return;
        }

        this.searchQuery = query;
        loadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_search, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Re-runs the last submitted query. Before any search, searchQuery is null and that
            // null is passed to the request.
            loadData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateLoadingState();
    }

    @Override
    protected void loadData() {
        // A second search while one is pending is dropped, not queued, so only the earlier query's
        // results arrive.
        if (!RequestManager.getInstance().hasPending(searchListener)) {
            final SearchUsersRequest request = new SearchUsersRequest(searchQuery);
            RequestManager.getInstance().enqueue(request, searchListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userAdapter = new UserListAdapter(getActivity());
        // searchResult is created in onCreate, which runs before onActivityCreated, so it is never null at this point.
        userAdapter.setUsers(searchResult.getUsers());

        final ListView listView = getListView();
        listView.setAdapter(userAdapter);
        listView.setSmoothScrollbarEnabled(false);
        listView.setOnItemClickListener(itemClickListener);

        searchBox = (EditText) getView().findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSearchButtonState();
            }
        });

        searchButton = (Button) getView().findViewById(R.id.searchBtn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSearch();
            }
        });

        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty list exists from the start, so the adapter has something to show before the
        // first search.
        this.searchResult = new UserSearchResult();
        this.searchResult.setUsers(new ArrayList<User>());

        // Retention keeps searchResult, searchQuery and searchListener, so after a rotation the
        // same listener object is still the key checked for a pending search.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }
}
