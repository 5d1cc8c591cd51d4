/*
 * Signs up a new multiplayer user: the form collects a user name, password, email, country and an
 * over-13 confirmation, and SignupTask sends them to the server in the background. SignupState
 * holds the country list, the running task and the busy flag. It is handed across configuration
 * changes through onRetainNonConfigurationInstance, and each new activity instance attaches itself
 * so that results reach the live screen. On success the returned user and token are saved in
 * Session and the screen finishes, and finishing also asks FcmManager to register its token.
 */
package com.obsabex.landrule;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.User;

import adapters.TextOptionAdapter;
import app.map.AppUtils;
import app.map.ErrorToast;
import app.map.Logger;
import app.core.FcmManager;
import app.multiplayer.CountryList;
import account.Session;
import app.api2.FlagUrlBuilder;
import app.api2.RequestSigner;
import json.JsonObject;

public class ActivityMultiplayerSignup extends ActivityBase {

	private Spinner countrySpinner;
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText emailInput;
	private TextView extraDirectionView;
	private CheckBox over13Checkbox;
	private TextView tosView;
	private TextView privacyView;
	private Button signupButton;

	private ProgressDialog progressDialog;
	private SignupState signupState;

	@Override
	public void finish() {
		super.finish();
		FcmManager.getInstance().registerToken();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiplayer_signup);


		// Returns whatever the previous instance gave from onRetainNonConfigurationInstance, or
		// null on a first start, so the country list and any running task survive a rotation.
		Object retained = getLastNonConfigurationInstance();
		if (retained == null || !(retained instanceof SignupState)) {
			// Nothing retained, start with a fresh state.
			retained = new SignupState(this);
		}

		signupState = (SignupState) retained;
		// Points a running task at this instance; with no task this does nothing.
		signupState.attachActivity(this);

		initViews();
	}

	private void initViews() {

		setTitle(getString(R.string.activity_signup_title));

		extraDirectionView = (TextView) findViewById(R.id.activity_signup_tvExtraDirection);
		usernameInput = (EditText) findViewById(R.id.activity_signup_etUsername);
		passwordInput = (EditText) findViewById(R.id.activity_signup_etPassword);
		emailInput = (EditText) findViewById(R.id.activity_signup_etEmail);
		countrySpinner = (Spinner) findViewById(R.id.activity_signup_spinnerCountry);
		over13Checkbox = (CheckBox) findViewById(R.id.activity_signup_checkbox13);
		signupButton = (Button) findViewById(R.id.activity_signup_btnSignup);
		tosView = (TextView) findViewById(R.id.activity_signup_tvTos);
		privacyView = (TextView) findViewById(R.id.activity_signup_tvPrivacyPolicy);

		// The list comes from SignupState, whose index 0 is the placeholder entry it inserted.
		TextOptionAdapter spinnerAdapter = new TextOptionAdapter(this, signupState.getCountries().getCountries());
		countrySpinner.setAdapter(spinnerAdapter);

		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enables signup only when the user name, password and email are all non-empty.
				// The same watcher is attached to all three fields, so a change in any one
				// rechecks them all.
				signupButton.setEnabled(
						!TextUtils.isEmpty(usernameInput.getText()) &&
								!TextUtils.isEmpty(passwordInput.getText()) &&
								!TextUtils.isEmpty(emailInput.getText())
				);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		};

		TextView emailLabel = (TextView) findViewById(R.id.activity_signup_tvEmail);
		TextView passwordLabel = (TextView) findViewById(R.id.activity_signup_tvPassword);

		extraDirectionView.setVisibility(View.GONE);
		emailLabel.setVisibility(View.VISIBLE);
		emailInput.setVisibility(View.VISIBLE);
		passwordLabel.setVisibility(View.VISIBLE);
		passwordInput.setVisibility(View.VISIBLE);

		passwordInput.addTextChangedListener(textWatcher);
		emailInput.addTextChangedListener(textWatcher);
		usernameInput.addTextChangedListener(textWatcher);

		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Checked on press rather than in the watcher, so the user gets a toast explaining
				// why nothing happened.
				if(!over13Checkbox.isChecked()){
					Toast.makeText(ActivityMultiplayerSignup.this, getString(R.string.must_be_over_13), Toast.LENGTH_LONG).show();
					return;
				}

				CountryList.Country selectedCountry = (CountryList.Country) countrySpinner.getSelectedItem();

				// Position 0 is the placeholder and is sent as "---"; any other position sends the
				// country's name. The promo code from this form is always null.
				signupState.startSignup(ActivityMultiplayerSignup.this, usernameInput.getText().toString(), passwordInput.getText().toString(), emailInput.getText().toString(), (countrySpinner.getSelectedItemPosition() == 0 ? "---" : selectedCountry.getName()), null);

			}
		});

		tosView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.openBrowser(ActivityMultiplayerSignup.this, "https://www.game-site.example/tos/");
			}
		});

		privacyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openBrowser(ActivityMultiplayerSignup.this, "https://www.game-site.example/privacy/");
			}
		});

		// After a rotation while the request is running, the progress dialog is shown again for
		// the new instance.
		if (signupState.isSigningUp()) {
			showProgress();
		}

	}

	private void dismissProgress() {
		// Does nothing when there is no dialog. The field is cleared so that showProgress builds a
		// fresh dialog next time.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * Called on the UI thread by SignupTask after success, failure or cancellation. A null user
	 * means failure, and error carries the reason.
	 */
	private void onSignupResult(User user, String userToken, String promoCode, Exception error) {
		dismissProgress();
		signupState.setSigningUp(false);
		if (null != user) {
			try {
				Session.getInstance().saveLogin(ActivityMultiplayerSignup.this, user, userToken);
			} catch (Exception ex) {
				Logger.error("ActivitySignup", "Error persisting signup info.", ex);
				// If saving the login fails, the screen stays open and nothing is tracked or shown
				// beyond the log entry.
				return;
			}
			trackEvent("game-multiplayer", "signup", "signup-country=" + user.getCountry(), 0);
			finish();

		} else {
			ErrorToast.showError(ActivityMultiplayerSignup.this, error);
		}
	}

	private void onSignupStarted() {
		showProgress();
	}

	private void showProgress() {
		// Reuses an existing dialog, so repeated calls show only one.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.activity_signup_sign_up));
			progressDialog.setIndeterminate(true);
			// Cancelling only closes the dialog; no cancel listener is set, so the request keeps
			// running.
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only a real finish cancels the request; a pause for a rotation keeps the task running
		// for the next instance.
		if (isFinishing()) {
			signupState.cancelSignup();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the old instance so the task does not call back into a destroyed activity.
		// The new instance attaches itself again in onCreate.
		signupState.attachActivity(null);
		return signupState;
	}

	/**
	 * Lives across activity instances. The activity is held only by the task and swapped through
	 * attachActivity, so the state itself keeps no reference to a destroyed screen.
	 */
	private static class SignupState {
		private CountryList countries;
		private boolean signingUp = false;
		private ActivityMultiplayerSignup.SignupTask task;

		public void cancelSignup() {
			// Detaches the activity before cancelling, so onCancelled finds no activity and
			// reports nothing.
			if (task != null && signingUp) {
				task.attachActivity(null);
				task.cancel(true);
			}
		}

		public CountryList getCountries() {
			return countries;
		}

		public boolean isSigningUp() {
			return signingUp;
		}

		public void attachActivity(ActivityMultiplayerSignup activity) {
			if (task != null) {
				task.attachActivity(activity);
			}
		}

		public void setSigningUp(boolean signingUp) {
			this.signingUp = signingUp;
		}

		public void startSignup(ActivityMultiplayerSignup activity, String username, String password, String email, String country, String promo) {
			// Set before execute, because execute runs onPreExecute at once and that shows the
			// progress dialog.
			signingUp = true;
			task = new ActivityMultiplayerSignup.SignupTask(activity, username, password, email, country, promo);
			task.execute();
		}

		public SignupState(Context context) {
			countries = new CountryList();

			try {
				countries.load(context);
				// The placeholder goes in at index 0 only after a successful load. If loading
				// throws, the error is logged and the list stays as load left it.
				countries.getCountries().add(0, new CountryList.Country(context.getString(R.string.activity_signup_country_not_sure), ""));
			} catch (Exception ex) {
				Logger.error("ActivitySignup", "Error loading countries document.", ex);
			}
		}
	}

	/**
	 * Runs one signup request off the UI thread. token and error are written in doInBackground and
	 * read in the UI-thread callbacks, which AsyncTask orders after it.
	 */
	private static class SignupTask extends AsyncTask<Void, Void, User> {
		private ActivityMultiplayerSignup activity;
		private String username;
		private String password;
		private String email;
		private String country;
		private String promoCode;
		private String token;

		private Exception error;

		public SignupTask(ActivityMultiplayerSignup activity, String username, String password, String email, String country, String promoCode) {
			this.activity = activity;
			this.username = username;
			this.password = password;
			this.email = email;
			this.country = country;
			this.promoCode = promoCode;
		}

		public void attachActivity(ActivityMultiplayerSignup activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// activity must be set at this point; startSignup always passes the current activity.
			activity.onSignupStarted();
		}

		@Override
		protected User doInBackground(Void... dunno) {
			return doSignup(dunno);
		}

		protected User doSignup(Void... dunno) {
			try {
				RequestSigner signer = new RequestSigner(App.userAgent, App.versionName);
				String json = FlagUrlBuilder.signup(signer, username, password, email, country, promoCode);
				JsonObject result = new JsonObject(json);
				// 0 means success. Any other code is logged with the server's message and rethrown
				// as a LandruleException carrying that message, which reaches the error toast.
				int status = result.getInt("code");
				if (status != 0) {
					Logger.warn("ActivitySignup", "Error signing up: " + status + ": " + result.getString("message"));
					throw new LandruleException(result.getString("message"));
				}

				token = result.getString("token");
				User user = new User(result.getJsonObject("user"));
				return user;
			} catch (Exception ex) {
				Logger.error("ActivitySignup", "Error signing up.", ex);
				error = ex;
				return null;
			}
		}

		@Override
		protected void onCancelled() {
			// Android calls this instead of onPostExecute after a cancel; if an activity is still
			// attached, it reports a failure.
			if (activity != null) {
				activity.onSignupResult(null, null, null, error);
			}
		}

		@Override
		protected void onPostExecute(User user) {
			onSignupComplete(user);
		}

		protected void onSignupComplete(User user) {
			if (activity != null) {
				activity.onSignupResult(user, token, promoCode, error);
			}
		}
	}
}
