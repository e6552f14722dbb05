package net.pelvera.geniosomobile.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;

import text.DelimitedTextUtils;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import app.util.ActivityUtils;
import app.util.StringUtils;

import app.server.ServerSession;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends BaseCartActivity {
	private EditText hostField;
	private EditText usernameField;
	private EditText passwordField;
	private SharedPreferences preferences;
	private ProgressDialog progressDialog;
	private LoginTask loginTask;

	/**
	 * Saves the entered host, unless in demo mode or when saving credentials
	 * is not requested. A changed host clears the last selected company.
	 */
	private void storeHost() {
		if (ServerSession.getInstance().isDemo())
			return;
		if (!((CheckBox)findViewById(R.id.saveCredentials)).isChecked())
			return;
		// The host is written only when it differs from the stored one. The last company is
		// removed because it was chosen on the previous host.
		if (StringUtils.compareNullable(hostField.getText().toString(),
				preferences.getString("host", null)) != 0) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("host", hostField.getText().toString());
			editor.remove("last-azienda");
			editor.commit();
		}
	}

	/**
	 * Start the demo login on the demo host. If a login task is already running,
	 * the method takes no action.
	 */
	public void startDemoLogin() {
		// A non-null loginTask means a login is running, so a second click does nothing.
		if (loginTask != null)
			return;
		try {
			loginTask = new LoginTask(
					"demo.example", "demo", "DEMO_PASSWORD");
			loginTask.execute((Void) null);
		} catch (Exception e) {
			ActivityUtils.showException(this, e);
		}
	}

	/**
	 * Attempts to sign in with the account specified by the login form.
	 * If there are missing fields, the errors are presented and no actual
	 * login attempt is made.
	 */
	public void attemptLogin() {
		if (loginTask != null)
			return;
		// Reset errors.
		hostField.setError(null);
		usernameField.setError(null);
		passwordField.setError(null);
		// Store values at the time of the login attempt.
		String host = DelimitedTextUtils.safeTrim(hostField.getText().toString());
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		boolean cancel = false;
		View focusView = null;
		// Check for a host.
		if (TextUtils.isEmpty(host)) {
			hostField.setError(getString(R.string.error_field_required));
			focusView = hostField;
			cancel = true;
		}
		// Check for a password.
		if (TextUtils.isEmpty(password)) {
			passwordField.setError(getString(R.string.error_field_required));
			focusView = passwordField;
			cancel = true;
		}
		// Check for a username.
		if (TextUtils.isEmpty(username)) {
			usernameField.setError(getString(R.string.error_field_required));
			focusView = usernameField;
			cancel = true;
		}
		if (cancel) {
			// There was an error; don't attempt login and focus a form
			// field with an error.
			focusView.requestFocus();
		} else {
			try {
				loginTask = new LoginTask(host, username, password);
				// Errors raised inside the task are shown by onPostExecute, not caught here.
				loginTask.execute((Void) null);
			} catch (Exception e) {
				ActivityUtils.showException(this, e);
			}
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Show the Up button in the action bar.
		applyActionBarIcon();
		setContentView(R.layout.activity_login);
		hostField = (EditText) findViewById(R.id.host);
		usernameField = (EditText) findViewById(R.id.textUsername);
		passwordField = (EditText) findViewById(R.id.password);
		findViewById(R.id.buttonLogin).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});
		findViewById(R.id.buttonDemo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startDemoLogin();
					}
				});
		preferences = getSharedPreferences(
				"PelveraMobile", Context.MODE_PRIVATE);
		hostField.setText(DelimitedTextUtils.safeTrim(
				preferences.getString("host", null)));
	}

	@Override protected void onStop() {
		super.onStop();
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Shows the Up button in the action bar.
	 */
	@Override
	protected void applyActionBarIcon(){
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Represents an asynchronous login task used to authenticate the user.
	 */
	private class LoginTask extends AsyncTask<Void, String, Boolean> {
		private Exception loginError;
		private final String username;
		private final String password;
		private final String host;
		private final int port;
		private CountDownTimer dismissTimer;

		LoginTask(String host, String username, String password) {
			// The same string supplies the host and the port. 8000 is the fallback port.
			this.host = StringUtils.extractLabel(host);
			this.port = StringUtils.parseSuffixInt(host, 8000);
			this.username = username;
			this.password = password;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			publishProgress("Autenticazione in corso...");
			try {
				// Attempt authentication against the server.
				if (ServerSession.getInstance().login(
						host, port, username, password)) {
					// Demo sessions always use company "A". Otherwise the company saved for this
					// host is reopened, and with none saved login succeeds without a company.
					String companyCode;
					if (ServerSession.getInstance().isDemo())
						companyCode = "A";
					else
						companyCode = preferences.getString("last-azienda", null);
					if (!TextUtils.isEmpty(companyCode)) {
						publishProgress("Selezione azienda in corso...");
						ServerSession.getInstance().setCompany(
								ServerSession.getInstance()
										.loadCompany(companyCode));
					}
					return true;
				}
			} catch (Exception e) {
				loginError = e;
			}
			// A false return from login with no exception shows no error; focus just returns to
			// the password.
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (loginError != null)
				PelveraMobile.showError(LoginActivity.this, loginError);
			if (success) {
				// The host is stored only after a successful login, so a failing host is never
				// saved.
				storeHost();
				setResult(Activity.RESULT_OK);
				finish();
			} else
				passwordField.requestFocus();
			dismissTimer.cancel();
			progressDialog.dismiss();
			loginTask = null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			progressDialog.setMessage(values[0]);
		}

		@Override
		protected void onCancelled() {
			dismissTimer.cancel();
			progressDialog.dismiss();
			loginTask = null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setTitle(getTitle());
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog. STYLE_SPINNER);
			progressDialog.setCancelable(false);
			// The 1001 ms interval is longer than the 1000 ms run, so only onFinish fires and the
			// dialog appears after one second.
			dismissTimer = new CountDownTimer(1000, 1001) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() {
					progressDialog.show();
				}
			}.start();
		}
	}
}
