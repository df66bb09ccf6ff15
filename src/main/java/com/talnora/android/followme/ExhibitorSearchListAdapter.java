/*
 * Loads every exhibitor and every room-type booth from the database once into in-memory maps, then
 * filters and ranks them against the typed search text to back a list view. setup fills the two
 * caches and calls rescore. setSearchText lowercases the text and calls rescore again, which
 * rebuilds currentResults from the caches. The list callbacks getCount, getView, getItem and
 * getItemId all read currentResults, so they reflect the last rescore. Exhibitor and room maps
 * share one result list and are told apart by a marker key, exhibitor or room, whose value is an
 * empty string.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ExhibitorSearchListAdapter extends ArrayAdapter<HashMap<String, String>> {

	/**
	 * One map per exhibitor row, in the query's sort order; rescore overwrites each matching map's
	 * score in place.
	 */
	private ArrayList<HashMap<String, String>> cachedExhibitors;
    /**
     * One map per booth whose type is room, carrying its place name from the join.
     */
    private ArrayList<HashMap<String, String>> cachedRooms;
	/**
	 * The filtered, score-sorted list the adapter shows; replaced with a new list on every
	 * rescore.
	 */
	private ArrayList<HashMap<String, String>> currentResults;
	private LayoutInflater mInflater;
	/**
	 * Held lowercased; null or empty means no results.
	 */
	private String searchText;
    private Context ctx;
	
	public ExhibitorSearchListAdapter(Context context, int view) {
		super(context,view);
		setup(context);
	}
	
	/**
	 * Must run before any list callback, since it creates the inflater and the lists they read;
	 * calling it again rereads both tables and replaces the caches.
	 */
	public void setup(Context ctx) {
        this.ctx = ctx;
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Cursor columns by index: 0 _id, 1 name, 2 boothNumbers, 3 score, 4 serverId, ordered by
		// sort_text or, where that is null, by the uppercased name.
		Cursor exhibitors = FMDatabase.getDatabase(ctx).query("exhibitors", 
				new String[] {"rowid as _id", "name", "boothNumbers", "score", "serverId"}, 
				null, null, null, null, "coalesce(sort_text,upper(name))");
		cachedExhibitors = new ArrayList<HashMap<String,String>>();
        cachedRooms = new ArrayList<HashMap<String, String>>();
		currentResults = new ArrayList<HashMap<String,String>>();
		searchText = "";
		while(exhibitors.moveToNext()) {
			HashMap<String, String> exhibMap = new HashMap<String, String>();
			exhibMap.put("serverId", exhibitors.getString(4));
			exhibMap.put("rowid", Long.toString(exhibitors.getLong(0)));
			exhibMap.put("name", exhibitors.getString(1));
			// Lowercased once here so each search only needs indexOf against the lowercased search
			// text.
			exhibMap.put("lname", exhibitors.getString(1).toLowerCase());
			exhibMap.put("score", Integer.toString(exhibitors.getInt(3)));
			// baseScore keeps the stored score because rescore rewrites score from it; scaling
			// score itself would compound across searches.
			exhibMap.put("baseScore", Integer.toString(exhibitors.getInt(3)));
			exhibMap.put("booths", exhibitors.getString(2));
			// The empty value is only a type marker; getView and the comparator test for this key.
			exhibMap.put("exhibitor","");
			cachedExhibitors.add(exhibMap);
		}
		exhibitors.close();

        // Rooms are booths of type room; the inner join drops any such booth whose placeId matches
        // no places row.
        Cursor rooms = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT booths.serverId, booths.rowid, booths.number, booths.placeId, places.name "
                + "FROM booths "
                + "INNER JOIN places ON booths.placeId = places.rowid "
                + "WHERE booths.type = 'room'", null);

        while(rooms.moveToNext()) {
            HashMap<String, String> roomMap = new HashMap<String, String>();
            roomMap.put("serverId", rooms.getString(0));
            roomMap.put("boothId", rooms.getString(1));
            roomMap.put("number", rooms.getString(2));
            roomMap.put("placeId", rooms.getString(3));
            roomMap.put("placeName", rooms.getString(4));
            // rowid repeats boothId so getItemId reads the same key for rooms and exhibitors.
            roomMap.put("rowid", rooms.getString(1));
            roomMap.put("room", "");
            cachedRooms.add(roomMap);
        }
        rooms.close();
		rescore();
	}
	
	public void setSearchText(String newSearchText) {
		searchText = newSearchText.toLowerCase();
		rescore();
	}
	
	public void rescore() {
		currentResults = new ArrayList<HashMap<String, String>>();
		// Empty text leaves the result list empty, so the list shows nothing, and skips the action
		// log.
		if(searchText == null || searchText.equals("")) {
			return;
		}
        UserDatabase.logAction(getContext(), "LocateMeSearch", searchText);
		for(HashMap<String,String> exhibitor : cachedExhibitors) {
			// A name match at the start gives 1, elsewhere 0.3, and each comma-separated booth
			// number starting with the text adds 1. Example: text ab, name Abc Corp, booths AB12,
			// 305 gives 1 + 1 = 2, so a baseScore of 5 becomes score 10.0.
			float multiplier = 0;
			int location = exhibitor.get("lname").indexOf(searchText);
			if(location == 0) {
				multiplier = 1;
			}
			else if(location != -1) {
				multiplier = 0.3f;
			}
			String boothString = exhibitor.get("booths");
			if(boothString != null && boothString.length() > 0) {
                String[] splitBooths = boothString.split(",");
                for (String booth : splitBooths ) {
                    if(booth.trim().toLowerCase().indexOf(searchText) == 0) {
                        multiplier += 1;
                    }
                }
			}
			// Exhibitors with no match stay out of the results and keep their last score, which
			// the next matching search overwrites before use.
			if(multiplier > 0) {
				exhibitor.remove("score");
				exhibitor.put("score", Float.toString(Float.valueOf(exhibitor.get("baseScore")) * multiplier));
				currentResults.add(exhibitor);
			}
		}

        // Rooms join the results only when SyncEngine.isFeatureEnabled returns true for
        // locateMeRooms.
        if (SyncEngine.isFeatureEnabled(ctx, "locateMeRooms",true)){
            for(HashMap<String, String> room : cachedRooms) {
                String number = room.get("number").toLowerCase();
                int location = number.indexOf(searchText);
                float multiplier = 0;
                // A room's score is the multiplier alone, with no base score: roomScoreLeading (10
                // passed as default) when the number starts with the text, roomScoreInner (1
                // passed) when it contains it later. Example: text a1 against number A101 gives
                // location 0 and score 10.0.
                if(location == 0) {
                    multiplier = SyncEngine.positiveFloatNamed(ctx, "roomScoreLeading", 10.f);
                } else if(location != -1) {
                    multiplier = SyncEngine.positiveFloatNamed(ctx, "roomScoreInner", 1.f);
                }
                if(multiplier > 0) {
                    room.put("score", Float.toString(multiplier));
                    currentResults.add(room);
                }
            }
        }

		// Sorts by score descending, since compare returns -1 when ex1 scores higher. Equal scores
		// fall back to a case-insensitive comparison of the exhibitor's lowercased name or the
		// room's number, so exhibitors and rooms interleave by that text.
		Collections.sort(currentResults, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> ex1, HashMap<String, String> ex2) {
				int compValue;
				float f1 = Float.valueOf(ex1.get("score"));
				float f2 = Float.valueOf(ex2.get("score"));
				if (f1 == f2) {
                    String compareStringA, compareStringB;
                    compareStringA = "";
                    compareStringB = "";
                    if (ex1.containsKey("exhibitor")) {
                        compareStringA = ex1.get("lname");
                    } else if (ex1.containsKey("room")) {
                        compareStringA = ex1.get("number");
                    }

                    if (ex2.containsKey("exhibitor")) {
                        compareStringB = ex2.get("lname");
                    } else if (ex2.containsKey("room")) {
                        compareStringB = ex2.get("number");
                    }
					compValue = compareStringA.compareToIgnoreCase(compareStringB);
				} 
				else {
					compValue = ((f1-f2) < 0) ? 1 : -1;
				}
				return compValue;
			}
		});
	}
	
	@Override
	public int getCount() {
		return currentResults.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		// Reuses the recycled row when the list offers one, inflating generic_list_row only
		// otherwise.
		if (convertView == null) {
			row = mInflater.inflate(R.layout.generic_list_row, null);
		} 
		else {
			row = convertView;
		}
		TextView tv = (TextView)row.findViewById(R.id.list_complex_title);

        HashMap<String, String> currentResult = currentResults.get(position);
        String displayText;
        // Room maps have no exhibitor key, so get returns null and the room number is shown
        // instead of a name.
        if (currentResult.get("exhibitor") != null){
            displayText = currentResult.get("name");
        } else {
            displayText = currentResult.get("number");
        }
        tv.setText(displayText);
        ListUtils.enforceTextSizeLimits(ctx, tv);
		return row;
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return currentResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Parses the rowid string stored at load: the exhibitor's rowid or, for a room, its booth
		// rowid.
		return Long.valueOf(currentResults.get(position).get("rowid"));
	}
}
