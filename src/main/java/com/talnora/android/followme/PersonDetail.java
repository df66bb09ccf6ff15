/*
 * Detail screen that reads one person row through getPerson. It fills the body from
 * ExhibitorDetail.setupBody with a photo and four lines of text. Subclasses replace only the query
 * and must return the same six columns in the same order.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * One person of the people table (extra "id", its rowid): photo (or the default photo), name,
 * title, company and bio.
 */
public class PersonDetail extends TimedDualPaneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout body = ExhibitorDetail.setupBody(this);
		// When no row matches, the body stays empty and no timed action or id is set.
		Cursor c = getPerson();
		if (c.moveToFirst()) {
			setTimedAction("Person Detail");
			setTimedId(c.getString(0));
			actionBar.setTitle(c.getString(1));
			ImageView photo = new ImageView(this);
			// Converts 96 dp to pixels: at density 2 the photo is 192 by 192 px.
			int size = Math.round(96 * getResources().getDisplayMetrics().density);
			body.addView(photo, new LinearLayout.LayoutParams(size, size));
			ImageLoader imageLoader = ImageLoader.getInstance();
			// ImageLoader is one shared instance, so it is set up here only if nothing has set it
			// up already.
			if (!imageLoader.isInited()) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			}
			String url = c.getString(2);
			// A null or empty photoUrl falls back to the shared default profile photo.
			imageLoader.displayImage(url != null && url.length() > 0 ? url : TimedSearchableListActivity.defaultProfilePhoto, photo, ListUtils.getListDisplayImageOptions());
			ExhibitorDetail.addText(body, c.getString(1), 22);
			// Columns 3 to 5 are title, company and bio, each added as a line of size 16.
			for (int i = 3; i < 6; i++) {
				ExhibitorDetail.addText(body, c.getString(i), 16);
			}
		}
		c.close();
	}

	/** The person's row: serverId, name, photoUrl, title, company, bio. */
	protected Cursor getPerson() {
		// When the "id" extra is missing, the query looks for rowid 0.
		return FMDatabase.getDatabase(this).rawQuery("SELECT serverId, name, photoUrl, title, company, bio FROM people WHERE rowid = ?",
				new String[] {Long.toString(getIntent().getLongExtra("id", 0))});
	}
}
