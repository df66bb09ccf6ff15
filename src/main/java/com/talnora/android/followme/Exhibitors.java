/*
 * Shows the event's exhibitors as a searchable list split into sections, optionally narrowed to
 * one category or one place and to the user's favorite or visited exhibitors. Every reload goes
 * through setupExhibitorsList, which starts a LoadExhibitorsListTask. In the background that task
 * builds one SQL query in getExhibitorCursor from the current filters and search text. It then
 * turns the cursor into a SeparatedListAdapter grouped either by first letter or by hundred-ranges
 * of booth numbers. The static boothSort flag picks the query shape, the adapter builder and the
 * Exhibitor sort order, so all three must see the same value during one load. Row maps from
 * createItem feed the two adapters, a tap opens an exhibitor's detail or drills into a
 * sub-category, and the static handleExhibitorsAction maps a command to the screen it should open.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.idio2014.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A list view of Exhibitors
 *
 */
public class Exhibitors extends TimedSearchableListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Group key for exhibitors whose booth number is missing or holds no digit at all.
	 * Exhibitor.compareTo places these after every other group. Their section title is the empty
	 * string, so they form one untitled section at the end of the booth-sorted list.
	 */
	private static final String EMPTY_GROUP = "#EMPTY#GROUP#";
	
	/**
	 * This stores all translations of exhibitor names. It should look
	 * something like this:
	 * 		<exhibitor id, "name in selected language">
	 * We load it while building the list adapters and keep it active
	 * in here for speedier lookup through the ListAdapters.
	 */
	private Map<String, String> exhibitorNameTranslations;
	
	/**
	 * This is a static reference to the loadExhibitorsTask so it can be canceled onPause if necessary
	 */
	private static LoadExhibitorsListTask loadExhibitorsListTask;
	
	/**
	 * Variables and constants used for creating the list items.
	 */
	public static final String ITEM_ROWID = "rowid";
	/**
	 * These keys index the per-row String maps built by createItem and read by both adapters and
	 * by onItemClick. Renaming a key here changes it for every reader at once, because none of
	 * them repeats the literal.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_BOOTHS = "boothNumbers";
	public static final String ITEM_ROWCOLOR = "rowColor";
	public static final String ITEM_TYPE = "type";
	public static final String ITEM_COUNT = "count";
	/**
	 * The bookmarked, videos, handouts and notes keys are only put into a row map when their flag
	 * is true. ExhibitorListAdapter tests them with containsKey and never reads their value, so a
	 * stored "false" would still count as set.
	 */
	public static final String ITEM_BOOKMARKED = "bookmarked";
	public static final String ITEM_VIDEOS = "videos";
	public static final String ITEM_HANDOUTS = "handouts";
	public static final String ITEM_NOTES = "notes";
	
	/** A map linking exhibitor IDs to their booth number attributes */
	Map<Long, String> exhibitorAttriBooths;
	
	/**
	 * True when the category being viewed has sub-categories; these are then listed
	 * above the exhibitors of the category.
	 */
	boolean showingCatsList;
	/**
	 * This flag is static, so every instance of the screen shares it. The Exhibitor comparator has
	 * no other way to learn the mode. onCreate resets it to false, and the Alpha/Booth labels set
	 * it before each reload. It selects the query shape in getExhibitorCursor, the builder in
	 * doInBackground and the ordering in compareTo.
	 */
	private static boolean boothSort = false;
	
	/**
	 * When we need to reset the list, we can set it to scroll to a specific point
	 * in the list through the use of this integer
	 */
	int index = 0;
	
	/** Use this to filter against a passed in category ID */
	private long categoryFilter = -1L;
	
	/** If this is set, pull up the list of exhibitors only in the assigned location */
	private long locationFilter = -1;
	
	/** Record how many sub-categories we are displaying */
	int numberOfCategoriesDisplayed = 0;
	
	/** Record if we are just filtering exhibitors that the user has tagged as favorites */
	boolean filterFavorites = false;
	/** Record if we are just filtering exhibitors that the user has marked as visited */
	boolean filterVisited = false;
	
	/**
	 * These are the sort toggle labels. They are only assigned when the booth-sort feature is on
	 * and no sub-category list is shown; otherwise they stay null.
	 */
	TextView alphaTxt;
	TextView numericText;
	/**
	 * These are the toggle backgrounds. updateBoothSortButtons loads them on first use and keeps
	 * them for later calls on the same instance.
	 */
	Drawable black;
	Drawable white;
	
	/**
	 * The star icons are held statically so the static ExhibitorListAdapter can reach them. Each
	 * onCreate loads them again from resources, so they must be set before any row is bound.
	 */
	private static Drawable favoriteSelected;
	private static Drawable favoriteNotSelected;
	/**
	 * The preferred language is read in onCreate and is null when the preference was never saved.
	 * It is passed unchanged to the name and category translation lookups.
	 */
	static String language;
	
	/**
	 * Standard onCreate method for starting the Activity
	 */
	@SuppressWarnings("boxing")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitors");
		language = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).getString("language", null);

		// The localized "emptyExhibitors" text is used when available, with the bundled resource
		// string passed in as the fallback.
		this.setEmptyText(SyncEngine.localizeString(this, "emptyExhibitors", this.getString(R.string.empty_exhibitors)));
		
		// Get and verify if we are trying to filter by a specific category
		Bundle b = this.getIntent().getExtras();
		String categoryName = null;
		// A categoryId extra is honoured only when present. showingCatsList becomes true only for
		// a positive id that has at least one child category with a nonzero exhibitor count. When
		// it is true, the booth-sort toggle below is never made visible.
		if(b != null && b.containsKey("categoryId")) {
			this.categoryFilter = b.getLong("categoryId");
			this.showingCatsList = (categoryFilter > 0 && FMDatabase.queryHasResults(this, "SELECT rowid FROM categories WHERE parentId = ?  AND exhibitorCount > 0", new String[]{Long.toString(categoryFilter)}));
			categoryName = this.getCategoryName(Long.toString(this.categoryFilter));
		}
		
		String viewTitle;
		// getCategoryName returns null when the row or its name is missing, and the title then
		// falls back to the localized "Exhibitors". Only a named category is logged, using its
		// server id rather than the local row id.
		if(categoryName != null) {
			viewTitle = categoryName;
			String serverId = this.getCategoryServerId(Long.toString(this.categoryFilter));
			UserDatabase.logAction(this, "Exhibitor Category", serverId);
		}
		else {
			viewTitle = SyncEngine.localizeString(this, "Exhibitors");
		}
		actionBar.setTitle(viewTitle);
		this.setSearchBoxHint(viewTitle);

		// Get and verify if we are filtering by booth location
		if(b != null && b.containsKey("locationId")) {
			// The locationId is stored even when a categoryId is also present, but
			// getExhibitorCursor tests categoryFilter first, so a category filter takes precedence
			// over a location.
			this.locationFilter = b.getLong("locationId");
		}
		
		// Disable strict mode checks
		FMApplication.disableStrictMode();

		// The reset is needed because boothSort is static and would otherwise carry the mode over
		// from an earlier instance of this screen, while the labels below start out styled for the
		// alphabetical mode.
		Exhibitors.boothSort = false;
		
		Exhibitors.favoriteSelected = getResources().getDrawable(R.drawable.favorite_selected);
		Exhibitors.favoriteNotSelected = getResources().getDrawable(R.drawable.favorite);
		
		// This builds a map from exhibitor id to booth text, using attributes whose name equals
		// the localized word "Booth". Several rows for one exhibitor are joined in cursor order,
		// e.g. values "12" then "14" give "12, 14". setupListAdapter later appends this text to
		// the exhibitor's own booth numbers. The booth-sort path does not use it.
		this.exhibitorAttriBooths = new HashMap<Long, String>();
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor exhibitorAttriBoothCursor = db.rawQuery("SELECT exhibitorid, value FROM exhibitorAttributes WHERE name = ?", new String[]{SyncEngine.localizeString(this, "Booth") });
		while(exhibitorAttriBoothCursor.moveToNext()) {
			Long exhibitorId = Long.valueOf(exhibitorAttriBoothCursor.getLong(0));
			String value = exhibitorAttriBoothCursor.getString(1);
			if(exhibitorAttriBooths.containsKey(exhibitorId)) {
				exhibitorAttriBooths.put(exhibitorId, exhibitorAttriBooths.get(exhibitorId)+", "+value);
			}
			else {
				exhibitorAttriBooths.put(exhibitorId, value);
			}
		}
		exhibitorAttriBoothCursor.close();
		
		// If we're currently not showing categories and the feature is enabled, show top UI elements to "sort by booth"
		if(SyncEngine.isFeatureEnabled(this, "exhibitorsSortByBooth", false) && !this.showingCatsList) {
			findViewById(R.id.toggleBoothSort).setVisibility(View.VISIBLE);
			alphaTxt = (TextView) findViewById(R.id.alphaTxt);
			numericText = (TextView) findViewById(R.id.numericTxt);
			
			alphaTxt.setText(SyncEngine.localizeString(this, "Alpha"));
			numericText.setText(SyncEngine.localizeString(this, "Booth"));
			
			// Each label sets the mode, restyles both labels and reloads from the top. The reload
			// is needed because the query, the sort order and the section titles all change with
			// the mode.
			alphaTxt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Exhibitors.boothSort = false;
					updateBoothSortButtons();				
					setupExhibitorsList(0);
				}	
			});
			numericText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Exhibitors.boothSort = true;
					updateBoothSortButtons();				
					setupExhibitorsList(0);
				}	
			});
			// This styles the labels for the alphabetical mode that onCreate just set.
			updateBoothSortButtons();
		}
		getListView().setOnItemClickListener(this);
		// Typing in the list's text filter is enabled here, while the actual narrowing happens
		// through filterList and the search text read by getExhibitorCursor.
		getListView().setTextFilterEnabled(true);
	}
	
	/**
	 * Standard onResume method triggers the creation of the list
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The list is reloaded on every resume, not only the first, so bookmarks and notes changed
		// on other screens show up. The first visible row saved in onPause is restored once the
		// load completes.
		setupExhibitorsList(this.index);
	}

	/**
	 * Get the list of exhibitors, the categories if applicable, and load into the adapter
	 * @param initialFirstVisibleItem A positive value restores the saved scroll position once the list is loaded.
	 */
	private void setupExhibitorsList(int initialFirstVisibleItem) {
		// An AsyncTask can execute only once, so every call builds a new task. A task that is
		// still pending or running is cancelled first, and AsyncTask then skips its onPostExecute,
		// so only the newest load installs an adapter. The task constructor opens a progress
		// dialog, so this method must run on the UI thread.
		if(loadExhibitorsListTask == null || loadExhibitorsListTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadExhibitorsListTask = new LoadExhibitorsListTask(this, initialFirstVisibleItem);
		}
		else if(loadExhibitorsListTask.getStatus() == AsyncTask.Status.RUNNING || loadExhibitorsListTask.getStatus() == AsyncTask.Status.PENDING) {
			loadExhibitorsListTask.cancel(true);
			loadExhibitorsListTask = new LoadExhibitorsListTask(this, initialFirstVisibleItem);
		}
		loadExhibitorsListTask.execute();
	}
	
	/**
	 * Standard onPause method stores the position in the list that we are currently
	 * in order to resume here properly if necessary
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// The position is saved before the task is cancelled, so the next onResume can reopen the
		// list at the same first visible row.
		this.index = getListView().getFirstVisiblePosition();
		
		// Cancelling makes AsyncTask call onCancelled, which dismisses the dialog, instead of
		// onPostExecute. The static reference itself is kept until the next load replaces it.
		if(Exhibitors.loadExhibitorsListTask != null) {
			Exhibitors.loadExhibitorsListTask.cancel(true);
		}
	}
	
	/**
	 * When a list row is clicked, check what item was clicked and pass on
	 * the appropriate data to the next activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// Each row of the adapter is a map built by createItem, which is why the cast to a String
		// map holds for exhibitor and category rows alike.
		Map<String, String> item = (Map<String, String>) parent.getAdapter().getItem(position);
		Intent i;
		// If it's an exhibitor pass on its ID, otherwise assume it's a category and pass
		// on the category ID for further filtering
		if(item.get(ITEM_TYPE).equals("exhibitor")) {
			i = new Intent(Exhibitors.this, ExhibitorDetail.class);
			i.putExtra("id", Long.valueOf(item.get(ITEM_ROWID)));
		}
		else {
			i = new Intent(Exhibitors.this, Exhibitors.class);
			i.putExtra("categoryId", Long.valueOf(item.get(ITEM_ROWID)));
		}

		this.startActivity(i);
		// Focus is cleared from the list after the new screen is started.
		parent.clearFocus();
	}
	
	/**
	 * When the filter text changes, reset the list.
	 */
	@Override
	public void filterList() {
		// A change in the search text reloads from the top, because the old scroll position no
		// longer matches the filtered rows.
		setupExhibitorsList(0);
	}
	
	/**
	 * Get the list of exhibitors, the categories if applicable, and load into the adapter
	 */
	private SeparatedListAdapter setupBoothSortAdapter(Cursor exhibitors) {
		// This builds the booth-sorted adapter. Each cursor row becomes an Exhibitor with a booth
		// group from calculateExhibitorGroup, and the list is sorted by group. A new section
		// starts whenever the group's display name changes. The cursor is fully read and closed
		// here.
		List<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
		
		// Columns are looked up by name because the booth queries list them in a different order
		// from the alphabetical ones. The e-aliased queries still return columns named name,
		// alpha, rowColor and number.
		int idCol = exhibitors.getColumnIndex("_id");		
		int titleCol = exhibitors.getColumnIndex("name");
		int alphaCol = exhibitors.getColumnIndex("alpha"); // not used for sort here
		int rowColorCol = exhibitors.getColumnIndex("rowColor");
		int numberCol = exhibitors.getColumnIndex("number");
		int serverIdCol = exhibitors.getColumnIndex("serverId");
		int videoCountCol = exhibitors.getColumnIndex("videoCount");
		int handoutCountCol = exhibitors.getColumnIndex("handoutCount");
		exhibitors.getColumnIndex("noteCount");
		
		Exhibitor e;
		// Bookmarks and notes are matched by server id, not row id, with one list lookup per
		// exhibitor row.
		ArrayList<String> bookmarkedExhibitors = UserDatabase.getBookmarkedExhibitors(this);

		ArrayList<String> exhibitorsWithNotes = UserDatabase.getExhibitorsWithNotes(this);
		String constraint = getFilterText();
		ArrayList<String> featuredExhibitorsIds = null;
		// Featured exhibitors are fetched only for a category view without search text. Otherwise
		// featuredExhibitorsIds stays null and no featured section is built.
		if(categoryFilter > 0 && (constraint == null || constraint.length() == 0)) {
			featuredExhibitorsIds = getFeaturedExhibitorsByCategory(this, categoryFilter);
		}
    	ArrayList<Exhibitors.Exhibitor> featuredExhibitors = new ArrayList<Exhibitors.Exhibitor>();
		// Loop over and build a list of appropriate objects for sorting
		while(exhibitors.moveToNext()) {
			e = new Exhibitor(this);
			e.rowId = exhibitors.getLong(idCol);
			e.serverId = exhibitors.getString(serverIdCol);
			e.name = exhibitors.getString(titleCol);
			e.alpha = exhibitors.getString(alphaCol);
			e.rowColor = exhibitors.getString(rowColorCol);
			e.number = exhibitors.getString(numberCol);
			// This fills group, groupNumber and groupDisplayName from the booth number. compareTo
			// needs them while boothSort is true, and the section loop below needs the display
			// name.
			calculateExhibitorGroup(e);
			e.bookmarked = bookmarkedExhibitors.contains(exhibitors.getString(serverIdCol));
			e.hasVideos = exhibitors.getInt(videoCountCol) > 0;
			e.hasHandouts = exhibitors.getInt(handoutCountCol) > 0;
			e.hasNotes = exhibitorsWithNotes.contains(exhibitors.getString(serverIdCol));
			
			exhibitorsList.add(e);
			
			// A featured exhibitor is also kept in exhibitorsList, so it appears twice: in the
			// featured section and again in its own booth section.
			if(featuredExhibitorsIds != null && featuredExhibitorsIds.contains(e.serverId)) {
				featuredExhibitors.add(e);
			}
		}
		exhibitors.close();
		// The sort relies on boothSort still being true, because Exhibitor.compareTo reads the
		// static flag at sort time.
		Collections.sort(exhibitorsList);
		if(!featuredExhibitors.isEmpty()) {
			Collections.sort(featuredExhibitors);
		}
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> exhibitorMaps = new LinkedList<Map<String, String>>();
		
		// The inherited section tracking is reset before the grouping loop, and normalizing is
		// switched off for booth sections, unlike the alphabetical builder.
		this.resetPreviousSection();
		this.shouldNormalize = false;
		
		// setupCategories adds the sub-category section first, so it sits above every exhibitor
		// section in the adapter.
		if(showingCatsList) {
			adapter = setupCategories(adapter);
		}
		
		if(!exhibitorsList.isEmpty()) {
			// Translations are loaded only when there are exhibitors to show. createItem reads
			// this map only for rows of type "exhibitor", so category rows added earlier never
			// touch it.
			this.exhibitorNameTranslations = Utils.getAllTranslationsForField(this, "name", "exhibitor", Exhibitors.language);
			if(!featuredExhibitors.isEmpty()) {
				for(Exhibitor exhibitor : featuredExhibitors) {
					// Booth-sorted rows show the single booth number from this row, not the
					// exhibitor's full booth list, so an exhibitor with two booths appears under
					// each of them.
					exhibitorMaps.add(createItem(Long.toString(exhibitor.rowId), exhibitor.name, exhibitor.number, exhibitor.rowColor, "exhibitor", null, exhibitor.bookmarked, exhibitor.hasVideos, exhibitor.hasHandouts, exhibitor.hasNotes));
				}
				// The featured section comes before the booth sections. Its list is replaced
				// afterwards so the featured rows are not reused for the first booth section.
				adapter.addSection(SyncEngine.localizeString(this, "Featured %%Exhibitors%%"), new ExhibitorListAdapter(this, exhibitorMaps));
				exhibitorMaps = new LinkedList<Map<String, String>>();
			}
			for(Exhibitor exhibitor : exhibitorsList) {
				// Section keys are display names such as "A200 - A299". Exhibitors with no booth
				// digit share the empty title and, having sorted last, form the final section.
				this.currentSection = exhibitor.groupDisplayName;
				
				// If we're in a new section: add the old section to the adapter
				if(this.isListItemInNewSection()) {
					// The section just ended is added under the previous title. Then a new list is
					// started for the exhibitor being processed.
					adapter.addSection(this.previousSection, new ExhibitorListAdapter(this, exhibitorMaps));
					exhibitorMaps = new LinkedList<Map<String, String>>();
				}
				this.previousSection = this.currentSection;
				exhibitorMaps.add(createItem(Long.toString(exhibitor.rowId), exhibitor.name, exhibitor.number, exhibitor.rowColor, "exhibitor", null, exhibitor.bookmarked, exhibitor.hasVideos, exhibitor.hasHandouts, exhibitor.hasNotes));
			}
			// If there are still items in the last section that need to be added
			adapter.addSection(this.previousSection, new ExhibitorListAdapter(this, exhibitorMaps));
		}
		return adapter;
	}
	
	/**
	 * This returns true once a real section has been recorded and the current section differs from
	 * it under the shared collator. The "firstSection" marker keeps the first exhibitor from
	 * closing a section before anything has been added.
	 */
	private boolean isExhibitorInNewSection() {
		return (!this.previousSection.equals("firstSection") && ListUtils.getCollator().compare(currentSection, previousSection) != 0);
	}

	/**
	 * Splits a booth number into a text prefix and its last run of digits, rounded down to the
	 * hundred. Example: "A215" gives digits 215, groupNumber 200, group "A200" and display "A200 -
	 * A299". "7" gives group "0" and display "0 - 99". A text suffix after the digits is dropped,
	 * so "12B" also lands in group "0". A number with no digit, such as "Lobby", goes to
	 * EMPTY_GROUP.
	 */
	private void calculateExhibitorGroup(Exhibitor e) {
		String number = e.number;
		if(number == null || number.length() == 0) {
			e.group = EMPTY_GROUP;
			e.groupDisplayName = "";
			return;
		}
		
		// Find the last run of digits in the booth number by searching back from the end
		int i = number.length()-1;
		int finalDigitsStart = -1;
		int finalDigitsEnd = -1;
		for(; i >=0; --i) {
			char c = number.charAt(i);
			if(Character.isDigit(c)) {
				if(finalDigitsEnd == -1) {
					finalDigitsEnd = i;
				}
				finalDigitsStart = i;
			}
			else if(finalDigitsEnd != -1) {
				// The first non-digit before the digits found so far ends the run
				break;
			}
		}
		// Both values stay -1 only when the scan found no digit anywhere in the string.
		if(finalDigitsStart == -1 && finalDigitsEnd == -1) {
			e.group = EMPTY_GROUP;
			e.groupDisplayName = "";
			return;
		}

		long groupNumber;
		// A single digit always falls in the first hundred
		if(finalDigitsStart == finalDigitsEnd) {
			char c = number.charAt(finalDigitsStart);
			// For the characters '0' to '9' the numeric value is below 100, so the integer
			// division gives 0 and every single-digit booth falls in group 0.
			groupNumber = Math.round(Math.floor(c/100) * 100);
		}
		else {
			// Otherwise parse the run of digits and round it down to its hundred
			int tempNum = Integer.parseInt(number.substring(finalDigitsStart, finalDigitsEnd + 1));
			
			// tempNum/100 is integer division, so floor only converts the result to a double. For
			// example, 250 becomes 2, then 200.0, then 200 after rounding. A digit run beyond the
			// int range makes parseInt throw a NumberFormatException.
			double flooredTempNum = Math.floor(tempNum/100)*100;
			groupNumber = Math.round(flooredTempNum);
		}
		
		e.groupNumber = groupNumber;
		// Now find the text in front of the digits, if any
		String groupText = null;
		// A prefix exists only when the digits do not start the string. With finalDigitsStart at 0
		// it stays null and the group is the bare hundred.
		if(finalDigitsStart > 0) {
			groupText = number.substring(0, finalDigitsStart);
		}

		StringBuilder group = new StringBuilder("");
		if(groupText != null) {
			group.append(groupText);
		}
		group.append(Long.toString(groupNumber));
		
		String groupDisplayText = group.toString();
		groupDisplayText += " - ";
		if(groupText != null) {
			groupDisplayText += groupText;
		}
		// The upper bound repeats the prefix and adds 99 to the hundred, e.g. prefix "A" with 200
		// gives "A299", so the title reads "A200 - A299".
		groupDisplayText += (99 + groupNumber);
		
		// Both strings end in digits, so trim can only remove leading whitespace coming from the
		// prefix.
		e.group = group.toString().trim();
		e.groupDisplayName = groupDisplayText.trim();
	}
	
	/**
	 * Create a simple list item from the parameters passed in
	 * 
	 * @param rowid
	 * 		The rowid associated with this list item
	 * @param title
	 * 		The title shown in the list
	 * @param boothNumbers
	 * 		The booth number(s) shown in the list
	 * @param rowColor
	 * 		The color of the item
	 * @param type
	 * 		The type of list item. Valid values are "exhibitor" and "category"
	 * @return
	 * 		A Map object containing the associated values. This should be added to one of the
	 * 		List<Map<String, String>> data objects passed to one of the
	 * 		Adapter objects.
	 */
	@SuppressWarnings("boxing")
	public Map<String, String> createItem(String rowid, String title, String boothNumbers, String rowColor, String type, String count, boolean bookmarked, boolean hasVideos, boolean hasHandouts, boolean hasNotes) {
		// Builds one row map for either adapter. Every value is stored as a String, so ids and
		// counts are passed already formatted, and null values are stored as null entries.
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		
		// Set the title to be in the user-specified language if appropriate
		String translatedTitle = (type.equals("exhibitor") && this.exhibitorNameTranslations.containsKey(rowid) ? this.exhibitorNameTranslations.get(rowid) : title);
		item.put(ITEM_TITLE, translatedTitle);
		
		item.put(ITEM_BOOTHS, boothNumbers);
		item.put(ITEM_ROWCOLOR, rowColor);
		item.put(ITEM_TYPE, type);
		// The count is null for exhibitor rows. Category rows carry their exhibitor count here,
		// and ExhibitorCategoriesAdapter shows it in brackets.
		item.put(ITEM_COUNT, count);
		if(bookmarked) {
			item.put(ITEM_BOOKMARKED, "true");
		}
		if(hasVideos) {
			item.put(ITEM_VIDEOS, "true");
		}
		if(hasHandouts) {
			item.put(ITEM_HANDOUTS, "true");
		}
		if(hasNotes) {
			item.put(ITEM_NOTES, "true");
		}
		return item;
	}
	
	/**
	 * Get the list of exhibitors, the categories if applicable, and load into the adapter
	 * 
	 * @param exhibitors
	 * 		The exhibitors to show in the list
	 */
	private SeparatedListAdapter setupListAdapter(Cursor exhibitors) {
		// This builds the alphabetical adapter. Rows become Exhibitors, which are sorted by the
		// inherited SortableListData comparison because boothSort is false on this path. A section
		// starts wherever the first letter of sort_text changes.
		List<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
		
		Exhibitor e;
		int titleCol, rowColorCol;
		// The alphabetical queries alias sort_text as alphasort. The booth queries have no such
		// column, which is why this builder suits only the alphabetical cursors.
		int alphaSortCol = exhibitors.getColumnIndex("alphasort");
		int videoCountCol = exhibitors.getColumnIndex("videoCount");
		int handoutCountCol = exhibitors.getColumnIndex("handoutCount");
		int serverIdCol = exhibitors.getColumnIndex("serverId");
		
		ArrayList<String> bookmarkedExhibitors = UserDatabase.getBookmarkedExhibitors(this);
		ArrayList<String> exhibitorsWithNotes = UserDatabase.getExhibitorsWithNotes(this);
		String constraint = getFilterText();
		ArrayList<String> featuredExhibitorsIds = null;
		if(categoryFilter > 0 && (constraint == null || constraint.length() == 0)) {
			featuredExhibitorsIds = getFeaturedExhibitorsByCategory(this, categoryFilter);
		}
    	ArrayList<Exhibitors.Exhibitor> featuredExhibitors = new ArrayList<Exhibitors.Exhibitor>();
		// Loop over and build a list of appropriate objects for sorting
		while(exhibitors.moveToNext()) {
			e = new Exhibitor(this);
			// These fixed positions match the select order of every alphabetical query: _id, name,
			// alpha, rowColor, then boothNumbers at position 4.
			titleCol = 1;
			rowColorCol = 3;
			e.rowId = exhibitors.getLong(0); // rowId
			e.serverId = exhibitors.getString(serverIdCol);
			e.name = exhibitors.getString(titleCol);
			e.boothNumbers = exhibitors.getString(4);
			// Attribute booths are appended after the exhibitor's own list, e.g. "101" plus "B12"
			// gives "101, B12". When the exhibitor has no booths of its own, the attribute text is
			// used alone.
			if(this.exhibitorAttriBooths.containsKey(e.rowId)) {
				if(e.boothNumbers != null && e.boothNumbers.length() > 0) {
					e.boothNumbers += ", " + this.exhibitorAttriBooths.get(e.rowId);
				}
				else {
					e.boothNumbers = this.exhibitorAttriBooths.get(e.rowId);
				}
				
			}
			e.rowColor = exhibitors.getString(rowColorCol);
			e.type = "exhibitor";
			e.count = null;
			// sortText feeds both the section letter and the inherited comparison. A null or blank
			// value keeps the row out of the list later on.
			e.sortText = exhibitors.getString(alphaSortCol);
			e.bookmarked = bookmarkedExhibitors.contains(exhibitors.getString(serverIdCol));
			e.hasVideos = exhibitors.getInt(videoCountCol) > 0;
			e.hasHandouts = exhibitors.getInt(handoutCountCol) > 0;
			e.hasNotes = exhibitorsWithNotes.contains(exhibitors.getString(serverIdCol));

			exhibitorsList.add(e);
			
			if(featuredExhibitorsIds != null && featuredExhibitorsIds.contains(e.serverId)) {
				featuredExhibitors.add(e);
			}
		}
		exhibitors.close();
		// The order comes from the inherited compareTo, because Exhibitor.compareTo only uses
		// booth groups while boothSort is true.
		Collections.sort(exhibitorsList);

		if(!featuredExhibitors.isEmpty()) {
			Collections.sort(featuredExhibitors);
		}
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		List<Map<String, String>> exhibitorMaps = new LinkedList<Map<String, String>>();
		this.resetPreviousSection();
		// Alphabetical sections are normalized by the inherited section logic, unlike booth
		// sections.
		this.shouldNormalize = true;
		
		// Unlike the booth builder, this one queries the child categories again instead of reading
		// showingCatsList. The query is the same one onCreate used, so it gives the same answer
		// for the same filter.
		if(this.categoryFilter > 0 && FMDatabase.queryHasResults(this, "SELECT rowid FROM categories WHERE parentId = ?  AND exhibitorCount > 0", new String[]{Long.toString(categoryFilter)})) {
			adapter = setupCategories(adapter);
		}
		
		if(!exhibitorsList.isEmpty()) {
			this.exhibitorNameTranslations = Utils.getAllTranslationsForField(this, "name", "exhibitor", Exhibitors.language);
			if(!featuredExhibitors.isEmpty()) {
				for(Exhibitor exhibitor : featuredExhibitors) {
					// Rows with a null or blank sortText are left out of both the featured section
					// and the lettered sections.
					if(exhibitor.sortText != null && exhibitor.sortText.trim().length() > 0) {
						exhibitorMaps.add(createItem(Long.toString(exhibitor.rowId), exhibitor.name, exhibitor.boothNumbers, exhibitor.rowColor, exhibitor.type, exhibitor.count, exhibitor.bookmarked, exhibitor.hasVideos, exhibitor.hasHandouts, exhibitor.hasNotes));
					}
				}
				adapter.addSection(SyncEngine.localizeString(this, "Featured %%Exhibitors%%"), new ExhibitorListAdapter(this, exhibitorMaps));
				exhibitorMaps = new LinkedList<Map<String, String>>();
			}
			for(Exhibitor exhibitor : exhibitorsList) {
				if(exhibitor.sortText != null && exhibitor.sortText.trim().length() > 0) {
					// The section key is the first character of sort_text in upper case, e.g.
					// "acme" goes under "A". The header text comes from the inherited
					// getSectionTitle.
					this.currentSection = exhibitor.sortText.toUpperCase().substring(0, 1);
					
					// If we're in a new section: add the old section to the adapter
					if(this.isListItemInNewSection()) {
						adapter.addSection(this.getSectionTitle(), new ExhibitorListAdapter(this, exhibitorMaps));
						exhibitorMaps = new LinkedList<Map<String, String>>();
					}
					this.previousSection = this.currentSection;
					exhibitorMaps.add(createItem(Long.toString(exhibitor.rowId), exhibitor.name, exhibitor.boothNumbers, exhibitor.rowColor, exhibitor.type, exhibitor.count, exhibitor.bookmarked, exhibitor.hasVideos, exhibitor.hasHandouts, exhibitor.hasNotes));
				}
			}
			// If there are still items in the last section that need to be added
			adapter.addSection(this.getSectionTitle(), new ExhibitorListAdapter(this, exhibitorMaps));
			
			exhibitors.close();
		}
		return adapter;
	}
	
	/**
	 * This runs on the loader's background thread, so hiding the booth toggle is posted to the UI
	 * thread. The toggle is hidden whenever a sub-category section is built.
	 */
	private SeparatedListAdapter setupCategories(SeparatedListAdapter adapter) {

		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.toggleBoothSort).setVisibility(View.GONE);
			}
		});
		
		// Only direct children of the current category with at least one exhibitor are listed,
		// ordered by upper-cased name. Each row keeps its id, name and exhibitor count.
		Cursor cat = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, name, exhibitorCount FROM categories WHERE parentId = ? AND exhibitorCount > 0 ORDER BY upper(name)", new String[]{Long.toString(this.categoryFilter)});
		List<Map<String, String>> categoryMaps = new LinkedList<Map<String, String>>();
		String section = SyncEngine.localizeString(this, "Sub-Categories");
		while(cat.moveToNext()) {
			// Category rows get no booth text, no colour and all four flags false, so no bookmark,
			// video, handout or notes keys are set.
			categoryMaps.add(createItem(cat.getString(0), cat.getString(1), null, null, "category", cat.getString(2), false, false, false, false));
		}
		// This records how many sub-category rows were added to the section.
		this.numberOfCategoriesDisplayed = cat.getCount();
		adapter.addSection(section, new Exhibitors.ExhibitorCategoriesAdapter(this, categoryMaps));
		cat.close();
		
		return adapter;
	}
	
	/**
	 * Get the translated name of the category specified
	 * 
	 * @param id
	 * 		The rowId of the category in question
	 * @return
	 * 		The name of the category in question
	 */
	private String getCategoryName(String id) {
		SQLiteDatabase fmdb = FMDatabase.getDatabase(this);
		Cursor c = fmdb.rawQuery("SELECT name, rowId FROM categories WHERE rowid = ?", new String[]{id});
		String name = null;
		if(c.moveToFirst()) {
			if(!c.isNull(0)) {
				// The raw name and the row id are passed to the translation lookup for the
				// preferred language. A null name skips the lookup and returns null.
				name = Utils.getCategoryTranslation(this, "name", c.getString(0), Exhibitors.language, c.getString(1));
			}
		}
		c.close();
		return name;
	}
	
	/**
	 * Get the server ID of the category we're looking at
	 * @param id
	 * 		The ID of the category we're currently using as a filter
	 * @return
	 * 		The server ID of the category we're currently filtering by, or null if the serverId can't be found
	 */
	private String getCategoryServerId(String id) {
		SQLiteDatabase fmdb = FMDatabase.getDatabase(this);
		Cursor c = fmdb.rawQuery("SELECT serverId, rowId FROM categories WHERE rowid = ?", new String[]{id});
		String serverId = null;
		if(c.moveToFirst()) {
			if(!c.isNull(0)) {
				// A null serverId column also yields null, the same result as a missing row.
				serverId = c.getString(0);
			}
		}
		c.close();
		return serverId;
	}
	
	/**
	 * Adapter that displays sub-categories with their exhibitor counts
	 */
	private class ExhibitorCategoriesAdapter extends BaseAdapter {

		/**
		 * The row maps come from setupCategories, with title, count and row id set.
		 */
		Context ctx;
		List<Map<String, String>> items;
		
		public ExhibitorCategoriesAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are the category row ids parsed from the map, unlike ExhibitorListAdapter,
			// which returns positions.
			return Long.valueOf(items.get(position).get(ITEM_ROWID));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder row = null;
			// A recycled row reuses the holder stored in its tag, so findViewById runs only once
			// for each inflated row.
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				convertView = inflater.inflate(R.layout.generic_list_row, null);
				
				row = new ListViewHolder();
				row.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);

				convertView.setTag(row);
			}
			else {
				row = (ListViewHolder)convertView.getTag();
			}

			Map<String, String> item = items.get(position);
			// Shows the name followed by its exhibitor count, e.g. "Software (12)".
			row.listTitle.setText(item.get(ITEM_TITLE) + " (" + item.get(ITEM_COUNT) + ")");
			ListUtils.enforceTextSizeLimits(ctx, row.listTitle);
			return convertView;
		}
	}

	/**
	 * Loads the list off the UI thread. doInBackground queries the database and builds the
	 * adapter, onPostExecute installs it and restores the scroll position, and onCancelled only
	 * closes the dialog. The task reads the activity's filters and search text as they are at the
	 * moment it runs.
	 */
	private class LoadExhibitorsListTask extends AsyncTask<Void, Void, ListAdapter> {
		
		Context ctx;
		int scrollPosition;
		String constraint;
		ProgressDialog pd;
		
		public LoadExhibitorsListTask(Context ctx, int initialFirstVisibleItem) {
			this.ctx = ctx;
			this.scrollPosition = initialFirstVisibleItem;
			// The dialog opens when the task is constructed, before execute is called, so
			// construction has to happen on the UI thread.
			pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Loading..."), null);
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			Cursor c = null;
			if(!isCancelled()) {
				// The query is skipped when the task was cancelled before it started.
				c = getExhibitorCursor();
			}
			// A cursor queried before a cancellation is closed here, as the adapters close theirs.
			if(isCancelled() && c != null) {
				c.close();
				return null;
			}
			// boothSort is read here and also in getExhibitorCursor. The two reads must agree,
			// because each builder expects the column layout of its own query family.
			return (!isCancelled() && c != null ? (boothSort ? setupBoothSortAdapter(c) : setupListAdapter(c)) : null);
		}
		
		@Override
		protected void onPostExecute(ListAdapter result) {
			if(result != null) {
				setListAdapter(result);
				// A positive scrollPosition restores the activity's saved index rather than
				// scrollPosition itself. Loads started with 0, such as filter, search or sort
				// changes, stay at the top.
				if(scrollPosition > 0) {
					getListView().setSelectionFromTop(Exhibitors.this.index, 0);
				}
			}
			// The dialog is dismissed whether or not an adapter arrived, so a null result still
			// clears the loading state.
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
		
		@Override
		protected void onCancelled() {
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * Maps an action command to an Intent. A category or location server id becomes a row id
	 * extra. When no row matches, the extra is 0, which this screen treats as no filter, so every
	 * exhibitor is listed.
	 */
	public static Intent handleExhibitorsAction(Context ctx, HashMap<String, String> command) {
		Intent intent = null;
		if(command.containsKey("category")) {
			long rowid = 0;
			
			Cursor c;
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM categories WHERE serverId = ?", new String[]{command.get("category")});
			if(c.moveToFirst()) {
				rowid = c.getLong(0);
			}
			
			intent = new Intent(ctx, Exhibitors.class);
			intent.putExtra("categoryId", rowid);
			c.close();
		}
		else if(command.containsKey("location")) {
			long rowid = 0;
			
			Cursor c;
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM places WHERE serverId = ?", new String[]{command.get("location")});
			if(c.moveToFirst()) {
				rowid = c.getLong(0);
			}
			
			intent = new Intent(ctx, Exhibitors.class);
			intent.putExtra("locationId", rowid);
			c.close();
		}
		else {
			// When exhibitor categories exist and exhibitors are spread over more than one place,
			// show the exhibitor launcher
			Cursor places = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT placeId FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL LIMIT 2", null);
			// The launcher is chosen when categories exist and exhibitors sit in more than one
			// place. LIMIT 2 on the places query is enough to tell one place from several.
			boolean ambiguousTopLevel = FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null);
			if(ambiguousTopLevel && places.getCount() > 1) {
				places.close();
				intent = new Intent(ctx, ExhibitorLauncher.class);
			}
			else {
				places.close();
				// This is the same check as ambiguousTopLevel, so categories with a single place
				// open the category browser.
				if(FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null)) {
					intent = new Intent(ctx, ExhibitorCategories.class);
				}
				else {
					// An exhibitor id is honoured only when there are no categories. A known id
					// opens its detail directly, and an unknown one falls through to the full
					// list.
					if(command.containsKey("exhibitor")) {
						Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[]{command.get("exhibitor")});
						if(c.moveToFirst()) {
							intent = new Intent(ctx, ExhibitorDetail.class);
							intent.putExtra("id", c.getLong(0));
							c.close();
							return intent;
						}
						c.close();
					}
					intent = new Intent(ctx, Exhibitors.class);
				}
			}
		}
		
		return intent;
	}
	
	/**
	 * Returns the server ids of the category's featured exhibitors in cursor order. Both builders
	 * match them against each row's serverId. The given context is used for the database rather
	 * than this.
	 */
	public ArrayList<String> getFeaturedExhibitorsByCategory(Context ctx, long categoryId) {
		ArrayList<String> featured = new ArrayList<String>();
		
		SQLiteDatabase fmDb = FMDatabase.getDatabase(ctx);
		Cursor c = fmDb.rawQuery("SELECT exhibitorServerId FROM categoryFeaturedExhibitors WHERE categoryId = ?", new String[]{Long.toString(categoryId)});
		while(c.moveToNext()) {
			featured.add(c.getString(0));
		}
		c.close();
		
		return featured;
	}

	/**
	 * When the database query is run with certain filters set, get all exhibitors to show it in the array adapter
	 * @return A Cursor with all exhibitors appropriate to the loaded filter(s)
	 */
	private Cursor getExhibitorCursor() {
		// Chooses one of twenty-four query shapes: category filter, else location filter, else all
		// exhibitors; then whether a favorite or visited list applies; then whether search text is
		// set; then booth or alphabetical sort. Booth queries group per booth number, so an
		// exhibitor with two booths yields two rows. Alphabetical queries yield one row per
		// exhibitor.
		final SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor exhibitors;
		String constraint = getFilterText();
		// An empty search string counts as no search, so the unfiltered query shapes are used.
		if(constraint != null && constraint.length() == 0) {
			constraint = null;
		}
		// Escape quotes so the search text stays inside the LIKE literals
		if(constraint != null) {
			// Doubling quotes keeps the text inside the '%...%' literals, e.g. O'Neil becomes
			// O''Neil.
			constraint = constraint.replace("'", "''");
		}
		// args stays empty when neither user filter is on. Every query that splices it in is
		// reached only when at least one filter is on, and in that case one of the three branches
		// below sets it.
		String args = "";
		// Each filter branch builds a fragment of the form "<table>.serverId IN('id1','id2')" that
		// is spliced into the WHERE clause below. The prefix is e. only for the booth-sorted
		// all-exhibitor queries (no category or location filter), which alias exhibitors as e.
		boolean aliasE = Exhibitors.boothSort && this.categoryFilter <= 0 && this.locationFilter <= 0;
		// With both filters on, only exhibitors that are both tagged and visited remain, through
		// an inner join of the two user tables on server id.
		if(filterVisited && filterFavorites) {
			// Get a cursor of visited and starred exhibitors
			Cursor visitedAndFavoriteCursor = UserDatabase.getDatabase(this).rawQuery("SELECT userExhibitorTags.exhibitorServerId FROM userExhibitorTags INNER JOIN userExhibitorVisits ON userExhibitorTags.exhibitorServerId = userExhibitorVisits.exhibitorServerId WHERE userExhibitorTags.isDeleted IS NOT NULL AND userExhibitorTags.isDeleted <> 1 AND userExhibitorVisits.isDeleted <> 1", null);
			StringBuilder visitedAndFavorite = new StringBuilder();
			if(aliasE) {
				visitedAndFavorite.append("e.serverId IN(");
			}
			else {
				visitedAndFavorite.append("exhibitors.serverId IN(");
			}
			boolean first = true;
			// Ids are quoted and separated by commas, e.g. IN('a1','b2'). With no matching rows
			// the list is empty and SQLite then matches no exhibitor.
			while(visitedAndFavoriteCursor.moveToNext()) {
				if(first) {
					first = false;
				}
				else {
					visitedAndFavorite.append(',');
				}
				visitedAndFavorite.append('\'');
				visitedAndFavorite.append(visitedAndFavoriteCursor.getString(0));
				visitedAndFavorite.append('\'');
			}
			visitedAndFavorite.append(")");
			visitedAndFavoriteCursor.close();
			args = visitedAndFavorite.toString();
		}
		else if(filterVisited && !filterFavorites) {
			// If we're filtering by visited, but not by starred: add a WHERE clause to get visited exhibitors
			Cursor visited = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);
			StringBuilder exhibitorsVisited = new StringBuilder();
			if(aliasE) {
				exhibitorsVisited.append("e.serverId IN(");
			}
			else {
				exhibitorsVisited.append("exhibitors.serverId IN(");
			}
			boolean first = true;
			while(visited.moveToNext()) {
				if(first) {
					first = false;
				}
				else {
					exhibitorsVisited.append(',');
				}
				exhibitorsVisited.append('\'');
				exhibitorsVisited.append(visited.getString(0));
				exhibitorsVisited.append('\'');
			}
			exhibitorsVisited.append(")");
			visited.close();
			args = exhibitorsVisited.toString();
		}
		else if(!filterVisited && filterFavorites) {
			// Else if we're just filtering by favorite exhibitors
			Cursor favoriteQuery = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
			StringBuilder favorites = new StringBuilder();
			if(aliasE) {
				favorites.append("e.serverId IN(");
			}
			else {
				favorites.append("exhibitors.serverId IN(");
			}
			boolean first = true;
			while(favoriteQuery.moveToNext()) {
				if(first) {
					first = false;
				}
				else {
					favorites.append(',');
				}
				favorites.append('\'');
				favorites.append(favoriteQuery.getString(0));
				favorites.append('\'');
			}
			favorites.append(")");
			favoriteQuery.close();
			args = favorites.toString();
		}
		
		// The category's two hierarchy values bound the match. Exhibitors of every category whose
		// lowerHierarchyTest is at least this lower value and whose upperHierarchyTest is at most
		// this upper value are included, the selected category among them.
		if(this.categoryFilter > 0) {
			Cursor cat = db.query("categories", new String[]{"lowerHierarchyTest", "upperHierarchyTest"}, "rowId = ?", new String[]{Long.toString(this.categoryFilter)}, null, null, null);
			cat.moveToFirst();
			String lower = Long.toString(cat.getLong(0));
			String higher = Long.toString(cat.getLong(1));
			cat.close();
			
			if(!filterVisited && !filterFavorites) {
				if(constraint == null) {
					// Booth queries inner-join booths, so exhibitors without a booth are left out
					// in booth mode and the number column comes from each booth.
					if(Exhibitors.boothSort) {
						// The handout and video counts only feed a greater-than-zero test in the
						// builders, so joining both tables in one query is enough for that test.
						exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, " +
								"booths.number, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN " +
								"exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
								"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
								"INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId " +
								"INNER JOIN booths on boothExhibitors.boothId = booths.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE categories.lowerHierarchyTest >= ? " +
								"AND categories.upperHierarchyTest <= ? " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " + 
								"ORDER BY booths.number", new String[]{lower, higher});
					}
					else {
						// Rows are ordered by upper(alpha || sort_text), so the alpha column leads
						// the ordering and sort_text breaks ties within it.
						exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, " +
								"exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN " +
								"exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
								"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE categories.lowerHierarchyTest >= ? " +
								"AND categories.upperHierarchyTest <= ? " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " + 
								"ORDER BY upper(alpha ||  sort_text)", new String[]{lower, higher});
					}
				}
				else {
					if(Exhibitors.boothSort) {
						// Search text matches the name, this booth's number or the description,
						// anywhere inside the text.
						exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, " +
								"booths.number, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN " +
								"exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
								"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
								"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorid " +
								"INNER JOIN booths on booths.rowid = boothexhibitors.boothid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE categories.lowerHierarchyTest >= ? " +
								"AND categories.upperHierarchyTest <= ? " +
								"AND (exhibitors.name LIKE '%" + constraint + "%' " +
								"OR booths.number LIKE '%" + constraint + "%' " +
								"OR exhibitors.description LIKE '%" + constraint +"%') " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
								" ORDER BY booths.number", new String[]{lower, higher});
					}
					else {
						// In alphabetical mode the search checks the exhibitor's whole
						// boothNumbers field rather than individual booths.
						exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, " +
								"exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN " +
								"exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
								"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE categories.lowerHierarchyTest >= ? " +
								"AND categories.upperHierarchyTest <= ? " +
								"AND (exhibitors.name LIKE '%" + constraint + "%' " +
								"OR exhibitors.boothNumbers LIKE '%" + constraint + "%' " +
								"OR exhibitors.description LIKE '%" + constraint +"%') " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
								"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", new String[]{lower, higher});
					}
				}
			}
			else {
				if(constraint == null) {
					if(Exhibitors.boothSort) {
						// The user filter fragment is joined with AND after the hierarchy bounds.
						exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, " +
								"booths.number, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN " +
								"exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
								"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
								"INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorid " +
								"INNER JOIN booths on boothExhibitors.boothid = booths.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE categories.lowerHierarchyTest >= ? " +
								"AND categories.upperHierarchyTest <= ? " +
								"AND " + args + " GROUP BY exhibitors.rowid, exhibitors.name, " +
								"exhibitors.rowColor, booths.number " + 
								" ORDER BY booths.number", new String[]{lower, higher});
					}
					else {
						exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, " +
								"exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN " +
								"exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
								"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE categories.lowerHierarchyTest >= ? " +
								"AND categories.upperHierarchyTest <= ? " +
								"AND " + args + " GROUP BY exhibitors.rowid, exhibitors.name, " +
								"exhibitors.rowColor, exhibitors.boothNumbers " + 
								"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", new String[]{lower, higher});
					}
				}
				else {
					if(Exhibitors.boothSort) {
						exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, " +
								"booths.number, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors INNER JOIN " +
								"exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
								"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
								"INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId " +
								"INNER JOIN booths on boothExhibitors.boothId = booths.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE categories.lowerHierarchyTest >= ? " +
								"AND categories.upperHierarchyTest <= ? " +
								"AND " + args + " " +
								"AND (exhibitors.name LIKE '%" + constraint + "%' " +
								"OR booths.number LIKE '%" + constraint + "%' " +
								"OR exhibitors.description LIKE '%" + constraint +"%') " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
								"ORDER BY booths.number", new String[]{lower, higher});
					}
					else {
						exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, " +
								"exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors INNER JOIN " +
								"exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
								"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE categories.lowerHierarchyTest >= ? " +
								"AND categories.upperHierarchyTest <= ? " +
								"AND " + args + " " +
								"AND (exhibitors.name LIKE '%" + constraint + "%' " +
								"OR exhibitors.boothNumbers LIKE '%" + constraint + "%' " +
								"OR exhibitors.description LIKE '%" + constraint +"%') " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
								"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", new String[]{lower, higher});
					}
				}
			}
		}
		// If we have a booth filter set, use a different query to grab only the exhibitors in that specific place
		else if(this.locationFilter > 0) {
			if(!filterVisited && !filterFavorites) {
				if(constraint == null) {
					if(Exhibitors.boothSort) {
						// The location filter keeps exhibitors with a booth in the chosen place,
						// matched through booths.placeId.
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, " +
								"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"exhibitors.serverId as serverId " +
								"FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
								"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
								"INNER JOIN places ON booths.placeId = places.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE places.rowid = ? " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number\n" +
								" ORDER BY booths.number"
								, new String[]{
									Long.toString(this.locationFilter)
								});
					}
					else {
						// Ordering falls back to the upper-cased name when sort_text is null.
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, " +
								"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
								"FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
								"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
								"INNER JOIN places ON booths.placeId = places.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE places.rowid = ? " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
								"ORDER BY coalesce(upper(exhibitors.sort_text),upper(exhibitors.name))"
								, new String[]{
									Long.toString(this.locationFilter)
								});
					}
				}
				else {
					if(Exhibitors.boothSort) {
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, " +
								"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"exhibitors.serverId as serverId " +
								" FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
								"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
								"INNER JOIN places ON booths.placeId = places.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE places.rowid = ? AND (exhibitors.name LIKE '%" + constraint + "%' " +
								"OR booths.number LIKE '%" + constraint + "%' " +
								"OR exhibitors.description LIKE '%" + constraint +"%') " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
								"ORDER BY booths.number"
								, new String[]{
									Long.toString(this.locationFilter)
								});
					}
					else {
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, " +
								"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
								"FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
								"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
								"INNER JOIN places ON booths.placeId = places.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE places.rowid = ? AND (exhibitors.name LIKE '%" + constraint + "%' " +
								"OR exhibitors.boothNumbers LIKE '%" + constraint + "%' " +
								"OR exhibitors.description LIKE '%" + constraint +"%') " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
								"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)"
								, new String[]{
									Long.toString(this.locationFilter)
								});
					}
				}
			}
			else {
				if(constraint == null) {
					if(Exhibitors.boothSort) {
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, " +
								"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"exhibitors.serverId as serverId " +
								"FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
								"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
								"INNER JOIN places ON booths.placeId = places.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE places.rowid = ? AND " + args +
								" GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
								"ORDER BY booths.number"
								, new String[]{
									Long.toString(this.locationFilter)
								});
					}
					else {
						// This variant orders by sort_text alone, without the alpha prefix used
						// elsewhere.
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, " +
								"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
								"FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
								"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
								"INNER JOIN places ON booths.placeId = places.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE places.rowid = ? AND " + args +
								" GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
								"ORDER BY upper(exhibitors.sort_text)"
								, new String[]{
									Long.toString(this.locationFilter)
								});
					}
				}
				else {
					if(Exhibitors.boothSort) {
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, " +
								"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"exhibitors.serverId as serverId " +
								"FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
								"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
								"INNER JOIN places ON booths.placeId = places.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE places.rowid = ? AND " + args + " AND (exhibitors.name LIKE '%" + constraint + "%' " +
								"OR booths.number LIKE '%" + constraint + "%' " +
								"OR exhibitors.description LIKE '%" + constraint +"%') " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
								"ORDER BY booths.number"
								, new String[]{
									Long.toString(this.locationFilter)
								});
					}
					else {
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
								"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, " +
								"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
								"FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
								"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
								"INNER JOIN places ON booths.placeId = places.rowid " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE places.rowid = ? AND " + args + " AND (exhibitors.name LIKE '%" + constraint + "%' " +
								"OR exhibitors.boothNumbers LIKE '%" + constraint + "%' " +
								"OR exhibitors.description LIKE '%" + constraint +"%') " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
								"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)"
								, new String[]{
									Long.toString(this.locationFilter)
								});
					}
				}
			}
		}
		else {
			// Else just get all exhibitors
			if(!filterVisited && !filterFavorites) {
				if(constraint == null) {
					if(Exhibitors.boothSort) {
						// Implicit joins in the WHERE clause with aliases e and b. The filter
						// fragment built with the e. prefix fits only these four queries.
						exhibitors = db.rawQuery("SELECT e.rowId as _id, e.name, e.alpha, e.rowColor, " +
								"b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"e.serverId as serverId " +
								"FROM booths b, exhibitors e, boothExhibitors be " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid " +
								"WHERE b.rowId = be.boothId AND e.rowId = be.exhibitorId " +
								"GROUP BY e.rowid, e.name, e.rowColor, b.number " + 
								"ORDER BY b.number", null);
					}
					else {
						// This covers every exhibitor with no join to booths, so exhibitors
						// without a booth are included in alphabetical mode.
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name, alpha, " +
								"rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, " +
								"exhibitors.serverId as serverId " +
								"FROM exhibitors LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.alpha, " +
								"exhibitors.rowColor, boothNumbers " +
								"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
					}
				}
				else {
					if(Exhibitors.boothSort) {
						exhibitors = db.rawQuery("SELECT e.rowid as _id, e.name, e.alpha, e.rowColor, " +
								"b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"e.serverId as serverId " +
								"FROM exhibitors e, booths b, boothExhibitors be " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId " +
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid " +
								"WHERE b.rowId = be.boothId AND e.rowId = be.exhibitorId AND (e.name LIKE '%" + constraint + "%' " +
								"OR b.number LIKE '%" + constraint + "%' " +
								"OR e.description LIKE '%" + constraint +"%') " +
								"GROUP BY e.rowid, e.name, e.rowColor, b.number " +
								"ORDER BY b.number", null);
					}
					else {
						// The search runs without a join to booths, so it matches the stored
						// boothNumbers text.
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name, " +
								"exhibitors.alpha, exhibitors.rowColor, boothNumbers, " +
								"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
								"FROM exhibitors LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE (exhibitors.name LIKE '%" + constraint + "%' " +
								"OR exhibitors.boothNumbers LIKE '%" + constraint + "%' " +
								"OR exhibitors.description LIKE '%" + constraint +"%') " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, boothNumbers " +
								" ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
					}
				}
			}
			else {
				if(constraint == null) {
					if(Exhibitors.boothSort) {
						exhibitors = db.rawQuery("SELECT e.rowid as _id, e.name, e.alpha, e.rowColor, " +
								"b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"e.serverId as serverId " +
								"FROM booths b, exhibitors e, boothExhibitors be " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid " +
								"WHERE b.rowId = be.boothId AND e.rowId = be.exhibitorId AND " + args + " " + 
								"GROUP BY e.rowid, e.name, e.rowColor, b.number " +
								"ORDER BY b.number", null);
					}
					else {
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name, " +
								"alpha, rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, " +
								"exhibitors.serverId as serverId FROM exhibitors " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE " + args + "" +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
								"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
					}
				}
				else {
					if(Exhibitors.boothSort) {
						exhibitors = db.rawQuery("SELECT e.rowid as _id, e.name, e.alpha, e.rowColor, " +
								"b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
								"e.serverId as serverId " +
								"FROM booths b, exhibitors e, boothExhibitors be " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid " +
								"WHERE b.rowId = be.boothId AND e.rowId = be.exhibitorId AND " + args + " AND (e.name LIKE '%" + constraint + "%' " +
								"OR b.number LIKE '%" + constraint + "%' " +
								"OR e.description LIKE '%" + constraint +"%') " +
								"GROUP BY e.rowid, e.name, e.rowColor, b.number " +
								"ORDER BY b.number", null);
					}
					else {
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name, " +
								"alpha, rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, " +
								"count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, " +
								"exhibitors.serverId as serverId FROM exhibitors " +
								"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " + 
								"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
								"WHERE " + args + " AND (exhibitors.name LIKE '%" + constraint + "%' " +
								"OR exhibitors.boothNumbers LIKE '%" + constraint + "%' " +
								"OR exhibitors.description LIKE '%" + constraint +"%') " +
								"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, boothNumbers " +
								"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
					}
				}
			}
		}
		return exhibitors;
	}
	
	/**
	 * The active mode gets a black background with white text and the other label white with
	 * black. The lookups here do not depend on the labels assigned in onCreate.
	 */
	private void updateBoothSortButtons() {
		TextView alphaTxt = (TextView) findViewById(R.id.alphaTxt);
		TextView numericText = (TextView) findViewById(R.id.numericTxt);
		if(black == null)  {
			black = getResources().getDrawable(R.drawable.black);
		}
		if(white == null) {
			white = getResources().getDrawable(R.drawable.white);
		}
		if(Exhibitors.boothSort) {
			numericText.setBackgroundDrawable(black);
			alphaTxt.setBackgroundDrawable(white);
			numericText.setTextColor(Color.WHITE);
			alphaTxt.setTextColor(Color.BLACK);
		}
		else {
			numericText.setBackgroundDrawable(white);
			alphaTxt.setBackgroundDrawable(black);
			numericText.setTextColor(Color.BLACK);
			alphaTxt.setTextColor(Color.WHITE);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The menu is rebuilt on every prepare, so calling supportInvalidateOptionsMenu after a
		// toggle redraws the icons from the current flags.
		menu.clear();
		
        // The items are matched by these literal titles in onOptionsItemSelected, so renaming one
        // here needs the same change there.
        MenuItem favorite = menu.add("Favorite");
        if(this.filterFavorites) {
        	favorite.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
        }
        else {
        	favorite.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
        }
        MenuItemCompat.setShowAsAction(favorite, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The visited filter can be hidden by a feature flag, and then only the favorites toggle
        // is offered.
        if(!SyncEngine.isFeatureEnabled(this, "hideVisitedButton", false)) {
	        MenuItem visited = menu.add("Visited");
	        if(this.filterVisited) {
	        	visited.setIcon(Utils.getActionBarVisitedSelectedDrawable(this));
	        }
	        else {
	        	visited.setIcon(Utils.getActionBarVisitedUnSelectedDrawable(this));
	        }
	        MenuItemCompat.setShowAsAction(visited, MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each toggle clears the search text first, reloads from the top and rebuilds the menu.
		// Both filters can be on together, which narrows the list to exhibitors that are both
		// favorite and visited.
		if(item.getTitle().equals("Favorite")) {
			this.resetSearchText();
			this.filterFavorites = !this.filterFavorites;
			setupExhibitorsList(0);
			supportInvalidateOptionsMenu();
		}
		else if(item.getTitle().equals("Visited")) {
			this.resetSearchText();
			this.filterVisited = !this.filterVisited;
			setupExhibitorsList(0);
			supportInvalidateOptionsMenu();
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Adapter that displays exhibitor rows with a bookmark button, booth numbers and adornments
	 */
	public static class ExhibitorListAdapter extends BaseAdapter {
		/**
		 * This is a static nested class, so it reaches only static members of the activity, such
		 * as the star drawables and the item keys.
		 */
		Context ctx;
		List<Map<String, String>> items;
		/**
		 * This field is overwritten on every getView call with the title LayoutParams of the row
		 * being bound.
		 */
		RelativeLayout.LayoutParams params;
		
		/**
		 * A new manager is assigned on each bind for the whole row view and gathers the spoken
		 * description of that row.
		 */
		ContentDescriptionManager cdm;
		private ContentDescriptionManager bookmarkButtonCdm;
		
		public ExhibitorListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}
		
		/**
		 * We set a onClickListener on the favorites image so we can allow users to favorite or unfavorite exhibitors without visiting the ExhibitorDetail screen
		 * @param ctx
		 * 		Context to work within
		 * @param rowId
		 * 		The RowId of the exhibitor we're interested in
		 * @param bookmarkStarButton
		 * 		The ImageView button containing the star that should be set up
		 * @return
		 * 		Whether the exhibitor is bookmarked
		 */
		public boolean setupButtons(Context ctx, final long rowId, final ImageView bookmarkStarButton) {
			// Configure our bookmark star button: a manager bound to this row's button, which it
			// starts with a cleared description
			bookmarkButtonCdm = new ContentDescriptionManager(ctx, bookmarkStarButton);
			
			// The state is read from the user database, not from the row map, so it reflects a
			// toggle that has just happened.
			boolean bookmarked;
			if(UserDatabase.isExhibitorBookmarked(ctx, rowId)) {
				bookmarkStarButton.setImageDrawable(favoriteSelected);
				bookmarkButtonCdm.addBookmarked();
				bookmarked = true;
			}
			else {
				bookmarkStarButton.setImageDrawable(favoriteNotSelected);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarked = false;
			}
			// The description is completed only after the bookmark state has been added to it.
			bookmarkButtonCdm.complete();
			bookmarkStarButton.invalidate();
			return bookmarked;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Returns the position. The exhibitor id lives in the map under ITEM_ROWID.
			return i;
		}

		@SuppressWarnings("boxing")
		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			ListViewHolder row = null;
			// A new row is laid out by ListUtils, and its views are cached in a holder stored as
			// the tag, so rebinding a recycled row skips findViewById.
			if(convertView == null) {
				convertView = ListUtils.getListLayout(ctx);
				
				row = new ListViewHolder();
				row.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				row.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				row.listImage = (ImageView) convertView.findViewById(R.id.button);
				row.adornmentPdf = (ImageView) convertView.findViewById(R.id.adornmentPdf);
				row.adornmentVideo = (ImageView) convertView.findViewById(R.id.adornmentVideo);
				row.adornmentNotes = (ImageView) convertView.findViewById(R.id.adornmentNotes);

				convertView.setTag(row);
			}
			else {
				row = (ListViewHolder)convertView.getTag();
			}
			
			cdm = new ContentDescriptionManager(ctx, convertView);

			Map<String, String> item = items.get(position);
			// rowColor must parse as a decimal int. The value -1 means no colour, which is handled
			// at the end of this method.
			int color = Integer.parseInt(item.get(ITEM_ROWCOLOR));

    	    final ImageView button = row.listImage;
    	    final View parent = (View) button.getParent();
    	    if(parent != null) {
	    	    // The runnable is posted so the hit rect is read after layout. The star's touch
	    	    // area then reaches 7 pixels further to the left and right.
	    	    parent.post(new Runnable() {
	    	    	@Override
	    	    	public void run() {
	    	    		Rect r = new Rect();
	    	    		button.getHitRect(r);
	    			    r.right+=7;
	    			    r.left-=7;
	    			    parent.setTouchDelegate(new TouchDelegate(r, button));
	    	    	}
	    	    });
    	    }
			
	    	    
		    final long exhibitorId = Long.valueOf(item.get(ITEM_ROWID));
		    
			// Show the favorite button according to the bookmark state of the item
		    button.setVisibility(View.VISIBLE);
		    // The initial icon comes from the map's bookmark flag, which was set when the list was
		    // last loaded.
		    if(item.containsKey(ITEM_BOOKMARKED)) {
		    	button.setImageDrawable(favoriteSelected);
				cdm.addBookmarked();
			}
		    else {
				button.setImageDrawable(favoriteNotSelected);
				cdm.addNotBookmarked();
		    }
			
			button.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("synthetic-access")
				public void onClick(View v) {
					SQLiteDatabase db = FMDatabase.getDatabase(ctx);
					// Bookmarks are keyed by server id, so the row id is turned into one before
					// toggling. setupButtons then reads the new state back to update the star and
					// its description.
					Cursor exhibitorNames = db.rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[]{Long.toString(exhibitorId)});
					exhibitorNames.moveToFirst();
					UserDatabase.toggleExhibitorBookmark(ctx, exhibitorNames.getString(0));
					boolean bookmarked = setupButtons(ctx, exhibitorId, button);
					exhibitorNames.close();
					if(bookmarked) {
						// The spoken confirmation follows the state read back from the database,
						// not the state before the tap.
						TimedDualPaneActivity.speakText("Exhibitor Bookmarked");
					}
					else {
						TimedDualPaneActivity.speakText("Exhibitor Unbookmarked");
					}
				}
			});
			
			boolean hasVideos = item.containsKey(ITEM_VIDEOS);
			boolean hasHandouts = item.containsKey(ITEM_HANDOUTS);
			boolean hasNotes = item.containsKey(ITEM_NOTES);
			
		    // Each row's title keeps its own LayoutParams, and a recycled row keeps the rule of its
		    // last binding, so each branch below must set CENTER_VERTICAL itself.
		    params = (RelativeLayout.LayoutParams)(row.listTitle.getLayoutParams());
		    params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			// A booth caption keeps the title off-centre. Adornments without booths also keep it
			// off-centre, with the caption hidden. A row with neither centres the title.
			if(item.get(ITEM_BOOTHS) != null) {
				row.listTitle.setLayoutParams(params);
				String boothText = SyncEngine.localizeString(ctx, "Booths");
				row.listCaption.setText(boothText + ": " + item.get(ITEM_BOOTHS));
				cdm.add(row.listCaption.getText().toString());
				row.listCaption.setVisibility(View.VISIBLE);
				ListUtils.enforceTextSizeLimits(ctx, row.listCaption);
			}
			else if(hasHandouts || hasVideos || hasNotes) {
				row.listTitle.setLayoutParams(params);
				row.listCaption.setVisibility(View.GONE);
			}
			else {
				params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				row.listTitle.setLayoutParams(params);
				row.listCaption.setVisibility(View.GONE);
			}
			row.listTitle.setText(item.get(ITEM_TITLE));
			cdm.add(item.get(ITEM_TITLE));

			// Each adornment is hidden again when its flag is absent, so a recycled row never
			// keeps an icon from its earlier item.
			if(hasVideos) {
				row.adornmentVideo.setBackgroundResource(R.drawable.icon_video);
				row.adornmentVideo.setVisibility(View.VISIBLE);
				cdm.addVideoAdornment();
			}
			else {
				row.adornmentVideo.setVisibility(View.GONE);
			}
			if(hasHandouts) {
				row.adornmentPdf.setBackgroundResource(R.drawable.icon_document);
				row.adornmentPdf.setVisibility(View.VISIBLE);
				cdm.addHandoutAdornment();
			}
			else {
				row.adornmentPdf.setVisibility(View.GONE);
			}
			if(hasNotes) {
				row.adornmentNotes.setBackgroundResource(R.drawable.icon_notes);
				row.adornmentNotes.setVisibility(View.VISIBLE);
				cdm.add(SyncEngine.localizeString(ctx, "Has Notes"));
			}
			else {
				row.adornmentNotes.setVisibility(View.GONE);
			}
			
			// Any value other than -1 is made opaque by OR-ing in the alpha byte, e.g. 0x336699
			// becomes 0xFF336699.
			if (color != -1) {
				convertView.setBackgroundColor(0xFF000000 | color);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			ListUtils.enforceTextSizeLimits(ctx, row.listTitle);
			
			return convertView;
		}
	}

	/**
	 * Holds one loaded row for sorting and grouping before it is turned into a map. The group
	 * fields are filled only on the booth-sort path, and boothNumbers and sortText only on the
	 * alphabetical path.
	 */
	private class Exhibitor extends SortableListData{
		long rowId;
		String name;
		String alpha;
		String rowColor;
		String type;
		String count;
		String number;
		String serverId;
		boolean bookmarked;
		boolean hasVideos;
		boolean hasHandouts;
		boolean hasNotes;
		
		/**
		 * The prefix plus the hundred, e.g. "A200", or EMPTY_GROUP when the booth number has no
		 * digit.
		 */
		String group;
		/**
		 * The section title, e.g. "A200 - A299", or the empty string for EMPTY_GROUP.
		 */
		String groupDisplayName;
		long groupNumber;
		
		String boothNumbers;
		
		public Exhibitor(Context ctx) {
			super(ctx);
		}

		@Override
		public int compareTo(SortableListData another) {
			// The comparator reads the static boothSort at sort time, so the flag must match the
			// builder that is doing the sort.
			if(Exhibitors.boothSort) {
				// EMPTY_GROUP sorts after every real group, and two empty groups compare as equal.
				if(this.group.equals(EMPTY_GROUP) || ((Exhibitor)another).group.equals(EMPTY_GROUP)) {
					if(this.group.equals(EMPTY_GROUP) && ((Exhibitor)another).group.equals(EMPTY_GROUP)) {
						return 0;
					}
					else if(this.group.equals(EMPTY_GROUP) && !((Exhibitor)another).group.equals(EMPTY_GROUP)) {
						return 1;
					}
					else {
						return -1;
					}
				}
				else {
					// Groups that are equal when case is ignored, e.g. "a200" and "A200", compare
					// as 0. Otherwise HumanComparer orders the two group strings.
					if((this.group+this.groupNumber).equalsIgnoreCase(((Exhibitor)another).group+((Exhibitor)another).groupNumber)) {
						return 0;
					}
					else {
						return HumanComparer.compareStringTo(this.group, ((Exhibitor)another).group);
					}
				}
			}
			else {
				return super.compareTo(another);
			}
		}
	}

}
