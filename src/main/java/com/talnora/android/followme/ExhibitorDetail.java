package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import java.util.HashMap;

/**
 * One exhibitor (extra "id", its rowid): name, booths and description, a star that bookmarks it,
 * a Visited toggle, a Notes button and a button per handout. The screen is rebuilt on every
 * resume, so a bookmark, visit or handout note changed elsewhere shows when coming back.
 */
public class ExhibitorDetail extends TimedDualPaneActivity {
	private LinearLayout body;
	private long rowId;
	private String serverId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Detail");
		rowId = getIntent().getLongExtra("id", 0);
		body = setupBody(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		body.removeAllViews();
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId, name, boothNumbers, description FROM exhibitors WHERE rowid = ?", new String[] {Long.toString(rowId)});
		if (c.moveToFirst()) {
			serverId = c.getString(0);
			setTimedId(serverId);
			actionBar.setTitle(c.getString(1));
			addText(body, c.getString(1), 22);
			if (c.getString(2) != null && c.getString(2).length() > 0) {
				addText(body, SyncEngine.localizeString(this, "Booths") + ": " + c.getString(2), 16);
			}
			addText(body, c.getString(3), 16);
			addButtons(c.getString(1));
			addHandouts(this, body, "SELECT serverId, name FROM exhibitorHandouts WHERE exhibitorId = ?", Long.toString(rowId), PDFViewer.TYPE_EXHIBITOR);
		}
		c.close();
	}

	private void addButtons(String name) {
		final ImageButton star = new ImageButton(this);
		star.setContentDescription(SyncEngine.localizeString(this, "Bookmark"));
		star.setImageResource(UserDatabase.isExhibitorBookmarked(this, rowId) ? R.drawable.favorite_selected : R.drawable.favorite);
		star.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserDatabase.toggleExhibitorBookmark(ExhibitorDetail.this, serverId);
				star.setImageResource(UserDatabase.isExhibitorBookmarked(ExhibitorDetail.this, rowId) ? R.drawable.favorite_selected : R.drawable.favorite);
			}
		});
		body.addView(star);

		CheckBox visited = new CheckBox(this);
		visited.setText(SyncEngine.localizeString(this, "Visited"));
		Cursor v = UserDatabase.getDatabase(this).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND isDeleted <> 1", new String[] {serverId});
		visited.setChecked(v.moveToFirst());
		v.close();
		visited.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				setVisited(ExhibitorDetail.this, serverId, checked);
			}
		});
		body.addView(visited);

		Bundle extras = new Bundle();
		extras.putLong("exhibitorId", rowId);
		extras.putString("linkedName", name);
		addNotesButton(this, body, "exhibitor", serverId, extras);
	}

	/** A Notes button opening the note of that type and serverId, with extras on the Notes intent. */
	static void addNotesButton(final Context ctx, LinearLayout body, final String type, final String serverId, final Bundle extras) {
		Button notes = new Button(ctx);
		notes.setText(SyncEngine.localizeString(ctx, "Notes"));
		notes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(type, serverId);
				ctx.startActivity(Notes.handleNotesActivity(ctx, params).putExtras(extras));
			}
		});
		body.addView(notes);
	}

	/** Marks the exhibitor visited or not; the row becomes a local change (isFromServer = 0). */
	static void setVisited(Context ctx, String serverId, boolean visited) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		String deleted = visited ? "0" : "1";
		Cursor c = db.rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?", new String[] {serverId});
		if (c.moveToFirst()) {
			db.execSQL("UPDATE userExhibitorVisits SET isDeleted = ?, isFromServer = 0 WHERE exhibitorServerId = ?", new String[] {deleted, serverId});
		} else {
			db.execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isDeleted, isFromServer) VALUES (?, ?, 0)", new String[] {serverId, deleted});
		}
		c.close();
	}

	/**
	 * For each handout the query returns (serverId, name): its name and a button labelled by
	 * PDFViewer.getHandoutButtonText that opens it in the PDF viewer.
	 */
	static void addHandouts(final Context ctx, LinearLayout body, String sql, String ownerId, final String type) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, new String[] {ownerId});
		while (c.moveToNext()) {
			final String handoutServerId = c.getString(0);
			addText(body, c.getString(1), 16);
			Button b = new Button(ctx);
			b.setText(PDFViewer.getHandoutButtonText(ctx, handoutServerId, type));
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PDFViewer.handlePDFAction(ctx, handoutServerId, type);
				}
			});
			body.addView(b);
		}
		c.close();
	}

	/** Makes the screen a scrolling column and returns the column. */
	static LinearLayout setupBody(TimedDualPaneActivity a) {
		LinearLayout body = new LinearLayout(a);
		body.setOrientation(LinearLayout.VERTICAL);
		int pad = Math.round(12 * a.getResources().getDisplayMetrics().density);
		body.setPadding(pad, pad, pad, pad);
		ScrollView scroll = new ScrollView(a);
		scroll.addView(body);
		a.setContentView(scroll);
		return body;
	}

	/** Adds a line of text of the given size (sp); nothing for null or empty text. */
	static void addText(LinearLayout body, String text, int sp) {
		if (text == null || text.length() == 0) {
			return;
		}
		TextView tv = new TextView(body.getContext());
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		body.addView(tv);
	}
}
