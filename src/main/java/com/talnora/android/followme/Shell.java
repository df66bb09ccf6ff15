/*
 * Builds the show list through ShellUtils, which calls back here: refreshShell ends in
 * syncComplete and updateAdapter ends in adapterUpdateComplete, so both paths end by setting the
 * list adapter. Each rebuild passes the search field's text as the filter, so every edit rebuilds
 * the list. Once the first adapter is set, the group's update prompt is shown once for this
 * activity instance. Taps on show rows open the show through the app's own URL scheme.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import java.io.File;
import java.util.HashMap;

/**
 * The group's show list (LaunchScreen opens it when a slug is set and no show is chosen). The group
 * data is downloaded on the first start and when the extra "shellRefresh" is true; otherwise the
 * stored data is shown. A tap opens the show.
 */
public class Shell extends TimedDualPaneActivity implements ShellUtils.ShellRefreshDelegate, ShellUtils.UpdateAdapterDelegate,
		AdapterView.OnItemClickListener {
	/** Section header colours from the group's theme, set by ShellUtils. */
	static HashMap<String, String> listColors;

	private EditText searchText;
	/**
	 * Cleared when the first adapter is set, so later filtering and refreshes do not show the
	 * update prompt again.
	 */
	private boolean updatePromptDue = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchable_list);
		actionBar.setTitle(getString(R.string.app_name));
		getListView().setEmptyView(findViewById(android.R.id.empty));
		getListView().setOnItemClickListener(this);

		searchText = (EditText) findViewById(R.id.searchText);
		searchText.setHint(ShellUtils.localizeString(this, "Search"));
		searchText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s) {
				ShellUtils.updateAdapter(Shell.this, false, getFilterText(), Shell.this);
			}
		});

		// With no stored shell.json there is nothing to list, so the download runs with its
		// first-start flag set. A stored file is refreshed only when the extra asks for it;
		// otherwise it is listed as is.
		if (!new File(ShellUtils.getShellFilesDir(this), "shell.json").exists()) {
			ShellUtils.refreshShell(this, this, true, getFilterText());
		} else if (getIntent().getBooleanExtra("shellRefresh", false)) {
			ShellUtils.refreshShell(this, this, false, getFilterText());
		} else {
			ShellUtils.updateAdapter(this, false, getFilterText(), this);
		}
	}

	private String getFilterText() {
		return searchText.getText().toString();
	}

	public void syncComplete(boolean firstSync, boolean result, SimpleSectionAdapter<FMShow> adapter) {
		searchText.setHint(ShellUtils.localizeString(this, "Search"));
		// A failed or empty refresh falls back to the stored list while ShellUtils still has group
		// data. With none, the empty view says that a connection is needed.
		if (result && adapter != null) {
			adapterUpdateComplete(adapter);
		} else if (ShellUtils.getShellData(this) != null) {
			// Offline: the stored list
			ShellUtils.updateAdapter(this, false, getFilterText(), this);
		} else {
			((TextView) findViewById(android.R.id.empty)).setText(ShellUtils.localizeString(this, "internetRequiredTitle", "Internet is required to initialize this app"));
		}
	}

	public void adapterUpdateComplete(SimpleSectionAdapter<FMShow> adapter) {
		setListAdapter(adapter);
		if (updatePromptDue) {
			updatePromptDue = false;
			promptForUpdate();
		}
	}

	/** The update prompts of the group's current_android_version and required_android_version. */
	private void promptForUpdate() {
		boolean required = ShellUtils.isUpdateRequired(this);
		if (!required && !ShellUtils.isUpdateAvailable(this)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A required update gets no Not Now button, and with setCancelable(false) back cannot
		// dismiss it. An available update can be put off.
		if (required) {
			builder.setTitle(ShellUtils.localizeString(this, "updateRequiredTitle", "An update is required"));
			builder.setMessage(ShellUtils.localizeString(this, "updateRequiredMessage", "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
		} else {
			builder.setTitle(ShellUtils.localizeString(this, "updatedAvailableTitle", "An update is available"));
			builder.setMessage(ShellUtils.localizeString(this, "updateAvailableMessage", "An update to this application is available in the Market. Click Download to view the update inside of the Market"));
			builder.setNegativeButton(ShellUtils.localizeString(this, "Not Now"), null);
		}
		builder.setPositiveButton(ShellUtils.localizeString(this, "Download"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + getPackageName())));
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Header rows return their title strings, so only show rows act. The URI is the app's
		// scheme followed by the show abbreviation, for ShellUtils.launchUri to route.
		if (item instanceof FMShow) {
			ShellUtils.launchUri(this, Uri.parse(SyncEngine.urlscheme(this) + "://" + ((FMShow) item).abbreviation));
		}
	}
}
