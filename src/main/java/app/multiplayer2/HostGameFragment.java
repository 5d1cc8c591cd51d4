/*
 * Lets a logged-in user fill in a form and host a new multiplayer game room. The start button
 * reads the form, then checks the map entitlement and shows each one-time private-game warning in
 * turn; each check that stops the click returns early, so the user must press again. Only then is
 * one HostGameRoomRequest enqueued with hostCallback. On success the room is recorded in the local
 * games table, its room activity is opened and this activity is finished. A progress dialog
 * mirrors whether the request is pending and is refreshed on resume, on view setup and when the
 * request finishes.
 */
package app.multiplayer2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.obsabex.landrule.ActivityMultiplayerGameRoom;
import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.GameRoom;

import adapters.MapNameAdapter;
import adapters.TeamNumberAdapter;
import app.api.ErrorReportingRequest;
import app.api.HostGameRoomRequest;
import app.billing.BillingManager;
import app.billing.DebugLog;
import app.db.games.GameStatesClientTable;
import app.map.Logger;
import app.store.StoreCatalog;
import account.Session;
import app.download.Request;
import app.download.RequestManager;
import json.JsonException;

public class HostGameFragment extends PostingFragment
	{
	/**
	 * Kept across recreation by the retained instance, so the default map is picked only on the
	 * first view setup and not again after a rotation.
	 */
	private boolean mapSpinnerInitialized;

	private EditText gameNameEdit;
	private Spinner mapSpinner;
	private Spinner playerCountSpinner;
	private Spinner turnTimeSpinner;
	private Spinner teamsSpinner;
	private EditText passwordEdit;
	private EditText descriptionEdit;
	private Spinner publicSpinner;
	/**
	 * Non-null only while a dialog created by showProgress has not yet been cancelled.
	 */
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
		{
		return inflater.inflate(R.layout.activity_multiplayer_host_game, container, false);
		}

	@Override
	public void onResume()
		{
		super.onResume();

		// Shows the progress dialog again if a host request is still pending after a pause.
		updateHostState();
		}

	@Override
	public void onPause()
		{
		super.onPause();
		// The dialog is cancelled on pause so it does not outlive the visible window; onResume
		// shows it again if needed.
		showProgress(false);
		}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
		{
		super.onActivityCreated(savedInstanceState);

		initViews();
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps hostCallback, and with it the pending-request check, across
		// rotation.
		setRetainInstance(true);
		}

	// region Private methods
	private void initViews()
		{
		getActivity().setTitle(getString(R.string.activity_multiplayer_host_game_title));

		gameNameEdit = (EditText)getView().findViewById(R.id.activity_multiplayer_host_game_etGameName);

		MapNameAdapter mapNameAdapter = new MapNameAdapter(getActivity(), false);
		mapSpinner = (Spinner)getView().findViewById(R.id.activity_multiplayer_host_game_spinnerMapName);
		mapSpinner.setAdapter(mapNameAdapter);
		setUpMapSpinner();

		TeamNumberAdapter playerCountAdapter = new TeamNumberAdapter(
			getActivity(),
			playerCountOptions()
		);

		playerCountSpinner = (Spinner)getView().findViewById(R.id.activity_multiplayer_host_game_spinnerNumPlayers);
		playerCountSpinner.setAdapter(playerCountAdapter);

		// The labels here and the values array read in the click handler are matched by position,
		// so both arrays must have the same order and length.
		String[] turnTimeOptions = getResources().getStringArray(R.array.shotclock);
		TeamNumberAdapter turnTimeAdapter = new TeamNumberAdapter(
			getActivity(),
			turnTimeOptions
		);

		turnTimeSpinner = (Spinner)getView().findViewById(R.id.activity_multiplayer_host_game_spinnerTurnTimeLimit);
		turnTimeSpinner.setAdapter(turnTimeAdapter);
		// Preselects the fifth turn-time label by default.
		turnTimeSpinner.setSelection(4, true);

		TeamNumberAdapter teamOptionsAdapter = new TeamNumberAdapter(getActivity(), teamOptions());
		teamsSpinner = (Spinner)getView().findViewById(R.id.activity_multiplayer_host_game_spinnerAllowTeams);
		teamsSpinner.setAdapter(teamOptionsAdapter);

		passwordEdit = (EditText)getView().findViewById(R.id.activity_multiplayer_host_game_etPassword);
		descriptionEdit = (EditText)getView().findViewById(R.id.activity_multiplayer_host_game_etDescription);

		String[] publicOptions = new String[] {
			getString(R.string.yes),
			getString(R.string.no)
		};
		TeamNumberAdapter publicAdapter = new TeamNumberAdapter(getActivity(), publicOptions);
		publicSpinner = (Spinner)getView().findViewById(R.id.activity_multiplayer_host_game_spinnerIsPublic);
		publicSpinner.setAdapter(publicAdapter);

		passwordEdit = (EditText)getView().findViewById(R.id.activity_multiplayer_host_game_etPassword);

		Button btnStartGame = (Button)getView().findViewById(R.id.activity_multiplayer_host_game_btnStartGame);
		btnStartGame.setOnClickListener(startClickListener);

		updateHostState();
		}

	private void updateHostState()
		{
		boolean hosting = RequestManager.getInstance().hasPending(hostCallback);

		setActivityProgress(hosting);
		showProgress(hosting);
		}

	private String[] teamOptions()
		{
		return new String[] {
			getResources().getString(R.string.no),
			getResources().getString(R.string.yes)
		};
		}

	private String[] playerCountOptions()
		{
		String[] playerCountOptions = new String[8 - 2 + 1];
		// Fills labels for 2 to 8 players; i minus 2 maps player count 2 to index 0, giving seven
		// entries.
		for(int i = 2; i <= 8; i++)
			playerCountOptions[i - 2] = String.valueOf(i);
		return playerCountOptions;
		}

	private void setUpMapSpinner()
		{
		// The flag makes the preselection run once per fragment instance.
		if(!mapSpinnerInitialized)
			{
			mapSpinnerInitialized = true; // mark that we ran this method.

			// Pre-select the earth map.
			MapNameAdapter.selectMap(mapSpinner, (MapNameAdapter)mapSpinner.getAdapter(), "earth");
			}
		}

	// region Actions
	private View.OnClickListener startClickListener = new View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			// Private preferences that remember which one-time warnings the user has already seen.
			SharedPreferences prefs = getActivity().getSharedPreferences(
				"FragmentMultiplayerGameRoomHost", Activity.MODE_PRIVATE
			);

			String gameName = gameNameEdit.getText().toString();
			String mapName = (String)mapSpinner.getSelectedItem();
			// The selected label is a player count from 2 to 8, so it parses directly.
			int numPlayers = Integer.parseInt((String)playerCountSpinner.getSelectedItem());
			String password = passwordEdit.getText().toString();
			String description = descriptionEdit.getText().toString();
			// Position 0 of the public spinner is the yes option.
			boolean isPublic = publicSpinner.getSelectedItemPosition() == 0;
			// The turn time comes from the values array at the label's position; for the default
			// position 4, the fifth value is used.
			long timePerTurn = Long.parseLong(getResources().getStringArray(R.array.shotclock_values)[turnTimeSpinner.getSelectedItemPosition()]);

			// Without the map's entitlement, the click is logged and tracked and the locked-map
			// dialog is shown instead of hosting.
			if(!BillingManager.getInstance().hasEntitlement(mapName))
				{
				DebugLog.getInstance().log("mpg-ng", "No sku: [" + mapName + "], [" + StoreCatalog.skuForId(mapName) + "]");
				trackEvent("map-lkd", mapName, "multi-player", 0);
				LockedMapDialogFragment.newInstance(StoreCatalog.skuForId(mapName)).show(getParentFragmentManager(), "tagDlgLockedMap");
				return;
				}

			// The first time a private game is chosen, a warning is shown and the flag is saved at
			// once, so the next press skips it.
			if(!isPublic && !prefs.getBoolean("KEY_PREF_WARNED_PRIVATE_GAME", false))
				{
				ConfirmDialogFragment.newInstance(
					"dlgTagWarnPrivateGame",
					"Private Games",
					"A private game will not show up in the public games listing. Players can still find it via game search or invites.",
					"Got it."
				).show(getParentFragmentManager(), "tagDlgPrivateGames");

				prefs.edit().putBoolean("KEY_PREF_WARNED_PRIVATE_GAME", true).commit();
				return;
				}

			// Same one-time pattern for a game with a password, under its own preference key.
			if(!TextUtils.isEmpty(password) && !prefs.getBoolean("KEY_PREF_WARNED_PRIVATE_GAME_PASSWORD", false))
				{
				ConfirmDialogFragment.newInstance(
					"dlgTagWarnPrivaePassword",
					"Private Games",
					"Users will not be able to join this game unless they enter your supplied password.",
					"Got it."
				).show(getParentFragmentManager(), "tagDlgPrivateGames");

				prefs.edit().putBoolean("KEY_PREF_WARNED_PRIVATE_GAME_PASSWORD", true).commit();
				return;
				}

			// Skips enqueueing while a host request is already pending, so repeated presses create
			// only one room.
			boolean hosting = RequestManager.getInstance().hasPending(hostCallback);
			if(!hosting)
				{
				HostGameRoomRequest hostGameRequest = new HostGameRoomRequest(
					gameName, mapName, numPlayers, false, password, description, timePerTurn, isPublic
				);

				RequestManager.getInstance().enqueue(hostGameRequest, hostCallback);
				}
			}
		};
	// endregion Actions

	// region Requests
	private ErrorReportingRequest hostCallback = new ErrorReportingRequest()
		{
		@Override
		public void onComplete(Request request)
			{
			handleResult((HostGameRoomRequest)request);
			}

		@Override
		public void onFinished()
			{
			updateHostState();
			}

		public void handleResult(HostGameRoomRequest request)
			{
			// A null result means the request failed, and its error is shown to the user.
			GameRoom gameRoom = (GameRoom)request.getResult();

			if(gameRoom != null)
				{
				try
					{
					GameStatesClientTable dbHelper = new GameStatesClientTable(getActivity());
					// The new room is stored locally under the session's username before the room
					// screen opens.
					dbHelper.insertGame(
						gameRoom.getKey(),
						gameRoom.getGameName(),
						gameRoom.getMapName(),
						Session.getInstance().getUsername(),
						1,
						System.currentTimeMillis()
					);
					dbHelper.close();
					// Move to the gameroom
					try
						{
						Intent intent = new Intent(getActivity(), ActivityMultiplayerGameRoom.class);
						intent.putExtra(
							"com.obsabex.landrule.ActivityMultiplayerGameRoom.INTENT_EXTRA_GAMEROOM_AS_JSON_STRING",
							gameRoom.toJson().toString()
						);
						// A serialization failure here is only logged, and the activity below
						// still finishes.
						startActivity(intent);
						}
					catch (JsonException ex)
						{
						Logger.error(
							"FragmentMultiplayerGameRoomHost",
							"Error starting gameroom after hosting.",
							ex
						);
						}

					// close activity
					getActivity().finish();
					}
				catch (Exception e)
					{
					// Any other failure, such as in the local insert, is logged and the host
					// screen stays open.
					Logger.error(
						"FragmentMultiplayerGameRoomHost",
						"Error starting game room activity due to json serialization error.",
						e
					);
					}
				}
			else
				{
				showError(getActivity(), request);
				}
			}
		};
	// endregion Requests

	private void showProgress(boolean show)
		{
		if(show)
			{
			// A dialog already showing is kept; onPause hides it, so a resumed screen shows a new
			// one, kept in progressDialog for cancel.
			if(progressDialog != null && progressDialog.isShowing())
				return;
			// The message is fixed text, not a string resource.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Setting up game...");
			progressDialog.show();
			}
		else
			{
			if(progressDialog != null)
				{
				progressDialog.cancel();
				progressDialog = null;
				}
			}
		}
	// endregion Private methods
	}
