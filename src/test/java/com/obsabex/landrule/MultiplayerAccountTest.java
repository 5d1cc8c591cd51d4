package com.obsabex.landrule;

import static com.obsabex.landrule.MultiplayerScreens.hub;
import static com.obsabex.landrule.MultiplayerScreens.next;
import static com.obsabex.landrule.MultiplayerScreens.tap;
import static com.obsabex.landrule.MultiplayerScreens.toast;
import static com.obsabex.landrule.MultiplayerScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import account.Session;
import app.multiplayer.VersionStore;
import app.multiplayer.CountryList;
import gameserver.GameServer;

/** The multiplayer hub, log in, sign up, the session, client startup. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerAccountTest {
    /**
     * Started in setUp and stopped in tearDown, so no accounts or rooms carry over between tests.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop(server);
    }

    @Test
    public void signUpThenLogIn() {
        // Logged out, the My stats button leads to the login screen, and its blurb must be the
        // "me" variant.
        Activity login = tap(hub(), R.id.activity_multiplayer_landing_btnMyStats);
        assertEquals(login.getString(R.string.activity_log_in_hint_me), MultiplayerScreens.text(login.getWindow().getDecorView(), R.id.activity_login_tvBlurb));
        Activity signup = tap(login, R.id.activity_login_btnCreateAccount);
        Spinner country = (Spinner) signup.findViewById(R.id.activity_signup_spinnerCountry);
        // The country list must hold well over 100 entries. Index 3 is an arbitrary pick, and the
        // check below compares it by the spinner item's own name rather than a fixed string.
        assertTrue(country.getCount() > 100);
        country.setSelection(3);
        type(signup, R.id.activity_signup_etUsername, "Ann");
        type(signup, R.id.activity_signup_etPassword, "secret");
        type(signup, R.id.activity_signup_etEmail, "ann@example.org");
        // The first attempt leaves the age checkbox unticked, so the signup is refused with the
        // must_be_over_13 toast and the screen stays open.
        signup.findViewById(R.id.activity_signup_btnSignup).performClick();
        assertEquals(signup.getString(R.string.must_be_over_13), toast());
        ((CheckBox) signup.findViewById(R.id.activity_signup_checkbox13)).setChecked(true);
        signup.findViewById(R.id.activity_signup_btnSignup).performClick();
        // The signup finishes only after the server has answered, so the test polls until the
        // screen is finishing before reading the session.
        TestServer.waitFor(signup::isFinishing);
        assertEquals("Ann", Session.getInstance().getUsername());
        // The session's user carries the country name taken from the selected spinner item.
        assertEquals(((CountryList.Country) country.getSelectedItem()).getName(), Session.getInstance().getUser().getCountry());

        // After logging out, the same account logs in by email and password rather than username.
        Session.getInstance().logout(signup);
        login = tap(hub(), R.id.activity_multiplayer_landing_btnMyStats);
        type(login, R.id.activity_login_etEmail, "ann@example.org");
        type(login, R.id.activity_login_etPassword, "secret");
        login.findViewById(R.id.activity_login_btnLogIn).performClick();
        TestServer.waitFor(login::isFinishing);
        assertEquals("Ann", Session.getInstance().getUsername());
    }

    @Test
    public void logInErrorsAndLinks() throws Exception {
        // Bob is registered up front; the later signup as "bob" must clash with him even though
        // the case differs.
        MultiplayerScreens.account("Bob");
        Activity login = tap(hub(), R.id.activity_multiplayer_landing_btnFriends);
        type(login, R.id.activity_login_etEmail, "bob@example.org");
        // Only the email is filled here, so the empty-field check answers before any
        // wrong-password case is reached.
        login.findViewById(R.id.activity_login_btnLogIn).performClick();
        assertEquals(login.getString(R.string.activity_log_in_empty_username_password), toast());
        type(login, R.id.activity_login_etPassword, "wrong");
        login.findViewById(R.id.activity_login_btnLogIn).performClick();
        assertEquals("Wrong email or password.", toast());
        assertFalse(login.isFinishing() || Session.getInstance().isLoggedIn());
        // The Facebook button shows a toast mentioning Facebook and leaves the user logged out.
        login.findViewById(R.id.activity_login_btnFacebookConnect).performClick();
        assertTrue(toast().contains("Facebook"));
        assertFalse(Session.getInstance().isLoggedIn());

        login.findViewById(R.id.activity_login_btnForgotPassword).performClick();
        // Forgot password, terms of service and privacy policy all leave the app as recorded
        // ACTION_VIEW intents, told apart here by a word in their data URL.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("passwordreset"));
        Activity signup = tap(login, R.id.activity_login_btnCreateAccount);
        signup.findViewById(R.id.activity_signup_tvTos).performClick();
        assertTrue(shadowOf(signup).getNextStartedActivity().getDataString().contains("tos"));
        signup.findViewById(R.id.activity_signup_tvPrivacyPolicy).performClick();
        assertTrue(shadowOf(signup).getNextStartedActivity().getDataString().contains("privacy"));
        type(signup, R.id.activity_signup_etUsername, "bob");
        type(signup, R.id.activity_signup_etPassword, "x");
        type(signup, R.id.activity_signup_etEmail, "other@example.org");
        ((CheckBox) signup.findViewById(R.id.activity_signup_checkbox13)).setChecked(true);
        signup.findViewById(R.id.activity_signup_btnSignup).performClick();
        // The email differs from Bob's, so the refusal comes from the username alone, matched
        // regardless of case.
        assertEquals("The username bob is already taken.", toast());
        assertFalse(Session.getInstance().isLoggedIn());
    }

    @Test
    public void hubGatesItsButtonsByLogin() throws Exception {
        // gated/targets and open/openTargets are parallel arrays: index i pairs a hub button with
        // the screen it should open once access is allowed.
        int[] gated = {R.id.activity_multiplayer_landing_btnMyGames, R.id.activity_multiplayer_landing_btnHostGame,
                R.id.activity_multiplayer_landing_btnMyStats, R.id.activity_multiplayer_landing_btnFriends,
                R.id.activity_multiplayer_landing_btnNotifications};
        Class<?>[] targets = {ActivityShell.class, ActivityMultiplayerGameRoomHost.class, ActivityShell.class, ActivityShell.class,
                ActivitySettingsSysNotificationsPush26.class};
        int[] open = {R.id.activity_multiplayer_landing_btnOpenGames, R.id.activity_multiplayer_landing_btnRunningGames,
                R.id.activity_multiplayer_landing_btnSearchGames, R.id.activity_multiplayer_landing_btnLeaderboard,
                R.id.activity_multiplayer_landing_btnInfo};
        Class<?>[] openTargets = {ActivityShell.class, ActivityShell.class, ActivityMultiplayerGameRoomSearch.class, ActivityShell.class,
                ActivityWebView.class};
        ActivityMultiplayerLanding hub = hub();
        for (int i = 0; i < gated.length; i++) {
            // Logged out, every gated button opens the login screen instead of its target.
            assertEquals(ActivityMultiplayerLogin.class, tap(hub, gated[i]).getClass());
        }
        for (int i = 0; i < open.length; i++) {
            Activity screen = tap(hub, open[i]);
            assertEquals(openTargets[i], screen.getClass());
            // The open buttons need no login; a screen that finished at once would mean it bounced
            // away.
            assertFalse(screen.isFinishing());
        }
        // The open games' menu: hosting asks for a login too.
        Activity games = tap(hub, R.id.activity_multiplayer_landing_btnOpenGames);
        // menu returns whether the item was handled, and next returns the screen that item
        // started.
        assertTrue(MultiplayerScreens.menu(games, R.id.menu_host_game));
        assertEquals(ActivityMultiplayerLogin.class, next(games).getClass());
        assertTrue(MultiplayerScreens.menu(games, R.id.menu_search));
        assertEquals(ActivityMultiplayerGameRoomSearch.class, next(games).getClass());
        MultiplayerScreens.logIn("Cy");
        // The hub is rebuilt after logging in so its buttons see the new session.
        hub = hub();
        for (int i = 0; i < gated.length; i++) {
            Activity screen = tap(hub, gated[i]);
            assertEquals(targets[i], screen.getClass());
            assertFalse(screen.isFinishing());
        }
    }

    /** A new process: the Session singleton is gone and the manifest's App starts again. */
    private static void restart() {
        // Clearing the static field by reflection forces the next getInstance to build a new
        // Session. Rerunning the Application's onCreate then restores it from whatever was
        // persisted, which the test expects to give back the same user and token.
        ReflectionHelpers.setStaticField(Session.class, "instance", null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void sessionSurvivesRestartUntilLogOut() throws Exception {
        MultiplayerScreens.logIn("Dee");
        String token = Session.getInstance().getToken();
        restart();
        assertEquals("Dee", Session.getInstance().getUsername());
        assertEquals(token, Session.getInstance().getToken());

        Activity profile = tap(hub(), R.id.activity_multiplayer_landing_btnMyStats);
        // Logging out from the menu first opens a confirmation dialog; its positive button
        // performs the logout.
        assertTrue(MultiplayerScreens.menu(profile, R.id.menu_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(profile::isFinishing);
        assertFalse(Session.getInstance().isLoggedIn());
        // After a logout the restart must not bring the session back, and gated buttons lead to
        // login again.
        restart();
        assertFalse(Session.getInstance().isLoggedIn());
        assertEquals(ActivityMultiplayerLogin.class, tap(hub(), R.id.activity_multiplayer_landing_btnMyGames).getClass());
    }

    @Test
    public void newerVersionFromStartupShowsTheBanner() throws Exception {
        server.setClientVersion(App.getVersionCode(RuntimeEnvironment.getApplication()) + 1, "9.9");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The first ActivityMain starts the check but is already set up when the answer is stored,
        // so it keeps the banner hidden. The test waits until the check time has been recorded.
        TestServer.waitFor(() -> VersionStore.getLastCheckTime(RuntimeEnvironment.getApplication()) > 0);
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_layoutNewVersion).getVisibility());
        // A second instance reads the stored newer version and shows the banner.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_layoutNewVersion).getVisibility());
        // Asked again only after 12 hours.
        server.setClientVersion(App.getVersionCode(main) + 2, "10.0");
        // This third start falls inside the interval since the last check, so no new request
        // should reach the server, and the stored code stays at installed + 1, not + 2.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The pause and the trivial waitFor give any background check that was wrongly started
        // time to land before the assertion.
        Thread.sleep(500);
        TestServer.waitFor(() -> true);
        assertEquals(App.getVersionCode(main) + 1, VersionStore.getVersionCode(main));
    }
}
