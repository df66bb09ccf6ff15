/*
 * Exercises the Notes screen for exhibitor, event and map notes, reached through notes links that
 * FMUriLauncher turns into started intents from a dashboard. The static dashboard field is set by
 * show and read by open, so show must run first in each test. open resets the alert-dialog shadow,
 * so waitForDialog and getLatestAlertDialog see only dialogs from that note. Results are checked
 * in the user database with one and in the send intent's HTML with mail.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import com.talnora.android.followme.idio2014.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotesTest extends AppTest {
	/**
	 * Holds the screen built by the latest show call, which every notes link starts from.
	 */
	static ScreenRenderer dashboard;

	static void show() {
		dashboard = Robolectric.buildActivity(ScreenRenderer.class, syncedShow()).setup().get();
	}

	/** Follows a notes link on the dashboard and types text (when given) into the note it opens. */
	static Notes open(String query, String text) {
		ShadowAlertDialog.reset();
		FMUriLauncher.launchUri(dashboard, Uri.parse("idio2014://notes?" + query));
		Notes n = Robolectric.buildActivity(Notes.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		// A null text leaves the field as it was loaded, for checks on what was stored.
		if (text != null) field(n).setText(text);
		return n;
	}

	static EditText field(Notes n) {
		return (EditText) n.findViewById(R.id.noteEditText);
	}

	/**
	 * Builds a fresh menu, lets the screen prepare it, and selects the item that has the given
	 * title.
	 */
	static void menu(Notes n, String title) {
		RoboMenu m = new RoboMenu(n);
		n.onPrepareOptionsMenu(m);
		n.onOptionsItemSelected(m.findMenuItem(title));
	}

	static void back(Notes n) {
		// Sends only the key-down event, straight to onKeyDown.
		n.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String one(String sql) {
		Cursor c = UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, null);
		// Returns the first column of the first row, or null when the query returns no rows. The
		// tests join columns with || so that one string compares several fields.
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	static String mail(Notes n) {
		// Returns the HTML body of the next started intent, the email the note produced.
		return shadowOf(n).getNextStartedActivity().getStringExtra(Intent.EXTRA_HTML_TEXT);
	}

	/**
	 * Save finishes the screen and stores the note unsynced (0) with the exhibitor's name.
	 * Reopening the note loads it. Send builds an email with the newline turned into a br tag and
	 * also saves the edited text.
	 */
	@Test
	public void exhibitorNoteIsSavedLoadedAndSent() {
		show();
		Notes n = open("exhibitor=ex-1", "Ask about pricing");
		menu(n, "Save");
		assertTrue(n.isFinishing());
		assertEquals("Ask about pricing|0|Acme Corp", one("SELECT notes || '|' || synced || '|' || linkedName FROM userNotes WHERE linkedId = 'ex-1' AND noteType = 'exhibitor'"));

		n = open("exhibitor=ex-1", null);
		assertEquals("Ask about pricing", field(n).getText().toString());
		field(n).append("\nand delivery");
		menu(n, "Send");
		String sent = mail(n);
		assertTrue(sent.contains("Acme Corp Notes: ") && sent.contains("<p>Ask about pricing<br>and delivery</p>"));
		assertEquals("Ask about pricing\nand delivery", one("SELECT notes FROM userNotes"));
	}

	/**
	 * Back on a new note saves it without asking, and Back on an unchanged stored note shows no
	 * dialog. Only once the stored text is edited does Back ask to Save Changes.
	 */
	@Test
	public void backSavesANewNoteAndPromptsOnlyWhenTheStoredOneChanged() {
		show();
		Notes n = open("event=sched-1", "Bring questions");
		back(n);
		assertTrue(n.isFinishing());
		n = open("event=sched-1", null);
		back(n);
		assertTrue(n.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		n = open("event=sched-1", "Bring two questions");
		back(n);
		AlertDialog prompt = waitForDialog();
		assertEquals("Save Changes", shadowOf(prompt).getTitle());
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		assertTrue(n.isFinishing());
		assertEquals("Bring two questions|Opening Keynote", one("SELECT notes || '|' || linkedName FROM userNotes WHERE noteType = 'event'"));
	}

	/**
	 * Map notes store a place id and coordinates; noteY 80 comes back as 80.0, so x and y are
	 * stored as reals. The Actions dialog offers email, move and delete at items 0, 1 and 2.
	 */
	@Test
	public void mapNoteIsPinnedEditedEmailedMovedAndDeleted() {
		show();
		menu(open("map=1&noteX=120.5&noteY=80&placeServerId=place-1", "Meet here"), "Save");
		assertEquals("Meet here|1|120.5|80.0", one("SELECT notes || '|' || placeId || '|' || x || '|' || y FROM userMapNotes"));
		// This rowid addresses the saved note through mapNoteId on each later open.
		String id = one("SELECT rowid FROM userMapNotes"), query = "map=1&mapNoteId=" + id + "&placeServerId=place-1";

		Notes n = open(query, null);
		assertEquals("Meet here", field(n).getText().toString());
		field(n).append(" at noon");
		back(n);
		click(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(n.isFinishing());
		assertEquals("Meet here at noon", one("SELECT notes FROM userMapNotes"));

		n = open(query, null);
		menu(n, "Actions");
		shadowOf(waitForDialog()).clickOnItem(0);
		assertTrue(mail(n).contains("<p>Meet here at noon</p>"));
		// Emailing a map note writes nothing to userNotes.
		assertEquals("0", one("SELECT count(*) FROM userNotes"));
		menu(n, "Actions");
		shadowOf(waitForDialog()).clickOnItem(1);
		// Move ends the screen with result code 1 and the note's id in moveMapNote.
		assertEquals(1, shadowOf(n).getResultCode());
		assertEquals(Long.parseLong(id), shadowOf(n).getResultIntent().getLongExtra("moveMapNote", 0));

		n = open(query, null);
		menu(n, "Actions");
		shadowOf(waitForDialog()).clickOnItem(2);
		click(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(n.isFinishing());
		assertEquals("0", one("SELECT count(*) FROM userMapNotes"));
		// Deleting logs a statistics row tagged with the place's server id.
		assertEquals("place-1", one("SELECT serverId FROM userStatistics WHERE action = 'Deleting Map Note'"));

		// a new note: Move saves it through the prompt and hands on its id; Delete just drops it
		n = open("map=1&noteX=10&noteY=20&placeServerId=place-1", "Gate B");
		menu(n, "Actions");
		shadowOf(waitForDialog()).clickOnItem(1);
		click(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
		// The rowid of the note saved through the prompt must equal the id handed back.
		assertEquals(one("SELECT rowid FROM userMapNotes WHERE notes = 'Gate B'"), Long.toString(shadowOf(n).getResultIntent().getLongExtra("moveMapNote", 0)));
		n = open("map=1&noteX=30&noteY=40&placeServerId=place-1", "Scratch");
		menu(n, "Actions");
		shadowOf(waitForDialog()).clickOnItem(2);
		click(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(n.isFinishing());
		assertEquals("1", one("SELECT count(*) FROM userMapNotes"));
	}
}
