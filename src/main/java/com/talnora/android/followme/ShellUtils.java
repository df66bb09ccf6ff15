/*
 * Works out where each show's files, preferences and databases live, keeps the group's shell.json
 * data in memory, and builds the sectioned show list with its rows. Whether data is split per show
 * depends on isMSAUpgrade and on whether an abbreviation equals the MSA upgrade abbreviation.
 * refreshShell first runs SyncShellStatsTask to upload statistics. Its completion starts
 * RefreshShellData, which rewrites shell.json, icons, alerts and the string cache and then hands a
 * new adapter to the delegate. updateAdapter rebuilds the adapter from the cached data without
 * network access. The static fields shellData, stringsDir, lastShowBySection and Shell.listColors
 * are shared by all of these paths, and each refresh clears or rebuilds them.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ShellUtils {
	/**
	 * Shell preferences file holding one boolean per show, keyed by the abbreviation with
	 * underscores turned into dashes. isShowInstalled reads it and uninstallShow writes false into
	 * it.
	 */
	private static final String PREFS_NAME = "SlugPrefs";
	/**
	 * Set to null in RefreshShellData.onPostExecute after every sync, whether the sync succeeded
	 * or not.
	 */
	private static SharedPreferences stringsDir;
	/**
	 * Shell preferences file that buildStringCache empties and then refills with name-to-value
	 * pairs for the current locale's language.
	 */
	private static final String STRING_PREFS = "StringPrefs";
	/**
	 * Parsed shell.json, filled lazily by getShellData. RefreshShellData sets it to null after
	 * writing a new file and again in onPostExecute, so the next reader parses the file again.
	 */
	private static JSONObject shellData;
	/**
	 * Rebuilt on every sortShows call with the last show of each non-empty section.
	 * ShellAdapter.getView gives those rows rounded bottom corners.
	 */
	static ArrayList<FMShow> lastShowBySection;
	/**
	 * Makes getShellFilesDir try to create the shell directory only on its first MSA-upgrade call
	 * in a process.
	 */
	private static boolean firstMSAUpgrade = true;

	// Get the root files directory based on abbr and msaupgrade
	public static File getFilesDir(Context ctx) {
		// Both slug and abbreviation are dereferenced here, so neither may be null. With either
		// one empty the app's default files directory is used. Otherwise a show other than the MSA
		// upgrade show gets a subdirectory named after its abbreviation, for example files/abc.
		if (SyncEngine.slug(ctx).length() == 0 || SyncEngine.abbreviation(ctx).length() == 0) {
			return ctx.getFilesDir();
		} else if (!isMSAUpgrade(ctx) || !isCurrentAbbrMSAUpgrade(ctx)) {
			return new File(ctx.getFilesDir() + "/" + SyncEngine.abbreviation(ctx));
		} else {
			return ctx.getFilesDir();
		}
	}

	/** Get the given SharedPreferences. */
	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
		// Follows the same split as getFilesDir but also accepts null slug or abbreviation. This
		// branch does not consult isMSAUpgrade. A show other than the MSA upgrade one gets an
		// "abbreviation_" prefix, so name "Prefs" with abbreviation abc opens "abc_Prefs".
		if (SyncEngine.slug(ctx) == null || SyncEngine.slug(ctx).length() == 0 || SyncEngine.abbreviation(ctx) == null || SyncEngine.abbreviation(ctx).length() == 0) {
			return ctx.getSharedPreferences(name, mode);
		} else if (!isCurrentAbbrMSAUpgrade(ctx)) {
			return ctx.getSharedPreferences(SyncEngine.abbreviation(ctx) + "_" + name, mode);
		} else {
			return ctx.getSharedPreferences(name, mode);
		}
	}

	// Always return the default path
	public static File getDefaultFilesDir(Context ctx) {
		return ctx.getFilesDir();
	}

	/**
	 * shell.json, show icons and alert files are kept here. In MSA upgrade mode they go in
	 * files/shell, otherwise directly in the app's files directory.
	 */
	public static File getShellFilesDir(Context ctx) {
		File ret;
		if (isMSAUpgrade(ctx)) {
			ret = new File(ctx.getFilesDir() + "/" + "shell");
			// create the new shell directory if it hasn't been created
			// already
			if (firstMSAUpgrade) {
				try {
					// mkdir reports an existing directory by returning false rather than by
					// throwing. RefreshShellData calls mkdir again before it writes.
					ret.mkdir();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The flag is cleared even when mkdir fails, so later calls in this process do not
				// retry.
				firstMSAUpgrade = false;
			}
		} else {
			// not an MSA upgrade, return default files dir
			ret = ctx.getFilesDir();
		}
		return ret;
	}

	/** Get the given SharedPreferences that are associated with the shell and not a specific event/website */
	public static SharedPreferences getShellSharedPreferences(Context ctx, String name, int mode) {
		// In MSA upgrade mode, shell-wide preferences get a "shell_" prefix, so PREFS_NAME opens
		// "shell_SlugPrefs". This keeps them apart from the show's own files, which use the plain
		// names.
		if (ShellUtils.isMSAUpgrade(ctx)) {
			return ctx.getSharedPreferences("shell_" + name, mode);
		} else {
			return ctx.getSharedPreferences(name, mode);
		}
			
	}
	
	// Resolve the database path for the given show, taking the MSA upgrade into account.
	private static File getDatabasePath(Context ctx, String dbName, String abbreviation) {
		// There are three layouts. In MSA mode with a non-empty abbreviation, the current show is
		// tested with isCurrentAbbrMSAUpgrade, not the abbreviation passed in. If it matches, the
		// default databases directory is used; otherwise the path is rewritten under
		// files/<abbreviation>. Without MSA mode, an empty slug keeps the default path and any
		// other slug rewrites it under <abbreviation>/databases.
		if (ShellUtils.isMSAUpgrade(ctx) && abbreviation != null && abbreviation.length() > 0) {
			if (ShellUtils.isCurrentAbbrMSAUpgrade(ctx)) {
				return ctx.getDatabasePath(dbName);
			} else {
				// Example: …/databases/user.sqlite3 with abbreviation abc becomes
				// …/files/abc/databases/user.sqlite3.
				return new File(ctx.getDatabasePath(dbName).toString().replace("databases/" + dbName, "files/" + abbreviation + "/databases/" + dbName));
			}
		} else if (SyncEngine.slug(ctx).length() == 0) {
			// slug(ctx) is dereferenced here, so it must be non-null on this path.
			return ctx.getDatabasePath(dbName);
		} else {
			// We need to go from databases/user.sqlite3 to abbreviation/databases/user.sqlite3
			return new File(ctx.getDatabasePath(dbName).toString().replace("databases/" + dbName, abbreviation + "/databases/" + dbName));
		}
	}

	// Resolve the database path for the current show.
	public static File getDatabasePath(Context ctx, String dbName) {
		// Uses the current show's abbreviation from SyncEngine.
		return getDatabasePath(ctx, dbName, SyncEngine.abbreviation(ctx));
	}
	
	/**
	 * Returns the cached object when there is one. Otherwise it reads shell.json from the shell
	 * directory line by line, parses it and caches the result. Any failure, such as a missing file
	 * or invalid JSON, is printed and yields null, and the cache stays empty so the next call
	 * tries again. buildColorList, getShowData and the version checks use the result without a
	 * null check, so they need the file to be present.
	 */
	public static JSONObject getShellData(Context ctx) {
		if (shellData != null) {
			return shellData;
		} else {
			try {
				File f = new File(getShellFilesDir(ctx), "shell.json");
				BufferedReader fstream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				String strLine;
				StringBuilder builder = new StringBuilder();
				while((strLine = fstream.readLine()) != null) {
					builder.append(strLine).append('\n');
				}
				//Close the input stream
				fstream.close();
				shellData = new JSONObject(builder.toString());
				return shellData;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Holds the most recent adapter rebuild. updateAdapter replaces it only once it has finished.
	 */
	static UpdateShellAdapter updateShellAdapterTask;
	
	/**
	 * While a rebuild is running, a new call neither creates nor starts a task. Its filterText and
	 * delegate are dropped, and only the running task's delegate receives an adapter.
	 */
	public static void updateAdapter(final Context ctx, boolean showProgressDialog, String filterText, final UpdateAdapterDelegate delegate) {
		// No group data yet (a first start that could not download it): there is no list to build.
		if (getShellData(ctx) == null) return;
		if (updateShellAdapterTask == null || updateShellAdapterTask.getStatus() == AsyncTask.Status.FINISHED) {
			// Create a new instance of the task
			updateShellAdapterTask = new UpdateShellAdapter(ctx, showProgressDialog, filterText, delegate);
		}

		// An AsyncTask can be executed only once, so only a task still PENDING, which means a
		// newly created one, is started.
		if (updateShellAdapterTask.getStatus() != AsyncTask.Status.RUNNING && updateShellAdapterTask.getStatus() == AsyncTask.Status.PENDING) {
			updateShellAdapterTask.execute();
		}
	}
	
	/**
	 * Rebuilds the show list adapter from the already cached shell data, on a background thread
	 * and without any network access.
	 */
	private static class UpdateShellAdapter extends AsyncTask<Void, Boolean, Boolean> {
		Context ctx;
		ProgressDialog pd;
		SimpleSectionAdapter<FMShow> adapter;
		UpdateAdapterDelegate delegate;
		String filterText;
		boolean showProgressDialog;

		public UpdateShellAdapter(Context ctx, boolean showProgressDialog, String filterText, UpdateAdapterDelegate delegate) {
			this.ctx = ctx;
			this.filterText = filterText;
			this.showProgressDialog = showProgressDialog;
			this.delegate = delegate;
		}
		@Override
		public void onPreExecute() {
			// Runs on the UI thread, and the dialog needs a context able to host a window, such as
			// an activity.
			if (showProgressDialog) {
				pd = ProgressDialog.show(ctx, ShellUtils.localizeString(ctx, "Syncing"), ShellUtils.localizeString(ctx, "Please Wait"));
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Colors are built first because getShowsAdapter passes Shell.listColors to the
			// section adapter.
			buildColorList(ctx);
			adapter = getShowsAdapter(ctx, filterText);
			return true;
		}

		@Override
		public void onPostExecute(Boolean success) {
			// The delegate receives the adapter before the optional progress dialog is dismissed.
			delegate.adapterUpdateComplete(adapter);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
	
	/**
	 * Only a non-empty settings.theme object replaces Shell.listColors with a fresh map of the six
	 * header and badge keys. optString stores "" for any key the theme lacks. Without a theme, the
	 * previous map is left as it was. getShellData must return non-null here.
	 */
	private static void buildColorList(Context ctx) {
		JSONObject colors = null;
		JSONObject settings = getShellData(ctx).optJSONObject("settings");
		if (settings != null) {
			colors = settings.optJSONObject("theme");
		}
		if (colors != null && colors.length() > 0) {
			Shell.listColors = new HashMap<String, String>();
			
			Shell.listColors.put("installedShowsHeaderColor", colors.optString("installedShowsHeaderColor"));
			Shell.listColors.put("featuredShowsHeaderColor", colors.optString("featuredShowsHeaderColor"));
			Shell.listColors.put("currentShowsHeaderColor", colors.optString("currentShowsHeaderColor"));
			Shell.listColors.put("upcomingShowsHeaderColor", colors.optString("upcomingShowsHeaderColor"));
			Shell.listColors.put("pastShowsHeaderColor", colors.optString("pastShowsHeaderColor"));
			Shell.listColors.put("lockedBadgeColor", colors.optString("lockedBadgeColor"));
		}
	}

	/**
	 * Returns an empty list when there is no shell data or no shows array. Entries are kept in
	 * file order, and when two entries share an abbreviation only the first one is kept.
	 */
	public static ArrayList<FMShow> getAllShows(Context ctx) {
		ArrayList<FMShow> shows = new ArrayList<FMShow>();
		JSONObject localShellData = getShellData(ctx);
		JSONArray showsArray = (localShellData != null) ? localShellData.optJSONArray("shows") : null;

		ArrayList<String> abbreviations = new ArrayList<String>();
		for (int i = 0; showsArray != null && i < showsArray.length(); i++) {
			String abbr = showsArray.optJSONObject(i).optString("abbreviation");			
			FMShow showToAdd = getShow(ctx, abbr);

			if (!abbreviations.contains(showToAdd.abbreviation)) {
				shows.add(showToAdd);
				abbreviations.add(showToAdd.abbreviation);
			}
		}
		return shows;
	}

	/**
	 * A field is set only when its key is present, which optString(key, null) returning non-null
	 * signals. A start_date or end_date that will not parse makes the whole method return null.
	 */
	public static FMShow getShow(Context ctx, String abbreviation) {
		FMShow show = null;
		try {
			JSONObject showData = getShowData(ctx, abbreviation);
			show = new FMShow(abbreviation, showData.optString("name"));

			// A new formatter is made on every call because SimpleDateFormat is not thread-safe
			// and this runs on background threads.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			if (showData.optString("location", null) != null) {
				show.location = showData.optString("location");
			}

			if (showData.optString("description", null) != null) {
				show.description = showData.optString("description");
			}

			if (showData.optString("icon", null) != null) {
				// The icon value stored is the local path of the downloaded file, not the URL in
				// the data. For example, "my_show" maps to <shell dir>/my-show.png, the same name
				// RefreshShellData writes.
				show.icon = getShellFilesDir(ctx) + "/" + abbreviation.replace("_", "-") + ".png";
			}

			if (showData.optString("start_date", null) != null) {
				show.startDate = Calendar.getInstance();
				// A date such as yyyy-MM-dd parses to midnight at the start of that day in the
				// device's default time zone.
				show.startDate.setTime(sdf.parse(showData.optString("start_date")));
			}

			if (showData.optString("end_date", null) != null) {
				show.endDate = Calendar.getInstance();
				show.endDate.setTime(sdf.parse(showData.optString("end_date")));
			}

			if (showData.optString("size", null) != null) {
				// The presence test uses optString, and the value is read with optLong, so a
				// non-numeric size becomes 0.
				show.size = showData.optLong("size");
			}

			// in_preview must be present and non-empty. An empty string leaves previewCode unset.
			if (showData.optString("in_preview", null) != null && showData.optString("in_preview", "").length() > 0) {
				show.previewCode = showData.optString("in_preview");
			}

			// featured and locked default to false when the keys are absent.
			show.featured = showData.optBoolean("featured", false);
			show.locked = showData.optBoolean("locked", false);

		} catch (ParseException e) {
			e.printStackTrace();
			show = null;
		}
		return show;
	}

	/**
	 * Scans the shows array linearly for an exact abbreviation match, with no conversion between
	 * underscores and dashes. A missing match, missing shell data or a malformed entry all yield
	 * null.
	 */
	public static JSONObject getShowData(Context ctx, String abbreviation) {
		try {
			JSONArray shows = getShellData(ctx).getJSONArray("shows");
			for (int i = 0; i < shows.length(); i++) {
				JSONObject jsonObject = shows.getJSONObject(i);
				if (jsonObject.getString("abbreviation").equals(abbreviation)) {
					return jsonObject;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isShowInstalled(Context ctx, FMShow show) {
		return isShowInstalled(ctx, show.abbreviation);
	}

	/**
	 * In MSA mode the MSA upgrade show counts as installed when its database file
	 * <abbr>_db.sqlite3 exists in the default databases directory. Every other show uses its
	 * boolean flag in SlugPrefs, under the dashed abbreviation. A missing key and a stored false
	 * both mean not installed.
	 */
	public static boolean isShowInstalled(Context ctx, String abbreviation) {
		if (ShellUtils.isMSAUpgrade(ctx) && isAbbrMSAUpgrade(ctx, abbreviation)) {
			// If the database is installed, the show is installed
			File database = ctx.getDatabasePath(abbreviation.replace("_", "-") + "_db.sqlite3");
			return (database != null && database.exists());
		} else {
			// Old method / no MSA upgrade
			SharedPreferences prefs = getShellSharedPreferences(ctx, PREFS_NAME, Context.MODE_PRIVATE);
			String abbr = abbreviation.replace("_", "-");
			return (prefs.contains(abbr)) ? prefs.getBoolean(abbr, false) : false;
		}
	}

	/**
	 * Returns at once. The uninstall runs on an AsyncTask, and the listener, if any, is called on
	 * the UI thread with the result.
	 */
	public static void uninstallShowSync(Context ctx, String abbreviation, UninstallShowCompleteListener listener) {
		new UninstallShowTask(ctx, abbreviation, listener).execute();
	}

	/**
	 * The listener is called once per uninstall request, after the work finishes.
	 */
	public interface UninstallShowCompleteListener {
		// success is true if the specified show was uninstalled, false if there was an error
		public void onShowUninstalled(String abbreviation, boolean success);	
	}
	
	/**
	 * Runs uninstallShow off the UI thread and reports its boolean result.
	 */
	private static class UninstallShowTask extends AsyncTask<Void, Void, Boolean> {
		Context ctx;
		UninstallShowCompleteListener listener;
		String abbreviation;
		
		public UninstallShowTask(Context ctx, String abbreviation, UninstallShowCompleteListener listener) {
			this.ctx = ctx;
			this.listener = listener;
			this.abbreviation = abbreviation;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return uninstallShow(ctx, abbreviation);
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			if (listener != null) {
				listener.onShowUninstalled(abbreviation, result);
			}
		}
	}
	
	// Has to be called from AsyncTask
	private static boolean uninstallShow(Context ctx, String abbreviation) {
		// The steps run in order: clear the unlock flag, delete the show's data, set its installed
		// flag to false, then log the action. An exception in any step returns false, and steps
		// already done are not undone.
		try {
			String abbr = abbreviation.replace("_", "-");
			// The dashed abbreviation must resolve to an entry directly inside the files
			// directory. A value containing a separator or "..", such as "a/b" or "../x", returns
			// false before anything is removed.
			if (!isDirectChild(getDefaultFilesDir(ctx), abbr)) {
				return false;
			}
			
			// First, if the user had the show unlocked, lock it again
			SharedPreferences preferences = getShellSharedPreferences(ctx, abbr + "_Prefs", Context.MODE_PRIVATE);
			preferences.getString("FMID", "");
			// Removing "unlocked" means a later reinstall starts locked again.
			if (preferences.contains("unlocked")) {
				Editor editor = preferences.edit();
				editor.remove("unlocked");
				editor.commit();
			}

			// For the MSA upgrade show only its database file is deleted. The shell files
			// directory is left as it is.
			if (ShellUtils.isMSAUpgrade(ctx) && isAbbrMSAUpgrade(ctx, abbr)) {
				// In this case, simply delete the show's database
				File database = ctx.getDatabasePath(abbr + "_db.sqlite3");
				
				if (database != null && database.exists()) {
					database.delete();
				}
				
			} else {
				// Deletes the per-show directory tree and then the rewritten database path. For
				// example, …/databases/my-show becomes …/my-show/databases/my-show_db.sqlite3.
				// deleteDirectory also removes a plain file.
				deleteDirectory(new File(getDefaultFilesDir(ctx) + "/" + abbr));
				deleteDirectory(new File(ctx.getDatabasePath(abbr).toString().replace("databases/" + abbr, abbr + "/databases/" + abbr + "_db.sqlite3")));
			}

			// Mark the show as uninstalled in the preferences
			Editor editor = getShellSharedPreferences(ctx, PREFS_NAME, Context.MODE_PRIVATE).edit();
			// Stores an explicit false instead of removing the key. isShowInstalled treats both
			// the same way.
			editor.putBoolean(abbr, false);
			editor.commit();

			ShellStats.logAction(ctx, "Show Uninstalled", abbr);

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Returns true if the given name resolves to an entry directly inside dir
	private static boolean isDirectChild(File dir, String name) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links before the comparison. With name
		// "x.png" the parent is dir, so the result is true. With "../x" the parent is dir's
		// parent, and with "a/b" it is dir/a, so both return false.
		File parent = new File(dir, name).getCanonicalFile().getParentFile();
		return parent != null && parent.equals(dir.getCanonicalFile());
	}

	/**
	 * Recurses depth-first so each directory is empty by the time it is deleted. A failed or
	 * missing delete is ignored without any report.
	 */
	private static void deleteDirectory(File file) {
		if (file.isDirectory()) {
			for (File c: file.listFiles())
				deleteDirectory(c);
		}
		file.delete();
	}

	/**
	 * Returns the installed app's versionCode, or 0 if the package cannot be found.
	 */
	private static int packageVersion(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * A missing current_android_version reads as 0 and never exceeds the installed version. For
	 * example, server 42 with installed 40 returns true. getShellData must be non-null.
	 */
	public static boolean isUpdateAvailable(Context ctx) {
		int serverVersion = getShellData(ctx).optInt("current_android_version", 0);
		return (serverVersion > packageVersion(ctx));
	}

	/**
	 * Works the same way with required_android_version. A missing key never forces an update.
	 */
	public static boolean isUpdateRequired(Context ctx) {
		int requiredVersion = getShellData(ctx).optInt("required_android_version", 0);
		return (requiredVersion > packageVersion(ctx));
	}

	/**
	 * The URI's host must equal some show abbreviation exactly as it appears in shell.json, with
	 * underscores kept. A null host, no shows or any exception gives false.
	 */
	public static boolean canShellHandleUri(Context ctx, Uri uri) {
		try {
			String host = uri.getHost();
			ArrayList<FMShow> shows = getAllShows(ctx);
			for (int i = 0; i < shows.size(); i++) {
				if (shows.get(i).abbreviation.equals(host)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Both branches restart LaunchScreen in a fresh task. NEW_TASK is required when ctx is not an
	 * activity, and CLEAR_TASK removes the existing back stack.
	 */
	public static void launchUri(Context ctx, Uri uri) {
		Intent startFM;
		String host = uri.getHost();
		Editor editor = getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();

		// For an installed show, its dashed abbreviation is stored as fm_abbreviation in the shell
		// "Prefs" file, and LaunchScreen opens.
		if (isShowInstalled(ctx, host)) {
			editor.putString("fm_abbreviation", host.replace("_", "-"));
			editor.commit();
			startFM = new Intent(ctx, LaunchScreen.class);
			startFM.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			ctx.startActivity(startFM);

		} else {
			// For a show that is not installed, any stored fm_abbreviation is removed. ShowDetail
			// is then started on top of the launch screen, carrying the raw host as its
			// abbreviation.
			editor.remove("fm_abbreviation");
			editor.commit();
			startFM = new Intent(ctx, LaunchScreen.class);
			startFM.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			ctx.startActivity(startFM);

			Intent showDetail = new Intent(ctx, ShowDetail.class);
			showDetail.putExtra("abbreviation", host);
			ctx.startActivity(showDetail);
		}
	}

	/** Get the number of unread alerts for the show with the given abbreviation. Called from a background thread. */
	public static int getUnreadAlertCount(Context ctx, String abbreviation) {
		// Counts alerts in <abbr>_alerts.json that are flagged show_on_android, not deleted and
		// dated before now. It then subtracts the number of distinct alert ids marked read in
		// userReadAlerts, without matching those ids against the file. For example, 5 qualifying
		// alerts and 2 read ids give 3.
		String abbreviationId = abbreviation.replace("_", "-");
		File dbFile;
		JSONArray jsonList;

		// The MSA upgrade show uses the default user.sqlite3. Any other show uses the
		// per-abbreviation path from the private getDatabasePath.
		if (ShellUtils.isMSAUpgrade(ctx) && isAbbrMSAUpgrade(ctx, abbreviationId)) {
			dbFile = ctx.getDatabasePath("user.sqlite3");
		} else {
			dbFile = getDatabasePath(ctx, "user.sqlite3", abbreviationId);
		}

		SQLiteDatabase db;
		int readCount;
		try {
			db = UserDatabase.getDatabase(ctx, dbFile);
			// DISTINCT makes an alert recorded as read more than once count only once.
			Cursor c = db.rawQuery("SELECT DISTINCT alertServerId FROM userReadAlerts WHERE read = 1", null);
			readCount = c.getCount();
			c.close();
		
			File f = new File(getShellFilesDir(ctx), abbreviationId + "_alerts.json");
			BufferedReader fstream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			String strLine;
			StringBuilder builder = new StringBuilder();
			while((strLine = fstream.readLine()) != null) {
				builder.append(strLine).append('\n');
			}
			//Close the input stream
			fstream.close();
			jsonList = new JSONArray(builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// A database that cannot be opened or an alerts file that cannot be read or parsed
			// gives a count of 0.
			return 0;
		}
		int count = 0;
		
		try {
			long now = new Date().getTime();
			Date alertTime;
			for (int i = 0; i < jsonList.length(); i++) {
				JSONObject values = jsonList.getJSONObject(i);
				boolean showOnAndroid = values.getBoolean("show_on_android");
				String deletedString = values.getString("deleted");
				// The date text goes through the deprecated Date(String) parser. A value it cannot
				// parse throws IllegalArgumentException, which the JSONException handler here does
				// not catch.
				alertTime = new Date(values.getString("date"));
				// getString turns a JSON boolean true into the text "true", so both a boolean and
				// a string value of deleted are matched.
				if (showOnAndroid && !deletedString.equals("true") && alertTime.getTime() < now) {
					count++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing show_on_android, deleted or date key in any entry makes the whole count 0.
			return 0;
		}
		return count - readCount;
	}

	public static void roundCorners(
			final Activity activity,
			final View view,
			int colorRgb,
			float[] radii,
			boolean runOnUiThread
	) {
		// All three gradient stops have the same color, so the result is a solid fill that can
		// carry per-corner radii. The radii array holds eight values, x and y pairs for top-left,
		// top-right, bottom-right and bottom-left. {0,0,0,0,20,20,20,20} therefore rounds only the
		// bottom corners.
		final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {colorRgb, colorRgb, colorRgb});
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradientDrawable.setCornerRadii(radii);
		gradientDrawable.setGradientCenter(0.0f, 0.45f);

		// setBackground exists from API 16. Older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The drawable is posted to the UI thread only when asked and when an activity is
			// given. Otherwise the caller must already be on the UI thread.
			if (runOnUiThread && activity != null) {
				activity.runOnUiThread(new Runnable() {
										   @Override
										   public void run() {
											   view.setBackground(gradientDrawable);
										   }
									   }
				);
			} else {
				view.setBackground(gradientDrawable);
			}
		} else {
			if (runOnUiThread && activity != null) {
				activity.runOnUiThread(new Runnable() {
										   @Override
										   public void run() {
											   view.setBackgroundDrawable(gradientDrawable);
										   }
									   }
				);
			} else {
				view.setBackgroundDrawable(gradientDrawable);
			}
		}
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		// Draws a 15-pixel rounded rectangle as a mask on a transparent ARGB_8888 bitmap of the
		// same size. The source is then drawn with SRC_IN, which keeps source pixels only where
		// the mask is opaque, so the corners come out transparent. Only the mask's alpha matters,
		// not its gray color.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 15;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/*=====================================================================================================*/
	// 						String Localization
	/*=====================================================================================================*/
	public static String localizeString(Context ctx, String original) {
		// Before shell data exists the text is returned unchanged. Otherwise the text itself is
		// used as the lookup key and as the fallback.
		if (getShellData(ctx) != null) {
			return localizeString(ctx, original, original);
		} else {
			return original;
		}
	}

	public static String localizeString(Context ctx, String name, String original) {
		// Delegates to SyncEngine.localizeString only once shell.json has loaded, and otherwise
		// returns original.
		if (getShellData(ctx) != null) {
			return SyncEngine.localizeString(ctx, name, original);
		} else {
			return original;
		}
	}

	/**
	 * Holds the most recent statistics upload. refreshShell cancels it if it is still pending or
	 * running.
	 */
	static SyncShellStatsTask syncShellStatsTask;
	/**
	 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the superseded upload
	 * never starts a refresh. Only the newest upload's listener can start one.
	 */
	public static void refreshShell(final Context ctx, final ShellRefreshDelegate delegate, final boolean firstSync, final String filterText) {
		if (syncShellStatsTask != null && (syncShellStatsTask.getStatus() == AsyncTask.Status.RUNNING ||
				syncShellStatsTask.getStatus() == AsyncTask.Status.PENDING)) {
			syncShellStatsTask.cancel(true);
		}

		SyncShellStatsListener syncShellStatsListener = new SyncShellStatsListener() {
			@Override
			public void shellStatsSyncComplete() {
				// This runs in onPostExecute on the UI thread. If a RefreshShellData is already
				// pending or running, no new one is started, and this call's delegate, firstSync
				// and filterText are dropped.
				if (refreshShellData == null || refreshShellData.getStatus() == AsyncTask.Status.FINISHED) {
					// Create a new instance of the task
					refreshShellData = new RefreshShellData(ctx, delegate, firstSync, filterText);
				}

				if (refreshShellData.getStatus() != AsyncTask.Status.RUNNING && refreshShellData.getStatus() == AsyncTask.Status.PENDING) {
					refreshShellData.execute();
				}
			}
		};

		// Create a new instance of the task
		syncShellStatsTask = new SyncShellStatsTask(ctx, syncShellStatsListener);
		syncShellStatsTask.execute();
	}

	/**
	 * Holds the most recent shell refresh. cancelRefresh cancels it, and the stats listener reuses
	 * it until it has finished.
	 */
	static RefreshShellData refreshShellData;

	/**
	 * Called once the statistics upload task completes, whether or not the upload succeeded.
	 */
	public interface SyncShellStatsListener {
		void shellStatsSyncComplete();
	}

	/**
	 * Also receives the new adapter, which is null when result is false.
	 */
	public interface ShellRefreshDelegate {
		// result is true if the sync was successful
		public void syncComplete(boolean firstSync, boolean result, SimpleSectionAdapter<FMShow> adapter);
	}

	/**
	 * Receives the adapter that UpdateShellAdapter built in the background.
	 */
	public interface UpdateAdapterDelegate {
		public void adapterUpdateComplete(SimpleSectionAdapter<FMShow> adapter);
	}

	/**
	 * sortShows orders the shows and sets each one's group, and the sectionizer uses that group
	 * text as the section title. filterText must be non-null because sortShows lowercases it.
	 */
	private static SimpleSectionAdapter<FMShow> getShowsAdapter(Context ctx, String filterText) {
		// Create a generic adapter for the data
		ShellAdapter gad = new ShellAdapter(ctx, sortShows(ctx, getAllShows(ctx), filterText));
		Sectionizer<FMShow> groupSectionizer = new Sectionizer<FMShow>() {
			@Override
			public String getSectionTitleForItem(final FMShow show) {
				return show.group;
			}
		};
		return new SimpleSectionAdapter<FMShow>(ctx, gad, R.layout.section_header, R.id.title, groupSectionizer, Shell.listColors);
	}

	/**
	 * Downloads shell.json, each show's icon and, for installed shows, its alerts, then the string
	 * table. After that it rebuilds the colors, the string cache and the adapter. Any exception
	 * stops the remaining steps and reports false.
	 */
	private static class RefreshShellData extends AsyncTask<Void, Boolean, Boolean> {
		ProgressDialog pd;
		protected Dialog splashDialog;

		Context ctx;
		SimpleSectionAdapter<FMShow> adapter;
		ShellRefreshDelegate delegate;
		boolean firstSync;
		private String filterText;

		public RefreshShellData(Context ctx, ShellRefreshDelegate delegate, boolean firstSync, String filterText) {
			this.ctx = ctx;
			this.delegate = delegate;
			this.firstSync = firstSync;
			this.filterText = filterText;
		}

		@Override
		public void onPreExecute() {
			// Only the first sync covers the screen with a full-screen splash dialog that cannot
			// be cancelled, plus a progress dialog.
			if (firstSync) {
				splashDialog = new Dialog(ctx, android.R.style.Theme);
				splashDialog.setContentView(R.layout.launch_screen);
				splashDialog.setCancelable(false);

				ImageView iv = (ImageView) splashDialog.findViewById(R.id.image);

				float screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
				float screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;

				float smallSize = 1152f;
				float largeSize = 2048f;

				float smallWidth;
				float smallHeight;

				// Chooses the decode target from the screen's aspect ratio. A 720x1280 screen has
				// a smaller side under 1152, giving width 1152 and height (720/1280)*1152 = 648. A
				// 1536x2048 screen gives height 2048 and width 0.75*2048 = 1536.
				if (Math.min(screenWidth, screenHeight) < smallSize) {
					smallWidth = smallSize;
					smallHeight = (screenWidth / screenHeight) * smallSize;
				} else {
					smallHeight = largeSize;
					smallWidth = (screenWidth / screenHeight) * largeSize;
				}

				int[] bmpDim = Utils.getDimensionsOfBitmapFromResource(ctx.getResources(), R.drawable.launch_screen);
				Bitmap b = Utils.decodeSampledBitmapFromResource(ctx.getResources(), R.drawable.launch_screen, (int)smallWidth, (int)smallHeight);

				// A source image of exactly 2048x2048 is centered without scaling, and any other
				// size is scaled to fit inside the view.
				if (bmpDim[0] == largeSize && bmpDim[1] == largeSize) {
					iv.setScaleType(ImageView.ScaleType.CENTER);
				} else {
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
				iv.setImageBitmap(b);
				splashDialog.show();
				pd = ProgressDialog.show(ctx, ShellUtils.localizeString(ctx, "Syncing"), ShellUtils.localizeString(ctx, "Please Wait"));
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			adapter = null;
			// A positive value lowers this worker thread's scheduling priority.
			android.os.Process.setThreadPriority(9);
			try {
				// Fetch shell data
				HttpURLConnection conn = (HttpURLConnection) new URL("https://m.showhub.example/groups/" + SyncEngine.slug(ctx)).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(5000);
				conn.setRequestMethod("GET");
				conn.connect();
				StringBuilder sb = new StringBuilder();
				InputStream in = conn.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String l;
				while((l = r.readLine()) != null) {
					sb.append(l);
				}
				r.close();
				conn.disconnect();
				String value = sb.toString();
				String locale = "en-US";
				try {
					// A missing settings object or locale, or a body that is not JSON, leaves the
					// default "en-US".
					locale = new JSONObject(value).optJSONObject("settings").optString("locale", "en-US");
				} catch (Exception e) {
					e.printStackTrace();
				}
				File shellDir = getShellFilesDir(ctx);
				shellDir.mkdir(); //mkdir fails if the file already exists
				File shellDat = new File(shellDir, "shell.json");
				if (!shellDat.exists()) {
					shellDat.createNewFile();
				}

				FileOutputStream fos = new FileOutputStream(shellDat);
				fos.write(value.getBytes("UTF-8"));
				fos.close();
				// The cache is cleared so the next getShellData parses the file just written and
				// not the previous data.
				shellData = null;
				
				// Download show icons and alerts 
				JSONObject localShellData = getShellData(ctx);
				JSONArray showsArray = (localShellData != null) ? localShellData.optJSONArray("shows") : null;
				
				// A response without a shows array makes this throw, which ends the refresh with
				// false.
				for (int i = 0; i < showsArray.length(); i++) {
					JSONObject showData = showsArray.getJSONObject(i);
					String abbreviation = showData.getString("abbreviation");
					abbreviation = abbreviation.replace("_","-");
					// Both the icon name and the alerts name must resolve directly inside the
					// shell directory. Otherwise the show gets neither an icon nor alerts.
					if (!isDirectChild(getShellFilesDir(ctx), abbreviation + ".png")
							|| !isDirectChild(getShellFilesDir(ctx), abbreviation + "_alerts.json")) {
						continue;
					}
					if (showData.optString("icon", null) != null) {
						File iconFile = new File(getShellFilesDir(ctx), abbreviation + ".png");
						// An icon is downloaded only when no file exists yet, so an icon already
						// on disk is never replaced.
						if (!iconFile.exists()) {
							byte[] icon = downloadURL(showData.getString("icon"));
							// A failed icon download skips the rest of this show, including its
							// alerts.
							if (icon == null) continue;
							iconFile.createNewFile();
							OutputStream localImage = new FileOutputStream(iconFile);
							localImage.write(icon);
							localImage.close();
						}
					}

					// If it's installed, get the alerts
					if (ShellUtils.isShowInstalled(ctx, abbreviation)) {
						HttpURLConnection alertsConn = (HttpURLConnection) new URL("https://m.showhub.example/" + abbreviation + "/android/alerts/json").openConnection();
						alertsConn.setConnectTimeout(10000);
						alertsConn.setReadTimeout(5000);
						alertsConn.setRequestMethod("GET");
						alertsConn.connect();
						StringBuilder alertsSb = new StringBuilder();
						InputStream alertsIn = alertsConn.getInputStream();
						BufferedReader alertsReader = new BufferedReader(new InputStreamReader(alertsIn, "UTF-8"));
						String alertsLine;
						while((alertsLine = alertsReader.readLine()) != null) {
							alertsSb.append(alertsLine);
						}
						alertsReader.close();
						alertsConn.disconnect();
						value = alertsSb.toString();
						fos = new FileOutputStream(new File(getShellFilesDir(ctx), abbreviation + "_alerts.json"));
						fos.write(value.getBytes("UTF-8"));
						fos.close();
					}
				}
				
				// Fetch new strings
				HttpURLConnection conns = (HttpURLConnection) new URL("http://m.showhub.example/strings/json").openConnection();
				conns.setConnectTimeout(10000);
				conns.setReadTimeout(5000);
				conns.setRequestMethod("GET");
				conns.connect();
				StringBuilder stringSb = new StringBuilder();
				InputStream stringIn = conns.getInputStream();
				BufferedReader stringsReader = new BufferedReader(new InputStreamReader(stringIn, "UTF-8"));
				String stringLine;
				while((stringLine = stringsReader.readLine()) != null) {
					stringSb.append(stringLine);
				}
				stringsReader.close();
				conns.disconnect();
				value = stringSb.toString();
				// Colors and strings are rebuilt from the new data before the adapter is built,
				// because getShowsAdapter reads Shell.listColors.
				buildColorList(ctx);
				buildStringCache(new JSONObject(value), locale);

				adapter = getShowsAdapter(ctx, filterText);

				return true;

			} catch (Exception e) {
				e.printStackTrace();
				// On failure the adapter stays null. Files written before the failure are kept.
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean success) {
			// Reset string cache after sync so the updated locales will be used
			stringsDir = null;
			// Clear shell cache after sync to force 'shell.json' to be re-read
			shellData = null;

			if (firstSync) {
				if(pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if(splashDialog != null && splashDialog.isShowing()){
					splashDialog.dismiss();
				}
			}

			// The delegate is always called once the task completes normally, even after a failed
			// sync.
			delegate.syncComplete(firstSync, success, adapter);
		}

		private void buildStringCache(JSONObject strings, String locale) {
			// Keeps the language part before the first dash, so "en-US" becomes "en". A locale
			// without a dash makes substring throw, which the caller's catch turns into false.
			String language = locale.substring(0, locale.indexOf("-"));
			JSONArray rows = strings.optJSONArray("rows");
			Editor editor = getShellSharedPreferences(ctx, STRING_PREFS, Context.MODE_PRIVATE).edit();
			// Emptying and committing before the refill means only the fetched language's strings
			// remain, even if the later loop fails part-way.
			editor.clear();
			editor.commit();
			for (int k = 0; k < rows.length(); k++) {
				JSONObject doc = rows.optJSONObject(k).optJSONObject("doc");
				try {
					// Rows in another language, and rows missing language, name or value, are
					// skipped one by one. A missing rows array throws instead.
					if (!doc.getString("language").equals(language)) continue;
					editor.putString(doc.getString("name"), doc.getString("value"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			editor.commit();
		}

		/**
		 * Reads the whole response body into a buffer that grows 1024 bytes at a time. Any
		 * failure, including an invalid URL or an HTTP error, returns null.
		 */
		private static byte[] downloadURL(String url) {
			try {
				URL u = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();

				//Define InputStreams to read from the URLConnection.
				InputStream is = conn.getInputStream();

				//Read bytes to the Buffer until there is nothing more to read.
				ByteArrayBuffer baf = new ByteArrayBuffer(1024);
				byte[] buffer = new byte[1024];
				int read = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((read = is.read(buffer)) > 0) {
					for (int i = 0; i < read; i++) {
						baf.append((char) buffer[i]);
					}
				}
				is.close();
				conn.disconnect();
				return baf.toByteArray();
			} catch (Exception e) {
				return null;
			}
		}
	}

	private static ArrayList<FMShow> sortShows(Context ctx, ArrayList<FMShow> allShows, String filterText) {
		// Shows are filtered, then given a group and placed in a bucket. The buckets are emitted
		// in this order: featured, current, installed, upcoming, past. A featured show that is
		// installed is tagged Installed and skipped in the featured pass. A featured past show is
		// moved to Past, and a featured current or upcoming show appears only under Featured.
		String lowercaseFilter = filterText.toLowerCase();
		ArrayList<FMShow> sortedShows = new ArrayList<FMShow>();
		ArrayList<FMShow> installedShows = new ArrayList<FMShow>();
		ArrayList<FMShow> featuredShows = new ArrayList<FMShow>();
		ArrayList<FMShow> currentShows = new ArrayList<FMShow>();
		ArrayList<FMShow> upcomingShows  = new ArrayList<FMShow>();
		ArrayList<FMShow> pastShows  = new ArrayList<FMShow>();
		lastShowBySection = new ArrayList<FMShow>();
		FMShow lastShow = null;

		// Localized once so the featured pass can compare each group against the same string.
		String locInstalledShows = localizeString(ctx, "Installed Shows");

		for (FMShow show : allShows) {
			if (filterShow(show, lowercaseFilter)) {
				if (show.featured) {
					// Check if the show is installed first - if so, it'll be added to the installed array, if it's not installed it'll be added to the featured array
					show.group = localizeString(ctx, "Featured Shows");
					featuredShows.add(show);
				}
				//First, check if the show is installed.
				if (isShowInstalled(ctx, show)) {
					// Overwrites an earlier "Featured Shows" group, which the featured pass then
					// uses to skip this show.
					show.group = locInstalledShows;
					installedShows.add(show);
				} else if (isShowCurrent(show)) {
					if (!show.featured) { //Prevents duplicate showings of featured shows
						show.group = localizeString(ctx, "Current Shows");
						currentShows.add(show);
					}
				} else if (isShowUpcoming(show)){
					if (!show.featured) {
						show.group = localizeString(ctx, "Upcoming Shows");
						upcomingShows.add(show);
					}
				}else if (isShowPast(show)) {
					show.group = localizeString(ctx, "Past Shows");
					pastShows.add(show);
					// Removes the show from the featured bucket so a past featured show is listed
					// only once, under Past.
					if (featuredShows.contains(show)) {
						featuredShows.remove(show);
					}
				}
			}
		}

		if (featuredShows.size() > 0) {
			Collections.sort(featuredShows, new FMShowComparator());
			for (int i = 0; i < featuredShows.size(); i++) {
				FMShow show = featuredShows.get(i);
				// The last show of a section is recorded so ShellAdapter can round that row's
				// bottom corners.
				if (!show.group.equals(locInstalledShows)) {
					sortedShows.add(show);
					if (i == featuredShows.size()-1) {
						lastShowBySection.add(show);
					}
				}
			}
		}

		if (currentShows.size() > 0) {
			Collections.sort(currentShows, new FMShowComparator());
			for (int i = 0 ; i < currentShows.size(); i++) {
				FMShow show = currentShows.get(i);
				sortedShows.add(show);
				if (i == currentShows.size()-1) {
					lastShowBySection.add(show);
				}
			}
		}

		if (installedShows.size() > 0) {
			Collections.sort(installedShows, new FMShowComparator());
			for (int i = 0 ; i < installedShows.size(); i++) {
				FMShow show = installedShows.get(i);
				// Skips any show already emitted, and records the last show actually added as the
				// section's final row.
				if (!sortedShows.contains(show)) {
					lastShow = show;
					sortedShows.add(show);
				}
			}
			if (lastShow != null) {
				lastShowBySection.add(lastShow);
			}
		}

		if (upcomingShows.size() > 0) {
			Collections.sort(upcomingShows, new FMShowComparator());
			for (int i = 0 ; i < upcomingShows.size(); i++) {
				FMShow show = upcomingShows.get(i);
				sortedShows.add(show);
				if (i == upcomingShows.size()-1) {
					lastShowBySection.add(show);
				}
			}
		}

		if (pastShows.size() > 0) {
			// Past shows are listed with the latest start date first.
			Collections.sort(pastShows, new FMShowComparatorInverseDate());
			for (int i = 0 ; i < pastShows.size(); i++) {
				FMShow show = pastShows.get(i);
				sortedShows.add(show);
				if (i == pastShows.size()-1) {
					lastShowBySection.add(show);
				}
			}
		}
		return sortedShows;
	}

	private static boolean filterShow(FMShow show, String filterText) {
		// Matches filterText as a substring of name, description or location, ignoring case. An
		// empty filter matches every show because every string contains "". Name, description and
		// location must be non-null.
		String showName = show.name.toLowerCase();
		String showDescription = show.description.toLowerCase();
		String showLocation = show.location.toLowerCase();

		if (showName.contains(filterText) || showDescription.contains(filterText) || showLocation.contains(filterText)) {
			return true;
		}
		return false;
	}

	private static boolean isShowUpcoming(FMShow show) {
		// Dates parse to midnight, so a show starting today stops counting as upcoming once that
		// day begins.
		return (show.startDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis());
	}

	private static boolean isShowPast(FMShow show) {
		// Dates parse to midnight, so a show whose end date is today already counts as past from
		// the start of that day.
		return (show.endDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis());
	}

	private static boolean isShowCurrent(FMShow show) {
		// A show is current when it started before now and ends after now. Now is read twice, once
		// for each comparison.
		return (show.startDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() && show.endDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis());
	}

	private static class FMShowComparator implements Comparator<FMShow> {
		@Override
		public int compare(FMShow show1, FMShow show2) {
			// Sorts by ascending start date. Ties are broken by reverse name order, so with equal
			// starts "Beta" comes before "Alpha".
			int result = show1.startDate.compareTo(show2.startDate);
			if (result == 0) {
				return show2.name.compareTo(show1.name);
			}
			return result;
		}
	}

	private static class FMShowComparatorInverseDate implements Comparator<FMShow> {
		@Override
		public int compare(FMShow show1, FMShow show2) {
			// Sorts by descending start date, and ties are broken by reverse name order.
			int result = show2.startDate.compareTo(show1.startDate);
			if (result == 0) {
				return show2.name.compareTo(show1.name);
			}
			return result;
		}
	}

	public static String getMSAUpgradeAbbr(Context ctx) {
		// Read from a string resource. isMSAUpgrade requires it to be non-empty for MSA mode.
		return ctx.getString(R.string.msaupgradeabbr);
	}

	/**
	 * Sends every userStatistics row in one compact JSON POST. The rows it sent are deleted only
	 * after an HTTP 200 reply, and all of this happens inside one database transaction.
	 */
	private static class SyncShellStatsTask extends AsyncTask<Void, Void, Void> {
		private Context ctx;
		private SyncShellStatsListener listener;

		public SyncShellStatsTask(Context ctx, SyncShellStatsListener listener) {
			this.ctx = ctx;
			this.listener = listener;
		}

		@Override
		public void onPostExecute(Void ret) {
			listener.shellStatsSyncComplete();
		}

		@Override
		protected Void doInBackground(Void... params) {
			android.os.Process.setThreadPriority(9);

			ReentrantLock uploadLock = new ReentrantLock();
			// The "payload" that is about to be posted to the server.
			JSONObject fullObject;
			SQLiteDatabase db = null;
			if (uploadLock.tryLock()) {
				try {
					fullObject = new JSONObject();
					final ArrayList<Long> statisticsUploaded = new ArrayList<Long>();
					db = ShellStats.getDatabase(ctx);
					db.beginTransaction();
					fullObject.put("device_id", SyncEngine.getDeviceId(ctx));
					// If for whatever reason this fails, continue on without it
					String regid = null;
					try {
						// A failure to read the push registration id is ignored, and the payload
						// then goes without push_token.
						regid = GCMRegistrar.getRegistrationId(ctx);
					} catch (Exception e) { }
					if (regid != null) {
						fullObject.put("push_token", regid);
					}
					fullObject.put("system_version", SyncEngine.getSystemVersion());
					fullObject.put("device_brand", SyncEngine.getDeviceBrand());
					fullObject.put("device_model", SyncEngine.getDeviceModel());

					fullObject.put("install_id", SyncEngine.getInstallId(ctx));
					fullObject.put("mac", Utils.getMacAddress(ctx));

					// Row dates are Unix seconds, so they are multiplied by 1000, and they are
					// sent as ten-digit yyMMddHHmm strings in GMT.
					SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyMMddHHmm");
					simpleDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					// string -> index lookup tables
					HashMap<String, Integer> stringIndices = new HashMap<String, Integer>();
					HashMap<String, Integer> slugIndices = new HashMap<String, Integer>();

					/* STATISTICS */
					JSONArray statistics = new JSONArray();
					Cursor c = db.rawQuery("SELECT rowid,action,serverId,date,duration,subId FROM userStatistics", null);
					while (c.moveToNext()) {
						JSONObject obj = new JSONObject();
						// Every rowid is recorded, including rows with a null action that are not
						// sent, so those rows are deleted after a 200 reply as well.
						statisticsUploaded.add(c.getLong(0));
						if(c.getString(1) != null) {
							Integer action = stringIndices.get(c.getString(1));
							if (action == null) {
								action = stringIndices.size();
								stringIndices.put(c.getString(1), action);
							}
							obj.put("n", action);
							obj.put("d", simpleDateFormatter.format(new Date(c.getLong(3) * 1000)));
							if (!c.isNull(2)) {
								Integer serverId = slugIndices.get(c.getString(2));
								if (serverId == null) {
									serverId = slugIndices.size();
									slugIndices.put(c.getString(2), serverId);
								}
								obj.put("o", serverId);
							}
							if (!c.isNull(5)) {
								Integer subId = slugIndices.get(c.getString(5));
								if (subId == null) {
									subId = slugIndices.size();
									slugIndices.put(c.getString(5), subId);
								}
								obj.put("i", subId);
							}
							// A duration is included only when it is positive.
							if (c.getFloat(4) > 0) {
								obj.put("s", Float.valueOf(c.getFloat(4)));
							}
							statistics.put(obj);
						}
					}
					c.close();

					fullObject.put("s", statistics);
					fullObject.put("sn", new JSONObject(stringIndices));
					fullObject.put("i", new JSONObject(slugIndices));

					String urlString = "https://m.showhub.example/groups/" + SyncEngine.slug(ctx) + "/update?device_type=android";
					String msaid = ShellUtils.getMSAId(ctx);
					// The stored msaid, when there is one, is passed back as a query parameter.
					if (msaid != null) {
						urlString = urlString + "&msaid=" + msaid;
					}

					String postData = fullObject.toString();

					byte[] data = postData.getBytes("UTF-8");
					HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(5000);
					conn.setRequestMethod("POST");
					conn.addRequestProperty("Content-Type", "application/json");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.connect();

					OutputStream wr = conn.getOutputStream();
					wr.write(data);
					wr.close();
					// Only a 200 reply updates the stored msaid and deletes the uploaded rows. Any
					// other status leaves the rows for the next upload.
					if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(conn.getInputStream(), "UTF-8"));
						String strLine;
						StringBuilder builder = new StringBuilder();
						while ((strLine = reader.readLine()) != null) {
							builder.append(strLine).append('\n');
						}
						String json = builder.toString();

						JSONObject jsonObject = new JSONObject(json);
						if (jsonObject.has("msaid")) {
							ShellUtils.updateMSAId(ctx,jsonObject.optString("msaid", null));
						}
						for (Long id : statisticsUploaded) {
							db.execSQL("DELETE FROM userStatistics WHERE rowid=?", new String[]{Long.toString(id)});
						}

					}
					db.setTransactionSuccessful();
					db.endTransaction();
				} catch (final Exception e) {
					FMApplication.handleSilentException(e);
					e.printStackTrace();
					// A failed upload ends its transaction too, or the statistics database stays locked.
					if (db != null && db.inTransaction()) db.endTransaction();
				}
				uploadLock.unlock();
			}
			// onPostExecute still runs whether the upload failed or was skipped, so the shell
			// refresh always follows unless this task was cancelled.
			return null;
		}

	}

	public static String getMSAId(Context ctx) {
		// Reads the plain "Prefs" file, not the shell-prefixed one that launchUri writes to in MSA
		// mode.
		return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
				.getString("MSAID", null);
	}

	public static void updateMSAId(Context ctx, String msaId) {
		Editor editor = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
				.edit();
		// A null msaId is stored as well, and a later getMSAId then returns null.
		editor.putString("MSAID", msaId);
		editor.commit();
	}

	public static boolean isMSAUpgrade(Context ctx) {
		// MSA mode needs both the fm_slug and the msaupgradeabbr string resources to be non-empty.
		return (ctx.getString(R.string.fm_slug) != null && ctx.getString(R.string.fm_slug).length() > 0 && ctx.getString(R.string.msaupgradeabbr) != null && ctx.getString(R.string.msaupgradeabbr).length() > 0);
	}

	public static boolean isAbbrMSAUpgrade(Context ctx, String abbr) {
		// Treats underscores and dashes as equal, so "my_show" matches "my-show".
		return (abbr.replace("_", "-").equals(getMSAUpgradeAbbr(ctx).replace("_", "-")));
	}

	public static boolean isCurrentAbbrMSAUpgrade(Context ctx) {
		// Compares the current show's abbreviation the same way. SyncEngine.abbreviation must be
		// non-null.
		return (SyncEngine.abbreviation(ctx).replace("_", "-").equals(getMSAUpgradeAbbr(ctx).replace("_", "-")));
	}

	public static void resetDatabases(Context ctx) {
		// Calls resetDatabase on three database holders, clears SyncEngine's show record cache and
		// stops the downloads service.
		FMDatabase.resetDatabase();
		AdEngine.resetDatabase();
		UserDatabase.resetDatabase();
		SyncEngine.clearShowRecordCache();
		DownloadsManager.stopService(ctx);
	}

	public static void cancelRefresh() {
		// Cancel shell sync
		if (refreshShellData != null
				&& refreshShellData.getStatus() != AsyncTask.Status.FINISHED
				&& (refreshShellData.getStatus() == AsyncTask.Status.RUNNING || refreshShellData
				.getStatus() == AsyncTask.Status.PENDING)) {
			// cancel(true) also interrupts a running download. A cancelled task gets onCancelled
			// instead of onPostExecute, so its delegate is not called.
			refreshShellData.cancel(true);
		}
	}


	// Shell Adapter code
	public static class ViewHolder {
		/**
		 * Row subviews are looked up once per inflated row and kept in the view's tag.
		 */
		ImageView showIcon;
		TextView listTitle;
		TextView listCaption;
		ImageView lock;
		RelativeLayout parentLayout;
		RelativeLayout iconLayout;
		TextView unreadAlertCount;
	}

	/**
	 * Item ids are simply list positions. The list is fixed when the adapter is built and changes
	 * only when a new adapter is made.
	 */
	private static class ShellAdapter extends BaseAdapter {
		Context ctx;
		LayoutInflater inflater;
		ArrayList<FMShow> shows;

		public ShellAdapter(Context ctx, ArrayList<FMShow> shows) {
			this.ctx = ctx;
			this.shows = shows;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return shows.size();
		}

		@Override
		public Object getItem(int pos) {
			return shows.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This fresh holder is used only when a row is inflated. Recycled rows reuse the
			// holder from their tag.
			ViewHolder holder = new ViewHolder();
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.shell_list_row, parent, false);
				holder.showIcon = (ImageView) view.findViewById(R.id.button);
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.parentLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.unreadAlertCount = (TextView) view.findViewById(R.id.unread_alerts);
				holder.iconLayout = (RelativeLayout) view.findViewById(R.id.button_layout);
				holder.lock = (ImageView) view.findViewById(R.id.lock);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Rows are recycled, so every property is reset on every call. Lock visibility starts
			// as GONE and is shown again only for locked shows that are not installed.
			holder.parentLayout.setBackgroundColor(Color.WHITE);

			final FMShow show = shows.get(position);
			String showTitle = show.name;
			holder.listTitle.setText(showTitle);
			holder.listTitle.bringToFront();

			int textOffset = 10;

			holder.listCaption.setPadding(textOffset, textOffset, 0,0);
			holder.listCaption.setVisibility(View.VISIBLE);
			holder.listCaption.bringToFront();

			holder.lock.setVisibility(View.GONE);
			// Installed rows show the unread alert count only when it is positive.
			if (ShellUtils.isShowInstalled(ctx, show)) {
				Integer unreadAlertCount = getUnreadAlertCount(ctx, show.abbreviation);

				if (unreadAlertCount > 0) {
					holder.unreadAlertCount.setText(unreadAlertCount.toString());
					holder.unreadAlertCount.setVisibility(View.VISIBLE);
				} else {
					holder.unreadAlertCount.setVisibility(View.GONE);
				}
			} else {
				if(show.locked) {
					holder.lock.setImageResource(R.drawable.lock);
					holder.lock.setVisibility(View.VISIBLE);
				}
				holder.unreadAlertCount.setVisibility(View.GONE);
			}

			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
			// Both dates are shown as abbreviated month, two-digit day and year, and both must be
			// set.
			holder.listCaption.setText(sdf.format(show.startDate.getTime()) + " - " + sdf.format(show.endDate.getTime()));

			try {
				// icon is the local file path set in getShow, decoded at about 150 by 150 pixels.
				// A null result leaves the view's current image.
				Bitmap bmp = Utils.decodeSampledBitmapFromURL(shows.get(position).icon, 150, 150);
				if (bmp != null) {
					holder.showIcon.setImageBitmap(ShellUtils.getRoundedCornerBitmap(bmp));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The icon frame gets a half-transparent black fill with 9-pixel corners. getView runs
			// on the UI thread, so the background is set directly.
			ShellUtils.roundCorners((Activity)ctx, holder.iconLayout, Color.argb(128, 0, 0, 0), new float[] {9,9,9,9,9,9,9,9}, false);
			if (ShellUtils.lastShowBySection.contains(show)) {
				// The last row of each section gets a white background with 20-pixel rounded
				// bottom corners.
				ShellUtils.roundCorners((Activity)ctx, view, Color.WHITE, new float[] {0,0,0,0,20,20,20,20}, false);
			}
			return view;
		}
	}
}
