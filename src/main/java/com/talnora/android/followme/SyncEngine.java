package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talnora.android.followme.idio2014.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a show's data from its server (show.json, database.sql, theme.json and the theme's
 * resources), exchanges the user's own data with it, and answers questions about the stored data:
 * settings, the show record, captions and the theme.
 *
 * Files: show.json and theme.json in ShellUtils.getFilesDir(ctx), each theme resource at its URL path
 * below that directory, the show database at ShellUtils.getDatabasePath(ctx, abbreviation + "_db.sqlite3").
 * Prefs (ShellUtils.getSharedPreferences "Prefs"): "currentVersion" (the stored data version) and
 * "databaseSize" (the server's last reported size of database.sql).
 */
@SuppressWarnings("deprecation")
public class SyncEngine {
	public interface Delegate {
		void syncDone();
	}

	public interface ProgressDelegate {
		void updateStatus(String status);
		void setMaxProgress(int max);
		void setCurrentProgress(int progress);
	}

	/** Set to stop the running sync; reset when a sync starts. */
	public static volatile boolean cancelled = false;

	private static final int STEPS = 5;
	private static final Pattern CAPTION_REF = Pattern.compile("%%([^%]+)%%");
	private static ProgressDelegate progressDelegate;
	private static StringBuffer syncLog = new StringBuffer();
	private static boolean downloadedUpdates = false;
	private static Context appContext;
	private static JSONObject showRecord;
	private static String showRecordPath;

	/*=====================================================================================================*/
	// 						Settings
	/*=====================================================================================================*/

	/** The group slug: Prefs "fm_slug", else the string resource; "" when unset, never null. */
	public static String slug(Context ctx) {
		String slug = ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("fm_slug", null);
		if (slug == null) {
			slug = ctx.getString(R.string.fm_slug);
		}
		return slug == null ? "" : slug;
	}

	/** The chosen show's abbreviation (Prefs "fm_abbreviation"), null when unset. */
	public static String abbreviation(Context ctx) {
		return ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", null);
	}

	public static String urlscheme(Context ctx) {
		return ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("urlscheme", ctx.getString(R.string.fm_shortcode));
	}

	/** The show server's host; Prefs "staging" picks the staging host. */
	public static String getServerUrl(Context ctx) {
		return ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("staging", false) ? "staging.eventapp.example" : "m.eventapp.example";
	}

	/** A debuggable (development) build is in dev mode. */
	public static boolean isDevMode(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** True once an exhibitor account is linked (ExhibitorLogin stores "linkedStaffId"). */
	public static boolean isExhibitorDevice(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("linkedStaffId", "").length() > 0;
	}

	public static String getInstallId(Context ctx) {
		return Installation.id(ctx);
	}

	public static String getDeviceId(Context ctx) {
		String id = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return id != null ? id : getInstallId(ctx);
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/*=====================================================================================================*/
	// 						Sync
	/*=====================================================================================================*/

	public static void setProgressDelegate(Context ctx, ProgressDelegate delegate) {
		appContext = ctx.getApplicationContext();
		progressDelegate = delegate;
	}

	/** Downloads the show's data whatever its version, then exchanges the user's data. showDialog: a "Syncing" dialog over ctx meanwhile. */
	public static void sync(Context ctx, Delegate delegate, boolean showDialog) {
		start(ctx, delegate, showDialog, true);
	}

	/** Like sync, but downloads the show's data only when the server's version is newer or nothing is stored. */
	public static void autosync(Context ctx, Delegate delegate, boolean showDialog) {
		start(ctx, delegate, showDialog, false);
	}

	/** Runs only the user data exchange in the background, then calls delegate.syncDone() (if any) on the main thread. */
	public static void backgroundUpdateUserInformation(Context ctx, final Delegate delegate) {
		final Context app = ctx.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					exchangeUserData(app);
				} catch (Exception e) {
					log("User data update failed: " + e);
					FMApplication.handleSilentException(e);
				}
				finish(delegate, null);
			}
		}, "UserDataSync").start();
	}

	private static void start(Context ctx, final Delegate delegate, boolean showDialog, final boolean force) {
		final Context app = ctx.getApplicationContext();
		appContext = app;
		cancelled = false;
		downloadedUpdates = false;
		syncLog = new StringBuffer();
		final ProgressDialog pd = (showDialog && ctx instanceof Activity) ? ProgressDialog.show(ctx, localizeString(ctx, "Syncing"), localizeString(ctx, "Please Wait"), true) : null;
		new Thread(new Runnable() {
			public void run() {
				try {
					runSync(app, force);
				} catch (Exception e) {
					log(cancelled ? "Sync cancelled" : "Sync failed: " + e);
					FMApplication.handleSilentException(e);
				}
				finish(delegate, pd);
			}
		}, "Sync").start();
	}

	private static void runSync(Context ctx, boolean force) throws Exception {
		log("Sync of " + abbreviation(ctx) + " from " + getServerUrl(ctx) + (force ? " (forced)" : ""));
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		status(ctx, "Checking for updates...", 0);
		JSONObject version = new JSONObject(text(fetch(dataUrl(ctx) + "currentVersion", null)));
		long serverVersion = version.optLong("version");
		prefs.edit().putLong("databaseSize", version.optLong("size")).commit();
		boolean nothingLocal = !new File(ShellUtils.getFilesDir(ctx), "show.json").exists() || !showDatabaseFile(ctx).exists();
		if (force || nothingLocal || serverVersion > prefs.getLong("currentVersion", -1)) {
			downloadShow(ctx, prefs, serverVersion);
		} else {
			log("Data is current (version " + serverVersion + ")");
		}
		checkCancelled();
		status(ctx, "Updating user data...", 4);
		exchangeUserData(ctx);
		status(ctx, "Done", STEPS);
	}

	private static void downloadShow(Context ctx, SharedPreferences prefs, long serverVersion) throws Exception {
		String base = dataUrl(ctx);
		File dir = ShellUtils.getFilesDir(ctx);
		dir.mkdirs();

		status(ctx, "Downloading show information...", 1);
		byte[] show = fetch(base + "show.json", null);
		JSONObject showJson = new JSONObject(text(show));
		checkCancelled();

		status(ctx, "Downloading database...", 2);
		File dbFile = showDatabaseFile(ctx);
		dbFile.getParentFile().mkdirs();
		File tmp = new File(dbFile.getPath() + ".download");
		SQLiteDatabase.deleteDatabase(tmp);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
		HttpURLConnection conn = open(base + "database.sql", null);
		int statements = 0;
		db.beginTransaction();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder stmt = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				stmt.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String sql = stmt.toString().trim();
					stmt.setLength(0);
					String upper = sql.toUpperCase();
					if (upper.startsWith("BEGIN") || upper.startsWith("COMMIT")) {
						continue; // the whole script already runs in one transaction
					}
					db.execSQL(sql);
					if (++statements % 200 == 0) {
						checkCancelled();
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
			conn.disconnect();
		}
		log(statements + " database statements");
		checkCancelled();

		status(ctx, "Downloading theme...", 3);
		byte[] theme = fetch(base + "theme.json", null);
		JSONObject resources = new JSONObject(text(theme)).optJSONObject("resources");
		if (resources != null) {
			Iterator<String> keys = resources.keys();
			while (keys.hasNext()) {
				checkCancelled();
				String url = new URL(new URL(base), resources.optString(keys.next())).toString();
				try {
					File f = resourceFile(ctx, url);
					f.getParentFile().mkdirs();
					writeFile(f, fetch(url, null));
				} catch (IOException e) {
					log("Theme resource " + url + " failed: " + e);
				}
			}
		}
		checkCancelled();

		// Everything is here: store it over the old data.
		writeFile(new File(dir, "show.json"), show);
		writeFile(new File(dir, "theme.json"), theme);
		FMDatabase.resetDatabase();
		dbFile.delete();
		if (!tmp.renameTo(dbFile)) {
			throw new IOException("Could not move the database to " + dbFile);
		}
		FMDatabase.resetDatabase(); // a handle opened meanwhile still points at the old file
		clearShowRecordCache();
		FMDatabaseConveniences.resetTrackCache();
		FMDatabaseConveniences.resetCachedSessionType();
		prefs.edit().putLong("currentVersion", serverVersion).commit();
		downloadedUpdates = true;
		log("Stored version " + serverVersion);

		// The launch and sponsor graphics are wanted before the next launch.
		JSONObject graphics = showJson.optJSONObject("graphics");
		if (graphics != null) {
			Iterator<String> keys = graphics.keys();
			while (keys.hasNext()) {
				Object url = graphics.opt(keys.next());
				if (url instanceof String) {
					ImageCaching.cacheURL(ctx, (String) url, null);
				}
			}
		}
	}

	/**
	 * POST /<abbr>/android/user: sends the unsynced notes, the device's own exhibitor tags, the usage
	 * statistics and (when edited) the FM_Profile prefs; stores the account's rows that come back.
	 */
	private static void exchangeUserData(Context ctx) throws Exception {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
		boolean profileEdited = profilePrefs.getBoolean("FM_Profile_Edited", false);

		JSONObject body = new JSONObject();
		body.put("username", prefs.getString("OnlineUsername", ""));
		body.put("password", prefs.getString("OnlinePassword", ""));
		body.put("badge", profilePrefs.getString("BadgeId", ""));
		body.put("language", prefs.getString("language", ""));
		if (profileEdited) {
			JSONObject profile = new JSONObject(profilePrefs.getAll());
			profile.remove("FM_Profile_Edited");
			body.put("profile", profile);
		}
		body.put("notes", rows(db, "SELECT linkedId, noteType, notes, linkedName, date FROM userNotes WHERE IFNULL(synced, 0) = 0"));
		body.put("exhibitorTags", rows(db, "SELECT exhibitorServerId, isDeleted FROM userExhibitorTags WHERE IFNULL(isFromServer, 0) = 0"));
		JSONArray statistics = rows(db, "SELECT rowid AS id, action, serverId, subId, date, duration FROM userStatistics");
		ArrayList<String> statisticIds = new ArrayList<String>();
		for (int i = 0; i < statistics.length(); i++) {
			statisticIds.add(String.valueOf(statistics.getJSONObject(i).remove("id")));
		}
		body.put("statistics", statistics);

		String url = "https://" + getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/user?device_id="
				+ Uri.encode(getDeviceId(ctx)) + "&install_id=" + Uri.encode(getInstallId(ctx));
		JSONObject answer = new JSONObject(text(fetch(url, body.toString().getBytes("UTF-8"))));

		db.beginTransaction();
		try {
			for (String id : statisticIds) {
				db.delete("userStatistics", "rowid = ?", new String[] {id});
			}
			// Notes and tags we sent are merged into the account, so the account's list replaces them.
			replaceRows(db, "userNotes", answer.optJSONArray("notes"), true);
			replaceRows(db, "userExhibitorTags", answer.optJSONArray("exhibitorTags"), true);
			replaceRows(db, "userExhibitorVisits", answer.optJSONArray("exhibitorVisits"), false);
			replaceRows(db, "userScheduleItems", answer.optJSONArray("scheduleItems"), false);
			replaceRows(db, "userAssets", answer.optJSONArray("assets"), false);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (profileEdited) {
			profilePrefs.edit().putBoolean("FM_Profile_Edited", false).commit();
		}
		log("User data exchanged (" + answer.length() + " lists)");
	}

	/** Each row of the query as a JSON object keyed by column name; NULLs left out. */
	private static JSONArray rows(SQLiteDatabase db, String sql) throws JSONException {
		JSONArray result = new JSONArray();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			JSONObject row = new JSONObject();
			for (int i = 0; i < c.getColumnCount(); i++) {
				switch (c.getType(i)) {
				case Cursor.FIELD_TYPE_NULL: break;
				case Cursor.FIELD_TYPE_INTEGER: row.put(c.getColumnName(i), c.getLong(i)); break;
				case Cursor.FIELD_TYPE_FLOAT: row.put(c.getColumnName(i), c.getDouble(i)); break;
				default: row.put(c.getColumnName(i), c.getString(i));
				}
			}
			result.put(row);
		}
		c.close();
		return result;
	}

	/**
	 * Stores the server's rows in a user table (only the keys that are columns of it), marked
	 * isFromServer = 1 and synced = 1 where the table has those columns. The rows they replace: all of
	 * them when sent, else those from the server. A list the server did not send changes nothing.
	 */
	private static void replaceRows(SQLiteDatabase db, String table, JSONArray rows, boolean sent) {
		if (rows == null) {
			return;
		}
		ArrayList<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			columns.add(c.getString(1));
		}
		c.close();
		if (columns.isEmpty()) {
			return;
		}
		boolean hasFlag = columns.contains("isFromServer");
		if (sent || !hasFlag) {
			db.delete(table, null, null);
		} else {
			db.delete(table, "isFromServer <> 0", null);
		}
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row == null) {
				continue;
			}
			ContentValues values = new ContentValues();
			Iterator<String> keys = row.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (columns.contains(key) && !row.isNull(key)) {
					values.put(key, row.optString(key));
				}
			}
			if (hasFlag) {
				values.put("isFromServer", 1);
			}
			if (columns.contains("synced")) {
				values.put("synced", 1);
			}
			db.insert(table, null, values);
		}
	}

	private static void checkCancelled() throws IOException {
		if (cancelled) {
			throw new IOException("Sync cancelled");
		}
	}

	private static void status(Context ctx, String text, final int step) {
		final String status = localizeString(ctx, text);
		log(status);
		final ProgressDelegate delegate = progressDelegate;
		if (delegate != null) {
			post(new Runnable() {
				public void run() {
					delegate.updateStatus(status);
					delegate.setMaxProgress(STEPS);
					delegate.setCurrentProgress(step);
				}
			});
		}
	}

	private static void finish(final Delegate delegate, final ProgressDialog pd) {
		post(new Runnable() {
			public void run() {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (delegate != null) {
					delegate.syncDone();
				}
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void log(String s) {
		syncLog.append(new Date()).append(": ").append(s).append('\n');
		Log.i("SyncEngine", s);
	}

	/** The text log of the last sync. */
	public static String getSyncLog() {
		return syncLog.toString();
	}

	/** True when the last sync stored new show data. */
	public static boolean downloadedUpdates() {
		return downloadedUpdates;
	}

	public static boolean isUpdateAvailable() {
		return androidVersion("current_android_version") > versionCode();
	}

	public static boolean isUpdateRequired() {
		return androidVersion("required_android_version") > versionCode();
	}

	private static int androidVersion(String name) {
		JSONObject show = appContext == null ? null : getShowRecord(appContext, false, false);
		return show == null ? 0 : show.optInt(name, 0);
	}

	private static int versionCode() {
		try {
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}

	/** Size of database.sql as the server reports it (asked now; the last answer when that fails). */
	public static long getDatabaseSize(Context ctx) {
		appContext = ctx.getApplicationContext();
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		try {
			long size = new JSONObject(text(fetch(dataUrl(ctx) + "currentVersion", null))).optLong("size");
			prefs.edit().putLong("databaseSize", size).commit();
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
		}
		return prefs.getLong("databaseSize", 0);
	}

	public static long getLocalDatabaseSize(Context ctx) {
		appContext = ctx.getApplicationContext();
		return showDatabaseFile(ctx).length();
	}

	/** Free bytes where the app keeps its data. */
	public static long getStorageSpace() {
		File dir = appContext != null ? appContext.getFilesDir() : Environment.getDataDirectory();
		return dir.getUsableSpace();
	}

	public static boolean isAmazonInstall(Context ctx) {
		String installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
		return installer != null && installer.startsWith("com.amazon");
	}

	/** True when some app (a market) handles market:// links. */
	public static boolean checkIfMarketAccess(Context ctx) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
		return !ctx.getPackageManager().queryIntentActivities(i, 0).isEmpty();
	}

	/*=====================================================================================================*/
	// 						Show record
	/*=====================================================================================================*/

	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, false, true);
	}

	/**
	 * The stored show.json, parsed once and cached. reload: read the file again; reportErrors: report
	 * a missing or bad file through FMApplication.handleSilentException (off where it may not exist yet).
	 */
	public static JSONObject getShowRecord(Context ctx, boolean reload, boolean reportErrors) {
		try {
			File f = new File(ShellUtils.getFilesDir(ctx), "show.json");
			JSONObject cached = showRecord;
			if (!reload && cached != null && f.getPath().equals(showRecordPath)) {
				return cached;
			}
			cached = new JSONObject(readFile(f));
			showRecord = cached;
			showRecordPath = f.getPath();
			return cached;
		} catch (Exception e) {
			if (reportErrors) {
				FMApplication.handleSilentException(e);
			}
			return null;
		}
	}

	public static void clearShowRecordCache() {
		showRecord = null;
		showRecordPath = null;
	}

	public static String getShowName(Context ctx) {
		JSONObject show = getShowRecord(ctx, false, false);
		return show == null ? "" : show.optString("name", "");
	}

	public static boolean isFeatureEnabled(Context ctx, String name, boolean def) {
		JSONObject features = features(ctx);
		if (features == null) {
			return def;
		}
		Object value = features.opt(name);
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return features.optBoolean(name, def);
	}

	/** The feature's number when it is positive, else def. */
	public static float positiveFloatNamed(Context ctx, String name, float def) {
		JSONObject features = features(ctx);
		double value = features == null ? 0 : features.optDouble(name, 0);
		return value > 0 ? (float) value : def;
	}

	private static JSONObject features(Context ctx) {
		JSONObject show = getShowRecord(ctx, false, false);
		return show == null ? null : show.optJSONObject("features");
	}

	/**
	 * The cached graphic graphics[name] (for "sponsor" falling back to the show's sponsor_launch_url)
	 * scaled to fit the screen; null when there is none or it is not cached.
	 */
	public static Bitmap fullScreenImage(Context ctx, String name, JSONObject graphics, boolean b) {
		String url = graphics != null ? graphics.optString(name, "") : "";
		if (url.length() == 0 && name.equals("sponsor")) {
			JSONObject show = getShowRecord(ctx, false, false);
			url = show != null ? show.optString("sponsor_launch_url", "") : "";
		}
		if (url.length() == 0) {
			return null;
		}
		Bitmap image = ImageCaching.imageForURL(ctx, url, b);
		if (image == null) {
			return null;
		}
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		float scale = Math.min((float) dm.widthPixels / image.getWidth(), (float) dm.heightPixels / image.getHeight());
		if (scale == 1f) {
			return image;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), true);
		if (scaled != image) {
			image.recycle();
		}
		return scaled;
	}

	/*=====================================================================================================*/
	// 						Captions
	/*=====================================================================================================*/

	public static String localizeString(Context ctx, String s) {
		return localizeString(ctx, s, s);
	}

	public static String localizedStringResource(Context ctx, String s) {
		return localizeString(ctx, s);
	}

	/**
	 * The caption called name (the show's captions for the chosen language, then its captions, then
	 * the shell's strings), else def; each %%Word%% in it replaced by the caption of Word (or Word).
	 */
	public static String localizeString(Context ctx, String name, String def) {
		String text = caption(ctx, name);
		if (text == null) {
			text = def;
		}
		if (text == null || text.indexOf("%%") < 0) {
			return text;
		}
		Matcher m = CAPTION_REF.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String word = caption(ctx, m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(word != null ? word : m.group(1)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String caption(Context ctx, String name) {
		if (name == null) {
			return null;
		}
		JSONObject show = getShowRecord(ctx, false, false);
		if (show != null) {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			String[] keys = {"captions_" + prefs.getString("language", ""), "captions_" + prefs.getString("language_code", ""), "captions"};
			for (String key : keys) {
				JSONObject captions = show.optJSONObject(key);
				if (captions != null && captions.has(name)) {
					return captions.optString(name);
				}
			}
		}
		// The shell's strings (ShellUtils keeps them in StringPrefs); read directly, as
		// ShellUtils.localizeString calls back here.
		return ShellUtils.getShellSharedPreferences(ctx, "StringPrefs", Context.MODE_PRIVATE).getString(name, null);
	}

	/*=====================================================================================================*/
	// 						Theme
	/*=====================================================================================================*/

	/** The stored theme.json text ({header, footer, css, templates, resources}); "{}" when there is none. */
	public static String getThemeData(Context ctx) {
		try {
			return readFile(new File(ShellUtils.getFilesDir(ctx), "theme.json"));
		} catch (Exception e) {
			return "{}";
		}
	}

	public static String getThemeCSS(Context ctx) {
		try {
			return new JSONObject(getThemeData(ctx)).optString("css", "");
		} catch (JSONException e) {
			return "";
		}
	}

	/** The local path of the theme resource key without its leading '/' (callers prefix "file:///"). */
	public static String getThemeResourceURL(Context ctx, String key) {
		try {
			String url = new JSONObject(getThemeData(ctx)).getJSONObject("resources").getString(key);
			return resourceFile(ctx, new URL(new URL(dataUrl(ctx)), url).toString()).getAbsolutePath().substring(1);
		} catch (Exception e) {
			return "";
		}
	}

	/*=====================================================================================================*/
	// 						Files and HTTP
	/*=====================================================================================================*/

	private static String dataUrl(Context ctx) {
		return "https://" + getServerUrl(ctx) + "/" + abbreviation(ctx) + "/data/";
	}

	private static File showDatabaseFile(Context ctx) {
		return ShellUtils.getDatabasePath(ctx, abbreviation(ctx) + "_db.sqlite3");
	}

	/** Where a theme resource is kept: its URL path below ShellUtils.getFilesDir. */
	private static File resourceFile(Context ctx, String url) throws IOException {
		String path = new URL(url).getPath();
		return new File(ShellUtils.getFilesDir(ctx), path.startsWith("/") ? path.substring(1) : path);
	}

	/** Opens url (a POST of body when it is not null); anything but 200 is an error. */
	private static HttpURLConnection open(String url, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.addRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		int code = conn.getResponseCode();
		if (code != 200) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " from " + url);
		}
		return conn;
	}

	private static byte[] fetch(String url, byte[] body) throws IOException {
		HttpURLConnection conn = open(url, body);
		try {
			return readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	private static String readFile(File f) throws IOException {
		return text(readAll(new FileInputStream(f)));
	}

	private static String text(byte[] data) throws IOException {
		return new String(data, "UTF-8");
	}

	private static void writeFile(File f, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
