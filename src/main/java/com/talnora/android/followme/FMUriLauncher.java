package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

/**
 * Opens links: the app's own scheme (SyncEngine.urlscheme, e.g. scheme://exhibitors?category=12)
 * goes to the screen named by its host, with the query parameters handed on; any other scheme
 * (http, https, mailto, tel, ...) goes to the system as ACTION_VIEW.
 */
public class FMUriLauncher {
	public static void launchUri(Context ctx, Uri uri) {
		launchUri(ctx, uri, null);
	}

	/** secondaryId: the id of the item on screen where the link was tapped, logged with the link. */
	public static void launchUri(Context ctx, Uri uri, String secondaryId) {
		if (uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase(SyncEngine.urlscheme(ctx))) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return;
		}
		if (secondaryId != null) {
			UserDatabase.logAction(ctx, "Opening Link", uri.toString(), secondaryId);
		}

		String host = uri.getHost() == null ? "" : uri.getHost();
		HashMap<String, String> params = new HashMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}

		Intent intent = null;
		if (host.equals("exhibitors")) {
			intent = Exhibitors.handleExhibitorsAction(ctx, params);
		} else if (host.equals("people")) {
			intent = People.handlePeopleAction(ctx);
		} else if (host.equals("notes")) {
			intent = Notes.handleNotesActivity(ctx, params);
			// The extras the detail screens hand on: the exhibitor's rowid and name, the event's title.
			if (params.containsKey("exhibitor")) {
				Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name FROM exhibitors WHERE serverId = ?", new String[] {params.get("exhibitor")});
				if (c.moveToFirst()) {
					intent.putExtra("exhibitorId", c.getLong(0)).putExtra("linkedName", c.getString(1));
				}
				c.close();
			} else if (params.containsKey("event")) {
				Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title FROM schedules WHERE serverId = ?", new String[] {params.get("event")});
				if (c.moveToFirst()) {
					intent.putExtra("linkedName", c.getString(0));
				}
				c.close();
			}
		} else if (host.equals("handout")) {
			PDFViewer.handlePDFAction(ctx, params.get("serverId"), params.get("type"));
		} else if (host.equals("screen")) {
			intent = new Intent(ctx, ScreenRenderer.class);
			intent.putExtra("name", params.get("name"));
		} else if (host.equals("privacyPolicy")) {
			intent = new Intent(ctx, ScreenRenderer.class);
			intent.putExtra("name", "privacyPolicy");
		} else if (host.equals("settings")) {
			intent = new Intent(ctx, Settings.class);
		} else if (host.equals("photos")) {
			intent = new Intent(ctx, PhotoGalleryActivity.class);
		} else if (host.equals("gallery")) {
			intent = new Intent(ctx, Photos.class);
		} else if (host.equals("onlineProfileLogin")) {
			Utils.onlineProfileLogin(ctx);
		} else {
			Log.w("FMUriLauncher", "unknown link: " + uri);
		}

		if (intent != null) {
			ctx.startActivity(intent);
		}
	}
}
