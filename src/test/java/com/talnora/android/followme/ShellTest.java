package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShellTest extends AppTest {
	private static final String GROUP = "[[Featured Shows], Test Show 2, [Current Shows], Current Expo, [Upcoming Shows], Members Meeting, "
			+ "Future Summit, [Past Shows], Past Conference, Old Forum]";

	/** ShellUtils keeps the parsed group in a static field; each test starts without it, as a new process does. */
	@Before
	public void forgetStoredGroup() throws Exception {
		Field shellData = ShellUtils.class.getDeclaredField("shellData");
		shellData.setAccessible(true);
		shellData.set(null, null);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void press(AlertDialog dialog, int button) {
		ShadowAlertDialog.reset();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setSlug() {
		ShellUtils.getShellSharedPreferences(app(), "Prefs", 0).edit().putString("fm_slug", "test-group").commit();
	}

	/** LaunchScreen (with the given intent, or as the launcher starts it) hands over to Shell; the list once shown. */
	private static Shell shellFromLaunch(Intent intent) {
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, intent).setup().get();
		Intent toShell = waitForStart(launch);
		assertEquals(Shell.class.getName(), toShell.getComponent().getClassName());
		return showList(toShell);
	}

	private static Shell showList(Intent intent) {
		Shell shell = Robolectric.buildActivity(Shell.class, intent).setup().get();
		waitFor(() -> shell.getListView().getAdapter() != null);
		return shell;
	}

	/** The list as text: section headers in brackets, then the shows' names. */
	private static String rows(Shell shell) {
		ListAdapter adapter = shell.getListView().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			rows.add(item instanceof FMShow ? ((FMShow) item).name : "[" + item + "]");
		}
		return rows.toString();
	}

	private static int position(Shell shell, String name) {
		ListAdapter adapter = shell.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof FMShow && ((FMShow) adapter.getItem(i)).name.equals(name)) return i;
		}
		throw new AssertionError(name + " not listed");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View row(Shell shell, String name) {
		ListView list = shell.getListView();
		return list.getAdapter().getView(position(shell, name), null, list);
	}

	private static void tap(Shell shell, String name) {
		ListView list = shell.getListView();
		int pos = position(shell, name);
		list.performItemClick(row(shell, name), pos, list.getAdapter().getItemId(pos));
	}

	/** Tap on a show that isn't installed → ShowDetail → Install → LaunchScreen's sync; the dashboard intent. */
	private static Intent installFromShell(Shell shell, String name) {
		tap(shell, name);
		ShowDetail detail = Robolectric.buildActivity(ShowDetail.class, shadowOf(shell).getNextStartedActivity()).setup().get();
		assertEquals(LaunchScreen.class.getName(), shadowOf(shell).getNextStartedActivity().getComponent().getClassName());
		detail.findViewById(R.id.show_install).performClick();
		assertTrue(detail.isFinishing());
		return waitForStart(Robolectric.buildActivity(LaunchScreen.class, shadowOf(detail).getNextStartedActivity()).setup().get());
	}

	/** Settings' "Exit to show list" row, then LaunchScreen with what it was started with → Shell. */
	private static Shell exitToShowList() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.settingsList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("Exit to show list".equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
		}
		Intent launch = shadowOf(settings).getNextStartedActivity();
		assertTrue(launch.getBooleanExtra("shellRefresh", false));
		assertNull(SyncEngine.abbreviation(app()));
		return shellFromLaunch(launch);
	}

	private static void writeStoredGroup(String json) throws Exception {
		try (FileWriter w = new FileWriter(new File(ShellUtils.getShellFilesDir(app()), "shell.json"))) {
			w.write(json);
		}
	}


	private static void setVersionCode(int code) {
		PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
		info.versionCode = code;
	}

	@Test
	public void slugOpensTheGroupsShowListInSections() throws Exception {
		ShellStats.logAction(app(), "Show Uninstalled", "some-show");
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		AlertDialog which = waitForDialog();
		((EditText) which.findViewById(R.id.unlock_code)).setText("test-group");
		press(which, AlertDialog.BUTTON_POSITIVE);
		Shell shell = showList(waitForStart(launch));

		assertEquals(GROUP, rows(shell));
		assertEquals(View.VISIBLE, row(shell, "Members Meeting").findViewById(R.id.lock).getVisibility());
		assertEquals(View.GONE, row(shell, "Current Expo").findViewById(R.id.lock).getVisibility());
		assertEquals("Jun 01, 2096 - Jun 02, 2096", text(row(shell, "Members Meeting"), R.id.list_complex_caption));
		View pastHeader = shell.getListView().getAdapter().getView(position(shell, "Past Conference") - 1, null, shell.getListView());
		assertEquals(0xFF999999, ((ColorDrawable) pastHeader.getBackground()).getColor());
		assertTrue(new File(ShellUtils.getShellFilesDir(app()), "current-show.png").length() > 0);
		// strings of the group's locale, usage statistics sent first and the id the server gave kept
		assertEquals("Search shows", ((EditText) shell.findViewById(R.id.searchText)).getHint().toString());
		assertEquals(0, ShellStats.getDatabase(app()).rawQuery("SELECT * FROM userStatistics", null).getCount());
		assertNotNull(ShellUtils.getMSAId(app()));
	}

	@Test
	public void withoutTheGroupsDataTheSearchBoxCanStillBeTyped() throws Exception {
		ShellUtils.getShellSharedPreferences(app(), "Prefs", 0).edit().putString("fm_slug", "unreachable-group").commit();
		Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
		TextView empty = (TextView) shell.findViewById(android.R.id.empty);
		waitFor(() -> empty.getText().toString().startsWith("Internet is required"));
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			((EditText) shell.findViewById(R.id.searchText)).setText("expo");
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals("[]", crashes.toString());
		assertTrue(empty.getText().toString().startsWith("Internet is required"));
	}

	@Test
	public void tapInstallsAShowThroughShowDetailAndShowDetailUninstallsIt() {
		setSlug();
		Shell shell = shellFromLaunch(null);
		assertFalse(ShellUtils.isShowInstalled(app(), "test-show2"));
		tap(shell, "Test Show 2");
		Intent detailIntent = shadowOf(shell).getNextStartedActivity();
		assertEquals("test-show2", detailIntent.getStringExtra("abbreviation"));
		assertEquals(LaunchScreen.class.getName(), shadowOf(shell).getNextStartedActivity().getComponent().getClassName());

		ShowDetail detail = Robolectric.buildActivity(ShowDetail.class, detailIntent).setup().get();
		View page = detail.findViewById(android.R.id.content);
		assertEquals("Test Show 2|Jan 01, 2020 - Dec 31, 2099|Springfield Convention Center|The show this app is tested with.|Install",
				text(page, R.id.show_name) + "|" + text(page, R.id.show_dates) + "|" + text(page, R.id.show_location) + "|"
				+ text(page, R.id.show_description) + "|" + text(page, R.id.show_install));
		page.findViewById(R.id.show_install).performClick();
		Intent dashboard = waitForStart(Robolectric.buildActivity(LaunchScreen.class, shadowOf(detail).getNextStartedActivity()).setup().get());
		assertEquals("dashboard", dashboard.getStringExtra("name"));
		assertTrue(ShellUtils.isShowInstalled(app(), "test-show2"));
		File files = ShellUtils.getFilesDir(app());
		File db = ShellUtils.getDatabasePath(app(), "test-show2_db.sqlite3");
		assertTrue(new File(files, "show.json").exists() && db.exists());

		ShowDetail installed = Robolectric.buildActivity(ShowDetail.class, detailIntent).setup().get();
		View button = installed.findViewById(R.id.show_install);
		assertEquals("Uninstall", text(button, R.id.show_install));
		button.performClick();
		waitFor(() -> "Install".equals(text(button, R.id.show_install)));
		assertFalse(ShellUtils.isShowInstalled(app(), "test-show2"));
		assertFalse(files.exists());
		assertFalse(db.exists());
	}

	@Test
	public void exitToShowListListsTheInstalledShowWithItsUnreadAlerts() {
		setSlug();
		installFromShell(shellFromLaunch(null), "Test Show 2");
		String msaid = ShellUtils.getMSAId(app());
		Shell shell = exitToShowList();
		assertEquals("[[Current Shows], Current Expo, [Installed Shows], Test Show 2, [Upcoming Shows], Members Meeting, Future Summit, "
				+ "[Past Shows], Past Conference, Old Forum]", rows(shell));
		assertEquals(msaid, ShellUtils.getMSAId(app()));
		// alerts: one past and shown; the future, deleted and not-on-android ones don't count
		View unread = row(shell, "Test Show 2").findViewById(R.id.unread_alerts);
		assertEquals(View.VISIBLE, unread.getVisibility());
		assertEquals("1", text(unread, R.id.unread_alerts));
	}

	@Test
	public void lockedShowAsksForItsLoginAndOnceInstalledATapOpensIt() {
		setSlug();
		Shell shell = shellFromLaunch(null);
		tap(shell, "Members Meeting");
		ShowDetail detail = Robolectric.buildActivity(ShowDetail.class, shadowOf(shell).getNextStartedActivity()).setup().get();
		shadowOf(shell).getNextStartedActivity();
		detail.findViewById(R.id.show_install).performClick();
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		AlertDialog login = waitForDialog();
		assertEquals("Login", shadowOf(login).getTitle());
		((EditText) login.findViewById(R.id.username)).setText("member");
		((EditText) login.findViewById(R.id.unlock_code)).setText("0000");
		press(login, AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = waitForDialog();
		assertFalse(ShellUtils.isShowInstalled(app(), "locked-show"));
		((EditText) again.findViewById(R.id.username)).setText("member");
		((EditText) again.findViewById(R.id.unlock_code)).setText("4321");
		press(again, AlertDialog.BUTTON_POSITIVE);
		assertEquals("dashboard", waitForStart(launch).getStringExtra("name"));
		assertTrue(ShellUtils.isShowInstalled(app(), "locked-show"));
		// the user reads the show's alert
		UserDatabase.getDatabase(app()).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?, 1)", new Object[] {"member-alert-1"});

		Shell back = exitToShowList();
		assertEquals(View.GONE, row(back, "Members Meeting").findViewById(R.id.unread_alerts).getVisibility());
		assertEquals(0, ShellUtils.getUnreadAlertCount(app(), "locked-show"));
		tap(back, "Members Meeting");
		Intent open = shadowOf(back).getNextStartedActivity();
		assertNull(shadowOf(back).getNextStartedActivity());
		assertEquals("locked-show", SyncEngine.abbreviation(app()));
		// unlocked already: no login
		assertEquals("dashboard", waitForStart(Robolectric.buildActivity(LaunchScreen.class, open).setup().get()).getStringExtra("name"));
	}

	@Test
	public void theFilterMatchesNameDescriptionAndLocation() {
		setSlug();
		Shell shell = shellFromLaunch(null);
		EditText search = (EditText) shell.findViewById(R.id.searchText);
		search.setText("OGDEN");
		waitFor(() -> rows(shell).equals("[[Past Shows], Past Conference]"));
		search.setText("long ago");
		waitFor(() -> rows(shell).equals("[[Past Shows], Old Forum]"));
		search.setText("summit");
		waitFor(() -> rows(shell).equals("[[Upcoming Shows], Future Summit]"));
		search.setText("nothing like this");
		waitFor(() -> rows(shell).equals("[]"));
	}

	@Test
	public void storedGroupShowsInItsLanguageWithItsColoursUntilShellRefreshReplacesIt() throws Exception {
		setSlug();
		writeStoredGroup("{\"settings\":{\"locale\":\"de-DE\",\"theme\":{\"pastShowsHeaderColor\":\"#123456\"}},\"shows\":[{\"abbreviation\":\"gone-show\","
				+ "\"name\":\"Gone Show\",\"location\":\"\",\"description\":\"\",\"start_date\":\"2015-01-01\",\"end_date\":\"2015-01-02\"}]}");
		ShellUtils.getShellSharedPreferences(app(), "StringPrefs", 0).edit().putString("Past Shows", "Vergangene Shows").commit();
		Shell stored = shellFromLaunch(null);
		assertEquals("[[Vergangene Shows], Gone Show]", rows(stored));
		assertEquals(0xFF123456, ((ColorDrawable) stored.getListView().getAdapter().getView(0, null, stored.getListView()).getBackground()).getColor());
		assertEquals(GROUP, rows(shellFromLaunch(new Intent().putExtra("shellRefresh", true))));
	}

	@Test
	public void updatePromptsFollowTheGroupsVersions() throws Exception {
		setSlug();
		writeStoredGroup("{\"settings\":{\"locale\":\"en-US\"},\"shows\":[],\"current_android_version\":2,\"required_android_version\":1}");
		Shell shell = shellFromLaunch(null);
		AlertDialog available = waitForDialog();
		assertEquals("An update is available", shadowOf(available).getTitle());
		press(available, AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(shell).getNextStartedActivity());

		setVersionCode(0);
		Shell old = shellFromLaunch(new Intent().putExtra("shellRefresh", true));
		AlertDialog required = waitForDialog();
		assertEquals("An update is required", shadowOf(required).getTitle());
		assertFalse(required.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		press(required, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://market.android.com/search?q=pname:" + app().getPackageName(), shadowOf(old).getNextStartedActivity().getDataString());
	}

	@Test
	public void uninstallRefusesANameOutsideTheFilesDir() {
		File outside = new File(app().getFilesDir().getParentFile(), "keep");
		outside.mkdirs();
		Boolean[] result = new Boolean[1];
		ShellUtils.uninstallShowSync(app(), "../keep", (abbreviation, success) -> result[0] = success);
		waitFor(() -> result[0] != null);
		assertFalse(result[0]);
		assertTrue(outside.exists());
	}
}
