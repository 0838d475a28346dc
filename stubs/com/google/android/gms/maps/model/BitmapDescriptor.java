// Stand-in for Google Maps' BitmapDescriptor: the image of a marker, kept as a drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final int _resourceId;

	BitmapDescriptor(int resourceId) {
		_resourceId = resourceId;
	}

	public int getResourceId() {
		return _resourceId;
	}
}
