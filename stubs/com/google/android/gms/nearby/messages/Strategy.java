// Stand-in for Google Play services' Nearby Strategy: which radios a subscription uses.
package com.google.android.gms.nearby.messages;

public class Strategy {
	public static final Strategy BLE_ONLY = new Strategy("BLE_ONLY");

	private final String _name;

	private Strategy(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
}
