/*
 * Adapter for string lists. ArrayAdapter builds each row, then ListUtils.enforceTextSizeLimits
 * clamps the size of the row's text view.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An ArrayAdapter of strings whose text view keeps the list text size limits.
 */
public class FormattedListArrayAdapter extends ArrayAdapter<String> {
	/**
	 * Id of the TextView inside each row layout. getView looks it up in every row so it can clamp
	 * it.
	 */
	private final int textViewResourceId;

	public FormattedListArrayAdapter(Context ctx, int resource, int textViewResourceId, List<String> objects) {
		super(ctx, resource, textViewResourceId, objects);
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter first inflates the row or reuses convertView and sets the item's text. The
		// clamp then runs on every call, so a recycled row is checked again.
		View view = super.getView(position, convertView, parent);
		ListUtils.enforceTextSizeLimits(getContext(), (TextView) view.findViewById(textViewResourceId));
		return view;
	}
}
