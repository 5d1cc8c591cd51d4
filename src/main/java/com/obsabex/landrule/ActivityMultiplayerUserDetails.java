/*
 * Shows one multiplayer user's profile, built from a JSON user passed in the launching intent, and
 * can fetch it again from the server. A StateHolder keeps the user and the single fetch task
 * across configuration changes: onRetainNonConfigurationInstance hands it over and onCreate
 * rebinds it. TaskUser downloads the user on a background thread and stores it in the holder. When
 * the fetched user is the logged-in user, it also updates the stored login, and then it redraws
 * through ensureUi. The options menu offers logout and friends on one's own profile when the
 * caller allows it, and add-friend and games otherwise.
 */
package com.obsabex.landrule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsabex.landrule.files.FileRelationships;
import com.obsabex.landrule.game.LoggedInUser;
import com.obsabex.landrule.http.Api;
import com.obsabex.landrule.http.HttpImpl;
import com.obsabex.landrule.util.DiskCache;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrule.util.TextFormat;
import com.obsabex.landrule.util.Util;
import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.json.JSONException;
import com.obsabex.landrulemodel.json.JSONObject;
import com.obsabex.landrulemodel.types.User;

/**
 * Displays a user's country, join date and number of games played, won and hosted.
 * 
 *
 */
public class ActivityMultiplayerUserDetails extends ActivityBase
{
	private static final String TAG = "ActivityMultiplayerUserDetails";
	
	public static final String INTENT_EXTRA_USER_AS_JSON_STRING = "com.obsabex.landrule.ActivityMultiplayerUserDetails.INTENT_EXTRA_USER_AS_JSON_STRING";
	public static final String INTENT_EXTRA_SHOW_LOGOUT_OPTION = "com.obsabex.landrule.ActivityMultiplayerUserDetails.INTENT_EXTRA_SHOW_LOGOUT_OPTION";
	public static final String INTENT_EXTRA_IMMEDIATE_REFRESH = "com.obsabex.landrule.ActivityMultiplayerUserDetails.INTENT_EXTRA_IMMEDIATE_REFRESH";

	private static final int DIALOG_ID_CONFIRM_LOGOUT = 500;
	
	private StateHolder mStateHolder;
	
	/**
	 * Redraws each time the disk cache reports a downloaded resource, so a flag image that was not
	 * cached at first draw appears once it arrives. It is registered only between onResume and
	 * onPause.
	 */
	private BroadcastReceiver mReceiverDiskCacheResourceDownloaded = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ensureUi();
		}
	};
	
	/**
	 * 
	 * Must be passed a user in the intent's extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiplayer_game_room_user_details);

		// After a rotation the retained holder is reused and its running task is pointed at this
		// new instance, so no second fetch starts and the old activity is no longer referenced.
		Object data = this.getLastNonConfigurationInstance();
		if (data != null && data instanceof StateHolder)
		{
			mStateHolder = (StateHolder) data;
			mStateHolder.setActivity(this);
		}
		else
		{
			// A fresh start needs the user JSON extra. Without it, or if it fails to parse, the
			// activity finishes and returns before ensureUi, which reads the holder that would not
			// exist.
			if (getIntent().getStringExtra(INTENT_EXTRA_USER_AS_JSON_STRING) == null)
			{
				Log.e(TAG, "ActivityMultiplayerUserDetails must be started with a user parcelable.");
				finish();
				return;
			}
			
			User user;
			
			try
			{
				user = new User(new JSONObject(getIntent().getStringExtra(INTENT_EXTRA_USER_AS_JSON_STRING)));
			}
			catch (JSONException ex)
			{
				Log.e(TAG, "Error deserializing user from json.", ex);
				finish();
				return;
			}
			
			mStateHolder = new StateHolder(user);
			
			// Optionally fetches fresh details at once, while the user passed in the intent is
			// drawn in the meantime.
			if (getIntent().getBooleanExtra(INTENT_EXTRA_IMMEDIATE_REFRESH, false))
			{
				mStateHolder.startTaskUser(this, mStateHolder.getUser().getUsername());
			}
		}
		
		ensureUi();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with the registration in onResume, so broadcasts are only handled while this
		// screen is in front.
		unregisterReceiver(mReceiverDiskCacheResourceDownloaded);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		registerReceiver(mReceiverDiskCacheResourceDownloaded, new IntentFilter("com.obsabex.landrule.DiskCache.INTENT_RESOURCE_DOWNLOADED"));
		// Brings the title bar spinner back in line, since a fetch may have started or finished
		// while the screen was paused.
		ensureUiProgress();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Detaches this instance so the task does not call into an activity that is being
		// destroyed; the next instance reattaches it in onCreate.
		mStateHolder.setActivity(null);
		return mStateHolder;
	}
	
	private void ensureUi()
	{
		setTitle(getString(R.string.activity_multiplayer_user_detail_title));
		User user = mStateHolder.getUser();
		
		TextView tvUsername = (TextView) findViewById(R.id.activity_multiplayer_game_room_user_details_username);
		ImageView ivCountry = (ImageView) findViewById(R.id.activity_multiplayer_game_room_user_details_country);
		
		View viewUserStats = findViewById(R.id.activity_multiplayer_game_room_user_details_user_stats);
		TextView tvJoinDate = (TextView) findViewById(R.id.activity_multiplayer_game_room_user_details_join_date);
		TextView tvNumGamesPlayed = (TextView) findViewById(R.id.activity_multiplayer_game_room_user_details_num_games_played);
		TextView tvNumGamesWon = (TextView) findViewById(R.id.activity_multiplayer_game_room_user_details_num_games_won);
		TextView tvNumGamesHosted = (TextView) findViewById(R.id.activity_multiplayer_game_room_user_details_num_games_hosted);

		String username = TextFormat.fmtUsernameMultiplayer(this, 
				user.getUsername(), 
				LoggedInUser.get().getUsername(), 
				false, 
				false);
		tvUsername.setText(username);
		tvJoinDate.setText(getString(R.string.activity_multiplayer_user_detail_join_date, TextFormat.fmtDate(user.getTimestamp())));
		tvNumGamesPlayed.setText(String.valueOf(user.getNumGamesPlayed()));
		tvNumGamesWon.setText(String.valueOf(user.getNumGamesWon()));
		tvNumGamesHosted.setText(String.valueOf(user.getNumGamesHosted()));
		
		// Starts from the placeholder flag and swaps in the 48-pixel flag only if it is already in
		// the disk cache; otherwise the download broadcast triggers another redraw later.
		ivCountry.setImageResource(R.drawable.flag_none);
		
		Bitmap bmpCountry = DiskCache.get().getImage(Api.flagUrl(user.getCountry(), 48));
		if (bmpCountry != null)
		{
			ivCountry.setImageBitmap(bmpCountry);
		}
		
		viewUserStats.setVisibility(View.VISIBLE);
		tvJoinDate.setVisibility(View.VISIBLE);
		
		ensureUiProgress();
	}
	
	private void ensureUiProgress()
	{
		// The spinner is shown exactly while the holder reports a fetch in flight.
		setTitlebarProgressVisibility(mStateHolder.getIsRunningTaskUser());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_activity_multiplayer_user_details, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		// Own-profile items appear only when the shown user is the logged-in one and the caller
		// set the logout flag. In every other case, including one's own profile without the flag,
		// add-friend and games are shown instead.
		if (LoggedInUser.get().getUsername().equals(mStateHolder.getUser().getUsername()) &&
				getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_LOGOUT_OPTION, false))
		{
			menu.findItem(R.id.menu_logout).setVisible(true);
			menu.findItem(R.id.menu_friends).setVisible(true);
			
			menu.findItem(R.id.menu_add_friend).setVisible(false);
			menu.findItem(R.id.menu_games).setVisible(false);
		}
		else
		{
			menu.findItem(R.id.menu_logout).setVisible(false);
			menu.findItem(R.id.menu_friends).setVisible(false);
			
			menu.findItem(R.id.menu_add_friend).setVisible(true);
			menu.findItem(R.id.menu_games).setVisible(true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch (item.getItemId())
		{
		case R.id.menu_refresh:
		{
			// Does nothing if a fetch is already running.
			mStateHolder.startTaskUser(this, mStateHolder.getUser().getUsername());
		}
		break;
		case R.id.menu_add_friend:
		{
			FileRelationships.addAsFriend(this, mStateHolder.getUser());
		}
		break;
		case R.id.menu_games:
		{
			Util.findGamesForUser(this, mStateHolder.getUser());
		}
		break;
		case R.id.menu_friends:
		{
			Intent intent = new Intent(this, ActivityMultiplayerRelationships.class);
			startActivity(intent);
		}
		break;
		case R.id.menu_logout:
		{
			showDialog(DIALOG_ID_CONFIRM_LOGOUT);
		}
		break;
		default:
		{
			handled = super.onOptionsItemSelected(item);
		}
		}
		
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog;

		switch (id)
		{
		case DIALOG_ID_CONFIRM_LOGOUT:
		{
			dialog = new AlertDialog.Builder(this)
			.setIcon(0)
			.setPositiveButton(getResources().getString(R.string.yes), 
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Clears the stored login and closes this screen.
					LoggedInUser.get().clear(ActivityMultiplayerUserDetails.this);
					
					finish();
				}
			})
			.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			})
			.setMessage(getResources().getString(R.string.activity_mutliplayer_user_detail_confirm_logout))
			.create();
		}
			break;
		default:
		{
			dialog = null;
		}
			break;
		}

		return dialog;
	}
	
	/**
	 * To hold state safely across screen orientation changes.
	 * 
	 *
	 */
	private static class StateHolder
	{
		private User mUser;
		/**
		 * Set before the task starts and cleared by TaskUser.onPostExecute; this flag, not
		 * mTaskUser, is what blocks a second fetch.
		 */
		private boolean mIsRunningTaskUser;
		private TaskUser mTaskUser;
		
		public StateHolder(User user)
		{
			mUser = user;
			mIsRunningTaskUser = false;
		}
		
		public User getUser()
		{
			return mUser;
		}
		
		public void setUser(User user)
		{
			mUser = user;
		}
		
		public boolean getIsRunningTaskUser()
		{
			return mIsRunningTaskUser;
		}
		
		public void setIsRunningTaskUser(boolean isRunning)
		{
			mIsRunningTaskUser = isRunning;
		}
		
		/**
		 * Passing null detaches the task. If no task was ever started, nothing happens.
		 */
		public void setActivity(ActivityMultiplayerUserDetails activity)
		{
			if (mTaskUser != null)
			{
				mTaskUser.setActivity(activity);
			}
		}
		
		public void startTaskUser(ActivityMultiplayerUserDetails activity, String username)
		{
			// A request made while one is running is dropped, so a holder drives at most one
			// TaskUser at a time.
			if (!mIsRunningTaskUser)
			{
				mIsRunningTaskUser = true;
				mTaskUser = new TaskUser(activity, username);
				mTaskUser.execute();
			}
		}
	}
	
	private static class TaskUser extends AsyncTask<String, Void, User>
	{
		private Exception mEx;
		private ActivityMultiplayerUserDetails mActivity;
		private String mUsername;
		
		public TaskUser(ActivityMultiplayerUserDetails activity, String username)
		{
			mActivity = activity;
			mUsername = username;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the fetch. The running flag is already set, so ensureUi
			// shows the spinner.
			mActivity.ensureUi();
		}
		
		@Override
		protected User doInBackground(String... params)
		{
			// Returns null on any failure and keeps the exception in mEx for onPostExecute. The
			// username comes from the constructor; params is not read.
			User user = null;
			
			try
			{
				HttpImpl http = new HttpImpl(App.USER_AGENT, App.VERSION);
				String result = Api.user(http, mUsername);
				JSONObject json = new JSONObject(result);
				
				int code = json.getInt("code");

				// A nonzero code is an error reply from the server. Its message becomes the
				// exception text, which is later shown to the user as a toast.
				if (code != 0)
				{
					Log.e(TAG, "Error fetching user: " + code + ": " + json.getString("message"));
					throw new LandruleException(json.getString("message"));
				}
				else
				{
					user = new User(json.getJSONObject("user"));
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error fetching user.", ex);
				mEx = ex;
			}
			
			return user;
		}
		
		@Override
		protected void onPostExecute(User user)
		{
			// With no attached activity, for example during a rotation, the result is discarded.
			if (mActivity != null)
			{
				mActivity.mStateHolder.setIsRunningTaskUser(false);
				
				if (user != null)
				{
					mActivity.mStateHolder.setUser(user);
					
					// When the fetched profile is the logged-in user's own, the stored login copy
					// is refreshed too; a failure there is only logged.
					if (LoggedInUser.get().getUsername().equals(user.getUsername()))
					{
						try
						{
							LoggedInUser.get().updateUser(mActivity, user);
						}
						catch (Exception ex)
						{
							Log.e(TAG, "Error updating user.", ex);
						}
					}
				}
				else if (mEx != null)
				{
					// The failure message is shown briefly, and the previously shown user stays on
					// screen.
					Toast.makeText(mActivity, mEx.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
				mActivity.ensureUi();
			}
		}
		
		public void setActivity(ActivityMultiplayerUserDetails activity)
		{
			mActivity = activity;
		}
	}
}
