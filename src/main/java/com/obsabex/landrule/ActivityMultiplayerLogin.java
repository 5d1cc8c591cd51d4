/*
 * Login screen that accepts either email and password or a Facebook access token, runs the request
 * on an AsyncTask and, on success, stores the user and token in Session and closes itself.
 * LoginTaskHolder owns the running tasks and their in-progress flags. It survives configuration
 * changes through onRetainNonConfigurationInstance and getLastNonConfigurationInstance, and
 * attachActivity points its tasks at whichever activity instance is current. Tasks report back
 * through onEmailLoginResult or onFacebookLoginResult, which dismiss the progress dialog and clear
 * the matching flag. Callers pass a hint text through EXTRA_BLURB.
 */
package com.obsabex.landrule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.User;

import app.api2.FlagUrlBuilder;
import app.api2.RequestSigner;
import json.JsonObject;
import app.core.FcmManager;
import account.Session;
import app.map.AppUtils;
import app.map.ErrorToast;
import app.map.Logger;

public class ActivityMultiplayerLogin extends ActivityBase {
    private static final String TAG = ActivityMultiplayerLogin.class.getSimpleName();

    /**
     * Resolves to the package, the class's simple name and ".INTENT_EXTRA_BLURB".
     * ActivityMultiplayerLanding uses this constant, so renaming the class changes the key on both
     * sides together.
     */
    public static final String EXTRA_BLURB = "com.obsabex.landrule." + ActivityMultiplayerLogin.class.getSimpleName() + ".INTENT_EXTRA_BLURB";

    private Button loginButton;
    private EditText emailField;
    private EditText passwordField;

    /**
     * Replaced by the retained instance after a configuration change, so the in-progress flags and
     * running tasks outlive a single activity instance.
     */
    private LoginTaskHolder loginSession;

    /**
     * Null whenever no dialog is owned. dismissProgress resets it so the next showProgressDialog
     * builds a fresh dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Created in onCreate before initViews, which registers the Facebook button callback on it.
     * onActivityResult forwards every result other than request code 500 to it.
     */
    private CallbackManager callbackManager;

    private void initViews() {
        setTitle(getString(R.string.activity_log_in_title));
        emailField = (EditText) findViewById(R.id.activity_login_etEmail);
        passwordField = (EditText) findViewById(R.id.activity_login_etPassword);
        loginButton = (Button) findViewById(R.id.activity_login_btnLogIn);
        TextView createAccountButton = (TextView) findViewById(R.id.activity_login_btnCreateAccount);
        TextView blurbTextView = ((TextView) findViewById(R.id.activity_login_tvBlurb));
        LoginButton facebookLoginButton = (LoginButton) findViewById(R.id.activity_login_btnFacebookConnect);
        TextView forgotPasswordButton = (TextView) findViewById(R.id.activity_login_btnForgotPassword);

        // Without a blurb extra the generic hint is shown. For example, the landing screen's host
        // button passes the host-specific text instead.
        if (getIntent().hasExtra(EXTRA_BLURB)) {
            blurbTextView.setText(getIntent().getStringExtra(EXTRA_BLURB));
        } else {
            blurbTextView.setText(getString(R.string.activity_log_in_hint_generic));
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // TextUtils.isEmpty rejects only null or zero-length text, so a password made of
                // spaces still reaches the server. An empty field shows a toast and starts no
                // task.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    Toast.makeText(v.getContext(), getString(R.string.activity_log_in_empty_username_password), Toast.LENGTH_SHORT).show();
                } else {
                    loginSession.startEmailLogin(ActivityMultiplayerLogin.this, email, password);
                }
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityMultiplayerLogin.this, ActivityMultiplayerSignup.class);
                // Request code 500 is checked in onActivityResult: when the signup screen returns
                // and Session is logged in, this screen closes too.
                startActivityForResult(i, 500);
            }
        });

        // Cancel and error from the Facebook button do nothing. Only a successful result hands its
        // access token string to the holder.
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }

            public void handleLogin(LoginResult loginResult) {
                loginSession.startFacebookLogin(ActivityMultiplayerLogin.this, loginResult.getAccessToken().getToken());
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLogin(loginResult);
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openBrowser(ActivityMultiplayerLogin.this, "https://site.strategy-game.example/passwordreset/");
            }
        });

        // After a configuration change the old dialog is gone with the old window, so a task that
        // is still flagged as running gets a new dialog here.
        if (loginSession.isEmailInProgress() || loginSession.isFacebookInProgress()) {
            showProgressDialog();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Runs on the UI thread from the email task. If saveLogin throws, the method returns after
     * logging: the activity stays open, no error is shown and no login event is tracked. The
     * requiredTurn parameter receives the task's extraValue, which the holder always passes as
     * null.
     */
    private void onEmailLoginResult(User user, String token, String requiredTurn, Exception error) {
        dismissProgress();
        loginSession.setEmailInProgress(false);
        if (user != null) {
            try {
                Session.getInstance().saveLogin(this, user, token);
            } catch (Exception e) {
                Logger.error(TAG,"Error persisting login info.", e);
                return;
            }
            trackEvent("game-multiplayer", "login", "", 0);
            finish();
        } else {
            ErrorToast.showError(this, error);
        }
    }

    /**
     * Three outcomes. A user saves the login and finishes. A requires-signup answer only shows a
     * toast, because account creation through Facebook is not offered here. Anything else shows
     * the stored error.
     */
    private void onFacebookLoginResult(User user, String token, String requiredTurn, String facebookToken, boolean requiresSignup, Exception error) {
        dismissProgress();
        loginSession.setFacebookInProgress(false);
        if (user != null) {
            try {
                Session.getInstance().saveLogin(this, user, token);
            } catch (Exception e) {
                Logger.error(TAG,"Error persisting login info.", e);
                return;
            }
            trackEvent("game-multiplayer", "login", "", 0);
            finish();
        } else if (requiresSignup) {
            Toast.makeText(this, "Account creation using Facebook is not supported", Toast.LENGTH_LONG).show();
        } else {
            ErrorToast.showError(this, error);
        }
    }

    private void showEmailProgress() {

        showProgressDialog();
    }

    private void showFacebookProgress() {
        showProgressDialog();
    }

    /**
     * Reuses an existing dialog instead of stacking a second one. If the user cancels it, it is
     * hidden, but the task keeps running and the field stays set.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.activity_log_in_logging_in));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every call to finish, so both a successful login and the return from signup
        // call FcmManager.registerToken.
        FcmManager.getInstance().registerToken();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 500 is the signup request. Any other code is assumed to belong to the Facebook
        // login flow.
        if (requestCode == 500) {
            if (Session.getInstance().isLoggedIn()) {
                finish();
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before setContentView so the SDK is ready when the layout's Facebook
        // LoginButton is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_multiplayer_login);
        // Reuse running login tasks across configuration changes.
        Object retainedSession = getLastNonConfigurationInstance();
        // The retained holder is reused, and its tasks, which onRetainNonConfigurationInstance
        // detached, are attached to this instance again so their results arrive here.
        if (retainedSession != null && retainedSession instanceof LoginTaskHolder) {
            loginSession = (LoginTaskHolder) retainedSession;
        } else {
            loginSession = new LoginTaskHolder(getString(R.string.userfappid));
        }
        // For a fresh holder this does nothing, because no task exists yet. For a retained holder
        // it redirects the running tasks' callbacks to this instance.
        loginSession.attachActivity(this);
        callbackManager = CallbackManager.Factory.create();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A rotation pauses without finishing, so tasks are cancelled only when the activity is
        // really going away.
        if (isFinishing()) {
            loginSession.cancelTasks();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaching keeps the retained holder from referencing the dying instance. A task that
        // completes before onCreate reattaches finds a null activity and delivers nothing.
        loginSession.attachActivity(null);
        return loginSession;
    }

    /**
     * Static, so it holds no implicit reference to the activity. The activity field is its only
     * link, and setActivity swaps it between instances.
     */
    private static class EmailLoginTask extends AsyncTask<Void, Void, User> {
        private ActivityMultiplayerLogin activity;
        private String username;
        private String password;
        private String extraValue;
        private Exception error;
        private String token;

        public EmailLoginTask(ActivityMultiplayerLogin activity, String username, String password, String extraValue) {
            this.activity = activity;
            this.username = username;
            this.password = password;
            this.extraValue = extraValue;
        }

        /**
         * Runs on the worker thread. A response whose "code" is not 0 becomes a LandruleException
         * carrying the server's "message". That, like any network or parse failure, is caught,
         * kept in error, and yields null. For example, {"code":0,"token":...,"user":{...}} sets
         * token and returns the parsed User.
         */
        protected User loginInBackground(Void... params) {
            try {
                RequestSigner signer = new RequestSigner(App.userAgent, App.versionName);
                String result = FlagUrlBuilder.login(signer, username, password, extraValue);
                JsonObject json = new JsonObject(result);
                int status = json.getInt("code");
                if (status != 0) {
                    Logger.warn(TAG,"Error logging in:" + status + ": " + json.getString("message"));
                    throw new LandruleException(json.getString("message"));
                }
                token = json.getString("token");
                User user = new User(json.getJsonObject("user"));
                return user;
            } catch (Exception e) {
                Logger.error(TAG, "Error logging in.", e);
                error = e;
                return null;
            }
        }

        /**
         * Shared by onPostExecute and onCancelled. With no attached activity the result is
         * dropped.
         */
        protected void onLoginComplete(User user) {
            if (activity != null) {
                activity.onEmailLoginResult(user, token, extraValue, error);
            }
        }

        /**
         * Runs on the UI thread before doInBackground. The activity is set here because the holder
         * passes the current activity when it creates the task.
         */
        protected void onPreExecute() {
            activity.showEmailProgress();
        }

        @Override
        protected User doInBackground(Void... params) {
            return loginInBackground();
        }

        /**
         * AsyncTask calls this instead of onPostExecute once the task is cancelled. Reporting a
         * null user routes the flow to the error branch if an activity is still attached.
         */
        @Override
        protected void onCancelled() {
            onLoginComplete(null);
        }

        @Override
        protected void onPostExecute(User user) {
            onLoginComplete(user);
        }

        public void setActivity(ActivityMultiplayerLogin activity) {
            this.activity = activity;
        }
    }


    private static class FacebookLoginTask extends AsyncTask<Void, Void, User> {
        private ActivityMultiplayerLogin activity;
        private String facebookToken;
        private String extraValue;
        private Exception error;
        private String token;
        private boolean requiresSignup;

        public FacebookLoginTask(ActivityMultiplayerLogin activity, String facebookToken, String extraValue) {
            this.activity = activity;
            this.facebookToken = facebookToken;
            this.extraValue = extraValue;
            requiresSignup = false;
        }

        /**
         * Same status check as the email task. A successful response with "requires-signup" true
         * sets the flag and returns null without a token, so onFacebookLoginResult takes its
         * signup branch.
         */
        protected User loginInBackground(Void... params) {
            try {
                RequestSigner signer = new RequestSigner(App.userAgent, App.versionName);
                String result = FlagUrlBuilder.loginWithFacebook(signer, facebookToken, extraValue);
                JsonObject json = new JsonObject(result);
                int status = json.getInt("code");
                if (status != 0) {
                    Logger.warn(TAG,"Error logging in:" + status + ": " + json.getString("message"));
                    throw new LandruleException(json.getString("message"));
                }
                if (!json.optBoolean("requires-signup", false)) {
                    token = json.getString("token");
                    User user = new User(json.getJsonObject("user"));
                    return user;
                } else {
                    requiresSignup = true;
                    return null;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error logging in.", e);
                error = e;
                return null;
            }
        }

        protected void onLoginComplete(User user) {
            if (activity != null) {
                activity.onFacebookLoginResult(user, token, extraValue, facebookToken, requiresSignup, error);
            }
        }

        protected void onPreExecute() {
            activity.showFacebookProgress();
        }

        @Override
        protected User doInBackground(Void... params) {
            return loginInBackground();
        }

        /**
         * Reports directly with requiresSignup false and null tokens, so a cancelled task always
         * lands in the error branch.
         */
        @Override
        protected void onCancelled() {
            if (activity != null) {
                activity.onFacebookLoginResult(null, null, extraValue, null, false, error);
            }
        }

        @Override
        protected void onPostExecute(User user) {
            onLoginComplete(user);
        }

        public void setActivity(ActivityMultiplayerLogin activity) {
            this.activity = activity;
        }
    }

    /**
     * Keeps at most one task of each kind. Starting another replaces the reference, so only the
     * latest task is reattached or cancelled.
     */
    private static class LoginTaskHolder {
        private EmailLoginTask emailTask;
        private FacebookLoginTask facebookTask;

        private boolean emailInProgress = false;
        private boolean facebookInProgress = false;

        public LoginTaskHolder(String facebookAppId) {
        }

        /**
         * The flag is set before execute so that initViews on a recreated activity sees the login
         * as running. Only the result callbacks clear it.
         */
        public void startEmailLogin(ActivityMultiplayerLogin activity, String username, String password) {
            emailInProgress = true;
            emailTask = new EmailLoginTask(activity, username, password, null);
            emailTask.execute();
        }

        public void startFacebookLogin(ActivityMultiplayerLogin activity, String facebookToken) {
            facebookInProgress = true;
            facebookTask = new FacebookLoginTask(activity, facebookToken, null);
            facebookTask.execute();
        }

        public void attachActivity(ActivityMultiplayerLogin activity) {
            if (emailTask != null) {
                emailTask.setActivity(activity);
            }
            if (facebookTask != null) {
                facebookTask.setActivity(activity);
            }
        }

        /**
         * Only tasks still flagged as in progress are cancelled, and each is detached first so its
         * onCancelled reaches no activity.
         */
        public void cancelTasks() {
            if (emailTask != null && emailInProgress) {
                emailTask.setActivity(null);
                emailTask.cancel(true);
            }
            if (facebookTask != null && facebookInProgress) {
                facebookTask.setActivity(null);
                facebookTask.cancel(true);
            }
        }

        public boolean isEmailInProgress() {
            return emailInProgress;
        }

        public boolean isFacebookInProgress() {
            return facebookInProgress;
        }

        public void setEmailInProgress(boolean emailInProgress) {
            this.emailInProgress = emailInProgress;
        }

        public void setFacebookInProgress(boolean facebookInProgress) {
            this.facebookInProgress = facebookInProgress;
        }
    }
}
