package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;

/**
 * Renders the row of table screens named by the "name" extra through the theme's screen
 * template; its links are routed by FMTemplateTheme.
 */
public class ScreenRenderer extends FMTemplateTheme {

	protected String screenName() {
		return getIntent().getStringExtra("name");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "screen");
		String name = screenName();
		setTimedAction("Screen");
		setTimedId(name);
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT title, html FROM screens WHERE name = ?", new String[] {name});
		if (c.moveToFirst()) {
			String title = SyncEngine.localizeString(this, c.getString(0));
			actionBar.setTitle(title);
			tpl.assign("TITLE", title);
			tpl.assign("HTML", c.getString(1));
		}
		c.close();
		finishParsingTemplate();
	}
}
