package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** The show's database (<abbreviation>_db.sqlite3), written by the sync and opened here once. */
public class FMDatabase {
	private static SQLiteDatabase db;
	private static String dbPath;

	private static File getDatabaseFile(Context ctx) {
		return ShellUtils.getDatabasePath(ctx, SyncEngine.abbreviation(ctx) + "_db.sqlite3");
	}

	/** The open show database, or null when its file doesn't exist. */
	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		File f = getDatabaseFile(ctx);
		if (db != null && db.isOpen() && f.getPath().equals(dbPath)) {
			return db;
		}
		resetDatabase();
		if (!f.exists()) {
			return null;
		}
		db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		dbPath = f.getPath();
		return db;
	}

	/** True when the show database file exists, opens and holds at least one table. */
	public static boolean isValidDatabase(Context ctx) {
		try {
			SQLiteDatabase d = getDatabase(ctx);
			if (d == null) {
				return false;
			}
			Cursor c = d.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' LIMIT 1", null);
			boolean valid = c.moveToFirst();
			c.close();
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** True when the query returns at least one row. */
	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		boolean hasResults = c.moveToFirst();
		c.close();
		return hasResults;
	}

	/** Closes and forgets the cached handle (the sync replaces the file afterwards). */
	public static synchronized void resetDatabase() {
		if (db != null) {
			db.close();
		}
		db = null;
		dbPath = null;
	}
}
