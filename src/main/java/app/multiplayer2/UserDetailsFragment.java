/*
 * The user comes from the arguments, parsed from the JSON text that putUserExtra writes under
 * EXTRA_USER, or from setUser. It is refetched once with GetUserRequest. Two retained callbacks,
 * userCallback and addFriendCallback, go through RequestManager, which refuses a second request
 * while one is pending. Each callback's onComplete calls reloadUserDetails, which redraws the
 * view, invalidates the options menu so onPrepareOptionsMenu recomputes the items from user,
 * session and UserRepository, and resets the loading spinner. setRetainInstance keeps user and
 * both callbacks across activity recreation.
 */
package app.multiplayer2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obsabex.landrule.ActivityCallbacks;
import com.obsabex.landrule.ActivityShell;
import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.User;

import account.Session;
import app.api.AddFriendRequest;
import app.api.ErrorReportingRequest;
import app.api.GetUserRequest;
import app.api2.FlagUrlBuilder;
import app.core.FcmManager;
import app.core.ImageLoader;
import app.core.UserRepository;
import app.download.Request;
import app.download.RequestManager;
import app.map.GameRoomText;
import app.map.Logger;
import json.JsonObject;

/**
 * A user's profile: country, join date and games played, won and hosted, refreshed from the
 * server. Another user can be added as a friend and, once a friend, chatted with; the logged-in
 * user's own profile, opened with the logout option, lists the friends and logs out.
 */
public class UserDetailsFragment extends Fragment {
    private static final String TAG = "UserDetailsFragment";

    /**
     * The static put helpers and onCreate and onPrepareOptionsMenu all use these constants, so
     * writer and reader always agree on the keys.
     */
    private static final String
            EXTRA_USER = "com.obsabex.landrule." + UserDetailsFragment.class.getSimpleName() + ".INTENT_EXTRA_USER_AS_JSON_STRING",
            EXTRA_SHOW_LOGOUT = "com.obsabex.landrule." + UserDetailsFragment.class.getSimpleName() + ".INTENT_EXTRA_SHOW_LOGOUT_OPTION",
            EXTRA_HIDE_CHAT = "com.obsabex.landrule." + UserDetailsFragment.class.getSimpleName() + ".INTENT_EXTRA_HIDE_CHAT";

    /**
     * Null for an open seat, and also when the JSON in the arguments fails to parse.
     * reloadUserDetails and the menu treat both cases alike.
     */
    private User user;

    /**
     * A user that fails to serialise leaves the extra unset.
     */
    public static final void putUserExtra(Intent intent, User user) {
        try {
            intent.putExtra(EXTRA_USER, user.toJson().toString());
        } catch (Exception e) {
            Logger.error(TAG, "Error serializing user.", e);
        }
    }

    /**
     * showLogout takes effect only when the user is the logged-in one, because
     * onPrepareOptionsMenu also requires isOwnProfile.
     */
    public static final void putUserExtras(Intent intent, User user, boolean showLogout) {
        putUserExtra(intent, user);
        intent.putExtra(EXTRA_SHOW_LOGOUT, showLogout);
    }

    /**
     * hideChat hides the chat item even for a friend.
     */
    public static final void putHideChatExtra(Intent intent, boolean hideChat) {
        intent.putExtra(EXTRA_HIDE_CHAT, hideChat);
    }

    private ErrorReportingRequest userCallback = new ErrorReportingRequest() {
        @Override
        public void onSuccess(Request request) {
            User refreshed = (User) ((GetUserRequest) request).getResult();
            // The fetched user replaces the shown one. The screen changes only when onComplete
            // redraws it.
            user = refreshed;
            // A refreshed own profile also updates the stored session user, and a friend's the
            // stored friend.
            if (refreshed.getUsername().equals(Session.getInstance().getUsername()) && getActivity() != null) {
                try {
                    // The current token is saved again unchanged, so only the stored user changes.
                    // A failure is only logged, and the screen still shows the refreshed user.
                    Session.getInstance().saveLogin(getActivity(), refreshed, Session.getInstance().getToken());
                } catch (Exception e) {
                    Logger.error(TAG, "Error updating user.", e);
                }
            }
            // Called for every refreshed user, including one who is not a friend and the logged-in
            // user.
            UserRepository.getInstance().updateFriend(refreshed);
        }

        @Override
        public void onFailure(Request request) {
            showError(getActivity(), request);
        }

        @Override
        public void onComplete() {
            reloadUserDetails();
        }
    };

    private ErrorReportingRequest addFriendCallback = new ErrorReportingRequest() {
        @Override
        public void onSuccess(Request request) {
            User friend = (User) ((AddFriendRequest) request).getResult();
            // Saving the new friend into UserRepository is what makes hasUser true in
            // onPrepareOptionsMenu. After onComplete's redraw, the add friend item hides and chat
            // shows, unless hideChat is set.
            UserRepository.getInstance().saveUser(friend);
            // getString needs an attached fragment, and the response can arrive after the screen
            // has closed.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.friend_added, friend.getUsername()), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Request request) {
            showError(getActivity(), request);
        }

        @Override
        public void onComplete() {
            reloadUserDetails();
        }
    };

    /**
     * Only stores the user. The view and menu change on the next reloadUserDetails.
     */
    public void setUser(User user) {
        this.user = user;
    }

    private boolean isOwnProfile() {
        // With nobody logged in, the session name is NONE, so this is false for any user with a
        // real name.
        return user != null && user.getUsername().equals(Session.getInstance().getUsername());
    }

    private void loadUser() {
        // With no user there is nothing to fetch. The loading state is still refreshed, so the
        // spinner matches the pending requests.
        if (user != null && !RequestManager.getInstance().hasPending(userCallback)) {
            RequestManager.getInstance().enqueue(new GetUserRequest(user.getUsername()), userCallback);
        }
        updateLoadingState();
    }

    private void addFriend() {
        if (!RequestManager.getInstance().hasPending(addFriendCallback)) {
            // Reached only from menu_add_friend, which onPrepareOptionsMenu shows only for a
            // non-null user who is not yet a friend and while someone is logged in.
            RequestManager.getInstance().enqueue(new AddFriendRequest(user.getUsername()), addFriendCallback);
        }
        updateLoadingState();
    }

    private void openChat() {
        Intent intent = ActivityShell.createIntent(getActivity(), UserChatFragment.class);
        // The chat header would only lead back here, so its click is turned off.
        UserChatFragment.putUserExtras(intent, user, true);
        startActivity(intent);
    }

    private void openGames() {
        // The two extras carry the list title and the username the game rooms are filtered by.
        // menu_games is shown only while user is non-null.
        Intent intent = ActivityShell.createIntent(getActivity(), GameRoomsFragment.class);
        intent.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_TITLE",
                getString(R.string.activity_multiplayer_game_rooms_title_search_by_user, user.getUsername()));
        intent.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_USERNAME", user.getUsername());
        startActivity(intent);
    }

    private void confirmLogout() {
        // The No button has no listener and only closes the dialog. Yes unregisters, clears the
        // session preferences and closes this screen.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.activity_mutliplayer_user_detail_confirm_logout))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unregistered first: the request carries the session's token.
                        FcmManager.getInstance().unregisterToken();
                        Session.getInstance().logout(getActivity());
                        getActivity().finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void updateLoadingState() {
        // The spinner stays on while either request is pending. If the activity is neither
        // ActivityCallbacks nor ActivityShell, no spinner is shown.
        boolean loading = RequestManager.getInstance().hasPending(userCallback)
                || RequestManager.getInstance().hasPending(addFriendCallback);
        if (getActivity() instanceof ActivityCallbacks) {
            ((ActivityCallbacks) getActivity()).setLoadingVisible(loading);
        } else if (getActivity() instanceof ActivityShell) {
            ((ActivityShell) getActivity()).setLoadingVisible(loading);
        }
    }

    /**
     * Shows the current user in the view; does nothing before the view exists.
     */
    protected void reloadUserDetails() {
        // Callbacks can finish before onCreateView or after the view is destroyed, and then there
        // is nothing to draw.
        if (getView() == null) {
            return;
        }

        TextView username = (TextView) getView().findViewById(R.id.activity_multiplayer_game_room_user_details_username);
        ImageView country = (ImageView) getView().findViewById(R.id.activity_multiplayer_game_room_user_details_country);
        View stats = getView().findViewById(R.id.activity_multiplayer_game_room_user_details_user_stats);
        TextView joinDate = (TextView) getView().findViewById(R.id.activity_multiplayer_game_room_user_details_join_date);
        TextView played = (TextView) getView().findViewById(R.id.activity_multiplayer_game_room_user_details_num_games_played);
        TextView won = (TextView) getView().findViewById(R.id.activity_multiplayer_game_room_user_details_num_games_won);
        TextView hosted = (TextView) getView().findViewById(R.id.activity_multiplayer_game_room_user_details_num_games_hosted);

        if (user != null) {
            username.setText(GameRoomText.getPlayerLabel(getActivity(), user.getUsername(), Session.getInstance().getUsername(), false, false));
            ImageLoader.getInstance().display(country, FlagUrlBuilder.getFlagImageUrl(user.getCountry(), 48), R.drawable.flag_none, false);
            joinDate.setText(getString(R.string.activity_multiplayer_user_detail_join_date, GameRoomText.formatDate(user.getTimestamp())));
            played.setText(String.valueOf(user.getNumGamesPlayed()));
            won.setText(String.valueOf(user.getNumGamesWon()));
            hosted.setText(String.valueOf(user.getNumGamesHosted()));
            stats.setVisibility(View.VISIBLE);
            joinDate.setVisibility(View.VISIBLE);
        } else {
            // An open seat has no user.
            username.setText(" ");
            country.setImageResource(R.drawable.flag_none);
            stats.setVisibility(View.GONE);
            joinDate.setVisibility(View.GONE);
        }

        // Makes onPrepareOptionsMenu run again, so items such as add friend and chat follow the
        // new user and friend state.
        getActivity().invalidateOptionsMenu();
        updateLoadingState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments or extra leave user null, and a parse failure is logged with user also
        // left null, so the screen then shows the empty seat.
        if (getArguments() != null && getArguments().getString(EXTRA_USER) != null) {
            try {
                user = new User(new JsonObject(getArguments().getString(EXTRA_USER)));
            } catch (Exception e) {
                Logger.error(TAG, "Error deserializing user from json.", e);
            }
        }

        // Retaining keeps user and the callbacks across a configuration change, so a pending
        // request still reports into this fragment.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_multiplayer_game_room_user_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.activity_multiplayer_user_detail_title));

        reloadUserDetails();

        // The profile is fetched once; after recreation the fetched user is kept.
        if (!userCallback.isFinished()) {
            loadUser();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request may have finished while the fragment was paused, so the spinner is recomputed
        // on return.
        updateLoadingState();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_activity_multiplayer_user_details, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Take a logged-in viewer on another user's profile who is not yet a friend: own,
        // showLogout and friend are false, so refresh, games and add friend show and logout,
        // friends and chat hide. On one's own profile opened with EXTRA_SHOW_LOGOUT, logout and
        // friends show, games hides, and add friend hides because own is true.
        boolean own = isOwnProfile();
        boolean showLogout = own && getArguments() != null && getArguments().getBoolean(EXTRA_SHOW_LOGOUT, false);
        boolean friend = user != null && UserRepository.getInstance().hasUser(user.getUsername());
        boolean hideChat = getArguments() != null && getArguments().getBoolean(EXTRA_HIDE_CHAT, false);

        menu.findItem(R.id.menu_refresh).setVisible(user != null);
        menu.findItem(R.id.menu_logout).setVisible(showLogout);
        menu.findItem(R.id.menu_friends).setVisible(showLogout);
        menu.findItem(R.id.menu_games).setVisible(user != null && !showLogout);
        // Adding a friend needs a logged-in session, since the request is made on that user's
        // behalf.
        menu.findItem(R.id.menu_add_friend).setVisible(user != null && !own && !friend && Session.getInstance().isLoggedIn());
        menu.findItem(R.id.menu_chat).setVisible(friend && !hideChat);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            loadUser();
        } else if (id == R.id.menu_add_friend) {
            addFriend();
        } else if (id == R.id.menu_chat) {
            openChat();
        } else if (id == R.id.menu_games) {
            openGames();
        } else if (id == R.id.menu_friends) {
            startActivity(ActivityShell.createIntent(getActivity(), FriendsFragment.class));
        } else if (id == R.id.menu_logout) {
            confirmLogout();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every item this screen handles is consumed here. Only the others fall through to super.
        return true;
    }
}
