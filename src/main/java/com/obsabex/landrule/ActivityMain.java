/*
 * Main menu screen. onCreate does the startup work: analytics events, FCM token registration, a
 * one-time install event, a background version check, replay and cache cleanup, a friends sync
 * when logged in, and billing setup. initButtons runs on every resume, so the new-version banner
 * and the continue button match the stored version and the saved games each time the screen comes
 * back. ClientStartupTask fetches startup data and saves it to VersionStore, where the banner
 * reads it on later resumes.
 */
package com.obsabex.landrule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import account.Session;
import app.api2.FlagUrlBuilder;
import app.api2.RequestSigner;

import app.billing.BillingManager;
import app.core.BitmapCache;
import app.core.FcmManager;
import app.core.UserRepository;
import app.db.games.GameStatesClientTable;
import json.JsonObject;
import app.map.AppUtils;
import app.map.ClearCacheUtil;
import app.map.Logger;
import app.map.MapDownloader;
import app.multiplayer.VersionStore;

import com.obsabex.landrule.services.ServiceDeleteGameReplays;
import com.obsabex.landrule.store.ActivityStoreNew2;
import com.obsabex.landrulemodel.types.ClientStartup;

public class ActivityMain extends ActivityBase {

    private static final String TAG = ActivityMain.class.getSimpleName();

    /**
     * Opens the games table only to see whether a saved game exists, and closes it before
     * returning; the click handlers open their own.
     */
    private void initButtons(){

        setTitle(getString(R.string.activity_main_title));

        final GameStatesClientTable db = new GameStatesClientTable(this);

        LinearLayout layoutNewVersion = (LinearLayout)findViewById(R.id.activity_main_layoutNewVersion);
        // The banner shows when the version code saved from the server's startup data is higher
        // than the installed one.
        if (VersionStore.getVersionCode(this) > App.getVersionCode(this)){
            layoutNewVersion.setVisibility(View.VISIBLE);
            layoutNewVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNewVersionClicked();
                }
            });
        }else {
            Logger.info(TAG, "App version is up to date: " + VersionStore.getVersionCode(this) + " vs " + App.getVersionCode(this));
            layoutNewVersion.setVisibility(View.GONE);
        }

        // Button Handlers for New Single Player Game
        Button btnNewSinglePlayer = (Button)findViewById(R.id.activity_main_btnNewSinglePlayerGame);
        btnNewSinglePlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewSinglePlayerGame();
            }
        });

        Button btnContinueSinglePlayer = (Button)findViewById(R.id.activity_main_btnContinueSinglePlayerGame);
        // A non-null first id means at least one saved single-player game exists.
        if (db.getFirstGameId() != null){
            btnContinueSinglePlayer.setVisibility(View.VISIBLE);
            btnContinueSinglePlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    continueSinglePlayerGame();
                }
            });
        }else{
            btnContinueSinglePlayer.setVisibility(View.GONE);
        }

        // Button Handlers for Multiplayer Games
        Button btnMultiplayer = (Button)findViewById(R.id.activity_main_btnMultiplayer);
        btnMultiplayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMultiplayer();
            }
        });

        Button btnSettings = (Button)findViewById(R.id.activity_main_btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityMain.this, ActivitySettings.class));
            }
        });

        final Button btnStore = (Button)findViewById(R.id.activity_main_btnStore);
        btnStore.setVisibility(View.VISIBLE);
        btnStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BitmapCache.getInstance().clear();
                startActivity(new Intent(ActivityMain.this, ActivityStoreNew2.class));
            }
        });

        final Button btnMore = (Button)findViewById(R.id.activity_main_btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityMain.this, ActivityMore.class);
                startActivity(intent);
            }
        });

        db.close();

        btnMultiplayer.setVisibility(View.VISIBLE);

        // The no-SD-card notice is always hidden and the main buttons are always enabled.
        View sdCardLayout = findViewById(R.id.activity_main_layoutNoSdCard);
        btnNewSinglePlayer.setEnabled(true);
        btnContinueSinglePlayer.setEnabled(true);
        btnMultiplayer.setEnabled(true);
        btnSettings.setEnabled(true);
        sdCardLayout.setVisibility(View.GONE);

    }

    /**
     * Picks the game the table lists first. The map cache is updated before launch; if that
     * throws, only a log entry is left and no game opens.
     */
    private void continueSinglePlayerGame(){

        // Continue the first saved single player game
        GameStatesClientTable db = new GameStatesClientTable(this);
        String[] idAndMapName = db.getFirstGameIdAndMap();
        db.close();

        String gameId = idAndMapName[0];
        String mapName = idAndMapName[1];

        try {
            MapDownloader.updateMapCache(this, mapName);
        } catch (Exception e) {
            Logger.error(TAG, "Error checking if map needs to be regenerated.", e);
            return;
        }

        Intent in = new Intent(ActivityMain.this, ActivityGameBoardSinglePlayer.class);
        in.putExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_KEY", gameId);
        in.putExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_MAP_NAME", mapName);
        startActivity(in);
    }

    private void openMultiplayer(){
        startActivity(new Intent(ActivityMain.this, ActivityMultiplayerLanding.class));
    }

    private void onNewVersionClicked(){
        AppUtils.openMarketplace(this);

        trackEvent("newVersionBanner", "clicked", String.valueOf(App.getVersionCode(this)), 0);
    }
    private void openNewSinglePlayerGame(){
        startActivity(new Intent(ActivityMain.this, ActivitySinglePlayerNewGame.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null){
            trackEvent("os-version", String.valueOf(android.os.Build.VERSION.SDK_INT), "-", 0);
        }

        FcmManager.getInstance().registerToken();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The flag is stored before tracking, so the install event is sent only once while the
        // preferences are kept.
        if (!preferences.getBoolean("logged-install", false)){
            preferences.edit().putBoolean("logged-install", true).commit();

            trackEvent("install", String.valueOf(App.getVersionCode(this)), "-", 0);
        }

        // Check if we need to check for new versions.
        long now = System.currentTimeMillis();
        long lastCheck = VersionStore.getLastCheckTime(this.getApplicationContext());
        // 43200000 ms is twelve hours: a last check 13 hours ago starts the task, one 11 hours ago
        // does not. The application context keeps the task from holding the activity.
        if (now - lastCheck > 43200000L){
            new ClientStartupTask(this.getApplicationContext()).execute();
        }

        ServiceDeleteGameReplays.startService(this.getApplicationContext(), preferences);

        ClearCacheUtil.cleanupOnStartup( this );

        // If logged in, fetch our current friends
        try {
            // Any failure in the session check or friend sync is swallowed so startup carries on.
            if (Session.getInstance().isLoggedIn()) {
                UserRepository.getInstance().syncFriends();
            }
        }catch (Exception ex){
            // Leave silently
        }

        // Initialize billing manager
        BillingManager.init(this);
        BillingManager.getInstance().reconnect();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        // No up arrow, since this is the top-level screen.
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Buttons are rebuilt on every resume so they reflect version and save changes made elsewhere.
     */
    @Override public void onResume(){
        super.onResume();
        initButtons();
    }

    /**
     * Returns null on a non-zero response code or any exception; only a non-null result is saved
     * to VersionStore.
     */
    private static class ClientStartupTask extends AsyncTask<String, Void, ClientStartup> {
        private Context context;

        public ClientStartupTask(Context context){
            this.context = context;
        }

        @Override protected void onPreExecute() {}

        @Override protected ClientStartup doInBackground(String... params) {
            try {
                String urlStartup = "android-marketplace";

                RequestSigner signer = new RequestSigner(App.userAgent, App.versionName);
                String json = FlagUrlBuilder.fetchStartup(signer, urlStartup, true);
                JsonObject startupJson = new JsonObject(json);

                int responseCode = startupJson.getInt("code");

                // Code 0 means success; any other code is logged together with the server's
                // message.
                if (responseCode == 0){
                    JsonObject get = startupJson.getJsonObject("clientStartup");
                    return new ClientStartup(get);
                }else{
                    Logger.warn(TAG, "Error fetching client startup:" + responseCode + ": " + startupJson.getString("message"));
                }
            } catch (Exception ex) {
                Logger.error(TAG, "Error fetching client startup.", ex);
            }
            return null;
        }

        @Override protected void onPostExecute(ClientStartup startup) {
            if (startup != null){
                VersionStore.saveVersion(context, startup);
            }
        }

        @Override protected void onCancelled() {}
    }
}
