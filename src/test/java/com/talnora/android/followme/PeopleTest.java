/*
 * Walks the people screens: the groups screen, the people list with its sections and search, and
 * the detail screens reached from agenda links. The helpers start whatever activity an intent
 * names and follow web links through a screen's WebViewClient. They also flatten lists and view
 * trees into strings, so each test compares one line of text. Each tap returns the next started
 * intent, which open builds, so screens chain from one call to the next.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnora.android.followme.idio2014.R;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PeopleTest extends AppTest {

	/** Starts the screen an intent names, as the system does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		// The class comes from the intent's component by reflection. The unchecked cast lets
		// callers assign the result to the screen type they expect, and a wrong type fails at that
		// assignment.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** A tap on a link of a template screen: the screen it starts. */
	static Intent tap(ScreenRenderer screen, String url) {
		WebView web = (WebView) screen.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** A row's title; section headers in brackets. */
	static String row(ListView list, int i) {
		Object item = list.getAdapter().getItem(i);
		// A row backed by a Map shows its title entry. Any other item in a SeparatedListAdapter is
		// a section header.
		if (item instanceof Map) return (String) ((Map<?, ?>) item).get("title");
		return list.getAdapter() instanceof SeparatedListAdapter ? "[" + item + "]" : String.valueOf(item);
	}

	/** The list as shown, rows joined by " ". */
	static String rows(ListView list) {
		String s = "";
		// With no adapter or no rows the result is empty, which the search for gamma checks.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) s += (i > 0 ? " " : "") + row(list, i);
		return s;
	}

	static int pos(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (title.equals(row(list, i))) return i;
		// Fails with the whole list in the message when no row has that title.
		throw new AssertionError(title + " not in " + rows(list));
	}

	/** Taps the row with that title: the screen it starts. */
	static Intent tapRow(Activity screen, ListView list, String title) {
		int i = pos(list, title);
		// performItemClick with a null view runs the list's click listener for that position and
		// id.
		list.performItemClick(null, i, list.getAdapter().getItemId(i));
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The first view showing that text (or content description). */
	static View view(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		screen.findViewById(android.R.id.content).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// With no match the list is empty and get(0) throws.
		return found.get(0);
	}

	/** Every text shown, each followed by "|". */
	static String texts(Activity screen) {
		return texts(screen.findViewById(android.R.id.content));
	}

	static String texts(View v) {
		// A TextView, button included, gives its text or nothing if the text is empty. A group
		// recurses over its children in order. Any other view adds nothing.
		if (v instanceof TextView) return ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "|" : "";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/**
	 * The list leaves out hidden people and files names that start with a digit under #. An empty
	 * sort text falls back to the name, and É sorts under E. The photo is cached on disk.
	 * Searching matches more than names, and an unknown term empties the list.
	 */
	@Test
	public void peopleFromTheDashboardSearchedAndOpened() throws Exception {
		PeopleGroups groups = open(tap(open(syncedShow()), "idio2014://people"));
		// performClick returns true only when a listener ran; otherwise open gets null and fails.
		People people = open(groups.findViewById(R.id.btnAllPeople).performClick() ? shadowOf(groups).getNextStartedActivity() : null);
		ListView list = people.getListView();
		// hidden Carol left out; digits under #, the empty sort text by name, É under E
		assertEquals("[#] 8Ball Team [A] Alice Adams [B] Bob Brown [D] Dan Nosort [E] Émile Éclat", rows(list));
		ImageView photo = (ImageView) list.getAdapter().getView(pos(list, "Alice Adams"), null, list).findViewById(R.id.button);
		waitFor(() -> photo.getDrawable());
		assertTrue(ImageLoader.getInstance().getDiscCache().get("https://m.eventapp.example/files/people/alice.png").exists());

		((TextView) people.findViewById(R.id.searchText)).setText("snacks");
		assertEquals("[B] Bob Brown", rows(list));
		((TextView) people.findViewById(R.id.searchText)).setText("gamma");
		assertEquals("", rows(list));
		((TextView) people.findViewById(R.id.searchText)).setText("acme");
		PersonDetail detail = open(tapRow(people, list, "Alice Adams"));
		assertEquals("Alice Adams|CTO|Acme Corp|Builds widgets.|", texts(detail));
	}

	/**
	 * The schedule link opens the event with a notes button and two handouts, each with its own
	 * handout button. The notes button starts Notes with the event's type, id and name, and the
	 * handout button starts PDFViewer for session handout row 1. Speaker and attendee links open
	 * their detail screens.
	 */
	@Test
	public void agendaLinksOpenTheEventTheSpeakerAndTheAttendee() throws Exception {
		ScreenRenderer agenda = open(tap(open(syncedShow()), "idio2014://screen?name=agenda"));
		EventDetail event = open(tap(agenda, "schedule://sched-1"));
		assertEquals("Opening Keynote|Main Stage|Welcome and the year ahead.|Notes|Keynote Slides|Take Notes on Handout|"
				+ "Keynote Poll Results|Take Notes on Handout|", texts(event));
		view(event, "Notes").performClick();
		Intent notes = shadowOf(event).getNextStartedActivity();
		assertEquals("event sched-1 Opening Keynote", notes.getStringExtra("type") + " " + notes.getStringExtra("linkedId") + " " + notes.getStringExtra("linkedName"));
		view(event, "Take Notes on Handout").performClick();
		Intent pdf = waitForStart(event);
		assertEquals(PDFViewer.class.getName(), pdf.getComponent().getClassName());
		assertEquals("session 1", pdf.getStringExtra("type") + " " + pdf.getLongExtra("handoutId", 0));

		SpeakerDetailHTML speaker = open(tap(agenda, "speaker://spk-1"));
		assertTrue(shadowOf((WebView) speaker.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
				.contains("<h1>Dana Speaker</h1>\n<p>Chief Scientist</p><p>Beta Labs</p><p>Dana studies snacks at scale.</p>"));
		MeetingAttendeeDetail attendee = open(tap(agenda, "attendee://per-1"));
		assertEquals("Alice Adams|CTO|Acme Corp|Builds widgets.|", texts(attendee));
	}

	/**
	 * The second row of the groups list opens a People list of that group's members. Once every
	 * group is deleted, the people link goes straight to the People list instead.
	 */
	@Test
	public void groupsListPeopleOfTheGroupAndPeopleWithoutGroupsOpenTheList() throws Exception {
		ScreenRenderer dashboard = open(syncedShow());
		PeopleGroups groups = open(tap(dashboard, "idio2014://people"));
		assertEquals("All Attendees|Browse by Group|Speakers|Staff|", texts(groups));
		ListView list = groups.getListView();
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		People staff = open(shadowOf(groups).getNextStartedActivity());
		assertEquals("[A] Alice Adams [B] Bob Brown", rows(staff.getListView()));

		FMDatabase.getDatabase(dashboard).execSQL("DELETE FROM peopleGroups");
		assertEquals(People.class.getName(), tap(dashboard, "idio2014://people").getComponent().getClassName());
	}
}
