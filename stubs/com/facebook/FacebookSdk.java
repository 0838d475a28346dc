// Stand-in for the Facebook Android SDK's FacebookSdk: keeps the application context; no Facebook service behind it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	/** The request code of the stand-in's own login screen. */
	public static final int LOGIN_REQUEST_CODE = 0xFB01;

	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static boolean isFacebookRequestCode(int requestCode) {
		return requestCode == LOGIN_REQUEST_CODE;
	}
}
