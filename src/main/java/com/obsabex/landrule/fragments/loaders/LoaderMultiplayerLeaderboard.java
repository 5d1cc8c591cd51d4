/*
 * Downloads the leaderboard in the background and returns it as a List of User in the order the
 * server sent, or the exception that stopped the load.
 */
package com.obsabex.landrule.fragments.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.obsabex.landrule.App;
import com.obsabex.landrule.http.Api;
import com.obsabex.landrule.http.HttpImpl;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.json.JSONArray;
import com.obsabex.landrulemodel.json.JSONObject;
import com.obsabex.landrulemodel.types.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader to get and parse leaderboard data. On success, returns a List of User.
 * On error, returns the exception.
 */
public class LoaderMultiplayerLeaderboard extends AsyncTaskLoader<Object> {
    private static final String TAG            = "LoaderMultiplayerLeaderboard";
    
    /**
     * The args Bundle is accepted but never read, since the request takes no parameters.
     */
    public LoaderMultiplayerLeaderboard(Context context, Bundle args) {
        super(context);
    }

    @Override
    public Object loadInBackground() {
        Object result;
        
        try {
            HttpImpl http = new HttpImpl(App.USER_AGENT, App.VERSION);
            String response = Api.leaderboard(http);
            Log.v(TAG, response);

            JSONObject json = new JSONObject(response);
            int code = json.getInt("code");
            if ( code != 0 ) {
                Log.e(TAG, "Error getting leaderboard: " + code + ": " + json.getString("message"));
                throw new LandruleException(json.getString("message"));
            }

            // The leaderboard array is treated as required: it is read with getJSONArray, not with
            // the optJSONArray used for optional lists in the game-room loader.
            JSONArray arrayUsers = json.getJSONArray("leaderboard");
            List<User> users = new ArrayList<User>();
            
            // Users are appended in array order, so the list keeps the order of the response.
            for(int i=0; i<arrayUsers.length(); i++) {
                User user = new User(arrayUsers.getJSONObject(i));
                users.add(user);
            }
            
            result = users;
        } catch (Exception ex) {
            // Unlike the other loaders, nothing is logged here; the exception simply becomes the
            // result.
            result = ex;
        }
        
        return result;
    }
    
    /**
     * Returns an empty Bundle because this loader needs no arguments.
     */
    public static Bundle args() {
        return new Bundle();
    }
}
