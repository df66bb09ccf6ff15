package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talnora.android.followme.idio2014.R;

/**
 * The user's name (FM_Profile prefs FM_First_Name and FM_Last_Name), used in invitations and sent
 * to the show server with the user's data. Save marks the profile edited and sends it at once.
 */
public class MyProfile extends TimedDualPaneActivity {
	private EditText firstName, lastName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("My Profile");
		setContentView(R.layout.my_profile);
		actionBar.setTitle(SyncEngine.localizeString(this, "MyProfile"));

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE);
		firstName = (EditText) findViewById(R.id.first_name);
		firstName.setHint(SyncEngine.localizeString(this, "First Name"));
		firstName.setText(prefs.getString("FM_First_Name", ""));
		lastName = (EditText) findViewById(R.id.last_name);
		lastName.setHint(SyncEngine.localizeString(this, "Last Name"));
		lastName.setText(prefs.getString("FM_Last_Name", ""));
		((Button) findViewById(R.id.save_button)).setText(SyncEngine.localizeString(this, "Save"));
	}

	public void save(View button) {
		ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE).edit()
				.putString("FM_First_Name", firstName.getText().toString())
				.putString("FM_Last_Name", lastName.getText().toString())
				.putBoolean("FM_Profile_Edited", true)
				.commit();
		SyncEngine.backgroundUpdateUserInformation(this, null);
		finish();
	}
}
