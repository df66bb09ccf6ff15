package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells whether the device is online: the active network, and for ConnectivityDeterminedListener2
 * also a probe of the show server's generate_204 page, which answers 204 unless a captive portal
 * (hotel or conference Wi-Fi login) stands in between.
 */
public class ConnectivityCheck {
	/** Called only when a network is up; otherwise the user is told there is no connection. */
	public interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}

	/** Called on the main thread with the result of the network check and the captive-portal probe. */
	public interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean isConnected, boolean captiveLogin);
	}

	private static BroadcastReceiver receiver;

	private static boolean hasNetwork(Context ctx) {
		NetworkInfo info = ((ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void isConnected(Context ctx, ConnectivityDeterminedListener listener) {
		if (hasNetwork(ctx)) {
			listener.onConnectionEstablished();
		} else {
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "noConnectionTitle", "Unable to connect to the internet"), Toast.LENGTH_LONG).show();
		}
	}

	public static void isConnected(Context ctx, final ConnectivityDeterminedListener2 listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		if (!hasNetwork(ctx)) {
			main.post(new Runnable() {
				public void run() {
					listener.onConnectionDetermined(false, false);
				}
			});
			return;
		}
		final String probe = "http://" + SyncEngine.getServerUrl(ctx) + "/generate_204";
		new Thread(new Runnable() {
			public void run() {
				boolean reached = false, captive = false;
				try {
					HttpURLConnection c = (HttpURLConnection)new URL(probe).openConnection();
					c.setInstanceFollowRedirects(false);
					c.setConnectTimeout(10000);
					c.setReadTimeout(10000);
					captive = c.getResponseCode() != 204;
					reached = true;
					c.disconnect();
				} catch (Exception e) {
					Log.w("ConnectivityCheck", "probe failed: " + e);
				}
				final boolean isConnected = reached, captiveLogin = captive;
				main.post(new Runnable() {
					public void run() {
						listener.onConnectionDetermined(isConnected, captiveLogin);
					}
				});
			}
		}).start();
	}

	/** Registers, once, a receiver that logs each change of the device's connectivity. */
	public static void startServiceIfNeeded(Context ctx) {
		if (receiver != null) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("ConnectivityCheck", "connectivity changed, connected: " + hasNetwork(context));
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (Build.VERSION.SDK_INT >= 33) {
			ctx.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.getApplicationContext().registerReceiver(receiver, filter);
		}
	}
}
