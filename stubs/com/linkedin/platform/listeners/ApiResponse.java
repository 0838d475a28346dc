// Stand-in for the LinkedIn Mobile SDK's ApiResponse: the JSON an API request answered with.
package com.linkedin.platform.listeners;

import org.json.JSONObject;

public class ApiResponse {
	private final JSONObject _data;

	public ApiResponse(JSONObject data) {
		_data = data;
	}

	public JSONObject getResponseDataAsJson() {
		return _data;
	}
}
