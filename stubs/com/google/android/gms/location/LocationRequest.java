// Stand-in for Google Play services' LocationRequest: interval, displacement and priority of location updates.
package com.google.android.gms.location;

public class LocationRequest {
	/**
	 * These values differ from the library, whose high and balanced priorities are 100 and 102.
	 */
	public static final int PRIORITY_HIGH_ACCURACY = 1;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 2;

	private long _interval;
	private float _smallestDisplacement;
	private int _priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public LocationRequest setInterval(long millis) {
		_interval = millis;
		return this;
	}

	public long getInterval() {
		return _interval;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		_smallestDisplacement = meters;
		return this;
	}

	public float getSmallestDisplacement() {
		return _smallestDisplacement;
	}

	public LocationRequest setPriority(int priority) {
		_priority = priority;
		return this;
	}

	public int getPriority() {
		return _priority;
	}
}
