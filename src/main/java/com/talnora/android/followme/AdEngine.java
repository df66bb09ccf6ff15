package com.talnora.android.followme;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad service: this build shows no ads and makes no network calls. reload marks
 * the ads as loaded for the current show; resetDatabase forgets them.
 */
public class AdEngine {
	static boolean loaded;

	public static void reload(Context ctx) {
		loaded = true;
		Log.i("AdEngine", "no ad service in this build; nothing to load for " + SyncEngine.abbreviation(ctx));
	}

	public static void resetDatabase() {
		loaded = false;
	}
}
