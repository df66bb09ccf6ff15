/*
 * Shows one row per distinct people group plus an All Attendees button, and opens People either
 * for the tapped group or for everyone. Rows come from peopleGroups grouped by name, with a rowId
 * as each row's list id. onItemClick turns that id back into the group name and passes it as the
 * groupName extra that People reads.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

public class PeopleGroups extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The list id is a peopleGroups rowId, aliased as _id in the adapter's query, so this
		// looks up that row's group name.
		Cursor cursor = FMDatabase
            .getDatabase(this)
            .rawQuery(
            		"SELECT groupName FROM peopleGroups WHERE rowId = ?",
                    new String[] { Long.toString(id) });
        cursor.moveToFirst();

		Intent groupIntent = new Intent(this, People.class);
		groupIntent.putExtra("groupName", cursor.getString(0));	
		cursor.close();
		startActivity(groupIntent);
	}
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("People Groups");
		setContentView(R.layout.people_groups);
		actionBar.setTitle(SyncEngine.localizeString(this, "People"));
		
		TextView btnAllPeople = (TextView) findViewById(R.id.btnAllPeople);
		btnAllPeople.setText(SyncEngine.localizeString(this, "All Attendees"));
		btnAllPeople.setOnClickListener(this);

		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Group%%"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

		getListView().setOnItemClickListener(this);		

		// GROUP BY groupName gives one row per group; its rowId is that of one member row, and
		// every member row carries the same groupName.
		Cursor cur = FMDatabase.getDatabase(this).rawQuery("SELECT rowId as _id, groupName FROM peopleGroups GROUP BY groupName", null);
        setListAdapter(new FormattedListCursorAdapter(this,R.layout.generic_list_row,cur, new String[] {"groupName"},new int[] {R.id.list_complex_title}));
	}


	@Override
	public void onClick(View v) {
		// Opens People without a groupName extra, so the list is not limited to a group.
		if (v.getId() == R.id.btnAllPeople) {
			Intent intent = new Intent(this, People.class);
            startActivity(intent);
		}				
	}
}
