// Stand-in for the LinkedIn Mobile SDK's APIHelper: answers requests with the open session's profile.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONObject;

public class APIHelper {
	private static APIHelper instance;

	public static synchronized APIHelper getInstance(Context context) {
		if (instance == null) instance = new APIHelper();
		return instance;
	}

	/** Answers on the main thread: the profile when a session is open, an error otherwise. */
	public void getRequest(Context context, String url, final ApiListener listener) {
		final JSONObject profile = LISessionManager.getInstance(context).session;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (profile != null) {
				listener.onApiSuccess(new ApiResponse(profile));
			} else {
				listener.onApiError(new LIApiError("no LinkedIn session"));
			}
		});
	}
}
