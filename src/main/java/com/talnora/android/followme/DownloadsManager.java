package com.talnora.android.followme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that would carry handout downloads past the screen that started them. No caller in
 * this build queues a download through it (handouts are fetched by their viewer), so it only runs
 * from the main screen's start until the show's data is reset.
 */
public class DownloadsManager extends Service {
	static boolean running;

	public static void startServiceIfNeeded(Context ctx) {
		if (!running) {
			ctx.startService(new Intent(ctx, DownloadsManager.class));
		}
	}

	public static void stopService(Context ctx) {
		ctx.stopService(new Intent(ctx, DownloadsManager.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
