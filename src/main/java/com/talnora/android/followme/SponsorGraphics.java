package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The show record's "sponsor_launch_graphics": launch images shown in turn, one per launch.
 * Each entry is an image URL (or an object with "url").
 */
public class SponsorGraphics {
	private static final String INDEX_KEY = "sponsorGraphicIndex";

	private static JSONArray graphics(Context ctx) {
		JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
		JSONArray list = show == null ? null : show.optJSONArray("sponsor_launch_graphics");
		return list != null && list.length() > 0 ? list : null;
	}

	private static String urlAt(JSONArray list, int i) {
		JSONObject o = list.optJSONObject(i);
		return o != null ? o.optString("url") : list.optString(i);
	}

	private static int nextIndex(Context ctx, JSONArray list) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getInt(INDEX_KEY, 0) % list.length();
	}

	/** True when the show has sponsor launch graphics; with cache set, those not cached yet are fetched. */
	public static boolean hasMultipleSponsorLaunchGraphics(Context ctx, boolean cache) {
		JSONArray list = graphics(ctx);
		if (list == null) {
			return false;
		}
		if (cache) {
			for (int i = 0; i < list.length(); i++) {
				String url = urlAt(list, i);
				if (!ImageCaching.cacheFile(ctx, url).exists()) {
					ImageCaching.cacheURL(ctx, url, null);
				}
			}
		}
		return true;
	}

	/** True when the next graphic in turn is already cached, so it can be shown now. */
	public static boolean shouldShowGraphic(Context ctx) {
		JSONArray list = graphics(ctx);
		return list != null && ImageCaching.cacheFile(ctx, urlAt(list, nextIndex(ctx, list))).exists();
	}

	/** The next graphic in turn (null when not cached); the following call moves on to the one after it. */
	public static Bitmap loadNextSponsorBitmap(Context ctx) {
		JSONArray list = graphics(ctx);
		if (list == null) {
			return null;
		}
		int index = nextIndex(ctx, list);
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putInt(INDEX_KEY, (index + 1) % list.length()).commit();
		return ImageCaching.imageForURL(ctx, urlAt(list, index), false);
	}
}
