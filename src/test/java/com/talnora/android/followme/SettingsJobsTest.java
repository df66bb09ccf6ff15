/*
 * Runs rows of the Settings list as a user would, mostly on a synced test-show2, and checks the
 * results in shared preferences, the user database, started intents and dialogs. The helpers tap a
 * row by its title, build whatever screen an activity started next, read a preference as a string,
 * and fill in login forms. Several tests chain screens: a login or form screen is driven, its next
 * intent or result is fed back, and the database is then queried through NotesTest.one. The
 * online-profile form is driven through its WebView client and the page's JavaScript bridge, with
 * outgoing request URLs recorded through a JDK CookieHandler.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.NotesTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.talnora.android.followme.idio2014.R;

import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each Settings row run as a user runs it on a synced test-show2, against the stand-in server. */
public class SettingsJobsTest extends AppTest {

	/** The sync's ProgressDialog: Robolectric can't build its framework drawable otherwise (as in PDFViewerTest). */
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static Settings settings() {
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	static Settings synced() {
		// The show is synced before Settings is built, so the screen opens on that show's data.
		syncedShow();
		return settings();
	}

	static void tap(Settings s, String row) {
		// Clears recorded dialogs first, so a later waitForDialog returns one opened by this tap.
		ShadowAlertDialog.reset();
		ListView list = (ListView) s.findViewById(R.id.settingsList);
		int i = 0;
		while (!row.equals(list.getAdapter().getItem(i))) i++;
		list.performItemClick(null, i, i);
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		// Fails at once if the intent names a different screen than expected, before anything is
		// built.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static <T extends Activity> T next(Activity from, Class<T> c) {
		return start(c, shadowOf(from).getNextStartedActivity());
	}

	static String pref(String file, String key) {
		// String.valueOf turns a missing key into the text "null", so absent values are asserted
		// as "null", as after the failed online login.
		return String.valueOf(ShellUtils.getSharedPreferences(app(), file, 0).getAll().get(key));
	}

	static String message() {
		return shadowOf(waitForDialog()).getMessage().toString();
	}

	static void login(Activity a, String user, String password) {
		((EditText) a.findViewById(R.id.login_username)).setText(user);
		((EditText) a.findViewById(R.id.login_password)).setText(password);
		a.findViewById(R.id.login_button).performClick();
	}

	static void linkBadge(Settings s, String badge, String lastName) {
		tap(s, "Link My Badge");
		AlertDialog d = waitForDialog();
		((EditText) d.findViewById(R.id.email_address)).setText(badge);
		((EditText) d.findViewById(R.id.password)).setText(lastName);
		// The badge dialog reuses its email_address and password fields for the badge number and
		// the last name.
		click(d, AlertDialog.BUTTON_POSITIVE);
	}

	static void mailApp() {
		// Registers an activity that resolves ACTION_VIEW; the two mail tests call this before
		// tapping their mail rows.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), new ResolveInfo());
	}

	static WebView opl(Settings s) {
		tap(s, "Online Profile Login");
		OPLActivity opl = next(s, OPLActivity.class);
		// Waits until the login page's HTML has been loaded into the OPLActivity WebView.
		return waitFor(() -> {
			WebView w = (WebView) opl.findViewById(R.id.webview);
			return w != null && shadowOf(w).getLastLoadDataWithBaseURL() != null ? w : null;
		});
	}

	/** Submits the form as its page does: the submit link, then the page script's answer through "Android" on WebView's thread. */
	static void submit(WebView web, String query, boolean complete) throws Exception {
		// The submit link must make the app ask the page whether the form is complete; this exact
		// script call is asserted, and the page's answer is then played back through the bridge.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "idio2014://submitForm?" + query);
		assertEquals("javascript:Android.onCompleteCheck( Template.formIsComplete() );", shadowOf(web).getLastLoadedUrl());
		Object android = shadowOf(web).getJavascriptInterface("Android");
		Method m = android.getClass().getMethod("onCompleteCheck", boolean.class);
		// The bridge's class may not be public, so the method is made accessible before it is
		// invoked.
		m.setAccessible(true);
		// The answer is delivered on a new thread, and get() waits for it to finish and rethrows
		// anything the call threw.
		FutureTask<Object> call = new FutureTask<Object>(() -> m.invoke(android, complete));
		new Thread(call).start();
		call.get();
	}

	/** The URL of each request the app makes: the JDK asks the cookie handler for each one. */
	static List<String> requestedUrls() {
		List<String> urls = Collections.synchronizedList(new ArrayList<String>());
		// Installs a process-wide handler that records each URI and adds no cookies; the caller
		// must reset the default to null afterwards, as the first test does in its finally block.
		CookieHandler.setDefault(new CookieHandler() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				urls.add(uri.toString());
				return Collections.emptyMap();
			}

			public void put(URI uri, Map<String, List<String>> headers) {}
		});
		return urls;
	}

	@Test
	public void onlineProfileLoginLinksTheAccountAndTheForcedSyncBringsItsData() throws Exception {
		WebView web = opl(synced());
		String form = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The form must hold an email field, a password field and the help link.
		assertTrue(form.contains("name=\"email\"") && form.contains("type=\"password\"") && form.contains("idio2014://oplHelp"));
		List<String> urls = requestedUrls();
		try {
			submit(web, "email=user%40example.com&password=secret", true);
			waitForDialog();
		} finally {
			CookieHandler.setDefault(null);
		}
		// the password goes in the request's body, not in its URL
		assertTrue(urls.toString(), urls.toString().contains("/android/linkAccount?") && !urls.toString().contains("secret"));
		AlertDialog done = waitForDialog();
		assertEquals("Account linked successfully", shadowOf(done).getTitle());
		click(done, AlertDialog.BUTTON_POSITIVE);
		// The success dialog's button starts LaunchScreen with force_sync set, which goes on to
		// the dashboard; the forced sync must bring the account's schedule item, exhibitor tag and
		// note.
		LaunchScreen launch = next((Activity) web.getContext(), LaunchScreen.class);
		assertTrue(launch.getIntent().getBooleanExtra("force_sync", false));
		assertEquals(ScreenRenderer.class.getName(), waitForStart(launch).getComponent().getClassName());
		assertEquals("sched-1 ex-1", one("SELECT scheduleServerId FROM userScheduleItems") + " " + one("SELECT exhibitorServerId FROM userExhibitorTags"));
		assertEquals("Acme Corp: Ask about the widget demo", one("SELECT linkedName || ': ' || notes FROM userNotes"));
	}

	@Test
	public void onlineProfileFormMissingFieldWrongAccountAndHelp() throws Exception {
		WebView web = opl(synced());
		submit(web, "email=user%40example.com&password=", false);
		// A false completeness answer gives a toast and no link request.
		assertEquals("You must supply an email address and a password.", waitFor(ShadowToast::getTextOfLatestToast));
		submit(web, "email=user%40example.com&password=wrong", true);
		assertTrue(message().startsWith("Your account could not be linked."));
		// A failed link leaves OnlineUsername unset, so pref reads it back as "null".
		assertEquals("null", pref("Prefs", "OnlineUsername"));

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "idio2014://oplHelp");
		HTMLView help = next((Activity) web.getContext(), HTMLView.class);
		assertEquals("http://www.appmaker.example/test-show2/iphone/loginhelp.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void linkMyBadgeSyncsAndOpensItsAssets() {
		Settings s = synced();
		linkBadge(s, "B1001", "smith");
		// Linking the badge syncs and then starts Assets, with the badge id stored in FM_Profile.
		Assets assets = start(Assets.class, waitForStart(s));
		assertEquals("B1001", pref("FM_Profile", "BadgeId"));
		// The Assets list is the first child of the content view; its first item opens the
		// handout's URL.
		ListView list = (ListView) ((ViewGroup) assets.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Attendance Certificate", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertEquals("https://m.eventapp.example/files/handouts/guide.pdf", shadowOf(assets).getNextStartedActivity().getDataString());
	}

	@Test
	public void wrongBadgeDeviceLinkAndExhibitorLoginGetErrorDialogs() {
		Settings s = synced();
		linkBadge(s, "B1001", "Jones");
		assertTrue(message().startsWith("The badge and last name do not match."));

		tap(s, "Multi Device Sync");
		Intent request = shadowOf(s).getNextStartedActivity();
		MultiDeviceSync device = start(MultiDeviceSync.class, request);
		login(device, "user@example.com", "wrong");
		waitFor(device::isFinishing);
		ShadowAlertDialog.reset();
		// The device screen's own result code is fed back to Settings, which shows the failure
		// dialog; the reset just before keeps the earlier badge dialog from being returned.
		shadowOf(s).receiveResult(request, shadowOf(device).getResultCode(), null);
		assertEquals("Your account could not be linked.", message());

		tap(s, "Link Exhibitor Account");
		login(next(s, ExhibitorLogin.class), "booth@example.com", "wrong");
		assertEquals("The username and password do not match an exhibitor account.", message());
		// A failed exhibitor login must leave the device unmarked as an exhibitor device.
		assertFalse(SyncEngine.isExhibitorDevice(app()));
	}

	@Test
	public void myProfileIsSentAndSignsTheInvitation() {
		Settings s = synced();
		tap(s, "MyProfile");
		MyProfile profile = next(s, MyProfile.class);
		((EditText) profile.findViewById(R.id.first_name)).setText("Ann");
		((EditText) profile.findViewById(R.id.last_name)).setText("Lee");
		profile.findViewById(R.id.save_button).performClick();
		// The names are stored as soon as Save is tapped; FM_Profile_Edited turns "false" later,
		// so it is polled for.
		assertEquals("Ann Lee", pref("FM_Profile", "FM_First_Name") + " " + pref("FM_Profile", "FM_Last_Name"));
		waitFor(() -> pref("FM_Profile", "FM_Profile_Edited").equals("false"));

		mailApp();
		tap(s, "Invite your Friends");
		Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Check out the app for Test Show 2", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The invitation carries the show link and, after a blank line, the saved name.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("link: \nhttp://m.eventapp.example/test-show2\n\nAnn Lee"));
	}

	@Test
	public void emailAllNotesMailsUserMapAndHandoutNotesTogether() {
		// Seeds three kinds of notes: a schedule note, a map note at a place, and handout notes
		// with page index 0 annotated and index 2 bookmarked.
		NotesTest.show();
		NotesTest.menu(NotesTest.open("event=sched-1", "Bring questions"), "Save");
		NotesTest.menu(NotesTest.open("map=1&noteX=5&noteY=6&placeServerId=place-1", "Coffee corner"), "Save");
		PDFViewer.Handout guide = new PDFViewer.Handout();
		guide.handoutId = 1;
		guide.type = PDFViewer.TYPE_EXHIBITOR;
		UserDatabase.saveHandoutNotes(app(), guide, 0, "See the price list", "http://m.pdf-service.example/pdf/pages/1/1.png");
		UserDatabase.toggleHandoutPageBookmark(app(), guide, 2);

		mailApp();
		Settings s = settings();
		tap(s, "Email All Notes");
		String html = shadowOf(s).getNextStartedActivity().getStringExtra(Intent.EXTRA_HTML_TEXT);
		assertTrue(html, html.contains("Notes: </h3>\n<div><p>Bring questions</p>"));
		assertTrue(html, html.contains("<h3>Exhibit Hall Notes: </h3>\n<div><p>Coffee corner</p>"));
		assertTrue(html, html.contains("<h2>Acme Guide</h2><h3>Acme Corp</h3>\n<div><a href=\"http://m.pdf-service.example/pdf/pages/1/1.png\">Acme Guide page 1</a><p>See the price list</p>"));
		// Handout pages are zero-based when stored and one-based in the mail: index 0 shows as
		// page 1, and the bookmark at index 2 shows as page 3 with an empty note.
		assertTrue(html, html.contains(">Acme Guide page 3</a><p></p>"));
	}

	@Test
	public void exhibitorAccountOffersAvailabilityAndTheLeadScanner() {
		Settings s = synced();
		tap(s, "Link Exhibitor Account");
		ExhibitorLogin login = next(s, ExhibitorLogin.class);
		login(login, "booth@example.com", "staffpw");
		// The exhibitor login starts Settings again, and that fresh screen is the one whose
		// exhibitor rows are tapped below.
		s = start(Settings.class, waitForStart(login));
		assertEquals("staff-77 true", pref("Prefs", "linkedStaffId") + " " + pref("Prefs", "leadsEnabled"));

		tap(s, "Set Availability");
		next(s, ExhibitorAvailability.class).findViewById(R.id.availabilityButton).performClick();
		waitFor(() -> pref("Prefs", "staffAvailable").equals("true"));

		tap(s, "Lead Scanner Settings");
		// Item 1 of the scanner dialog stores "bluetooth".
		shadowOf(waitForDialog()).clickOnItem(1);
		assertEquals("bluetooth", pref("Prefs", "leadScanner"));
	}

	@Test
	public void multiDeviceSyncLinksTheDeviceAndSyncsTheAccount() {
		Settings s = synced();
		tap(s, "Multi Device Sync");
		Intent request = shadowOf(s).getNextStartedActivity();
		MultiDeviceSync device = start(MultiDeviceSync.class, request);
		login(device, "user@example.com", "secret");
		waitFor(device::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(device).getResultCode());
		shadowOf(s).receiveResult(request, Activity.RESULT_OK, null);
		waitFor(() -> "sched-1".equals(one("SELECT scheduleServerId FROM userScheduleItems")));
	}

	@Test
	public void selectLanguageStoresCodesWithAndWithoutRegionAndChangesCaptions() {
		Settings s = synced();
		tap(s, "Select Language");
		AlertDialog languages = waitForDialog();
		// Item 2 carries a region: it stores the full code in language and the bare one in
		// language_code ("es-MX" and "es"), while item 0 stores "en" in both.
		assertEquals("Español (México)", languages.getListView().getAdapter().getItem(2));
		shadowOf(languages).clickOnItem(2);
		assertEquals("es-MX es", pref("Prefs", "language") + " " + pref("Prefs", "language_code"));
		// Picking a language starts the dashboard and finishes Settings; a new Settings then shows
		// the translated title.
		assertEquals("dashboard", shadowOf(s).getNextStartedActivity().getStringExtra("name"));
		assertTrue(s.isFinishing());
		s = settings();
		assertEquals("Ajustes", s.getSupportActionBar().getTitle());

		tap(s, "Select Language");
		shadowOf(waitForDialog()).clickOnItem(0);
		assertEquals("en en", pref("Prefs", "language") + " " + pref("Prefs", "language_code"));
		assertEquals("Settings", settings().getSupportActionBar().getTitle());
	}

	@Test
	public void privacyPolicyRowRendersItsScreen() {
		Settings s = synced();
		tap(s, "PrivacyPolicy");
		ScreenRenderer policy = next(s, ScreenRenderer.class);
		assertEquals("Privacy Policy", policy.getSupportActionBar().getTitle());
		assertTrue(shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("We keep your notes"));
	}

	@Test
	public void calendarAndMapNotesTogglesAreStored() {
		Settings s = synced();
		s.findViewById(R.id.exportCalendarButton).performClick();
		s.findViewById(R.id.mapNotesButton).performClick();
		assertEquals("true false", pref("Prefs", "exportEventsToCalendar") + " " + pref("Prefs", "showNotesOnMaps"));
		s = settings();
		assertTrue(((ToggleButton) s.findViewById(R.id.exportCalendarButton)).isChecked());
		assertFalse(((ToggleButton) s.findViewById(R.id.mapNotesButton)).isChecked());
	}

	@Test
	public void devModeRowsLaunchATypedUriAndShowACaption() {
		syncedShow();
		// Spanish is set directly, with no dialog, so the caption check at the end has a
		// translation to show.
		ShellUtils.getSharedPreferences(app(), "Prefs", 0).edit().putString("language", "es").commit();
		Settings s = settings();
		tap(s, "Custom URI");
		AlertDialog d = waitForDialog();
		// The URI dialog reuses its username field, prefilled with the app's scheme; appending
		// privacyPolicy makes it start the screen of that name.
		EditText uri = (EditText) d.findViewById(R.id.username);
		assertEquals("idio2014://", uri.getText().toString());
		uri.append("privacyPolicy");
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("privacyPolicy", shadowOf(s).getNextStartedActivity().getStringExtra("name"));

		tap(s, "Custom Captions");
		d = waitForDialog();
		((EditText) d.findViewById(R.id.username)).setText("Settings");
		click(d, AlertDialog.BUTTON_POSITIVE);
		// The caption dialog reports the entered text and its caption in the current language.
		assertEquals("Settings\n\n is captioned to \n\nAjustes", message());
	}
}
