/*
 * Landing screen for the multiplayer area. onCreate inflates the layout, wires every button
 * through initButtons and, for a logged-in session, starts
 * ServiceGetNumberGamesUserParticipatingIn. Each button opens another screen with an Intent. The
 * three game room lists all use GameRoomsFragment hosted by ActivityShell and differ only in the
 * extras they pass. Buttons that need an account check Session on each click and otherwise send
 * the user to ActivityMultiplayerLogin with a hint chosen per button, so a login made there takes
 * effect here without recreating this activity.
 */
package com.obsabex.landrule;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.multiplayer2.FriendsFragment;
import app.multiplayer2.GameRoomsFragment;
import app.multiplayer2.LeaderboardFragment;
import app.multiplayer2.UserDetailsFragment;
import account.Session;
import app.map.Logger;
import app.multiplayer.VersionStore;

import com.obsabex.landrule.services.ServiceGetNumberGamesUserParticipatingIn;

public class ActivityMultiplayerLanding extends ActivityBase {

    private void openGameRoomSearch() {
        Intent i = new Intent(this, ActivityMultiplayerGameRoomSearch.class);
        startActivity(i);
    }

    /**
     * Lists only rooms tied to the current username, with the sort extra set to true and the
     * search option hidden. The username is read from Session at call time, so this is only
     * reached through the login check in initButtons.
     */
    private void openMyGames() {
        Intent i = ActivityShell.createIntent(this, GameRoomsFragment.class);
        String title = getString(R.string.activity_multiplayer_game_rooms_title_my_games);
        i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_TITLE", title);
        i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_USERNAME", Session.getInstance().getUsername());
        i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_SORT", true);
        i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_SHOW_SEARCH_OPTION", false);
        startActivity(i);
    }

    /**
     * Filters on the "waiting-open" start state and, unlike the other two lists, leaves the search
     * option extra unset.
     */
    private void openOpenGames() {
        Intent i = ActivityShell.createIntent(this, GameRoomsFragment.class);
        String title = getString(R.string.activity_multiplayer_game_rooms_title_open_games);
        i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_TITLE", title);
        i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_START_STATE", "waiting-open");
        startActivity(i);
    }

    /**
     * Same fragment filtered to the "started-not-ended" start state, with the search option
     * hidden.
     */
    private void openRunningGames() {
        Intent i = ActivityShell.createIntent(this, GameRoomsFragment.class);
        String title = getString(R.string.activity_multiplayer_game_rooms_title_started_games);
        i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_TITLE", title);
        i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_START_STATE", "started-not-ended");
        i.putExtra("com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_SHOW_SEARCH_OPTION", false);
        startActivity(i);
    }

    /**
     * Any failure while building the user extras or starting the screen is only logged, so the
     * user sees nothing and stays on this screen.
     */
    private void openMyStats() {
        try {
            Intent i = ActivityShell.createIntent(this, UserDetailsFragment.class);
            UserDetailsFragment.putUserExtras(i, Session.getInstance().getUser(), true);
            startActivity(i);
        } catch (Exception e) {
            Logger.error(ActivityMultiplayerLanding.class.getSimpleName(), "Error starting user stats activity.", e);
        }
    }

    /**
     * Must run after setContentView, since every findViewById here expects an id from the landing
     * layout and calls setOnClickListener on the result directly.
     */
    private void initButtons() {
        setTitle(getString(R.string.activity_multiplayer_landing_title));

        findViewById(R.id.activity_multiplayer_landing_btnOpenGames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOpenGames();
            }
        });

        findViewById(R.id.activity_multiplayer_landing_btnMyGames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // My games needs the username from Session, so a guest is sent to the login screen
                // with the personal hint instead.
                if (Session.getInstance().isLoggedIn()) {
                    openMyGames();
                } else {
                    showLoginHint(getString(R.string.activity_log_in_hint_me));
                }
            }
        });

        findViewById(R.id.activity_multiplayer_landing_btnRunningGames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRunningGames();
            }
        });

        findViewById(R.id.activity_multiplayer_landing_btnSearchGames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGameRoomSearch();
            }
        });

        findViewById(R.id.activity_multiplayer_landing_btnMyStats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Session.getInstance().isLoggedIn()) {
                    openMyStats();
                } else {
                    showLoginHint(getString(R.string.activity_log_in_hint_me));
                }
            }
        });

        findViewById(R.id.activity_multiplayer_landing_btnNotifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifications are gated on login too, but with their own hint text explaining
                // why an account is needed.
                if (Session.getInstance().isLoggedIn()) {
                    openNotifications();
                } else {
                    showLoginHint(getString(R.string.activity_log_in_hint_turn_notifications));
                }
            }
        });

        findViewById(R.id.activity_multiplayer_landing_btnLeaderboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLeaderboard();
            }
        });

        findViewById(R.id.activity_multiplayer_landing_btnHostGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hosting needs an account; guests get the host-specific hint on the login screen.
                if (Session.getInstance().isLoggedIn()) {
                    hostGame();
                } else {
                    showLoginHint(getString(R.string.activity_log_in_hint_host_game));
                }
            }
        });

        findViewById(R.id.activity_multiplayer_landing_btnInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfo();
            }
        });

        findViewById(R.id.activity_multiplayer_landing_btnFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Friends fall back to the generic hint, the same text the login screen shows when
                // no blurb is passed.
                if (Session.getInstance().isLoggedIn()) {
                    openFriends();
                } else {
                    showLoginHint(getString(R.string.activity_log_in_hint_generic));
                }
            }
        });

        View btnLounge = findViewById(R.id.activity_multiplayer_landing_btnLoungeParent);
        // The lounge entry is always hidden.
        btnLounge.setVisibility(View.GONE);
        // Turns the progress indicator off once all buttons are wired.
        setProgressVisible(false);
    }

    private void openFriends() {
        startActivity(ActivityShell.createIntent(this, FriendsFragment.class));
    }

    private void hostGame() {
        Intent i = new Intent(this, ActivityMultiplayerGameRoomHost.class);
        startActivityForResult(i, 500);
    }

    private void openInfo() {
        Intent i = new Intent(this, ActivityWebView.class);
        i.putExtra("com.obsabex.landrule.ActivityMultiplayerInfo.INTENT_EXTRA_URL", "https://www.strategy-game.example/info/multiplayer/android/");
        startActivity(i);
    }

    private void openLeaderboard() {
        startActivity(ActivityShell.createIntent(this, LeaderboardFragment.class));
    }

    /**
     * Every login gate goes through here. The hint travels as EXTRA_BLURB and replaces the generic
     * blurb on the login screen.
     */
    private void showLoginHint(String hint) {
        Intent i = new Intent(this, ActivityMultiplayerLogin.class);
        i.putExtra(ActivityMultiplayerLogin.EXTRA_BLURB, hint);
        startActivity(i);
    }

    private void openNotifications() {
        Intent i;
        // From API 26 (VERSION_CODES.O) ActivitySettingsSysNotificationsPush26 is opened; older
        // versions get ActivitySettingsSysNotificationsPush.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i = new Intent(this, ActivitySettingsSysNotificationsPush26.class);
        } else {
            i = new Intent(this, ActivitySettingsSysNotificationsPush.class);
        }
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplayer_landing);
        initButtons();

        // The service is started only for a logged-in session. A failure to start it is logged and
        // the screen stays usable.
        if (Session.getInstance().isLoggedIn()) {
            try {
                Intent i = new Intent(this, ServiceGetNumberGamesUserParticipatingIn.class);
                startService(i);
            } catch (Exception e) {
                Logger.error(ActivityMultiplayerLanding.class.getSimpleName(), "Error starting preinstall flags service.", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so the notification help layout is hidden again
        // each time the screen returns to the foreground.
        findViewById(R.id.activity_multiplayer_landing_layoutNotificationHelp).setVisibility(View.GONE);
    }
}
