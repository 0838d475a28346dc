// Stand-in for Google Maps' CircleOptions: describes a circle to add to a map.
package com.google.android.gms.maps.model;

/**
 * Keeps center, radius, stroke and fill only; the library's options also hold z-index, visibility
 * and clickability.
 */
public final class CircleOptions {
	private LatLng _center;
	private double _radius;
	private float _strokeWidth = 10f;
	private int _strokeColor = 0xff000000;
	private int _fillColor;

	public CircleOptions center(LatLng center) {
		_center = center;
		return this;
	}

	public CircleOptions radius(double meters) {
		_radius = meters;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		_strokeWidth = width;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		_strokeColor = color;
		return this;
	}

	public CircleOptions fillColor(int color) {
		_fillColor = color;
		return this;
	}

	public LatLng getCenter() {
		return _center;
	}

	public double getRadius() {
		return _radius;
	}

	public float getStrokeWidth() {
		return _strokeWidth;
	}

	public int getStrokeColor() {
		return _strokeColor;
	}

	public int getFillColor() {
		return _fillColor;
	}
}
