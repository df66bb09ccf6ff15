package com.talnora.android.followme;

import static com.talnora.android.followme.PeopleTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCloseGuard;

public class ExhibitorsTest extends AppTest {

	/** Makes the change (none: the first load) and waits for the list it loads in the background. */
	static String reload(Exhibitors screen, Runnable change) {
		ListAdapter before = change == null ? null : screen.getListView().getAdapter();
		if (change != null) change.run();
		waitFor(() -> screen.getListView().getAdapter() != before);
		return rows(screen.getListView());
	}

	static String search(Exhibitors screen, String text) {
		return reload(screen, () -> ((TextView) screen.findViewById(R.id.searchText)).setText(text));
	}

	static String menu(Exhibitors screen, String title) {
		return reload(screen, () -> screen.onOptionsItemSelected(new RoboMenuItem().setTitle(title)));
	}

	static View rowView(ListView list, String title) {
		return list.getAdapter().getView(pos(list, title), null, list);
	}

	static String caption(ListView list, String title) {
		return ((TextView) rowView(list, title).findViewById(R.id.list_complex_caption)).getText().toString();
	}

	static Exhibitors all(ScreenRenderer dashboard) throws Exception {
		ExhibitorLauncher launcher = open(tap(dashboard, "idio2014://exhibitors"));
		assertEquals("All Exhibitors Categories Exhibit Hall Meeting Rooms", rows(launcher.getListView()));
		Exhibitors ex = open(tapRow(launcher, launcher.getListView(), "All Exhibitors"));
		reload(ex, null);
		return ex;
	}

	@Test
	public void exhibitorsFromTheDashboardByNameAndByBooth() throws Exception {
		Exhibitors ex = all(open(syncedShow()));
		ListView list = ex.getListView();
		// É joins E, a digit is its own section, the empty sort text is left out
		assertEquals("[3] 3D Print Co [A] Acme Corp [B] Beta Labs [E] Echo Audio Éclair Bakery [G] Gamma Foods", rows(list));
		assertEquals("Booths: 101, Hall C", caption(list, "Acme Corp"));
		assertEquals("Booths: Tent 3", caption(list, "Gamma Foods"));
		assertEquals(View.VISIBLE, rowView(list, "Acme Corp").findViewById(R.id.adornmentPdf).getVisibility());
		assertEquals(0xFF336699, ((ColorDrawable) rowView(list, "Beta Labs").getBackground()).getColor());

		assertEquals("[0 - 99] Éclair Bakery [100 - 199] Acme Corp Beta Labs [A12B300 - A12B399] 3D Print Co [B0 - B99] Echo Audio [] Zeta Unsorted",
				reload(ex, () -> ex.findViewById(R.id.numericTxt).performClick()));
		reload(ex, () -> ex.findViewById(R.id.alphaTxt).performClick());
		assertEquals("[E] Éclair Bakery", search(ex, "bread"));
		assertEquals(4L, tapRow(ex, list, "Éclair Bakery").getLongExtra("id", 0));
	}

	@Test
	public void detailStarsVisitsNotesAndHandoutsThenTheListFilters() throws Exception {
		Exhibitors ex = all(open(syncedShow()));
		ListView list = ex.getListView();
		rowView(list, "Beta Labs").findViewById(R.id.button).performClick();
		assertTrue(UserDatabase.isExhibitorBookmarked(ex, 2));

		ExhibitorDetail d = open(tapRow(ex, list, "Acme Corp"));
		assertEquals("Acme Corp|Booths: 101|Widgets and gadgets|Visited|Notes|Acme Guide|Take Notes on Handout|", texts(d));
		view(d, "Bookmark").performClick();
		assertTrue(UserDatabase.isExhibitorBookmarked(ex, 1));
		Cursor c = UserDatabase.getDatabase(d).rawQuery("SELECT exhibitorServerId || isDeleted FROM userExhibitorVisits", null);
		for (String visits : new String[] {"ex-10", "ex-11", "ex-10"}) {
			view(d, "Visited").performClick();
			c.requery();
			assertTrue(c.getCount() == 1 && c.moveToFirst() && visits.equals(c.getString(0)));
		}
		view(d, "Notes").performClick();
		Intent notes = shadowOf(d).getNextStartedActivity();
		assertEquals("exhibitor ex-1 1 Acme Corp", notes.getStringExtra("type") + " " + notes.getStringExtra("linkedId") + " "
				+ notes.getLongExtra("exhibitorId", 0) + " " + notes.getStringExtra("linkedName"));
		view(d, "Take Notes on Handout").performClick();
		Intent pdf = waitForStart(d);
		assertEquals("exhibitor 1", pdf.getStringExtra("type") + " " + pdf.getLongExtra("handoutId", 0));

		assertEquals("[A] Acme Corp [B] Beta Labs", menu(ex, "Favorite"));
		assertEquals("[A] Acme Corp", menu(ex, "Visited"));
		assertEquals("", search(ex, "beta"));
		assertEquals("[A] Acme Corp", search(ex, "gadg"));
	}

	@Test
	public void categoryListsSubCategoriesAndFeaturedInTheChosenLanguage() throws Exception {
		ScreenRenderer dashboard = open(syncedShow());
		ShellUtils.getSharedPreferences(dashboard, "Prefs", 0).edit().putString("language", "es").commit();
		Exhibitors cat = open(tap(dashboard, "idio2014://exhibitors?category=cat-1"));
		assertEquals("[Sub-Categories] Food Hardware [Expositores destacados] Acme Corporación "
				+ "[3] 3D Print Co [A] Acme Corporación [B] Beta Labs [E] Éclair Bakery [G] Gamma Foods", reload(cat, null));
		assertEquals("Productos", cat.getSupportActionBar().getTitle());
		assertEquals(View.GONE, cat.findViewById(R.id.toggleBoothSort).getVisibility());
		assertEquals("[Sub-Categories] Food Hardware [A] Acme Corporación", search(cat, "corp"));

		Exhibitors food = open(tapRow(cat, cat.getListView(), "Food"));
		assertEquals("[E] Éclair Bakery [G] Gamma Foods", reload(food, null));
		assertEquals("[0 - 99] Éclair Bakery", reload(food, () -> food.findViewById(R.id.numericTxt).performClick()));
		rowView(food.getListView(), "Éclair Bakery").findViewById(R.id.button).performClick();
		assertEquals("[0 - 99] Éclair Bakery", menu(food, "Favorite"));
	}

	@Test
	public void locationsCategoriesAndTheLinkRoutes() throws Exception {
		ScreenRenderer dashboard = open(syncedShow());
		ExhibitorLauncher launcher = open(tap(dashboard, "idio2014://exhibitors"));
		assertEquals("[E] Echo Audio", reload(open(tapRow(launcher, launcher.getListView(), "Meeting Rooms")), null));
		ExhibitorCategories cats = open(tapRow(launcher, launcher.getListView(), "Categories"));
		assertEquals("All Exhibitors Products Services", rows(cats.getListView()));
		assertEquals(4L, tapRow(cats, cats.getListView(), "Services").getLongExtra("categoryId", 0));
		assertEquals("[3] 3D Print Co [A] Acme Corp [B] Beta Labs [E] Éclair Bakery", reload(open(tap(dashboard, "idio2014://exhibitors?location=place-1")), null));

		// exhibitors in one place: the categories; no categories: the exhibitor link, else the list
		FMDatabase.getDatabase(dashboard).execSQL("DELETE FROM boothExhibitors WHERE boothId = 5");
		assertEquals(ExhibitorCategories.class.getName(), tap(dashboard, "idio2014://exhibitors").getComponent().getClassName());
		FMDatabase.getDatabase(dashboard).execSQL("DELETE FROM exhibitorCategories");
		assertEquals(2L, tap(dashboard, "idio2014://exhibitors?exhibitor=ex-2").getLongExtra("id", 0));
		assertEquals(Exhibitors.class.getName(), tap(dashboard, "idio2014://exhibitors?exhibitor=nobody").getComponent().getClassName());
	}

	@Test
	public void locateMeSearchScoresExhibitorsAndRooms() {
		syncedShow();
		Context ctx = RuntimeEnvironment.getApplication();
		int open = ShadowCloseGuard.getErrors().size();
		ExhibitorSearchListAdapter a = new ExhibitorSearchListAdapter(ctx, R.layout.generic_list_row);
		// the exhibitor and room cursors it reads are closed again
		assertEquals(open, ShadowCloseGuard.getErrors().size());
		// rooms score the show's roomScoreLeading 3 / roomScoreInner 2; a tie goes by name or number
		assertEquals("A1 3.0, 3D Print Co 2.0, Suite A1 2.0", results(a, "A1"));
		// name prefix x1, inner x0.3, each booth prefix +1, times the exhibitor's score
		assertEquals("Beta Labs 5.0, Echo Audio 4.0, Éclair Bakery 1.2", results(a, "b"));
		assertEquals("", results(a, ""));
		assertEquals(2, UserDatabase.getDatabase(ctx).rawQuery("SELECT 1 FROM userStatistics WHERE action = 'LocateMeSearch'", null).getCount());
	}

	private static String results(ExhibitorSearchListAdapter a, String text) {
		a.setSearchText(text);
		String s = "";
		for (int i = 0; i < a.getCount(); i++) {
			s += (i > 0 ? ", " : "") + ((TextView) a.getView(i, null, null).findViewById(R.id.list_complex_title)).getText() + " " + a.getItem(i).get("score");
		}
		return s;
	}
}
