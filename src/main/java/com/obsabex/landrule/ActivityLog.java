/*
 * Shows the text log of a game passed in as a JSON string extra. A menu item can swap that text
 * for the saved exception log. The activity finishes when the extra is missing, empty or can't be
 * parsed.
 */
package com.obsabex.landrule;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.obsabex.landrulemodel.types.GameState;

import json.JsonException;
import json.JsonObject;
import app.multiplayer.ExceptionLog;
import app.map.Logger;

public class ActivityLog extends ActivityBase {

    /**
     * Menu item id that replaces the shown game log with the exception log.
     */
    private static final int MENU_ID_EXCEPTION_LOG = 1;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        String gameJson = getIntent().getExtras().getString("com.obsabex.landrule.ActivityLogINTENT_EXTRA_GAME_STATE_AS_JSON_STRING");

        if (!TextUtils.isEmpty(gameJson)){
            GameState gameState;
            try{
                gameState = new GameState(new JsonObject(gameJson));
            }catch (JsonException err){
                Logger.error("ActivityLog", "ActivityLog encountered an error parsing passed GameState extra.", err);
                finish();
                return;
            }

            TextView view = (TextView)findViewById(R.id.actvity_log_tvLog);
            view.setText(gameState.toString(false));
        }else{
            Logger.warn("ActivityLog", "ActivityLog requires a GameState object as json string in activity extras.");
            finish();
        }
    }

    /**
     * Returns true so the menu is shown whatever the base class returns.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * If the exception log fails to load, the error is logged and the game log stays on screen;
     * the item counts as handled either way.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item){
        int itemId = item.getItemId();
        switch(itemId){

            case MENU_ID_EXCEPTION_LOG:
                try {
                    ExceptionLog log = new ExceptionLog();
                    log.load();

                    TextView text = (TextView) findViewById(R.id.actvity_log_tvLog);
                    text.setText(log.toString());
                }
                catch(Exception ex){
                    Logger.error("ActivityLog", "Error loading exceptions file.", ex);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
