package com.talnora.android.followme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talnora.android.followme.idio2014.R;

import java.text.Collator;
import java.util.Locale;

public class ListUtils {
	/** Smallest and largest list text sizes, in dp, whatever the user's font scale. */
	private static final float MIN_TEXT_SIZE = 12f;
	private static final float MAX_TEXT_SIZE = 24f;

	/**
	 * A new generic_list_row: title, caption, R.id.button image and the three adornments.
	 */
	public static View getListLayout(Context ctx) {
		return LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);
	}

	/**
	 * Keeps the text size of tv between MIN_TEXT_SIZE and MAX_TEXT_SIZE.
	 */
	public static void enforceTextSizeLimits(Context ctx, TextView tv) {
		float density = ctx.getResources().getDisplayMetrics().density;
		float size = tv.getTextSize();
		if (size > MAX_TEXT_SIZE * density) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MAX_TEXT_SIZE * density);
		} else if (size < MIN_TEXT_SIZE * density) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MIN_TEXT_SIZE * density);
		}
	}

	/**
	 * Background of a list section header.
	 */
	public static Drawable getListSeparatorImage(Context ctx) {
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFDDDDDD, 0xFFBBBBBB});
	}

	public static DisplayImageOptions getListDisplayImageOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.showImageOnFail(R.drawable.badimage)
				.build();
	}

	/**
	 * Compares section titles ignoring case and accents.
	 */
	public static Collator getCollator() {
		Collator collator = Collator.getInstance(Locale.getDefault());
		collator.setStrength(Collator.PRIMARY);
		return collator;
	}
}
