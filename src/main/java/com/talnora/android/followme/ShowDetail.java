/*
 * Shows one stored show and toggles it between installed and not installed. The button label and
 * its action both follow ShellUtils.isShowInstalled, which is read again on every click and after
 * every uninstall. Installing hands over to LaunchScreen through a preference and a fresh task;
 * uninstalling runs through ShellUtils and redraws the button when it reports back.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import java.text.SimpleDateFormat;

/**
 * One show of the group (extra "abbreviation"): its name, dates, location and description, with
 * Install when it is not installed (chooses it and starts LaunchScreen, which syncs it) and
 * Uninstall when it is.
 */
public class ShowDetail extends TimedDualPaneActivity {
	private FMShow show;
	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_detail);
		show = ShellUtils.getShow(this, getIntent().getStringExtra("abbreviation"));
		actionBar.setTitle(show.name);

		// Dates print as abbreviated month, two-digit day and full year, with start and end joined
		// by a dash.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
		((TextView) findViewById(R.id.show_name)).setText(show.name);
		((TextView) findViewById(R.id.show_dates)).setText(sdf.format(show.startDate.getTime()) + " - " + sdf.format(show.endDate.getTime()));
		((TextView) findViewById(R.id.show_location)).setText(show.location);
		((TextView) findViewById(R.id.show_description)).setText(show.description);
		if (show.icon != null) {
			((ImageView) findViewById(R.id.show_icon)).setImageBitmap(BitmapFactory.decodeFile(show.icon));
		}
		button = (Button) findViewById(R.id.show_install);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ShellUtils.isShowInstalled(ShowDetail.this, show)) {
					uninstall();
				} else {
					install();
				}
			}
		});
		updateButton();
	}

	private void updateButton() {
		button.setText(ShellUtils.localizeString(this, ShellUtils.isShowInstalled(this, show) ? "Uninstall" : "Install"));
		button.setEnabled(true);
	}

	/** Chooses the show (a locked one must be logged into first) and lets LaunchScreen sync it. */
	private void install() {
		// Stored with underscores turned into hyphens, so abbreviation a_b is kept as a-b.
		ShellUtils.getShellSharedPreferences(this, "Prefs", MODE_PRIVATE).edit().putString("fm_abbreviation", show.abbreviation.replace("_", "-")).commit();
		if (show.locked) {
			ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).edit().putBoolean("locked", true).commit();
		}
		Intent i = new Intent(this, LaunchScreen.class);
		// Clearing the task leaves LaunchScreen as its only activity, so back cannot return to the
		// screens that were under it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

	private void uninstall() {
		// Disabled until the callback, so a second tap cannot start another uninstall.
		// updateButton then re-enables it and reads the installed state again, whether or not the
		// uninstall succeeded.
		button.setEnabled(false);
		ShellUtils.uninstallShowSync(this, show.abbreviation, new ShellUtils.UninstallShowCompleteListener() {
			public void onShowUninstalled(String abbreviation, boolean success) {
				updateButton();
			}
		});
	}
}
