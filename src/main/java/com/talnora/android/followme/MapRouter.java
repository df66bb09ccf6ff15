package com.talnora.android.followme;

import java.util.HashMap;

/** Cache of walking routes between map places; a sync may change the places, so it is dropped then. */
public class MapRouter {
	static final HashMap<String, Object> routes = new HashMap<String, Object>();

	public static void reloadRoutes() {
		routes.clear();
	}
}
