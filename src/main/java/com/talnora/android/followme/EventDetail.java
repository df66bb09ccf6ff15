package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.LinearLayout;


/**
 * One event (extra "id", the rowid of its schedules row): title, location and description, a
 * Notes button and a button per handout of its session. Rebuilt on every resume, so handout
 * button texts follow notes taken in the PDF viewer.
 */
public class EventDetail extends TimedDualPaneActivity {
	private LinearLayout body;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Event Detail");
		body = ExhibitorDetail.setupBody(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		body.removeAllViews();
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId, title, location, description, sessionId FROM schedules WHERE rowid = ?",
				new String[] {Long.toString(getIntent().getLongExtra("id", 0))});
		if (c.moveToFirst()) {
			String serverId = c.getString(0);
			String title = c.getString(1);
			setTimedId(serverId);
			actionBar.setTitle(title);
			ExhibitorDetail.addText(body, title, 22);
			ExhibitorDetail.addText(body, c.getString(2), 16);
			ExhibitorDetail.addText(body, c.getString(3), 16);

			Bundle extras = new Bundle();
			extras.putString("linkedName", title);
			ExhibitorDetail.addNotesButton(this, body, "event", serverId, extras);
			if (!c.isNull(4)) {
				ExhibitorDetail.addHandouts(this, body, "SELECT serverId, name FROM sessionHandouts WHERE sessionId = ?", c.getString(4), PDFViewer.TYPE_SESSION);
			}
		}
		c.close();
	}
}
