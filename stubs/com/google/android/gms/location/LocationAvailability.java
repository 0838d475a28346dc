// Stand-in for Google Play services' LocationAvailability: whether fixes can currently be had.
package com.google.android.gms.location;

public class LocationAvailability {
	private final boolean _available;

	public LocationAvailability(boolean available) {
		_available = available;
	}

	public boolean isLocationAvailable() {
		return _available;
	}
}
