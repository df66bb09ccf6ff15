/*
 * Lists the name of each userAssets row in the user database, sorted by name, and opens the
 * matching url with a view intent when a row is tapped. The names given to the adapter and the
 * urls field are filled in the same loop, so a list position indexes both.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnora.android.followme.idio2014.R;

import java.util.ArrayList;

/**
 * The files the show keeps for the user's linked badge (rows of userAssets, brought by the sync);
 * a tap opens the file.
 */
public class Assets extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	/**
	 * Kept parallel to the adapter's names: index i holds the url of list row i.
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Assets");
		actionBar.setTitle(SyncEngine.localizeString(this, "My Assets"));

		ArrayList<String> names = new ArrayList<String>();
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT name, url FROM userAssets ORDER BY name", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
			urls.add(c.getString(1));
		}
		c.close();

		ListView list = new ListView(this);
		list.setAdapter(new FormattedListArrayAdapter(this, R.layout.generic_list_row, R.id.list_complex_title, names));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The adapter position indexes urls directly, which holds only while the list shows every
		// name in query order with no extra rows.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(position))));
	}
}
