package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Puts a header row (headerLayout, its text in titleId) before each run of items of the wrapped
 * adapter that the sectionizer gives the same title. A header's background comes from the
 * colours map entry "<name>HeaderColor" whose English section name ShellUtils localizes to the
 * title ("pastShowsHeaderColor" for "Past Shows", in any language), when that entry is set.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {
	private final Context ctx;
	private final BaseAdapter adapter;
	private final int headerLayout;
	private final int titleId;
	private final Map<String, String> colors;
	/** Positions (in this adapter) of the headers, and their titles. */
	private final ArrayList<Integer> headerPositions = new ArrayList<Integer>();
	private final ArrayList<String> headerTitles = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	public SimpleSectionAdapter(Context ctx, BaseAdapter adapter, int headerLayout, int titleId, Sectionizer<T> sectionizer, Map<String, String> colors) {
		this.ctx = ctx;
		this.adapter = adapter;
		this.headerLayout = headerLayout;
		this.titleId = titleId;
		this.colors = colors;
		String previous = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			String title = sectionizer.getSectionTitleForItem((T) adapter.getItem(i));
			if (i == 0 || (title == null ? previous != null : !title.equals(previous))) {
				headerPositions.add(i + headerPositions.size());
				headerTitles.add(title);
			}
			previous = title;
		}
	}

	/** Position in the wrapped adapter, or -1 for a header. */
	private int itemPosition(int position) {
		int headersBefore = 0;
		for (int headerPosition : headerPositions) {
			if (headerPosition == position) {
				return -1;
			}
			if (headerPosition > position) {
				break;
			}
			headersBefore++;
		}
		return position - headersBefore;
	}

	@Override
	public int getCount() {
		return adapter.getCount() + headerPositions.size();
	}

	@Override
	public Object getItem(int position) {
		int item = itemPosition(position);
		return item == -1 ? headerTitles.get(headerPositions.indexOf(position)) : adapter.getItem(item);
	}

	@Override
	public long getItemId(int position) {
		int item = itemPosition(position);
		return item == -1 ? -1 : adapter.getItemId(item);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		int item = itemPosition(position);
		return item == -1 ? adapter.getViewTypeCount() : adapter.getItemViewType(item);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int item = itemPosition(position);
		return item != -1 && adapter.isEnabled(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int item = itemPosition(position);
		if (item != -1) {
			return adapter.getView(item, convertView, parent);
		}
		// Headers are not recycled, so a coloured header never lends its colour to another.
		View header = LayoutInflater.from(ctx).inflate(headerLayout, parent, false);
		String title = headerTitles.get(headerPositions.indexOf(position));
		((TextView) header.findViewById(titleId)).setText(title);
		String color = colors == null || title == null ? null : headerColor(title);
		if (color != null && color.length() > 0) {
			header.setBackgroundColor(Color.parseColor(color.startsWith("#") ? color : "#" + color));
		}
		return header;
	}

	private String headerColor(String title) {
		for (Map.Entry<String, String> entry : colors.entrySet()) {
			String name = entry.getKey().replace("HeaderColor", "").replaceAll("([A-Z])", " $1");
			if (entry.getKey().endsWith("HeaderColor")
					&& title.equals(ShellUtils.localizeString(ctx, Character.toUpperCase(name.charAt(0)) + name.substring(1)))) {
				return entry.getValue();
			}
		}
		return null;
	}
}
