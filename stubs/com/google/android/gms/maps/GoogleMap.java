// Stand-in for Google Maps' GoogleMap: keeps the markers, circles and camera it is given and draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Records calls and draws nothing; getMarkers, getCircles and performInfoWindowClick have no
 * counterpart in the library's map.
 */
public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> _markers = new ArrayList<Marker>();
	private final List<Circle> _circles = new ArrayList<Circle>();
	private CameraPosition _cameraPosition;
	private boolean _myLocationEnabled;
	private InfoWindowAdapter _infoWindowAdapter;
	private OnInfoWindowClickListener _infoWindowClickListener;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		_markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		_circles.add(circle);
		return circle;
	}

	public List<Marker> getMarkers() {
		return _markers;
	}

	public List<Circle> getCircles() {
		return _circles;
	}

	public void moveCamera(CameraUpdate update) {
		_cameraPosition = update.position;
	}

	/** Null until the camera is first moved. */
	public CameraPosition getCameraPosition() {
		// The library's map gives a default position here instead of null.
		return _cameraPosition;
	}

	/**
	 * Only stored; the library's map throws SecurityException without location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		_myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return _myLocationEnabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		_infoWindowAdapter = adapter;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return _infoWindowAdapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		_infoWindowClickListener = listener;
	}

	/** What a tap on marker's info window does: hands the marker to the click listener. */
	public void performInfoWindowClick(Marker marker) {
		if (_infoWindowClickListener != null) {
			_infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
