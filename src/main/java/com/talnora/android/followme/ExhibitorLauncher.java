/*
 * Builds parallel lists of labels and intents in onCreate: a fixed "All" row, then whatever
 * addRows adds, which ExhibitorCategories replaces with its category rows. addRow grows both lists
 * together, and a tap starts the intent at the tapped position.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnora.android.followme.idio2014.R;

import java.util.ArrayList;

/**
 * Where exhibitors are browsed from when they have categories and stand in more than one place:
 * all exhibitors, the categories, then each place holding exhibitors (its exhibitors only).
 */
public class ExhibitorLauncher extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	/**
	 * addRow appends to both lists, so intents.get(i) belongs to row i of names.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<Intent> intents = new ArrayList<Intent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the runtime class name, so each subclass is timed under its own name.
		setTimedAction(getClass().getSimpleName());
		actionBar.setTitle(SyncEngine.localizeString(this, "Exhibitors"));
		addRow(SyncEngine.localizeString(this, "All %%Exhibitors%%"), new Intent(this, Exhibitors.class));
		// Must run before the adapter is made, because the adapter is given the names list as it
		// stands here.
		addRows();
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		setContentView(list);
		setListAdapter(new FormattedListArrayAdapter(this, R.layout.generic_list_row, R.id.list_complex_title, names));
		list.setOnItemClickListener(this);
	}

	/** The rows after "All Exhibitors". */
	protected void addRows() {
		addRow(SyncEngine.localizeString(this, "Categories"), new Intent(this, ExhibitorCategories.class));
		// Joining through booths to boothExhibitors keeps only places with at least one exhibitor
		// booth. DISTINCT folds a place with several such booths into one row.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT places.rowid, places.name FROM places "
				+ "INNER JOIN booths ON booths.placeId = places.rowid INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid "
				+ "ORDER BY upper(places.name)", null);
		while (c.moveToNext()) {
			addRow(c.getString(1), new Intent(this, Exhibitors.class).putExtra("locationId", c.getLong(0)));
		}
		c.close();
	}

	protected void addRow(String name, Intent intent) {
		names.add(name);
		intents.add(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position matches the index in both lists because rows are only appended, never removed
		// or reordered.
		startActivity(intents.get(position));
	}
}
