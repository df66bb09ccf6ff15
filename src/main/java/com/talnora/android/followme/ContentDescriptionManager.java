/*
 * Keeps one buffer that every adder writes through add. The bookmark, video and handout helpers
 * pass localized text, so they get the same separator and the same skipping of empty text.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;

/**
 * Builds a view's content description from parts joined with ", "; each add updates the view.
 */
public class ContentDescriptionManager {
	private final Context ctx;
	private final View view;
	private final StringBuilder description = new StringBuilder();

	public ContentDescriptionManager(Context ctx, View view) {
		this.ctx = ctx;
		this.view = view;
		// Blanks any description the view already carries, so it matches the empty buffer from the
		// start.
		view.setContentDescription("");
	}

	public void clear() {
		description.setLength(0);
		view.setContentDescription("");
	}

	public void add(String text) {
		// Null and empty parts are skipped, so no doubled separator appears: add("A"), add(""),
		// add("B") gives "A, B".
		if (text == null || text.length() == 0) {
			return;
		}
		if (description.length() > 0) {
			description.append(", ");
		}
		description.append(text);
		view.setContentDescription(description.toString());
	}

	public void addBookmarked() {
		add(SyncEngine.localizeString(ctx, "Bookmarked"));
	}

	public void addNotBookmarked() {
		add(SyncEngine.localizeString(ctx, "Not Bookmarked"));
	}

	public void addVideoAdornment() {
		add(SyncEngine.localizeString(ctx, "Has Videos"));
	}

	public void addHandoutAdornment() {
		add(SyncEngine.localizeString(ctx, "Has Handouts"));
	}

	/** Sets the finished description on the view. */
	public void complete() {
		view.setContentDescription(description.toString());
	}
}
