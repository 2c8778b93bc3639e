/*
 * A singleton that registers itself with every location provider except the passive one and stores
 * each new fix in a static field that other classes read directly. The first instance() call
 * starts it. From then on CURRENT_LOCATION holds whatever any provider reported last, not the most
 * accurate of them.
 */
package de.mirorix.alpregio.Ferienland;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens to every location provider for the whole app run and keeps the newest fix in
 * CURRENT_LOCATION, which the lists sort by.
 */
public class LocationManagement implements LocationListener {

	/**
	 * Null until some provider has a last known fix or sends an update.
	 */
	public static Location CURRENT_LOCATION;

	private static LocationManagement instance;
	private final LocationManager locationManager;

	private LocationManagement() {
		locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getAllProviders()) {
			// The passive provider only repeats fixes that other providers made, so it is skipped.
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, 10000, 10, this);
				Location last = locationManager.getLastKnownLocation(provider);
				// Only the first provider with a last fix seeds the value; later ones never
				// overwrite it here.
				if (CURRENT_LOCATION == null && last != null) {
					CURRENT_LOCATION = last;
				}
			}
		}
	}

	/** Created on the main thread, whose looper delivers the updates. */
	public static LocationManagement instance() {
		if (instance == null) {
			instance = new LocationManagement();
		}
		return instance;
	}

	public boolean isGpsProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onLocationChanged(Location location) {
		CURRENT_LOCATION = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
