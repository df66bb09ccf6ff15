/*
 * Keeps one open SQLiteDatabase per file path in a static map, creating the listed tables the
 * first time each file is opened. Static helpers read and write the user's rows, and several also
 * query the show database through FMDatabase, to turn an exhibitor rowid into its serverId or to
 * check that a handout still exists. Exhibitor tags and handout page bookmarks are switched off by
 * setting isDeleted rather than deleting the row, and the read queries filter on that column.
 * Handout notes are replaced by delete-then-insert. resetDatabase closes every cached handle, and
 * the next getDatabase call reopens the file.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * The user's own data for the current show (user.sqlite3 beside the show database): notes, map
 * notes, bookmarks, visits, handout bookmarks and notes, flagged photos and usage statistics.
 */
public class UserDatabase {
	/**
	 * Each entry is the name-and-columns part of a CREATE TABLE IF NOT EXISTS statement, so a new
	 * entry appears in existing files on their next open, but a column added to an existing entry
	 * is not added to tables already created.
	 */
	private static final String[] TABLES = {
		"userStatistics (action TEXT, serverId TEXT, subId TEXT, date INTEGER, duration REAL)",
		"userNotes (linkedId TEXT, noteType TEXT, notes TEXT, linkedName TEXT, synced INTEGER DEFAULT 0, date TEXT)",
		"userMapNotes (notes TEXT, date TEXT, placeId INTEGER, x REAL, y REAL)",
		"userScheduleItems (scheduleServerId TEXT, isDeleted INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0)",
		"userExhibitorTags (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0)",
		"userExhibitorVisits (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0)",
		"userPersonTags (name TEXT)",
		"userAssets (serverId TEXT, name TEXT, url TEXT)",
		"userReadAlerts (alertServerId TEXT, read INTEGER DEFAULT 0)",
		"userHandoutBookmarks (handoutId INTEGER, type TEXT, page INTEGER, url TEXT, isDeleted INTEGER DEFAULT 0)",
		"userHandoutNotes (handoutId INTEGER, type TEXT, handoutPage INTEGER, notes TEXT, url TEXT)",
		"userFlaggedPhotos (url TEXT PRIMARY KEY)",
		"meetings (serverId TEXT, hidden INTEGER DEFAULT 0)",
		"leads (badgeId TEXT, synced INTEGER DEFAULT 0)",
	};

	/**
	 * Keyed by file path; it is only touched inside the synchronized getDatabase(Context, File)
	 * and resetDatabase.
	 */
	private static final HashMap<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

	/** The current show's user database, created on first use. */
	public static SQLiteDatabase getDatabase(Context ctx) {
		File f = ShellUtils.getDatabasePath(ctx, "user.sqlite3");
		// Creates the folder so openOrCreateDatabase can create the file; the result is ignored
		// because mkdirs returns false when the folder already exists.
		f.getParentFile().mkdirs();
		return getDatabase(ctx, f);
	}

	/** The user database in the given file (kept open), its tables created when missing. */
	public static synchronized SQLiteDatabase getDatabase(Context ctx, File file) {
		SQLiteDatabase db = databases.get(file.getPath());
		// The isOpen check reopens a handle that was closed elsewhere instead of handing back a
		// closed one.
		if (db == null || !db.isOpen()) {
			db = SQLiteDatabase.openOrCreateDatabase(file, null);
			for (String table : TABLES) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
			}
			databases.put(file.getPath(), db);
		}
		return db;
	}

	/** Closes and forgets every open user database. */
	public static synchronized void resetDatabase() {
		// Callers still holding an old handle now have a closed database; a fresh getDatabase call
		// opens a new one.
		for (SQLiteDatabase db : databases.values()) {
			db.close();
		}
		databases.clear();
	}

	public static void logAction(Context ctx, String action) {
		logAction(ctx, action, null, null);
	}

	public static void logAction(Context ctx, String action, String serverId) {
		logAction(ctx, action, serverId, null);
	}

	/** Adds a row to userStatistics; date in seconds since the epoch. */
	public static void logAction(Context ctx, String action, String serverId, String subId) {
		// duration stays NULL here, unlike the rows logTimeOnScreen adds; integer division drops
		// milliseconds, e.g. 12,345 ms gives 12.
		getDatabase(ctx).execSQL("INSERT INTO userStatistics (action, serverId, subId, date) VALUES (?, ?, ?, ?)",
				new Object[] {action, serverId, subId, System.currentTimeMillis() / 1000});
	}

	private static boolean hasRows(Context ctx, String sql, String[] args) {
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		// moveToFirst is true when at least one row matched; the cursor is closed before
		// returning.
		boolean result = c.moveToFirst();
		c.close();
		return result;
	}

	private static ArrayList<String> firstColumn(Context ctx, String sql, String[] args) {
		ArrayList<String> values = new ArrayList<String>();
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		while (c.moveToNext()) {
			// getString returns null for a NULL column, so the list can contain nulls.
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	/* PHOTOS */

	public static boolean isPhotoFlagged(Context ctx, String url) {
		return hasRows(ctx, "SELECT url FROM userFlaggedPhotos WHERE url = ?", new String[] {url});
	}

	public static void flagPhoto(Context ctx, String url) {
		// url is the primary key, so flagging the same url twice is a no-op.
		getDatabase(ctx).execSQL("INSERT OR IGNORE INTO userFlaggedPhotos (url) VALUES (?)", new String[] {url});
	}

	/* EXHIBITORS (keyed by the exhibitor's serverId) */

	public static ArrayList<String> getBookmarkedExhibitors(Context ctx) {
		// Rows with a NULL isDeleted are left out; only an explicit value other than 1 counts as
		// bookmarked.
		return firstColumn(ctx, "SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
	}

	public static ArrayList<String> getExhibitorsWithNotes(Context ctx) {
		return firstColumn(ctx, "SELECT linkedId FROM userNotes WHERE noteType = 'exhibitor' AND notes IS NOT NULL AND notes <> ''", null);
	}

	/** rowId is the exhibitor's row in the show database. */
	public static boolean isExhibitorBookmarked(Context ctx, long rowId) {
		// User rows are keyed by serverId, so the show rowid is resolved first; an unknown rowid
		// gives null and returns false without querying the user database.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[] {Long.toString(rowId)});
		String serverId = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return serverId != null && hasRows(ctx, "SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND isDeleted IS NOT NULL AND isDeleted <> 1", new String[] {serverId});
	}

	/** Flips the bookmark; the changed row becomes a local change (isFromServer = 0). */
	public static void toggleExhibitorBookmark(Context ctx, String serverId) {
		SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.rawQuery("SELECT rowid, isDeleted FROM userExhibitorTags WHERE exhibitorServerId = ?", new String[] {serverId});
		if (c.moveToFirst()) {
			// isDeleted 0 becomes 1; 1 or NULL becomes 0, matching the read queries that treat
			// NULL as not bookmarked. The update hits every row for the serverId, so duplicate
			// rows change together.
			String deleted = (!c.isNull(1) && c.getInt(1) != 1) ? "1" : "0";
			db.execSQL("UPDATE userExhibitorTags SET isDeleted = ?, isFromServer = 0 WHERE exhibitorServerId = ?", new String[] {deleted, serverId});
		} else {
			// A first bookmark is inserted as an active local row.
			db.execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isDeleted, isFromServer) VALUES (?, 0, 0)", new String[] {serverId});
		}
		c.close();
	}

	/* HANDOUTS (pages are zero-based) */

	private static String[] handoutArgs(long handoutId, String type) {
		return new String[] {Long.toString(handoutId), type};
	}

	/**
	 * The order handoutId, type, page matches the placeholders in every query that uses it.
	 */
	private static String[] pageArgs(PDFViewer.Handout handout, int page) {
		return new String[] {Long.toString(handout.handoutId), handout.type, Integer.toString(page)};
	}

	/** Handouts (handoutId, type and owningId set) with a bookmarked page or a note; ones gone from the show are left out. */
	public static List<PDFViewer.Handout> getHandoutsWithBookmarksOrNotes(Context ctx) {
		List<PDFViewer.Handout> handouts = new ArrayList<PDFViewer.Handout>();
		// UNION drops duplicate pairs, so a handout with both a bookmark and a note appears once.
		// Unlike exhibitor tags, a NULL isDeleted counts as an active bookmark here.
		Cursor c = getDatabase(ctx).rawQuery(
				"SELECT handoutId, type FROM userHandoutBookmarks WHERE isDeleted IS NULL OR isDeleted = 0"
				+ " UNION SELECT handoutId, type FROM userHandoutNotes WHERE notes IS NOT NULL AND notes <> ''", null);
		while (c.moveToNext()) {
			PDFViewer.Handout h = new PDFViewer.Handout();
			h.handoutId = c.getLong(0);
			h.type = c.getString(1);
			Cursor owner;
			// Documents have no owner, so SELECT 0 gives owningId 0; any other type t reads column
			// tId from table tHandouts.
			if (h.type.equals(PDFViewer.TYPE_DOCUMENT)) {
				owner = FMDatabase.getDatabase(ctx).rawQuery("SELECT 0 FROM documents WHERE rowid = ?", new String[] {Long.toString(h.handoutId)});
			} else {
				owner = FMDatabase.getDatabase(ctx).rawQuery("SELECT " + h.type + "Id FROM " + h.type + "Handouts WHERE rowid = ?", new String[] {Long.toString(h.handoutId)});
			}
			// A handout is added only when its row still exists in the show database.
			if (owner.moveToFirst()) {
				h.owningId = owner.getLong(0);
				handouts.add(h);
			}
			owner.close();
		}
		c.close();
		return handouts;
	}

	/** The handout's name from the show database. */
	public static String getHandoutName(Context ctx, long handoutId, String type) {
		String sql;
		if (type.equals(PDFViewer.TYPE_DOCUMENT)) {
			sql = "SELECT name FROM documents WHERE rowid = ?";
		} else if (type.equals(PDFViewer.TYPE_PRODUCT)) {
			sql = "SELECT title FROM productHandouts WHERE rowid = ?";
		} else {
			sql = "SELECT name FROM " + type + "Handouts WHERE rowid = ?";
		}
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, new String[] {Long.toString(handoutId)});
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return name;
	}

	/** The pages that are bookmarked or have a note, in page order, with their image url. */
	public static ArrayList<PDFViewer.HandoutPage> getHandoutPages(Context ctx, PDFViewer.Handout handout) {
		// The TreeMap returns pages in ascending order and merges a page's bookmark and note into
		// one HandoutPage.
		TreeMap<Integer, PDFViewer.HandoutPage> pages = new TreeMap<Integer, PDFViewer.HandoutPage>();
		String[] args = handoutArgs(handout.handoutId, handout.type);
		Cursor c = getDatabase(ctx).rawQuery("SELECT page, url FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND (isDeleted IS NULL OR isDeleted = 0)", args);
		while (c.moveToNext()) {
			page(pages, c.getInt(0), c.getString(1)).bookmarked = true;
		}
		c.close();
		// Notes are read after bookmarks, so when both have a url the bookmark's is kept; e.g.
		// page 3 bookmarked with url A and noted with url B gives one entry, bookmarked, with its
		// note and url A.
		c = getDatabase(ctx).rawQuery("SELECT handoutPage, url, notes FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND notes IS NOT NULL AND notes <> ''", args);
		while (c.moveToNext()) {
			page(pages, c.getInt(0), c.getString(1)).noteText = c.getString(2);
		}
		c.close();
		return new ArrayList<PDFViewer.HandoutPage>(pages.values());
	}

	private static PDFViewer.HandoutPage page(TreeMap<Integer, PDFViewer.HandoutPage> pages, int number, String url) {
		PDFViewer.HandoutPage p = pages.get(number);
		if (p == null) {
			p = new PDFViewer.HandoutPage();
			p.pageNumber = number;
			pages.put(number, p);
		}
		// Only a missing url is filled, so the first non-null url for a page wins.
		if (p.url == null) {
			p.url = url;
		}
		return p;
	}

	public static boolean handoutHasPageBookmark(Context ctx, long handoutId, String type) {
		return hasRows(ctx, "SELECT rowid FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND (isDeleted IS NULL OR isDeleted = 0)", handoutArgs(handoutId, type));
	}

	public static boolean handoutHasNotes(Context ctx, long handoutId, String type) {
		return hasRows(ctx, "SELECT rowid FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND notes IS NOT NULL AND notes <> ''", handoutArgs(handoutId, type));
	}

	public static boolean isHandoutPageBookmarked(Context ctx, PDFViewer.Handout handout, int page) {
		return hasRows(ctx, "SELECT rowid FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND page = ? AND (isDeleted IS NULL OR isDeleted = 0)", pageArgs(handout, page));
	}

	/** Bookmarks the page (keeping its image url) or marks its bookmark deleted. */
	public static void toggleHandoutPageBookmark(Context ctx, PDFViewer.Handout handout, int page) {
		SQLiteDatabase db = getDatabase(ctx);
		// An active bookmark is switched off in place; otherwise any switched-off rows for the
		// page are deleted and one fresh active row is inserted.
		if (isHandoutPageBookmarked(ctx, handout, page)) {
			db.execSQL("UPDATE userHandoutBookmarks SET isDeleted = 1 WHERE handoutId = ? AND type = ? AND page = ?", pageArgs(handout, page));
			return;
		}
		// The image url comes from the loaded page list only when the page index is within it;
		// otherwise it is stored as null.
		String url = (handout.handoutPages != null && page < handout.handoutPages.size()) ? handout.handoutPages.get(page).url : null;
		db.execSQL("DELETE FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND page = ?", pageArgs(handout, page));
		db.execSQL("INSERT INTO userHandoutBookmarks (handoutId, type, page, url, isDeleted) VALUES (?, ?, ?, ?, 0)",
				new Object[] {handout.handoutId, handout.type, page, url});
	}

	/** The page's note, or null when it has none. */
	public static String getHandoutNoteText(Context ctx, PDFViewer.Handout handout, int page) {
		// Returns the first matching row; saveHandoutNotes keeps at most one row per page and
		// never stores an empty note.
		Cursor c = getDatabase(ctx).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND handoutPage = ?", pageArgs(handout, page));
		String text = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return text;
	}

	/** Stores the page's note with the page's image url; an empty note removes it. */
	public static void saveHandoutNotes(Context ctx, PDFViewer.Handout handout, int page, String text, String url) {
		SQLiteDatabase db = getDatabase(ctx);
		// Deleting first keeps one row per page; a null or empty text leaves none, which removes
		// the note.
		db.execSQL("DELETE FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND handoutPage = ?", pageArgs(handout, page));
		if (text != null && text.length() > 0) {
			db.execSQL("INSERT INTO userHandoutNotes (handoutId, type, handoutPage, notes, url) VALUES (?, ?, ?, ?, ?)",
					new Object[] {handout.handoutId, handout.type, page, text, url});
		}
	}
}
