// Stand-in for Google Play services' fused location provider: hands on to the platform LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> _listeners = new HashMap<LocationListener, android.location.LocationListener>();

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The GPS provider's last fix, or null when there is none or no permission. */
	public Location getLastLocation(GoogleApiClient client) {
		try {
			return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Registers listener for GPS fixes on the main thread, replacing its earlier request. */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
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
		};
		try {
			locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
					request.getSmallestDisplacement(), platformListener, Looper.getMainLooper());
			_listeners.put(listener, platformListener);
		} catch (RuntimeException e) {
			// No GPS provider or no location permission: no updates.
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener platformListener = _listeners.remove(listener);
		if (platformListener != null) {
			locationManager(client).removeUpdates(platformListener);
		}
	}

	public LocationAvailability getLocationAvailability(GoogleApiClient client) {
		boolean enabled;
		try {
			enabled = locationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (RuntimeException e) {
			enabled = false;
		}
		return new LocationAvailability(enabled);
	}
}
