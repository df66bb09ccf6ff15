/*
 * Shows one toggle seeded from the stored Prefs flag. Each toggle sends the new state to the
 * server's availability endpoint on a background task. Back on the main thread it either stores
 * that state or turns the toggle back and shows a message. While the request runs, the toggle
 * already shows the new state.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.idio2014.R;

import org.json.JSONObject;

/**
 * Lets the linked exhibitor staff member (Prefs "linkedStaffId") tell the show server whether they
 * are available. The last answer the server took is kept as Prefs "staffAvailable".
 */
public class ExhibitorAvailability extends TimedDualPaneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Set Availability");
		setContentView(R.layout.exhibitor_availability);
		actionBar.setTitle(SyncEngine.localizeString(this, "Set Availability"));
		((TextView) findViewById(R.id.availabilityTextView)).setText(SyncEngine.localizeString(this, "Available"));
		ToggleButton button = (ToggleButton) findViewById(R.id.availabilityButton);
		button.setTextOff(SyncEngine.localizeString(this, "Off"));
		button.setTextOn(SyncEngine.localizeString(this, "On"));
		// False when nothing is stored, so a newly linked staff member starts as unavailable.
		button.setChecked(ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getBoolean("staffAvailable", false));
	}

	public void availabilityToggled(View view) {
		final ToggleButton button = (ToggleButton) view;
		// isChecked already holds the new state here, because a toggle flips before its click is
		// handled.
		final boolean available = button.isChecked();
		// The staff id is URI-encoded, and a missing Prefs value sends an empty staffId. available
		// is written as "true" or "false".
		final String url = "https://" + SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/android/availability"
				+ "?staffId=" + Uri.encode(ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("linkedStaffId", ""))
				+ "&available=" + available;

		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return ExhibitorLogin.requestJSON(url, "POST");
			}

			@Override
			protected void onPostExecute(JSONObject answer) {
				// optBoolean defaults to true, so an answer without an "error" key counts as a
				// failure, as does a null from requestJSON.
				if (answer != null && !answer.optBoolean("error", true)) {
					ShellUtils.getSharedPreferences(ExhibitorAvailability.this, "Prefs", MODE_PRIVATE).edit().putBoolean("staffAvailable", available).commit();
				} else {
					// Restores the state from before the tap; setChecked does not call the click
					// handler, so no new request is sent.
					button.setChecked(!available);
					Toast.makeText(ExhibitorAvailability.this, SyncEngine.localizeString(ExhibitorAvailability.this, "availabilityFailMessage", "Your availability could not be saved."), Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
