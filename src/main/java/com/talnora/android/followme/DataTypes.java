package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import java.text.Normalizer;

/** Small data holders shared by the list, map-note and photo screens. */
public class DataTypes {

	/**
	 * A list row sorted by sortText (name when sortText is empty) then name, grouped into A-Z
	 * sections ("#" for the rest).
	 */
	public static class SortableListData implements Comparable<SortableListData> {
		public String name;
		public String sortText;

		public SortableListData(Context ctx) {
		}

		private String sortKey() {
			return (sortText != null && sortText.length() > 0) ? sortText : name;
		}

		/** First letter of sortText (or name), upper-cased without accents; "#" for anything else. */
		public String getSection() {
			String key = sortKey();
			if (key == null || key.trim().length() == 0) {
				return "#";
			}
			String first = Normalizer.normalize(key.trim().substring(0, 1), Normalizer.Form.NFD)
					.replaceAll("\\p{M}", "").toUpperCase();
			if (first.length() == 0 || !Character.isLetter(first.charAt(0))) {
				return "#";
			}
			return first.substring(0, 1);
		}

		public int compareTo(SortableListData another) {
			int result = compareNullable(sortKey(), another.sortKey());
			return result != 0 ? result : compareNullable(name, another.name);
		}

		// Nulls sort first
		private static int compareNullable(String a, String b) {
			if (a == null || b == null) {
				return (a == null ? 0 : 1) - (b == null ? 0 : 1);
			}
			return ListUtils.getCollator().compare(a, b);
		}
	}

	/** A row of the show's places table. */
	public static class Place {
		public String name;
		public String serverId;

		/** The first place matching the given clause (e.g. "WHERE rowid = ?"), or null. */
		public static Place getPlaceMatching(Context ctx, String where, String[] args) {
			Place place = null;
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name, serverId FROM places " + where, args);
			if (c.moveToFirst()) {
				place = new Place();
				place.name = c.getString(0);
				place.serverId = c.getString(1);
			}
			c.close();
			return place;
		}
	}

	/** A note pinned to a map (userMapNotes in the user database). */
	public static class MapNote {
		public long placeId;

		/** The map note with the given rowid, or null. */
		public static MapNote getMapNote(Context ctx, long id) {
			MapNote note = null;
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT placeId FROM userMapNotes WHERE rowid = ?", new String[] {Long.toString(id)});
			if (c.moveToFirst()) {
				note = new MapNote();
				note.placeId = c.getLong(0);
			}
			c.close();
			return note;
		}
	}

	/** A picture of the show's photo gallery. */
	public static class GalleryPhoto {
		public String id;
		public String thumbnail;
		public String fullImage;
		public String caption;
	}
}
