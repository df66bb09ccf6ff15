package com.talnora.android.followme;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.util.Log;

import java.util.HashMap;

public class FMApplication extends Application {
	/**
	 * Crash-report stand-in: the context a crash reporter would attach to its reports (the show's
	 * abbreviation and the group slug). It is only kept here; no reporting service is called.
	 */
	static final HashMap<String, String> customData = new HashMap<String, String>();

	@Override
	public void onCreate() {
		super.onCreate();
		updateRollbarCustomData(this);
	}

	/** Lets the calling thread do disk and network work. */
	public static void disableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	/** An exception that was handled but is worth knowing about: logged. */
	public static void handleSilentException(Throwable t) {
		Log.w("FMApplication", "Handled exception", t);
	}

	/** Records the current abbreviation and slug as the crash-report context (see customData). */
	public static void updateRollbarCustomData(Context ctx) {
		customData.put("abbreviation", SyncEngine.abbreviation(ctx));
		customData.put("slug", SyncEngine.slug(ctx));
	}

	/** True when some activity handles an intent with this action. */
	public static boolean isIntentAvailable(Context ctx, String action) {
		return !ctx.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
