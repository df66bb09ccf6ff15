package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** Shell-wide usage statistics, uploaded and emptied by ShellUtils' shell stats sync. */
public class ShellStats {
	private static SQLiteDatabase db;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		if (db == null || !db.isOpen()) {
			File f = ctx.getDatabasePath("shellstats.sqlite3");
			f.getParentFile().mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(f, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (action TEXT, serverId TEXT, date INTEGER, duration REAL, subId TEXT)");
		}
		return db;
	}

	/** Records an action with the given id; date in seconds since the epoch. */
	public static void logAction(Context ctx, String action, String id) {
		getDatabase(ctx).execSQL("INSERT INTO userStatistics (action, serverId, date) VALUES (?, ?, ?)",
				new Object[] {action, id, System.currentTimeMillis() / 1000});
	}
}
