/*
 * Keeps one process-wide record of the signed-in user, their access token and the last known
 * number of games they take part in, mirrored into the app's default shared preferences. restore
 * reloads these values. setUser, updateUser and updateNumGamesParticipatingInLastKnown change both
 * memory and preferences. clear logs out: it unregisters push, resets the fields, wipes the
 * preferences and empties the cached game databases, chat files and relationship and invitation
 * files. Storing a new non-null user and token also empties the game databases and chat files, so
 * cached data from one account does not carry over to the next.
 */
package com.obsabex.landrule.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obsabex.landrule.GCMIntentService;
import com.obsabex.landrule.database.DatabaseGames;
import com.obsabex.landrule.files.FileChatMessages;
import com.obsabex.landrule.files.FileInvitations;
import com.obsabex.landrule.files.FileRelationships;
import com.obsabex.landrule.serversingleplayer.DatabaseGameStates;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrulemodel.json.JSONObject;
import com.obsabex.landrulemodel.types.User;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the logged in user and access token, and caches them
 * in the default shared preferences on the user's device.
 */
public class LoggedInUser {
	/**
	 * Returned by getUsername while no user is set, so callers get a displayable string instead of
	 * null.
	 */
	public static final String NONE = "(none)";
	
	private static final String TAG = "LoggedInUser";
	
	private static LoggedInUser mInstance = null;
	/**
	 * Lazily creates the single instance on the first call and returns that same instance
	 * afterwards.
	 */
	public static LoggedInUser get(){
		if(mInstance == null){
			mInstance = new LoggedInUser();
		}
		return mInstance;
	}
	
	private LoggedInUser(){
		
	}
	
	private User mUser = null;
	private String mToken;
	/**
	 * Persisted under "numGamesParticipatingLastKnown"; atomic, so a value set on one thread is
	 * seen by reads on another.
	 */
	private AtomicInteger mNumGamesParticipatingInLastKnown = new AtomicInteger(0);
	
	public String getUsername(){
		return (mUser != null) ? mUser.getUsername() : NONE;
	}
	
	public String getToken(){
		return mToken;
	}
	
	public User getUser(){
		return mUser;
	}
	
	/**
	 * Keys that are absent leave the in-memory user and token as they were, while a missing game
	 * count falls back to 0; throws if the stored user string cannot be parsed as JSON.
	 */
	public void restore(Context context) throws Exception{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if(preferences.contains("user")){
			mUser = new User(new JSONObject(preferences.getString("user",null)));
		}
		if(preferences.contains("token")){
			mToken = preferences.getString("token",null);
		}								
		mNumGamesParticipatingInLastKnown.set(preferences.getInt("numGamesParticipatingLastKnown",0));
	}
	
	/**
	 * Sets the user and token. Both are persisted only if neither is null,
	 * otherwise the stored preferences are cleared.
	 * @throws Exception
	 */
	public void setUser(Context context, User user, String token) throws Exception {
		mUser = user;
		mToken = token;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		// Both must be non-null to be stored; otherwise every key in the default preferences is
		// wiped, including the game count, although mUser and mToken still take the given values.
		if(user != null && token != null){
			editor.putString("user", user.toJson().toString());
			editor.putString("token", token);
			
			//On login, clear cache files
			clearDatabaseOnUserChange(context);			
		}else{
			editor.clear();
		}
		
		// commit writes synchronously, so the preferences are stored when setUser returns.
		editor.commit();
	}
	
	public void updateUser(Context context, User user) throws Exception {		
		// Ignores the call when either user is missing or has an empty username.
		if(user == null || mUser == null || TextUtils.isEmpty(mUser.getUsername()) || TextUtils.isEmpty(user.getUsername())){
			return;
		}
		
		// Only a refreshed copy of the same account replaces the current one; a different username
		// is dropped silently and the stored token is left untouched.
		if(mUser.getUsername().equals(user.getUsername())){
			mUser = user;			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("user", user.toJson().toString());
			editor.commit();
		}
	}
	
	/**
	 * Logged-in state depends on the user alone, not on the token.
	 */
	public boolean getIsLoggedIn(){
		return mUser != null;
	}
	
	
	public int getNumGamesParticipatingInLastKnown(){
		return mNumGamesParticipatingInLastKnown.get();
	}
	
	public void updateNumGamesParticipatingInLastKnown(Context context, int n) throws Exception{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("numGamesParticipatingLastKnown", n);
		editor.commit();
		
		mNumGamesParticipatingInLastKnown.set(n);
	}
	
	//Deletes preferences if present
	public void clear(Activity activity){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		//Unregister from push
		GCMIntentService.onLogout(activity);
		
		// Leaves memory as a fresh instance would be before restore.
		mUser = null;
		mToken = null;
		mNumGamesParticipatingInLastKnown.set(0);
		
		SharedPreferences.Editor editor = preferences.edit();
		// Removes every key in the default preferences, not only those this class writes.
		editor.clear();
		editor.commit();
		
		clearDatabaseOnUserChange(activity);
		
		//Clear user persisted cache
		try {
			FileRelationships friends = new FileRelationships();
			friends.save();
			FileInvitations invites = new FileInvitations();
			invites.save();
		} catch (Exception e) {
			//ignored, logoff continues anyway
		}
	}
	
	
	/**
	 * Empties both game databases, closing each one afterwards, then prunes chat message files; an
	 * exception skips the remaining steps and is logged and swallowed, so login or logout still
	 * completes.
	 */
	private void clearDatabaseOnUserChange(Context context){
		try{
			DatabaseGames games = new DatabaseGames(context);
			games.deleteAllGames();			
			games.close();
			
			
			DatabaseGameStates gameStates = new DatabaseGameStates(context);
			gameStates.deleteAllGames();			
			gameStates.close();
									
			//Prune all files as to new user
			FileChatMessages.pruneFiles(true, 0);			
		}catch(Exception e){
			Log.e(TAG, "Error clearing cached files on login/logout.",e);
		}
	}
		
}
