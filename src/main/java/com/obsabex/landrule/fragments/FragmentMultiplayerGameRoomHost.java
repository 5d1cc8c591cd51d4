/*
 * Hosts a multiplayer game from a form of game settings, handing the request to a background
 * loader. Each button press reads the form and takes exactly one path: a locked-map dialog, a
 * one-time private-game or password warning, or starting the host-game loader. After a warning,
 * the user must press again to host. When the loader returns a game room, the room is stored in
 * the local games database, the game room activity is started with the room as JSON, and the host
 * activity finishes; an exception result is shown as an error toast. The instance is retained
 * across activity recreation, and ensureUiProgress keeps the title-bar spinner and the progress
 * dialog in step with whether the loader is running.
 */
package com.obsabex.landrule.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.obsabex.landrule.ActivityBaseFragments;
import com.obsabex.landrule.ActivityMultiplayerGameRoom;
import com.obsabex.landrule.R;
import com.obsabex.landrule.billing.BillingCatalogConsts;
import com.obsabex.landrule.billing.PBlob;
import com.obsabex.landrule.database.DatabaseGames;
import com.obsabex.landrule.fragments.loaders.LoaderCallbackBase;
import com.obsabex.landrule.fragments.loaders.LoaderMultiplayerHostGame;
import com.obsabex.landrule.game.LoggedInUser;
import com.obsabex.landrule.ui.widgets.MapNameAdapter;
import com.obsabex.landrule.ui.widgets.StyledStringAdapter;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrule.util.ToastErrors;
import com.obsabex.landrulemodel.json.JSONException;
import com.obsabex.landrulemodel.types.GameRoom;

public class FragmentMultiplayerGameRoomHost extends FragmentBase
{
    private static final String TAG = "FragmentMultiplayerGameRoomHost";
    /**
     * Preference flags for the two warnings; once a flag is set, later presses skip that warning.
     */
    private static final String KEY_PREF_WARNED_PRIVATE_GAME = "KEY_PREF_WARNED_PRIVATE_GAME";
    private static final String KEY_PREF_WARNED_PRIVATE_GAME_PASSWORD = "KEY_PREF_WARNED_PRIVATE_GAME_PASSWORD";
    /**
     * Loader id shared by startTask and the running-state lookup in ensureUiProgress.
     */
    private static final String LOADER_ID_HOST_GAME = "LOADER_ID_HOST_GAME";
    
    private EditText mEditTextGameName;
    private Spinner mSpinnerMapName;
    private Spinner mSpinnerNumPlayers;
    private Spinner mSpinnerAllowTeams;
    private Spinner mSpinnerIsPublic;
    private EditText mEditTextPassword;
    private EditText mEditTextDescription;
    private Spinner mSpinnerTurnTimeLimit;
    
    /**
     * Non-null only while the progress dialog is open.
     */
    private ProgressDialog mDlgProgress;
    
    /**
     * Use this factory method to create a new instance of this fragment.
     * @return A new instance of fragment FragmentMultiplayerGameRoomHost.
     */
    public static FragmentMultiplayerGameRoomHost newInstance(int index)
    {
	return new FragmentMultiplayerGameRoomHost();
    }

    public FragmentMultiplayerGameRoomHost()
    {
	
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	super.onCreate(savedInstanceState);
	// Keeps the loader callback and dialog field across activity recreation, while the views are
	// rebuilt in onActivityCreated.
	setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	return inflater.inflate(R.layout.activity_multiplayer_host_game, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
	super.onActivityCreated(savedInstanceState);
	ensureUi();
	// Hands the loader manager to the callback helper only after ensureUi has set up the views it
	// touches.
	mLoaderCallbackHostGame.onActivityCreated(getLoaderManager());
    }
    
    @Override
    public void onDestroyView()
    {
	// The dialog belongs to the current activity window, so it is closed here; onResume reopens it
	// if hosting is still running.
	showDlgProgress(false);
	super.onDestroyView();
    }
    
    @Override
    public void onResume()
    {
	super.onResume();
	// Re-syncs the indicators whenever the screen returns, for example after rotation while the
	// loader is still running.
	ensureUiProgress();
    }
    
    private void ensureUi()
    {
	getActivity().setTitle(getString(R.string.activity_multiplayer_host_game_title));
	
	mEditTextGameName = (EditText)getView().findViewById(R.id.activity_multiplayer_host_game_etGameName);
	
	MapNameAdapter adapterMapName = new MapNameAdapter(getActivity());
	mSpinnerMapName = (Spinner)getView().findViewById(R.id.activity_multiplayer_host_game_spinnerMapName);
	mSpinnerMapName.setAdapter(adapterMapName);
	
	// Offers player counts 2 to 8 as text, which the click handler parses back into an int.
	StyledStringAdapter adapterNumPlayers = new StyledStringAdapter(getActivity(), generateMaxPlayersStrings());
	mSpinnerNumPlayers = (Spinner)getView().findViewById(R.id.activity_multiplayer_host_game_spinnerNumPlayers);
	mSpinnerNumPlayers.setAdapter(adapterNumPlayers);
	
	StyledStringAdapter adapterTurnTimeLimit = new StyledStringAdapter(getActivity(), getResources().getStringArray(R.array.shotclock));
	mSpinnerTurnTimeLimit = (Spinner)getView().findViewById(R.id.activity_multiplayer_host_game_spinnerTurnTimeLimit);
	mSpinnerTurnTimeLimit.setAdapter(adapterTurnTimeLimit);
	// Preselects the fifth entry; the chosen position later indexes shotclock_values, so both
	// arrays must list entries in the same order.
	mSpinnerTurnTimeLimit.setSelection(4, true);
	
	StyledStringAdapter adapterAllowTeams = new StyledStringAdapter(getActivity(), generateAllowTeamsStrings());
	mSpinnerAllowTeams = (Spinner)getView().findViewById(R.id.activity_multiplayer_host_game_spinnerAllowTeams);
	mSpinnerAllowTeams.setAdapter(adapterAllowTeams);
	
	mEditTextPassword = (EditText)getView().findViewById(R.id.activity_multiplayer_host_game_etPassword);
	mEditTextDescription = (EditText)getView().findViewById(R.id.activity_multiplayer_host_game_etDescription);
	
	// Position 0 is Yes, which the click handler treats as public.
	StyledStringAdapter adapterIsPublic = new StyledStringAdapter(getActivity(), new String [] { getString(R.string.yes), getString(R.string.no) });
	mSpinnerIsPublic = (Spinner)getView().findViewById(R.id.activity_multiplayer_host_game_spinnerIsPublic);
	mSpinnerIsPublic.setAdapter(adapterIsPublic);
	
	mEditTextPassword = (EditText)getView().findViewById(R.id.activity_multiplayer_host_game_etPassword);
	
	Button btnHostGame = (Button)getView().findViewById(R.id.activity_multiplayer_host_game_btnStartGame);
	btnHostGame.setOnClickListener(mOnClickListenerHostGame);
	
	ensureUiProgress();
    }
    
    private View.OnClickListener mOnClickListenerHostGame = new View.OnClickListener()
    {
	@Override
	public void onClick(View v)
	{
	    SharedPreferences prefs = getActivity().getSharedPreferences("FragmentMultiplayerGameRoomHost", Context.MODE_PRIVATE);
	    String gameName = mEditTextGameName.getText().toString();
	    String mapName = (String)mSpinnerMapName.getSelectedItem();
	    // The spinner holds only the digit strings from generateMaxPlayersStrings, so the parsed
	    // value lies between 2 and 8.
	    int numPlayers = Integer.parseInt((String)mSpinnerNumPlayers.getSelectedItem());
	    boolean allowTeams = false; // hardcoded to false.
	    String password = mEditTextPassword.getText().toString();
	    String description = mEditTextDescription.getText().toString();
	    boolean isPublic = false;
	    if (mSpinnerIsPublic.getSelectedItemPosition() == 0)
	    {
		isPublic = true;
	    }
	    
	    // Maps the display position to the parallel value array, so position 4 picks the fifth
	    // entry of shotclock_values, parsed as a long.
	    long shotclock = Long.parseLong(getResources().getStringArray(R.array.shotclock_values)[mSpinnerTurnTimeLimit.getSelectedItemPosition()]);
	    
	    // Show locked dialog if this map isn't purchased yet.
	    if (!PBlob.isMapPurchased(getActivity(), mapName))
	    {
		logAnalyticsEvent("map-lkd", mapName, "multi-player", 0);
		FragmentDialogMapLocked dlg = FragmentDialogMapLocked.newInstance(BillingCatalogConsts.mapNameToSku(mapName));
		dlg.show(getFragmentManager(), "tagDlgLockedMap");
	    }
	    // Hosting a private game requires showing a warning dialog before hosting it.
	    else if (!isPublic && !prefs.getBoolean(KEY_PREF_WARNED_PRIVATE_GAME, false))
	    {
		FragmentDialogAlert dlg = FragmentDialogAlert.newInstance("Private Games", "A private game will not show up in the public games listing. Players can still find it via game search or invites.", "Got it.", null);
		dlg.show(getFragmentManager(), "tagDlgPrivateGames");
		// The flag is saved as soon as the warning shows, so the next press moves on to the
		// password check or to hosting.
		prefs.edit().putBoolean(KEY_PREF_WARNED_PRIVATE_GAME, true).commit();
	    }
	    // Hosting a password-protected game requires showing a dialog before hosting it.
	    else if (!TextUtils.isEmpty(password) && !prefs.getBoolean(KEY_PREF_WARNED_PRIVATE_GAME_PASSWORD, false))
	    {
		FragmentDialogAlert dlg = FragmentDialogAlert.newInstance("Private Games", "Users will not be able to join this game unless they enter your supplied password.", "Got it.", null);
                dlg.show(getFragmentManager(), "tagDlgPrivateGames");
		// As above, the next press moves on to hosting.
		prefs.edit().putBoolean(KEY_PREF_WARNED_PRIVATE_GAME_PASSWORD, true).commit();
	    }
	    else
	    {
		// Host the game.
		mLoaderCallbackHostGame.startTask(
		    getLoaderManager(),
		    LOADER_ID_HOST_GAME,
		    LoaderMultiplayerHostGame.args(
						   LoggedInUser.get().getToken(),
						   LoggedInUser.get().getUsername(),
						   gameName,
						   mapName,
						   numPlayers,
						   allowTeams,
						   password,
						   description, 
						   shotclock,
						   isPublic));
	    }
	}
    };
    
    /**
     * The loader delivers either a GameRoom on success or an Exception on failure; any other
     * result only refreshes the progress UI.
     */
    private LoaderCallbackBase<Object> mLoaderCallbackHostGame = new LoaderCallbackBase<Object>()
    {
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle arg1)
	{
	    ensureUiProgress();
	    return new LoaderMultiplayerHostGame(getActivity(), arg1);
	}
	@Override
	public void onLoadFinished(Loader<Object> loader, Object ret)
	{
	    super.onLoadFinished(getLoaderManager(), loader);
	    if (ret instanceof GameRoom)
	    {
		GameRoom room = (GameRoom)ret;
		// locally store the game.
		try
		{
		    DatabaseGames db = new DatabaseGames(getActivity());
		    // Records the new room with the current user as host and the current time in
		    // milliseconds.
		    db.insertGame(room.getKey(), room.getGameName(), room.getMapName(), LoggedInUser.get().getUsername(), 1, System.currentTimeMillis());
		    db.close();
		    
		    // Start the multiplayer game room activity.
		    try
		    {
			Intent intent = new Intent(getActivity(), ActivityMultiplayerGameRoom.class);
			intent.putExtra("com.obsabex.landrule.ActivityMultiplayerGameRoom.INTENT_EXTRA_GAMEROOM_AS_JSON_STRING", room.toJson().toString());
			startActivity(intent);
		    }
		    catch (JSONException e)
		    {
			Log.e(TAG, "Error starting gameroom after hosting.", e);
		    }
		    
		    // Runs even when JSON serialization fails, because only the inner block catches that
		    // error; the room is already stored locally.
		    getActivity().finish();
		}
		catch (Exception e)
		{
		    // A failure while storing the room skips both starting the game room activity and
		    // finishing.
		    Log.e(TAG, "Error starting game room activity due to json serialization error.", e);
		}
	    }
	    else if (ret instanceof Exception)
	    {
		ToastErrors.toastError(getActivity(), (Exception)ret);
	    }
	    // Runs for every result, so the progress indicators are updated after success or failure.
	    ensureUiProgress();
	}
    };
    
    private void ensureUiProgress()
    {
	// The running state comes from the callback by id and drives both the title-bar spinner and
	// the dialog; the cast below requires the host to be an ActivityBaseFragments.
	boolean isLoaderRunning = mLoaderCallbackHostGame.getIsRunning(LOADER_ID_HOST_GAME);
	((ActivityBaseFragments)getActivity()).setTitlebarProgressVisibility(isLoaderRunning);
	showDlgProgress(isLoaderRunning);
    }
    
    private String[] generateMaxPlayersStrings()
    {
	final int MIN = 2;
	final int MAX = 8;
	// With MIN 2 and MAX 8 there are 7 slots holding "2" through "8"; i-MIN maps 2 to index 0.
	String [] vals = new String[MAX - MIN + 1];
	for (int i = MIN; i <= MAX; ++i)
	{
	    vals[i-MIN] = String.valueOf(i);
	}
	return vals;
    }
    
    private String[] generateAllowTeamsStrings()
    {
	String [] vals = new String [] { getResources().getString(R.string.no), getResources().getString(R.string.yes) };
	return vals;
    }
    
    private void showDlgProgress(boolean show)
    {
	// A show call reuses the dialog already shown; the dialog is closed when the view is destroyed.
	if (show)
	{
	    if (mDlgProgress == null)
	    {
		mDlgProgress = new ProgressDialog(getActivity());
		mDlgProgress.setMessage("Setting up game...");
		mDlgProgress.show();
	    }
	}
	else
	{
	    if (mDlgProgress != null)
	    {
		mDlgProgress.cancel();
		// Clearing the field lets the next show call build a new dialog for the current activity.
		mDlgProgress = null;
	    }
	}
    }
}
