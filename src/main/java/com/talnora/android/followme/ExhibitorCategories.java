package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;

/**
 * All exhibitors, then the top categories (no parent) holding exhibitors; a category opens
 * Exhibitors for it, with its sub-categories.
 */
public class ExhibitorCategories extends ExhibitorLauncher {

	@Override
	protected void addRows() {
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, name FROM categories "
				+ "WHERE ifnull(parentId, 0) = 0 AND exhibitorCount > 0 ORDER BY upper(name)", null);
		while (c.moveToNext()) {
			addRow(c.getString(1), new Intent(this, Exhibitors.class).putExtra("categoryId", c.getLong(0)));
		}
		c.close();
	}
}
