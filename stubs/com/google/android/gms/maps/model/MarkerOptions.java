// Stand-in for Google Maps' MarkerOptions: describes a marker to add to a map.
package com.google.android.gms.maps.model;

/**
 * Keeps icon, position, title, snippet and anchor only; the library's options also hold alpha and
 * rotation.
 */
public final class MarkerOptions {
	private BitmapDescriptor _icon;
	private LatLng _position;
	private String _title;
	private String _snippet;
	private float _anchorU = 0.5f, _anchorV = 1f;

	public MarkerOptions icon(BitmapDescriptor icon) {
		_icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		_position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		_title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		_snippet = snippet;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		_anchorU = u;
		_anchorV = v;
		return this;
	}

	public BitmapDescriptor getIcon() {
		return _icon;
	}

	public LatLng getPosition() {
		return _position;
	}

	public String getTitle() {
		return _title;
	}

	public String getSnippet() {
		return _snippet;
	}

	public float getAnchorU() {
		return _anchorU;
	}

	public float getAnchorV() {
		return _anchorV;
	}
}
