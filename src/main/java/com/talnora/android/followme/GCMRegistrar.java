package com.talnora.android.followme;

import android.content.Context;

/**
 * Stand-in for push registration (no push service here): returns the registration id stored
 * under "regId" in the "GCM" preferences, or "" when there is none.
 */
public class GCMRegistrar {
	public static String getRegistrationId(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "GCM", Context.MODE_PRIVATE).getString("regId", "");
	}
}
