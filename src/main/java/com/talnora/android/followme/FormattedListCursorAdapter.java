/*
 * Cursor list adapter. It binds columns as SimpleCursorAdapter does, then clamps the text size of
 * every bound view with ListUtils.enforceTextSizeLimits.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * A SimpleCursorAdapter whose text views keep the list text size limits.
 */
public class FormattedListCursorAdapter extends SimpleCursorAdapter {
	private final int[] to;

	public FormattedListCursorAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
		// Flags 0 turns on neither auto-requery nor a content observer on the cursor.
		super(ctx, layout, c, from, to, 0);
		this.to = to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Each id in to must name a TextView in the row layout, because each one is cast to
		// TextView here.
		for (int id : to) {
			ListUtils.enforceTextSizeLimits(mContext, (TextView) view.findViewById(id));
		}
		return view;
	}
}
