/*
 * Covers PDFViewer, which loads a handout's pages from a split service and shows them in a
 * ViewPager with page arrows, a bookmark toggle and a note per page. Each test builds the
 * dashboard from syncedShow first. It then opens a handout through an idio2014 handout link, which
 * FMUriLauncher resolves to a started intent, or through handlePDFAction with a row id. The
 * helpers wait for the pager because pages arrive asynchronously. Menus are rebuilt through the
 * panel callbacks, and taps idle the main looper so their effects show before any assert.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.talnora.android.followme.idio2014.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PDFViewerTest extends AppTest {
	/**
	 * Set by dashboard() and used as the starting activity for every handout link.
	 */
	private ScreenRenderer dashboard;

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private void dashboard() {
		dashboard = Robolectric.buildActivity(ScreenRenderer.class, syncedShow()).setup().get();
	}

	/** Follows a handout link on the dashboard and opens the viewer it starts, once its pages are in. */
	private PDFViewer openLink(String serverId, String type) {
		FMUriLauncher.launchUri(dashboard, Uri.parse("idio2014://handout?serverId=" + serverId + "&type=" + type));
		return open(waitForStart(dashboard));
	}

	private static PDFViewer open(Intent intent) {
		PDFViewer v = Robolectric.buildActivity(PDFViewer.class, intent).setup().get();
		// The pager appears only after the loading dialog closes, so its presence marks the viewer
		// as ready.
		waitFor(() -> v.findViewById(R.id.pager) != null);
		return v;
	}

	private static long rowId(String table, String serverId) {
		Cursor c = FMDatabase.getDatabase(app()).rawQuery("SELECT rowid FROM " + table + " WHERE serverId = ?", new String[] {serverId});
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** The action bar items as the viewer and its fragments build them. */
	private static Menu menu(PDFViewer v) {
		// Create then prepare, as the action bar does: create adds the items and prepare sets
		// which arrow titles are active for the current page.
		RoboMenu m = new RoboMenu(v);
		v.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		v.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	private static List<String> titles(PDFViewer v) {
		Menu m = menu(v);
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < m.size(); i++) t.add(m.getItem(i).getTitle().toString());
		return t;
	}

	/**
	 * Rebuilds the menu on each call because item titles change with the page. If no title
	 * matches, it fails and lists the titles present.
	 */
	private static void tap(PDFViewer v, String title) {
		Menu m = menu(v);
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getTitle().toString().equals(title)) {
				v.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.getItem(i));
				// Idling lets page changes and fragment swaps settle before the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(title + " not in " + titles(v));
	}

	private static String subtitle(PDFViewer v) {
		return v.getSupportActionBar().getSubtitle().toString();
	}

	private static EditText note(PDFViewer v) {
		return (EditText) v.findViewById(R.id.noteEditText);
	}

	private static void back(PDFViewer v) {
		v.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the save prompt that Back brings up. */
	private static AlertDialog backAndAnswer(PDFViewer v, int button) {
		back(v);
		AlertDialog d = waitForDialog();
		// Clicks the chosen button directly and idles, then returns the dialog so its title can be
		// checked.
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/**
	 * The link resolves to the handout's rowid. The viewer shows a Loading PDF dialog until the
	 * pager appears, then takes the handout name as its title and has one page per image. The
	 * first page's image must reach the memory cache, and turning to page 3 leaves exactly one
	 * taking-notes statistic.
	 */
	@Test
	public void handoutLinkOpensItsPagesFromTheSplitService() {
		dashboard();
		FMUriLauncher.launchUri(dashboard, Uri.parse("idio2014://handout?serverId=eh-1&type=exhibitor"));
		Intent intent = waitForStart(dashboard);
		assertEquals(rowId("exhibitorHandouts", "eh-1"), intent.getLongExtra("handoutId", 0));
		PDFViewer v = Robolectric.buildActivity(PDFViewer.class, intent).setup().get();
		assertEquals("Loading PDF", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		waitFor(() -> v.findViewById(R.id.pager) != null);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		assertEquals("Acme Guide", v.getSupportActionBar().getTitle());
		assertEquals("Page 1 of 3", subtitle(v));
		ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		String page1 = v.handout.handoutPages.get(0).url;
		// Page images sit in a numbered pages folder, one PNG per page, counted from 1.
		assertTrue(page1, page1.matches("http://m\\.pdf-service\\.example/pdf/pages/\\d+/1\\.png"));
		waitFor(() -> !MemoryCacheUtil.findCachedBitmapsForImageUri(page1, ImageLoader.getInstance().getMemoryCache()).isEmpty());

		pager.setCurrentItem(2);
		assertEquals("Page 3 of 3", subtitle(v));
		assertEquals(1, DatabaseUtils.longForQuery(UserDatabase.getDatabase(app()), "SELECT count(*) FROM userStatistics WHERE action = ? AND serverId = ?",
				new String[] {"Taking Notes On Exhibitor Handout", "eh-1"}));
	}

	/**
	 * Inserts a document whose address holds a space, then holds back the page loads until the
	 * activity has been recreated; the recreated viewer must still get its pages. A second
	 * recreate, with the notes open, keeps the title.
	 */
	@Test
	public void handoutWithASpaceInItsAddressOpensAndOutlivesTurningThePhone() {
		dashboard();
		FMDatabase.getDatabase(app()).execSQL("INSERT INTO documents VALUES ('doc-2', 'Floor Plan', ?, 'pdf')",
				new Object[] {"https://m.eventapp.example/files/handouts/guide.pdf?title=Floor Plan"});
		FMUriLauncher.launchUri(dashboard, Uri.parse("idio2014://handout?serverId=doc-2&type=document"));
		Intent intent = waitForStart(dashboard);
		// the page loads wait until the phone was turned
		List<Runnable> loads = new ArrayList<Runnable>();
		// With the executor overridden, AsyncTasks queue into loads instead of running. Restoring
		// the thread pool and replaying the queue afterwards lets the loads finish only after
		// recreate.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<PDFViewer> c = Robolectric.buildActivity(PDFViewer.class, intent).setup();
		c.recreate();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		loads.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		waitFor(() -> c.get().findViewById(R.id.pager) != null);
		assertEquals("Page 1 of 3", subtitle(c.get()));

		// turned again with the notes open
		tap(c.get(), "Take Notes");
		c.recreate();
		waitFor(() -> c.get().findViewById(R.id.pager) != null);
		assertEquals("Floor Plan", c.get().getSupportActionBar().getTitle());
	}

	/**
	 * handlePDFAction opens product and session handouts by rowid, and a document opens by server
	 * id through a link. Offline, both paths show a dialog and start nothing.
	 */
	@Test
	public void everyKindOpensByRowIdOrServerIdAndOfflineGivesADialog() {
		dashboard();
		PDFViewer.handlePDFAction(dashboard, rowId("productHandouts", "ph-1"), PDFViewer.TYPE_PRODUCT);
		assertEquals("Widget Datasheet", open(waitForStart(dashboard)).getSupportActionBar().getTitle());
		PDFViewer.handlePDFAction(dashboard, rowId("sessionHandouts", "sh-1"), PDFViewer.TYPE_SESSION);
		assertEquals("Keynote Slides", open(waitForStart(dashboard)).getSupportActionBar().getTitle());
		assertEquals("Show Guide", openLink("doc-1", PDFViewer.TYPE_DOCUMENT).getSupportActionBar().getTitle());

		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The reset keeps waitForDialog from returning an older dialog.
		ShadowAlertDialog.reset();
		PDFViewer.handlePDFAction(dashboard, rowId("sessionHandouts", "sh-1"), PDFViewer.TYPE_SESSION);
		assertNotNull(waitForDialog());
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		ShadowAlertDialog.reset();
		FMUriLauncher.launchUri(dashboard, Uri.parse("idio2014://handout?serverId=sh-1&type=session"));
		AlertDialog d = waitForDialog();
		assertEquals("You must be connected to the internet to download the PDF.", shadowOf(d).getMessage().toString());
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}

	/**
	 * Arrow items are titled by their state, such as leftDeactivated on page 1, and tapping a
	 * deactivated arrow changes nothing. Two right taps reach page 3 of 3, which is pager index 2.
	 */
	@Test
	public void arrowsStopAtTheFirstAndLastPage() {
		dashboard();
		PDFViewer v = openLink("eh-1", PDFViewer.TYPE_EXHIBITOR);
		// On page 1 the menu has Email Notes, Take Notes, Favorite and both arrows, with the left
		// arrow off.
		assertEquals("[Email Notes, Take Notes, Favorite, leftDeactivated, rightActive]", titles(v).toString());
		tap(v, "leftDeactivated");
		assertEquals("Page 1 of 3", subtitle(v));
		tap(v, "rightActive");
		tap(v, "rightActive");
		assertEquals("Page 3 of 3", subtitle(v));
		assertEquals(2, ((ViewPager) v.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(titles(v).contains("rightDeactivated"));
		tap(v, "rightDeactivated");
		assertEquals("Page 3 of 3", subtitle(v));
		tap(v, "leftActive");
		assertEquals("Page 2 of 3", subtitle(v));
	}

	/**
	 * On a phone, Take Notes replaces the pager with the note editor, whose hint names the handout
	 * and page, and Save swaps back. The bookmark on page index 1 and the note both last to the
	 * next open, and the stored note loses its trailing space.
	 */
	@Test
	public void phoneBookmarkAndNoteSurviveReopening() {
		dashboard();
		PDFViewer v = openLink("eh-1", PDFViewer.TYPE_EXHIBITOR);
		tap(v, "rightActive");
		tap(v, "Favorite");
		assertTrue(UserDatabase.isHandoutPageBookmarked(app(), v.handout, 1));
		tap(v, "Take Notes");
		assertNull(v.findViewById(R.id.pager));
		assertEquals("Acme Guide Page 2 notes", note(v).getHint().toString());
		assertEquals("[Save, leftActive, rightActive]", titles(v).toString());
		note(v).setText("Ask about pricing ");
		tap(v, "Save");
		// After Save the editor is gone and the pager is back on page 2.
		assertNull(note(v));
		assertEquals("Page 2 of 3", subtitle(v));
		v.finish();

		PDFViewer again = openLink("eh-1", PDFViewer.TYPE_EXHIBITOR);
		tap(again, "rightActive");
		assertTrue(UserDatabase.isHandoutPageBookmarked(app(), again.handout, 1));
		tap(again, "Take Notes");
		assertEquals("Ask about pricing", note(again).getText().toString());
	}

	/**
	 * On an xlarge landscape screen the notes open in a right pane while the pager stays. The
	 * arrows keep working and the editor switches to each page's note, so an unsaved note on page
	 * 1 is still there after going to page 2 and back. Save hides the pane and stores the note.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletNotesOpenInTheRightPaneAndFollowTheArrows() {
		dashboard();
		PDFViewer v = openLink("eh-1", PDFViewer.TYPE_EXHIBITOR);
		View right = v.findViewById(R.id.rightFragment);
		assertEquals(View.GONE, right.getVisibility());
		tap(v, "Take Notes");
		assertEquals(View.VISIBLE, right.getVisibility());
		assertNotNull(right.findViewById(R.id.noteEditText));
		assertNotNull(v.findViewById(R.id.leftFragment).findViewById(R.id.pager));
		note(v).setText("First page note");
		tap(v, "rightActive");
		assertEquals("Page 2 of 3", subtitle(v));
		// Page 2 has no note yet, so the field is empty and only the hint shows.
		assertEquals("", note(v).getText().toString());
		assertEquals("Acme Guide Page 2 notes", note(v).getHint().toString());
		tap(v, "leftActive");
		assertEquals("First page note", note(v).getText().toString());
		tap(v, "Save");
		assertEquals(View.GONE, right.getVisibility());
		assertEquals("First page note", UserDatabase.getHandoutNoteText(app(), v.handout, 0));
	}

	/**
	 * Back with an edited note brings the Save Changes prompt. The negative answer keeps editing,
	 * the neutral answer leaves the editor and drops the edit, and the positive answer saves and
	 * stays in the editor. Back with no notes open finishes the viewer.
	 */
	@Test
	public void backWithUnsavedNotesAsksToSave() {
		dashboard();
		PDFViewer v = openLink("eh-1", PDFViewer.TYPE_EXHIBITOR);
		tap(v, "Take Notes");
		note(v).setText("Old");
		assertEquals("Save Changes", shadowOf(backAndAnswer(v, AlertDialog.BUTTON_NEGATIVE)).getTitle().toString());
		tap(v, "Save");
		tap(v, "Take Notes");
		note(v).setText("New");
		assertEquals("Save Changes", shadowOf(backAndAnswer(v, AlertDialog.BUTTON_NEGATIVE)).getTitle().toString());
		// The negative answer returns to the editor with the text untouched.
		assertEquals("New", note(v).getText().toString());
		backAndAnswer(v, AlertDialog.BUTTON_NEUTRAL);
		assertNull(note(v));
		// The neutral answer dropped New, so the stored text is still the earlier Old.
		assertEquals("Old", UserDatabase.getHandoutNoteText(app(), v.handout, 0));

		tap(v, "Take Notes");
		note(v).setText("Newer");
		backAndAnswer(v, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Newer", UserDatabase.getHandoutNoteText(app(), v.handout, 0));
		assertNotNull(note(v));
		backAndAnswer(v, AlertDialog.BUTTON_NEUTRAL);
		assertNull(note(v));
		back(v);
		assertTrue(v.isFinishing());
	}

	/**
	 * This session handout's menu has no Take Notes item, while Email Notes and Favorite remain.
	 */
	@Test
	public void handoutWithRemoveAfterTakesNoNotes() {
		dashboard();
		PDFViewer v = openLink("sh-2", PDFViewer.TYPE_SESSION);
		assertEquals("Keynote Poll Results", v.getSupportActionBar().getTitle());
		assertEquals("[Email Notes, Favorite, leftDeactivated, rightActive]", titles(v).toString());
	}

	/**
	 * Bookmarking page 1, toggling page 2 on and off, and noting page 3 gives an email with two
	 * entries under the handout and exhibitor names: page 1 without text and page 3 with its note.
	 * Once a note exists, the dashboard's button text turns to Edit Notes, for that handout only.
	 */
	@Test
	public void emailListsTheBookmarkedPageAndTheNotedPage() {
		dashboard();
		assertEquals("Take Notes on Handout", PDFViewer.getHandoutButtonText(dashboard, "eh-1", PDFViewer.TYPE_EXHIBITOR));
		PDFViewer v = openLink("eh-1", PDFViewer.TYPE_EXHIBITOR);
		tap(v, "Favorite");
		tap(v, "rightActive");
		// The two Favorite taps on page 2 cancel each other, so page 2 is left out of the email.
		tap(v, "Favorite");
		tap(v, "Favorite");
		tap(v, "rightActive");
		tap(v, "Take Notes");
		note(v).setText("Check the rates");
		tap(v, "Save");
		tap(v, "Email Notes");

		Intent mail = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String html = mail.getStringExtra(Intent.EXTRA_HTML_TEXT);
		// The base of the page image addresses, found by cutting 1.png from the first page's
		// address.
		String pages = v.handout.handoutPages.get(0).url.replace("1.png", "");
		assertEquals("<html><body>\n<h2>Acme Guide</h2><h3>Acme Corp</h3>\n"
				+ "<div><a href=\"" + pages + "1.png\">Acme Guide page 1</a><p></p></div>\n"
				+ "<div><a href=\"" + pages + "3.png\">Acme Guide page 3</a><p>Check the rates</p></div>\n"
				+ "</body></html>", html);
		assertEquals("Edit Notes on Handout", PDFViewer.getHandoutButtonText(dashboard, "eh-1", PDFViewer.TYPE_EXHIBITOR));
		assertEquals("Take Notes on Handout", PDFViewer.getHandoutButtonText(dashboard, "sh-1", PDFViewer.TYPE_SESSION));
	}
}
