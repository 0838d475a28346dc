// Stand-in for Google Maps' Circle: a circle placed on a map, as its options gave it.
package com.google.android.gms.maps.model;

public final class Circle {
	private final CircleOptions _options;

	public Circle(CircleOptions options) {
		_options = options;
	}

	public LatLng getCenter() {
		return _options.getCenter();
	}

	public double getRadius() {
		return _options.getRadius();
	}

	public int getFillColor() {
		return _options.getFillColor();
	}

	public int getStrokeColor() {
		return _options.getStrokeColor();
	}
}
