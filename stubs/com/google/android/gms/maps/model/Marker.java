// Stand-in for Google Maps' Marker: a marker placed on a map, as its options gave it.
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions _options;

	public Marker(MarkerOptions options) {
		_options = options;
	}

	public LatLng getPosition() {
		return _options.getPosition();
	}

	public String getTitle() {
		return _options.getTitle();
	}

	public String getSnippet() {
		return _options.getSnippet();
	}

	public BitmapDescriptor getIcon() {
		return _options.getIcon();
	}
}
