/*
 * Lists people from the event database in alphabetical sections with photos and opens PersonDetail
 * for the tapped person. handlePeopleAction chooses PeopleGroups when any group rows exist and
 * this list otherwise. Each build goes through setupPeopleList, which reads an optional groupName
 * extra and can add a favorites clause taken from the user database. It then queries through
 * getPeopleCursor and turns the rows into a SeparatedListAdapter, rebuilding rowIdMap each time.
 * Every edit of the search box, and onResume when the box holds text, runs the build again with
 * the search text.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.idio2014.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class People extends TimedSearchableListActivity implements
        AdapterView.OnItemClickListener {
	
    public static final String ITEM_ROWID = "rowid";
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_PHOTOURL = "photoUrl";

    /**
     * Maps list positions, with header rows counted, to people rowIds; setupListAdapter rebuilds
     * it and onItemClick reads it.
     */
    HashMap<Integer, Long> rowIdMap;
	
    int index = 0;
    EditText etSearchText;
    /**
     * When true, setupPeopleList limits the list to names tagged in the userPersonTags table.
     */
    boolean filterFavorites = false;
    /**
     * SQL IN clause built from the tagged names, or null when favorites filtering is off.
     */
    StringBuilder bookmarks;
    String groupName = null;

    /**
     * Static so the static PeopleAdapter can reach it without an activity reference; onCreate sets
     * and initializes it.
     */
    static ImageLoader imageLoader;

    /**
     * Any failure of the group query falls back to the flat People list.
     */
    public static Intent handlePeopleAction(Context ctx) {
    	Intent intent;
    	try {
        	if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM peopleGroups", null)) {
            	intent = new Intent(ctx, PeopleGroups.class);    		
        	} else {
        		intent = new Intent(ctx, People.class);
        	}
    	} catch (Exception e) {
    		intent = new Intent(ctx, People.class);    		
    	}
    	return intent;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setTimedAction("People");
		actionBar.setTitle(SyncEngine.localizeString(this, "People"));
		setSearchBoxHint(SyncEngine.localizeString(this, "People"));
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
        setEmptyText(SyncEngine.localizeString(this, "emptyPeople", "There are currently no %%people%% available"));

        etSearchText = (EditText) findViewById(R.id.searchText);
        etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
        // Each edit rebuilds the whole list with a fresh database query.
        etSearchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }

            public void afterTextChanged(Editable s) {
                filterList();
            }
        });
        setupPeopleList(null);
    }
    
    
	private void setupPeopleList(String filter) {
    	resetPreviousSection();
		Bundle extras = getIntent().getExtras();
		// When PeopleGroups opens this screen with a groupName extra, the list is limited to that
		// group and the timed id records it.
		if (extras != null && extras.containsKey("groupName")) {
			groupName = extras.getString("groupName");
			setTimedId(groupName);
		} else {
			groupName = null;
		}
        if (filterFavorites) {
                Cursor cursor = UserDatabase
                        .getDatabase(this)
                        .rawQuery(
                                "SELECT name FROM userPersonTags", null);

                bookmarks = new StringBuilder();
                // For tagged names Ann and O'Neil this builds people.name IN('Ann','O''Neil');
                // with no tags it becomes people.name IN(), which matches no rows.
                bookmarks.append("people.name IN(");
                boolean first = true;
                while (cursor.moveToNext()) {
                        if(first){
                                first = false;
                        } else {
                                bookmarks.append(',');
                        }
                        bookmarks.append('\'');
                        String name = cursor.getString(0);
                        // escape quotes so names with apostrophes stay inside the SQL literal
                        bookmarks.append(name != null ? name.replace("'", "''") : name);
                        bookmarks.append('\'');
                }
                bookmarks.append(")");
                cursor.close();

        } else {
         bookmarks = null;
        }
    	setListAdapter(setupListAdapter(getPeopleCursor(filter)));

		getListView().setOnItemClickListener(this);
    }


    public Map<String, String> createItem(String rowid, String title, String photoUrl) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_ROWID, rowid);
        item.put(ITEM_TITLE, title);
        item.put(ITEM_PHOTOURL, photoUrl);
        
        return item;
    }
    
	/**
	 * Loads every row, sorts the rows with Person's SortableListData ordering, so that ordering
	 * rather than the SQL ORDER BY decides the final order, and starts a new section whenever
	 * getSection changes.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor cursor) {
		resetPreviousSection();
		ArrayList<Person> personsList = new ArrayList<Person>();
		while (cursor.moveToNext()) {
			Person person = new Person(People.this);
			person.rowid = cursor.getString(0);
			person.name = cursor.getString(1);
			person.sortText = cursor.getString(2);
			person.photoUrl = cursor.getString(3);
			personsList.add(person);
		}
		cursor.close();
		Collections.sort(personsList);

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, String>> sectionData = new LinkedList<Map<String, String>>();
		rowIdMap = new HashMap<Integer, Long>();
		// Keys follow list positions: i starts at 1 and takes one extra step each time a section
		// is closed, leaving a gap for the next section's header row.
		int i = 1;
		if (!personsList.isEmpty()) {

			for (Person person : personsList) {
				currentSection = person.getSection();
				if (isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(),
							new PeopleAdapter(this, sectionData));
					
					sectionData = new LinkedList<Map<String, String>>();
					i++;
				}
				previousSection = currentSection;
				
				sectionData.add(createItem(person.rowid, person.name, person.photoUrl));
				rowIdMap.put(i, Long.parseLong(person.rowid));
				i++;
			}

			adapter.addSection(getSectionTitle(), new PeopleAdapter(this,
					sectionData));
		}
		return adapter;
	}
    /**
     * Serves the rows of one section; SeparatedListAdapter holds one instance per section.
     */
    public static class PeopleAdapter extends BaseAdapter { 
    	Context ctx;
    	List<Map<String, String>> items;
        DisplayImageOptions options;
        Bitmap placeHolder;
    	
    	public PeopleAdapter(Context ctx, List<Map<String, String>> items) {
    		super();
    		this.ctx = ctx;
    		this.items = items;
    		placeHolder = BitmapFactory.decodeResource(ctx.getResources(),
                    R.drawable.defaultprofilephoto);
    		options = ListUtils.getListDisplayImageOptions();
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
    		// Ids are the position within the section; the activity maps clicks through rowIdMap
    		// instead.
    		return position;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		ListViewHolder holder;
    		// Reuses recycled rows through the tag holder, so the view lookups run only when a row
    		// is first inflated.
    		if (convertView == null) {
    			convertView = ListUtils.getListLayout(ctx);
    			holder = new ListViewHolder();
    			holder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
    			holder.listImage = (ImageView)convertView.findViewById(R.id.button);
    			convertView.setTag(holder);
    		} else {
    			holder = (ListViewHolder)convertView.getTag();
    		}
    		Map<String, String> item = items.get(position);
    		holder.listTitle.setText(item.get(ITEM_TITLE));
    		// A missing or empty photo URL falls back to the default profile photo.
    		if (item.get(ITEM_PHOTOURL) != null && item.get(ITEM_PHOTOURL).length() > 0) {
    			imageLoader.displayImage(item.get(ITEM_PHOTOURL), holder.listImage, options);
    		} else {
    			imageLoader.displayImage(defaultProfilePhoto, holder.listImage, options);
    		}
    		holder.listImage.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(Color.TRANSPARENT);
    		ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
    		return convertView;
    	}
    }
    /**
     * Builds one of four queries, chosen by whether favorites and a group are active, and each
     * selects the id, name, sort text and photo URL in the column order setupListAdapter reads.
     * Search text matches name, title, company or bio as a substring; for example, the filter O'B
     * becomes LIKE '%O''B%'. The group name goes in as a bound argument.
     */
    private Cursor getPeopleCursor(CharSequence filter) {
    	String filterText = "";
    	if (filter != null) {
    		// escape quotes so the search text stays inside the SQL literal
    		String escaped = filter.toString().replace("'", "''");
    		filterText = "AND " + "(people.name LIKE '%"+escaped+"%'" +
    				" OR people.title LIKE '%"+escaped+"%'" + 
    				" OR people.company LIKE '%"+escaped+"%'" + 
    				" OR people.bio LIKE '%"+escaped+"%')";
    	}
        Cursor cur = null;
        if (filterFavorites && bookmarks != null) {
            if(groupName == null){
                    cur = FMDatabase.getDatabase(this).rawQuery(
                            "SELECT rowId as _id, name, sortText as alpha, photoUrl FROM people"
                                    + " WHERE " + bookmarks.toString() + " AND hide = 0 "
                                    + filterText + " ORDER BY upper(sortText)", null);
            }
            else {
                    cur = FMDatabase.getDatabase(this).rawQuery(
                            "SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl FROM people,peopleGroups "
                                    + " WHERE " + bookmarks.toString() + "AND people.hide = 0 AND people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? "
                                    + filterText + " ORDER BY upper(people.sortText)", new String[] { groupName });
            }
        } else {
            if(groupName == null){
                    cur = FMDatabase.getDatabase(this).rawQuery(
                            "SELECT rowId as _id, name, sortText as alpha, photoUrl FROM people "
                                    + "WHERE hide = 0 "
                                    + filterText
                                    + " ORDER BY upper(sortText)", null);
            }
            else {
                    cur = FMDatabase.getDatabase(this).rawQuery(
                            "SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl FROM people, peopleGroups "
                                    + "WHERE people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? AND hide = 0 "
                                    + filterText
                                    + " ORDER BY upper(people.sortText)", new String[] { groupName  });

            }
        }
        return cur;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, PersonDetail.class);
		// The key is the raw list position, header rows counted, as laid out in setupListAdapter.
		intent.putExtra("id", rowIdMap.get(position));
		startActivity(intent);
		parent.clearFocus();
	}
    
    protected void onResume() {
        super.onResume();
        String filter = etSearchText.getText().toString();
        // Re-applies an existing search so the list reflects any changes made while another screen
        // was showing.
        if (filter != null && filter.length() > 0) {
            filterList();
        }
    }
    public void filterList() {
        setupPeopleList(etSearchText.getText().toString());
    }
    @Override
    public void onPause() {
        super.onPause();
        // Records the last visible row each time the screen is paused.
        index = getListView().getLastVisiblePosition();
    }

    /**
     * Adds the photo URL and rowid to the name and sort text that SortableListData provides and
     * sorts on.
     */
    private class Person extends SortableListData {
    	String photoUrl;
    	String rowid;

    	public Person(Context ctx) {
    		super(ctx);
    	}
    }
}
