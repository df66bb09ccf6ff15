package com.talnora.android.followme;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * The device's location for the show's maps: one instance, fed by the LocationManager once
 * startUpdatingLocation is called.
 */
public class MapsLocationProvider implements LocationListener {
	private static MapsLocationProvider instance;
	private final Context ctx;
	Location lastLocation;

	private MapsLocationProvider(Context ctx) {
		this.ctx = ctx.getApplicationContext();
	}

	public static MapsLocationProvider getInstance(Context ctx) {
		if (instance == null) {
			instance = new MapsLocationProvider(ctx);
		}
		return instance;
	}

	/** True when the show's features name a location server for indoor positioning. */
	public boolean isLocationServerProvided() {
		return SyncEngine.isFeatureEnabled(ctx, "locationServer", false);
	}

	/** Requests network location updates, and GPS ones too when useGps is set. Call on a Looper thread. */
	public void startUpdatingLocation(boolean useGps) {
		LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		try {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 10, this);
			if (useGps) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, this);
			}
		} catch (SecurityException | IllegalArgumentException e) {
			FMApplication.handleSilentException(e);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
	}
}
