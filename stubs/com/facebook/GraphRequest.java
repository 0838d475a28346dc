// Stand-in for the Facebook Android SDK's GraphRequest: a /me request answered from the signed-in account with the fields asked for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken _accessToken;
	private final GraphJSONObjectCallback _callback;
	private Bundle _parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		_accessToken = accessToken;
		_callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		_parameters = parameters;
	}

	/** Answers on the main thread with the profile's fields named in the "fields" parameter (all when none). */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(() -> {
			JSONObject result = null;
			if (_accessToken != null && _accessToken.profile != null) {
				String fields = _parameters.getString("fields");
				try {
					result = fields == null ? new JSONObject(_accessToken.profile.toString()) : new JSONObject();
					if (fields != null) {
						for (String field : fields.split(",")) {
							Object value = _accessToken.profile.opt(field.trim());
							if (value != null) result.put(field.trim(), value);
						}
					}
				} catch (JSONException e) {
					result = null;
				}
			}
			if (_callback != null) {
				_callback.onCompleted(result, new GraphResponse(result));
			}
		});
	}
}
