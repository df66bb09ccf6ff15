package com.talnora.android.followme;

import java.util.HashMap;

/** Caches of show-database lookups, cleared when the show database may have changed. */
public class FMDatabaseConveniences {
	static HashMap<String, String> trackCache;
	static String cachedSessionType;

	public static void resetTrackCache() {
		trackCache = null;
	}

	public static void resetCachedSessionType() {
		cachedSessionType = null;
	}
}
