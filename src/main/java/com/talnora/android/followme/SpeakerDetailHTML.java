package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * One speaker (extra "id", the rowid of its speakers row) rendered through the theme's screen
 * template: the name as {TITLE}; title, company and bio as {HTML}.
 */
public class SpeakerDetailHTML extends FMTemplateTheme {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "screen");
		setTimedAction("Speaker Detail");
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId, name, title, company, bio FROM speakers WHERE rowid = ?",
				new String[] {Long.toString(getIntent().getLongExtra("id", 0))});
		if (c.moveToFirst()) {
			setTimedId(c.getString(0));
			actionBar.setTitle(c.getString(1));
			tpl.assign("TITLE", html(c.getString(1)));
			tpl.assign("HTML", "<p>" + html(c.getString(2)) + "</p><p>" + html(c.getString(3)) + "</p><p>" + html(c.getString(4)) + "</p>");
		}
		c.close();
		finishParsingTemplate();
	}

	private static String html(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}
}
