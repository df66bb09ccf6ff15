package com.talnora.android.followme;

import android.database.Cursor;

/**
 * The person an attendee: link names (extra "attendeeId", the serverId of a people row), shown as
 * PersonDetail shows it.
 */
public class MeetingAttendeeDetail extends PersonDetail {

	@Override
	protected Cursor getPerson() {
		return FMDatabase.getDatabase(this).rawQuery("SELECT serverId, name, photoUrl, title, company, bio FROM people WHERE serverId = ?",
				new String[] {getIntent().getStringExtra("attendeeId")});
	}
}
