package com.talnora.android.followme;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.idio2014.R;

import java.text.Normalizer;

/**
 * A list screen with a search box above it. Typing calls filterList, which subclasses override.
 * The section fields help subclasses split a sorted list into sections.
 */
public class TimedSearchableListActivity extends TimedDualPaneActivity {
	/** Image loader uri of the placeholder photo. */
	public static String defaultProfilePhoto = "drawable://" + R.drawable.defaultprofilephoto;

	protected String currentSection;
	protected String previousSection = "firstSection";
	/** When set, getSectionTitle strips accents, so "É" reads "E". */
	protected boolean shouldNormalize = true;

	private EditText searchText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchable_list);
		getListView().setEmptyView(findViewById(android.R.id.empty));
		searchText = (EditText) findViewById(R.id.searchText);
		searchText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s) {
				filterList();
			}
		});
	}

	/**
	 * Called when the search text changes. It does nothing by default.
	 */
	public void filterList() {}

	public void setSearchBoxHint(String hint) {
		searchText.setHint(hint);
	}

	public void setEmptyText(String text) {
		((TextView) findViewById(android.R.id.empty)).setText(text);
	}

	public String getFilterText() {
		return searchText.getText().toString();
	}

	public void resetSearchText() {
		searchText.setText("");
	}

	protected void resetPreviousSection() {
		previousSection = "firstSection";
	}

	/**
	 * True when currentSection starts a new section after the first one.
	 */
	protected boolean isListItemInNewSection() {
		return (!previousSection.equals("firstSection") && ListUtils.getCollator().compare(currentSection, previousSection) != 0);
	}

	/**
	 * The title of the section being closed, previousSection.
	 */
	protected String getSectionTitle() {
		if (shouldNormalize) {
			return Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		}
		return previousSection;
	}
}
