/*
 * Login form that sends the typed credentials to the server's linkAccount request on a background
 * task. It reports the outcome to its caller through the activity result. onCreate only sets the
 * form's localized texts. submit builds the request, and onPostExecute then runs on the main
 * thread to store the login and close the screen.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import org.json.JSONObject;

/**
 * Links this device to the user's online account (the show server's linkAccount), so the next
 * sync brings the account's schedule, bookmarks and notes. The login is kept as Prefs
 * OnlineUsername / OnlinePassword. Result for Settings: RESULT_OK when linked, 1 when not.
 */
public class MultiDeviceSync extends TimedDualPaneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Multi Device Sync");
		setContentView(R.layout.login_form);
		actionBar.setTitle(SyncEngine.localizeString(this, "Multi Device Sync"));
		((TextView) findViewById(R.id.login_help)).setText(SyncEngine.localizeString(this, "multiDeviceSyncExplanation", "Link this device to your online account to share your schedule, bookmarks and notes with your other devices."));
		((EditText) findViewById(R.id.login_username)).setHint(SyncEngine.localizeString(this, "onlineProfileUsername", "Email Address"));
		((EditText) findViewById(R.id.login_password)).setHint(SyncEngine.localizeString(this, "onlineProfilePassword", "Password"));
		((Button) findViewById(R.id.login_button)).setText(SyncEngine.localizeString(this, "Link"));
	}

	public void submit(View button) {
		// The field values are read once, when submit runs. The task uses these copies, not the
		// live fields.
		final String username = ((EditText) findViewById(R.id.login_username)).getText().toString();
		final String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
		// Each query value goes through Uri.encode, so characters such as & or = in the password
		// can't split the query.
		final String url = "https://" + SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/android/linkAccount"
				+ "?device_id=" + Uri.encode(SyncEngine.getDeviceId(this))
				+ "&install_id=" + Uri.encode(SyncEngine.getInstallId(this))
				+ "&username=" + Uri.encode(username)
				+ "&password=" + Uri.encode(password);

		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				// Runs off the main thread. A null answer is treated as a failure below.
				return ExhibitorLogin.requestJSON(url, "GET");
			}

			@Override
			protected void onPostExecute(JSONObject answer) {
				// Only an explicit "error": false counts as linked. A missing error key defaults
				// to true and fails.
				if (answer != null && !answer.optBoolean("error", true)) {
					// The login is stored only on success, so a failed attempt leaves any earlier
					// stored login in place.
					ShellUtils.getSharedPreferences(MultiDeviceSync.this, "Prefs", MODE_PRIVATE).edit()
							.putString("OnlineUsername", username)
							.putString("OnlinePassword", password)
							.commit();
					setResult(RESULT_OK);
				} else {
					setResult(RESULT_FIRST_USER);
				}
				// The screen closes either way. The caller learns the outcome from the result
				// code.
				finish();
			}
		}.execute();
	}
}
