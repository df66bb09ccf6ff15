package com.talnora.android.followme;

/**
 * Gives the section title of a list item for SimpleSectionAdapter.
 */
public interface Sectionizer<T> {
	public String getSectionTitleForItem(T item);
}
