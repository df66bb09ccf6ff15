/*
 * Drives the app's start-up path under Robolectric. LaunchScreen asks for a show or a login,
 * syncs, and hands on to ScreenRenderer, whose web view turns links into started activities. Most
 * tests begin with syncedShow from AppTest, which returns the intent the start-up ends in. Others
 * write the chosen show and the locked flag into preferences before building LaunchScreen, so
 * those writes must come first. The preferences file named Prefs carries the chosen show and
 * LatestAlertId between the screens and the alarm; dialogs and started activities are read back
 * through shadows.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LaunchScreenTest extends AppTest {

	/**
	 * Robolectric's application context; every preference, database and system-service lookup in
	 * this class goes through it.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Stores test-show2 as the chosen abbreviation, using commit so the value is on disk before
	 * the next LaunchScreen reads it. It writes through getShellSharedPreferences, while the tests
	 * read through getSharedPreferences.
	 */
	private static void chooseShow() {
		ShellUtils.getShellSharedPreferences(app(), "Prefs", 0).edit().putString("fm_abbreviation", "test-show2").commit();
	}

	/**
	 * Changes, in place, the version code Robolectric reports for this package, so later version
	 * checks in the same test see it; updatePromptsFollowTheShowsVersions sets 0 to get the
	 * required-update prompt.
	 */
	private static void setVersionCode(int code) {
		PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
		info.versionCode = code;
	}

	/**
	 * After the sync, the database is valid, the newest alert id is stored and the boot receiver
	 * flag is set. The dashboard's web client then consumes the settings, screen, exhibitor,
	 * attendee and mailto links by starting a matching activity. It returns false for a file asset
	 * address, so the web view loads that page itself.
	 */
	@Test
	public void startSyncsTheShowAndTheDashboardRendersItsLinks() {
		Intent dashboard = syncedShow();
		assertEquals(ScreenRenderer.class.getName(), dashboard.getComponent().getClassName());
		assertEquals("dashboard", dashboard.getStringExtra("name"));
		assertTrue(FMDatabase.isValidDatabase(app()));
		assertEquals("alert-1", ShellUtils.getSharedPreferences(app(), "Prefs", 0).getString("LatestAlertId", null));
		assertTrue(AlertBootReceiver.installed);

		ScreenRenderer screen = Robolectric.buildActivity(ScreenRenderer.class, dashboard).setup().get();
		assertEquals("Test Show 2", screen.getSupportActionBar().getTitle());
		WebView web = (WebView) screen.findViewById(R.id.webview);
		// The rendered HTML must hold the settings link that the next line follows.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("href=\"idio2014://settings\""));
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "idio2014://settings"));
		assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity takes the newest started intent off the queue, so each check sees
		// the intent of the link just followed.
		client.shouldOverrideUrlLoading(web, "idio2014://screen?name=privacyPolicy");
		assertEquals("privacyPolicy", shadowOf(screen).getNextStartedActivity().getStringExtra("name"));
		client.shouldOverrideUrlLoading(web, "exhibitor://7");
		assertEquals(7L, shadowOf(screen).getNextStartedActivity().getLongExtra("id", 0));
		client.shouldOverrideUrlLoading(web, "attendee://a-9");
		assertEquals("a-9", shadowOf(screen).getNextStartedActivity().getStringExtra("attendeeId"));
		// A mailto link becomes an ACTION_SEND intent with the query's subject as EXTRA_SUBJECT.
		client.shouldOverrideUrlLoading(web, "mailto:info@example.com?subject=Hi");
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/x.html"));
	}

	/**
	 * The dashboard is scrolled to 120 before the agenda opens from it. The scroll is reset to 0
	 * after pause, so the 120 read at the end can only come from a value kept when the dashboard
	 * was left.
	 */
	@Test
	public void aScreenKeepsItsOwnScrollAfterALinkOpenedAnother() {
		ActivityController<ScreenRenderer> dashboard = Robolectric.buildActivity(ScreenRenderer.class, syncedShow()).setup();
		WebView web = (WebView) dashboard.get().findViewById(R.id.webview);
		web.scrollTo(0, 120);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "idio2014://screen?name=agenda");
		ScreenRenderer agenda = Robolectric.buildActivity(ScreenRenderer.class, shadowOf(dashboard.get()).getNextStartedActivity()).setup().get();
		assertEquals("Agenda", agenda.getSupportActionBar().getTitle());
		// the dashboard is left, and its page loads anew: the offset it was left at comes back
		dashboard.pause();
		web.scrollTo(0, 0);
		// Calling onPageFinished directly is the point where the kept offset is applied again.
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
		assertEquals(120, web.getScrollY());
	}

	/**
	 * Clears the receiver flag before syncing, adds an alert that fell due a minute ago, and fires
	 * the scheduled alarm twice. The first run posts one notification and moves LatestAlertId to
	 * alert-3. The second run leaves the count at 1, so an alert already recorded is not posted
	 * again.
	 */
	@Test
	public void theAlarmPostsANewlyDueAlertOnce() throws Exception {
		AlertBootReceiver.installed = false;
		syncedShow();
		// The time value is the current milliseconds divided by 1000, minus 60, which puts the
		// alert one minute in the past.
		FMDatabase.getDatabase(app()).execSQL("INSERT INTO conferenceAlerts VALUES ('alert-3', ?, 'Doors open', 'Hall B is open now')",
				new Object[] {System.currentTimeMillis() / 1000 - 60});
		// Takes the alarm the sync scheduled; the test depends on the sync having registered one.
		PendingIntent alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		alarm.send();
		// Idling the main looper lets the broadcast from send run before the notification count is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(nm).size());
		Notification posted = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Doors open|Hall B is open now", posted.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("alert-3", ShellUtils.getSharedPreferences(app(), "Prefs", 0).getString("LatestAlertId", null));
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(nm).size());
	}

	/**
	 * An abbreviation that does not exist gives a toast and shows the dialog again. Filling both
	 * the abbreviation field and the unlock-code field with a slug is refused too, and no
	 * abbreviation gets stored.
	 */
	@Test
	public void showDialogRejectsAnUnknownAbbreviationAndBothFields() {
		launch("no-such-show");
		assertEquals("Invalid abbreviation", ShadowToast.getTextOfLatestToast());
		AlertDialog again = waitForDialog();
		((EditText) again.findViewById(R.id.username)).setText("test-show2");
		((EditText) again.findViewById(R.id.unlock_code)).setText("some-group");
		click(again, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enter either an abbreviation or a slug.", ShadowToast.getTextOfLatestToast());
		assertNull(SyncEngine.abbreviation(app()));
	}

	/**
	 * With no active network, a first start shows the Internet dialog; its negative button starts
	 * a mailto intent and finishes LaunchScreen.
	 */
	@Test
	public void offlineFirstStartAsksForTheInternet() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how Robolectric's connectivity shadow reports being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		chooseShow();
		LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		AlertDialog dialog = waitForDialog();
		assertEquals("Internet is required to initialize this app", shadowOf(dialog).getTitle());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertTrue(mail.getDataString().startsWith("mailto:"));
		assertTrue(screen.isFinishing());
	}

	/**
	 * While the locked flag is set, LaunchScreen shows a login dialog, and its negative button
	 * finishes the screen. A wrong code passed to checkUnlock replaces the dialog with a new one.
	 * The right code, 1234, dismisses it and moves on to ScreenRenderer, and the unlock persists
	 * so a later start skips the login.
	 */
	@Test
	public void lockedAppAsksForTheLoginAgainUntilItIsRight() {
		chooseShow();
		ShellUtils.getSharedPreferences(app(), "Prefs", 0).edit().putBoolean("locked", true).commit();
		LaunchScreen closed = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		click(waitForDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(closed.isFinishing());

		LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		AlertDialog login = waitForDialog();
		screen.checkUnlock("0000", "tester");
		AlertDialog again = waitForDialog();
		// The retry is a new dialog object, not the old one shown again, and the old one is
		// dismissed.
		assertNotSame(login, again);
		assertFalse(login.isShowing());
		screen.checkUnlock("1234", "tester");
		assertFalse(again.isShowing());
		assertEquals(ScreenRenderer.class.getName(), waitForStart(screen).getComponent().getClassName());

		// unlocked now: the next start goes straight to the sync
		LaunchScreen next = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		assertEquals(ScreenRenderer.class.getName(), waitForStart(next).getComponent().getClassName());
	}

	/**
	 * handleSync is called by hand on a screen that was only created, and Back follows at once.
	 * The status text turns to Cancelling, the sync log records the cancel and the database stays
	 * invalid. The Internet dialog then appears, as it does for an offline start.
	 */
	@Test
	public void backDuringTheFirstSyncCancelsIt() {
		chooseShow();
		// created only, so its own start doesn't race this sync; Back comes as the sync starts
		LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).create().get();
		screen.handleSync();
		screen.onBackPressed();
		assertEquals("Cancelling...", ((TextView) screen.findViewById(R.id.status_text_view)).getText().toString());
		AlertDialog dialog = waitForDialog();
		assertEquals("Internet is required to initialize this app", shadowOf(dialog).getTitle());
		assertTrue(SyncEngine.getSyncLog().contains("Sync cancelled"));
		assertFalse(FMDatabase.isValidDatabase(app()));
	}

	/**
	 * Writes current_android_version 2 into the stored show.json. A start then finds no new data
	 * and offers an optional update, whose negative button continues to the dashboard. With
	 * version code 0 the prompt becomes required: its negative button is hidden, and the positive
	 * one opens the show's Android download address over http.
	 */
	@Test
	public void updatePromptsFollowTheShowsVersions() throws Exception {
		syncedShow();
		// autosync with nothing new keeps the stored record, which now asks for a newer app
		File record = new File(ShellUtils.getFilesDir(app()), "show.json");
		JSONObject show = SyncEngine.getShowRecord(app());
		show.put("current_android_version", 2);
		try (FileWriter w = new FileWriter(record)) {
			w.write(show.toString());
		}
		// Dropping the cache makes the next read load the edited file rather than the record held
		// in memory.
		SyncEngine.clearShowRecordCache();
		LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		AlertDialog available = waitForDialog();
		assertTrue(SyncEngine.getSyncLog().contains("Data is current"));
		assertFalse(SyncEngine.downloadedUpdates());
		assertEquals("An update is available", shadowOf(available).getTitle());
		// Nothing is started while the update prompt is open.
		assertNull(shadowOf(screen).getNextStartedActivity());
		click(available, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(ScreenRenderer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		setVersionCode(0);
		LaunchScreen old = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		AlertDialog required = waitForDialog();
		assertEquals("An update is required", shadowOf(required).getTitle());
		assertFalse(required.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		click(required, AlertDialog.BUTTON_POSITIVE);
		Intent download = shadowOf(old).getNextStartedActivity();
		// The expected address is built by swapping https for http.
		assertEquals("https://m.eventapp.example/test-show2/android".replace("https", "http"), download.getDataString());
	}
}
