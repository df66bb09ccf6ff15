package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Links this device to an exhibitor's staff account. The show server checks the login and answers
 * the staff id, stored as Prefs "linkedStaffId" (which makes this an exhibitor device), and whether
 * the account may scan leads, stored as Prefs "leadsEnabled" (read by Leads).
 */
public class ExhibitorLogin extends TimedDualPaneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Login");
		setContentView(R.layout.login_form);
		actionBar.setTitle(SyncEngine.localizeString(this, "Link Exhibitor Account"));
		((TextView) findViewById(R.id.login_help)).setText(SyncEngine.localizeString(this, "exhibitorLoginExplanation", "Log in with your exhibitor staff account to set your availability and scan leads."));
		((EditText) findViewById(R.id.login_username)).setHint(SyncEngine.localizeString(this, "Email Address"));
		((EditText) findViewById(R.id.login_password)).setHint(SyncEngine.localizeString(this, "Password"));
		((Button) findViewById(R.id.login_button)).setText(SyncEngine.localizeString(this, "Login"));
	}

	public void submit(View button) {
		final String url = "https://" + SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/android/exhibitorLogin"
				+ "?username=" + Uri.encode(((EditText) findViewById(R.id.login_username)).getText().toString())
				+ "&password=" + Uri.encode(((EditText) findViewById(R.id.login_password)).getText().toString());

		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return requestJSON(url, "GET");
			}

			@Override
			protected void onPostExecute(JSONObject answer) {
				if (answer != null && !answer.optBoolean("error", true)) {
					ShellUtils.getSharedPreferences(ExhibitorLogin.this, "Prefs", MODE_PRIVATE).edit()
							.putString("linkedStaffId", answer.optString("staffId"))
							.putBoolean("leadsEnabled", answer.optBoolean("leads"))
							.commit();
					// Settings builds its rows once, so it is started afresh to offer the exhibitor rows.
					Intent i = new Intent(ExhibitorLogin.this, Settings.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				} else {
					new AlertDialog.Builder(ExhibitorLogin.this)
							.setTitle(SyncEngine.localizeString(ExhibitorLogin.this, "Error"))
							.setMessage(SyncEngine.localizeString(ExhibitorLogin.this, "invalidExhibitorLoginMessage", "The username and password do not match an exhibitor account."))
							.setNegativeButton(SyncEngine.localizeString(ExhibitorLogin.this, "OK"), null)
							.show();
				}
			}
		}.execute();
	}

	/** The JSON answer of url, asked with method (GET or POST, no body); null when there is none. */
	static JSONObject requestJSON(String url, String method) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(30000);
			c.setReadTimeout(60000);
			c.setRequestMethod(method);
			StringBuilder b = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				b.append(line).append('\n');
			}
			reader.close();
			return new JSONObject(b.toString());
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			return null;
		}
	}
}
