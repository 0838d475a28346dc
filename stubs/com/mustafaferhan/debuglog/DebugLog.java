// Stand-in for the DebugLog library: hands each message on to android.util.Log under one tag.
package com.mustafaferhan.debuglog;

import android.util.Log;

public class DebugLog {
	public static final String TAG = "DebugLog";

	public static void i(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
