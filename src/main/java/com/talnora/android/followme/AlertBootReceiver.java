package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;

import com.talnora.android.followme.idio2014.R;

import java.util.Date;

/**
 * Keeps a repeating alarm for the show's alerts: installed from the launch screen and again after
 * the device boots. Each alarm posts a notification for every conferenceAlerts row that came due
 * after the one Prefs "LatestAlertId" names (every due row when none is stored) and stores the
 * newest one's serverId there. Without a show database it does nothing.
 */
public class AlertBootReceiver extends BroadcastReceiver {
	static final String ACTION_CHECK_ALERTS = "com.talnora.android.followme.CHECK_ALERTS";
	static final String CHANNEL_ID = "alerts";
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
		} else if (ACTION_CHECK_ALERTS.equals(intent.getAction()) && FMDatabase.isValidDatabase(ctx)) {
			notifyDueAlerts(ctx);
		}
	}

	private static void notifyDueAlerts(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		// Dates are epoch seconds, as LaunchScreen compares them.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, title, message FROM conferenceAlerts WHERE date < ? "
				+ "AND date > IFNULL((SELECT date FROM conferenceAlerts WHERE serverId = ?), -1) ORDER BY date",
				new String[] {Long.toString(new Date().getTime() / 1000), prefs.getString("LatestAlertId", "")});
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(ctx);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, SyncEngine.localizeString(ctx, "Alerts"), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(ctx, CHANNEL_ID);
		}
		while (c.moveToNext()) {
			nm.notify(c.getInt(0), builder.setSmallIcon(R.drawable.launch_screen).setContentTitle(c.getString(2)).setContentText(c.getString(3)).build());
			prefs.edit().putString("LatestAlertId", c.getString(1)).commit();
		}
		c.close();
	}
}
