/*
 * Shows one player slot of a multiplayer game room and, before the game starts, lets the signed-in
 * user recolor their own slot or a hosted AI slot, kick another player, or turn a slot into an AI.
 * onCreate reads the room JSON and slot index from the fragment arguments, and reloadUserDetails
 * shows only the controls the user's role allows. Each button enqueues one request through
 * RequestManager, and the three listener objects are the keys isRequestPending checks, both to
 * block a second request and to drive the progress dialog. A successful reply replaces gameRoom,
 * goes into the result intent for the caller, and redraws the view.
 */
package app.multiplayer2;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableRow;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.User;

import account.Session;
import adapters.ColorSpinnerAdapter;
import adapters.TeamNumberAdapter;
import app.api.ErrorReportingRequest;
import app.api.GameRoomUserAttrsRequest;
import app.api.KickPlayerRequest;
import app.api.MakeAiRequest;
import json.JsonException;
import json.JsonObject;
import app.download.Request;
import app.download.RequestManager;
import app.map.ColorPalette;
import app.map.Logger;

public class UserDetailsFragment2 extends UserDetailsFragment {
    private static final String LOG_TAG = "n";

    private GameRoom gameRoom;
    private int slotIndex;
    private Intent resultIntent;

    private static final String
            EXTRA_GAME_ROOM_JSON = "com.obsabex.landrule." + UserDetailsFragment2.class.getSimpleName() + ".INTENT_EXTRA_GAME_ROOM_AS_JSON_STRING",
            EXTRA_SLOT_INDEX = "com.obsabex.landrule." + UserDetailsFragment2.class.getSimpleName() + ".INTENT_EXTRA_SLOT_INDEX";
    public static final String
            EXTRA_RETURN_GAME_ROOM_JSON = "com.obsabex.landrule." + UserDetailsFragment2.class.getSimpleName() + ".INTENT_RETURN_GAME_ROOM_AS_JSON_STRING";

    /**
     * The caller's side of persistResultIntent: it parses the room stored under the return extra
     * and throws JsonException if that string cannot be parsed.
     */
    public static final GameRoom gameRoomFromIntent(Intent intent) throws JsonException {
        return new GameRoom(new JsonObject(intent.getStringExtra(EXTRA_RETURN_GAME_ROOM_JSON)));
    }

    private ColorSpinnerAdapter colorAdapter;
    /**
     * Used for color updates. A reply with a result replaces the local room and records it as the
     * activity result. A reply without one shows the error. In both cases the slot is rebound and
     * the view redrawn.
     */
    private ErrorReportingRequest colorUpdateListener = new ErrorReportingRequest() {

        @Override
        public void onSuccess(Request request) {
            onColorUpdated((GameRoomUserAttrsRequest) request);
        }

        @Override
        public void onFailure(Request request) {
            onColorUpdateFailed((GameRoomUserAttrsRequest) request);
        }

        public void onColorUpdated(GameRoomUserAttrsRequest request) {
            if (request.getResult() != null) {
                gameRoom = (GameRoom) request.getResult();
                persistResultIntent();
            } else {
                showError(getActivity(), request);
            }
            bindSelectedUser();
            reloadUserDetails();
        }

        // Failure only refreshes the progress dialog; gameRoom and the view keep their previous
        // state.
        public void onColorUpdateFailed(GameRoomUserAttrsRequest request) {
            updateRefreshState();
        }
    };

    /**
     * Same success and failure handling as colorUpdateListener, applied to kick requests.
     */
    private ErrorReportingRequest kickUserListener = new ErrorReportingRequest() {
        @Override
        public void onSuccess(Request request) {
            onKickUserSucceeded((KickPlayerRequest) request);
        }

        @Override
        public void onFailure(Request request) {
            onKickUserFailed((KickPlayerRequest) request);
        }

        public void onKickUserSucceeded(KickPlayerRequest request) {
            if (request.getResult() != null) {
                gameRoom = (GameRoom) request.getResult();
                persistResultIntent();
            } else {
                showError(getActivity(), request);
            }
            bindSelectedUser();
            reloadUserDetails();
        }

        public void onKickUserFailed(KickPlayerRequest request) {
            updateRefreshState();
        }
    };

    private ErrorReportingRequest makeAiListener = new ErrorReportingRequest() {

        @Override
        public void onSuccess(Request request) {
            onMakeAiResult((MakeAiRequest) request);
        }

        @Override
        public void onFailure(Request request) {
            onMakeAiFailed((MakeAiRequest) request);
        }

        public void onMakeAiResult(MakeAiRequest request) {
            if (request.getResult() != null) {
                gameRoom = (GameRoom) request.getResult();
                persistResultIntent();
            } else {
                showError(getActivity(), request);
            }
            bindSelectedUser();
            reloadUserDetails();
        }

        public void onMakeAiFailed(MakeAiRequest request) {
            updateRefreshState();
        }
    };

    /**
     * Gives one label per player slot, counting from one, so a four-player room yields "1" to "4".
     * Spinner position p therefore stands for team p + 1.
     */
    private String[] buildTeamNumberLabels() {
        // The max possible number of teams is the number of players.
        final String[] arr = new String[gameRoom.getNumPlayers()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = String.valueOf(i + 1);
        }

        return arr;
    }

    /**
     * A pending request on any of the three listeners counts, so color, kick and make-AI requests
     * block each other, not only repeats of the same action.
     */
    private boolean isRequestPending() {
        return RequestManager.getInstance().hasPending(colorUpdateListener)
                || RequestManager.getInstance().hasPending(kickUserListener)
                || RequestManager.getInstance().hasPending(makeAiListener);
    }

    /**
     * The kick button is drawn only for an occupied slot, so details is set when this runs from
     * that button.
     */
    private void kickUser() {
        final GameRoom.UserGameRoomDetail details = gameRoom.getUserDetails().get(slotIndex);
        if (!isRequestPending()) { // Only one request at a time.
            final KickPlayerRequest request = new KickPlayerRequest(
                    gameRoom.getKey(),
                    details == null ? null : details.getUsername()
            );

            // A tap while another request is pending is dropped, not queued for later.
            RequestManager.getInstance().enqueue(request, kickUserListener);
        }
    }

    /**
     * The slot is addressed by index rather than username, so an empty slot can be filled with an
     * AI as well.
     */
    private void makeAi() {
        if (!isRequestPending()) { // Only one request at a time.
            final MakeAiRequest request = new MakeAiRequest(
                    gameRoom.getKey(),
                    slotIndex
            );

            RequestManager.getInstance().enqueue(request, makeAiListener);
        }
    }

    /**
     * colorAdapter is assigned in reloadUserDetails under the same condition that shows the update
     * button, so it exists whenever this runs from that button. The spinner position maps to a
     * palette value, and the request gets the room key, the slot's username, null for the second
     * argument, and the new color.
     */
    private void updateUserColor() {
        final Spinner spinner = (Spinner) getView().findViewById(R.id.widget_game_room_user_details_spinnerColor);
        final int newColor = colorAdapter.getColor(spinner.getSelectedItemPosition());
        final GameRoom.UserGameRoomDetail details = gameRoom.getUserDetails().get(slotIndex);

        if (!isRequestPending()) { // Only one request at a time.
            final GameRoomUserAttrsRequest request = new GameRoomUserAttrsRequest(
                    gameRoom.getKey(),
                    null,
                    details == null ? null : details.getUsername(),
                    newColor
            );

            RequestManager.getInstance().enqueue(request, colorUpdateListener);
        }
    }

    /**
     * Any serialization failure is swallowed and the intent may be left without the extras. onCreate
     * then finds no room JSON, logs the failure and returns early.
     */
    public static final void putGameRoomExtras(Intent intent, GameRoom room, int slotIndex) {
        try {
            intent.putExtra(EXTRA_GAME_ROOM_JSON, room.toJson().toString());
            intent.putExtra(EXTRA_SLOT_INDEX, slotIndex);
        } catch (Exception e) {

        }
    }

    /**
     * A fresh intent is built on each success, so the caller receives only the latest room. If
     * toJson throws, the error is logged and setResultIfReady is not reached here.
     */
    private void persistResultIntent() {
        try {
            resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_RETURN_GAME_ROOM_JSON, gameRoom.toJson().toString());
            setResultIfReady();
        } catch (JsonException e) {
            Logger.error(LOG_TAG, "Error persisting game as json string in game room user details activity.", e);
        }
    }

    /**
     * The result is set only once a change has succeeded. It is applied again in onActivityCreated because a
     * change can finish before the activity is available.
     */
    private void setResultIfReady() {
        if (resultIntent != null) {
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
        }
    }

    /**
     * Kept on the retained fragment; null means no dialog is showing.
     */
    private ProgressDialog progressDialog;

    /**
     * A show while a dialog is up keeps that dialog; onPause hides it, so a resumed screen shows a
     * new one.
     */
    private void showProgress(boolean shouldShow) {
        if (shouldShow) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Updating...");
                progressDialog.show();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    /**
     * An empty slot has no detail, so setUser receives null.
     */
    private void bindSelectedUser() {
        final GameRoom.UserGameRoomDetail details = gameRoom.getUserDetails().get(slotIndex);
        final User user = details != null ? details.getUser() : null;
        setUser(user);
    }

    /**
     * Keeps the dialog visible exactly while one of the three requests is pending.
     */
    private void updateRefreshState() {
        showProgress(isRequestPending());
    }

    @Override
    public void onPause() {
        super.onPause();

        showProgress(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateRefreshState();
    }

    @Override
    protected void reloadUserDetails() {
        super.reloadUserDetails();

        // Nothing is drawn before the view exists, or when the room JSON failed to parse in
        // onCreate and gameRoom stayed null.
        if (getView() != null && gameRoom != null) {
            final GameRoom.UserGameRoomDetail details = gameRoom.getUserDetails().get(slotIndex);
            final View topLevelParent = getView().findViewById(R.id.widget_parent);
            if (topLevelParent != null) {
                // The parent is hidden first and shown again at the end only if some control ended
                // up visible. A started room (getStarted not 0) skips the whole block and leaves
                // it hidden.
                topLevelParent.setVisibility(GONE);
            }
            if (gameRoom.getStarted() == 0) {
                // Three flags drive visibility: the slot belongs to the signed-in user, the
                // signed-in user hosts the room, and the slot is an AI. An empty slot counts as
                // not own, not AI, with color 0.
                final boolean isLoggedInUserADetail = details == null ? false : details.getUsername().equals(Session.getInstance().getUsername());
                final boolean isLoggedInUserHost = Session.getInstance().getUsername().equals(gameRoom.getHost());
                final boolean isAi = details == null ? false : details.getIsAi();
                final boolean isEmpty = details == null ? true : false;
                final int playerColor = details == null ? 0 : details.getColor();

                final TableRow colorTableRow = (TableRow) getView().findViewById(R.id.widget_game_room_user_details_tablerowColor);
                final Spinner colorSpinner = (Spinner) getView().findViewById(R.id.widget_game_room_user_details_spinnerColor);
                // The player's own slot, or an AI slot in a room they host, may change color.
                if (isLoggedInUserADetail || (isLoggedInUserHost && isAi)) {
                    colorTableRow.setVisibility(VISIBLE);
                    colorSpinner.setAdapter(colorAdapter = new ColorSpinnerAdapter(getActivity(), ColorPalette.colorNames, ColorPalette.colorValues));

                    final int colorSize = colorAdapter.getCount();
                    // Linear search for the palette entry equal to the stored color. If no entry
                    // matches, the spinner stays at the adapter's default position.
                    for (int i = 0; i < colorSize; i++) {
                        if (colorAdapter.getColor(i) == playerColor) {
                            colorSpinner.setSelection(i, true);
                            break;
                        }
                    }
                } else {
                    colorTableRow.setVisibility(GONE);
                }

                final TableRow teamTableRow = (TableRow) getView().findViewById(R.id.widget_game_room_user_details_tablerowTeamNumber);
                if (gameRoom.getAllowTeams() && (isLoggedInUserADetail || (isLoggedInUserHost && isAi))) {
                    final TeamNumberAdapter adapter = new TeamNumberAdapter(getActivity(), buildTeamNumberLabels());
                    final Spinner teamNumberSpinner = (Spinner) getView().findViewById(R.id.widget_game_room_user_details_spinnerTeamNumber);
                    teamNumberSpinner.setAdapter(adapter);

                    // A team of 0 or less means unset and leaves the spinner at its default; team
                    // 3 selects position 2.
                    if (details != null && details.getTeam() > 0) {
                        teamNumberSpinner.setSelection(details.getTeam() - 1, true);
                    }

                    teamTableRow.setVisibility(VISIBLE);
                } else {
                    teamTableRow.setVisibility(GONE);
                }

                /* Hide table if neither editable row is visible. */
                final View tableLayoutParent = getView().findViewById(R.id.widget_table_parent);
                if (colorTableRow.getVisibility() == VISIBLE
                        || teamTableRow.getVisibility() == VISIBLE) {
                    tableLayoutParent.setVisibility(VISIBLE);
                } else {
                    tableLayoutParent.setVisibility(GONE);
                }

                final Button updateButton = (Button) getView().findViewById(R.id.widget_game_room_user_details_btnUpdate);
                // Uses the same role test as the color row. A click sends only the chosen color,
                // even when the team row is also shown.
                if (isLoggedInUserADetail || (isLoggedInUserHost && isAi)) {
                    updateButton.setVisibility(VISIBLE);
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateUserColor();
                        }
                    });
                } else {
                    updateButton.setVisibility(GONE);
                }

                final Button kickButton = (Button) getView().findViewById(R.id.widget_game_room_user_details_btnKickUser);
                // Shown to the host only, never on the host's own slot, and only on an occupied
                // slot.
                if (isLoggedInUserHost
                        && !isLoggedInUserADetail
                        && !isEmpty) {
                    kickButton.setVisibility(VISIBLE);
                    kickButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            kickUser();
                        }
                    });
                } else {
                    kickButton.setVisibility(GONE);
                }

                final Button makeAiButton = (Button) getView().findViewById(R.id.widget_game_room_user_details_btnMakeAi);
                // Shown to the host on any slot that is neither an AI nor the host's own. Empty
                // slots qualify because isAi is false when details is null.
                if (isLoggedInUserHost
                        && !isAi
                        && !isLoggedInUserADetail) {
                    makeAiButton.setVisibility(VISIBLE);
                    makeAiButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            makeAi();
                        }
                    });
                } else {
                    makeAiButton.setVisibility(GONE);
                }

                if (tableLayoutParent.getVisibility() == VISIBLE
                        || updateButton.getVisibility() == VISIBLE
                        || kickButton.getVisibility() == VISIBLE
                        || makeAiButton.getVisibility() == VISIBLE) {
                    topLevelParent.setVisibility(VISIBLE);
                }
            }

            // Runs after every redraw, including the one after a request finishes, so the dialog
            // follows the pending state.
            updateRefreshState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.activity_multiplayer_user_detail_title));

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The custom controls must be added to the bottom bar before super.onActivityCreated, because the base
        // class reads that layout.
        if (gameRoom != null && gameRoom.getStarted() == 0) { // Not started
            /* Custom controls view is added before calling super(). */
            final View beforeStartView = inflater.inflate(R.layout.widget_game_room_before_start_controls, null);
            ((ViewGroup) getView().findViewById(R.id.bottom_bar)).addView(beforeStartView);
        }

        super.onActivityCreated(savedInstanceState);
        setResultIfReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_multiplayer_game_room_user_details, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps gameRoom, slotIndex and the listener objects across
        // activity re-creation, so the same listeners are still the keys checked for pending
        // requests.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Without arguments nothing is loaded and gameRoom stays null.
        Bundle extras = getArguments();
        if (extras != null) {
            final String json = extras.getString(EXTRA_GAME_ROOM_JSON);
            // On a parse failure gameRoom stays null and the method returns before the slot is
            // read.
            try {
                this.gameRoom = new GameRoom(new JsonObject(json));
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Error deserializing gameroom from json.", e);
                return;
            }

            // A missing index defaults to Integer.MAX_VALUE so it fails the range check. Valid
            // slots run from 0 to numPlayers - 1: with 4 players, 3 passes and 4 is rejected.
            this.slotIndex = extras.getInt(EXTRA_SLOT_INDEX, Integer.MAX_VALUE);
            if (slotIndex <= -1 || slotIndex >= this.gameRoom.getNumPlayers()) {
                Logger.warn(LOG_TAG, LOG_TAG + " must be started with a slot index in range of the number of players: " + slotIndex + ", " + gameRoom.getNumPlayers());
                return;
            }

            final GameRoom.UserGameRoomDetail details = this.gameRoom.getUserDetails().get(slotIndex);
            final String detailAccountUsername = details == null ? null : details.getUsername();
            // The flag is true when the slot has no username, either because it is empty or
            // because the detail is null. Such a slot is accepted only when the signed-in user is
            // the host.
            final boolean isLoggedInUserADetail = TextUtils.isEmpty(detailAccountUsername);
            if (isLoggedInUserADetail && !gameRoom.getHost().equals(Session.getInstance().getUsername())) {
                Logger.warn(LOG_TAG, LOG_TAG + " must be started with a slot pointing to logged-in user's index, or logged in user must be game host.");
                return;
            }

            // Reached only when every check passes; any early return above skips binding the user.
            bindSelectedUser();
        }
    }
}
