/*
 * Presents the sections as one flat list in which each section spans its adapter's count plus one
 * positions, header first. getItem, getItemViewType and getView each walk the sections,
 * subtracting each span from the position until it falls inside one. addSection keeps headers and
 * sections in step by index.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.talnora.android.followme.idio2014.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list, with a section_header row before each section.
 * A header's item is its title; every other position is passed to its section's adapter.
 */
public class SeparatedListAdapter extends BaseAdapter {
	/**
	 * Headers share view type 0 and section item types are shifted above it, so the list never
	 * hands a header's recycled view to a section row.
	 */
	private static final int TYPE_HEADER = 0;

	private final ArrayAdapter<String> headers;
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context ctx) {
		headers = new ArrayAdapter<String>(ctx, R.layout.section_header, R.id.title);
	}

	public void addSection(String title, Adapter adapter) {
		headers.add(title);
		sections.add(adapter);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		// With sections of 2 and 3 items, position 3 passes the first span of 3 and becomes 0, the
		// second header; position 5 becomes 2, item 1 of the second section. Past the end the
		// result is null.
		for (int s = 0; s < sections.size(); s++) {
			Adapter adapter = sections.get(s);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return headers.getItem(s);
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Offset of the current section's types: with a one-type section and then a two-type one,
		// their items get types 1 and 2..3, and getViewTypeCount gives 4.
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter adapter = sections.get(s);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return headers.getView(s, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
