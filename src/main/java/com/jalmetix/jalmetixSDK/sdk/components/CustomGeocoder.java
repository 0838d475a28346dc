/*
 * Wraps one platform reverse-geocoding lookup so callers get a list, or null, instead of handling
 * IOException.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.location.Address;
import android.location.Geocoder;

import com.jalmetix.jalmetixSDK.sdk.App;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocoding through the platform Geocoder. Returns null when the lookup fails.
 */
public class CustomGeocoder {

	public static List<Address> getFromLocation(double lat, double lng, int maxResults) {
		try {
			Geocoder geocoder = new Geocoder(App.getContext());
			// The list may be empty when no address matches; maxResults caps its size.
			return geocoder.getFromLocation(lat, lng, maxResults);
		} catch (IOException e) {
			DebugLog.e("Geocoder failed: " + e.getMessage());
			return null;
		}
	}
}
