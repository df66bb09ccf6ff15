package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Keeps a repeating alarm for the show's alerts: installed from the launch screen and again after
 * the device boots. Each alarm only logs the check in this build.
 */
public class AlertBootReceiver extends BroadcastReceiver {
	static final String ACTION_CHECK_ALERTS = "com.talnora.android.followme.CHECK_ALERTS";
	public static boolean installed = false;

	public static void installAlarm(Context ctx) {
		Intent intent = new Intent(ctx, AlertBootReceiver.class).setAction(ACTION_CHECK_ALERTS);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
				AlarmManager.INTERVAL_HALF_HOUR, pi);
		installed = true;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			installAlarm(ctx);
		} else if (ACTION_CHECK_ALERTS.equals(intent.getAction())) {
			Log.i("AlertBootReceiver", "alert check");
		}
	}
}
