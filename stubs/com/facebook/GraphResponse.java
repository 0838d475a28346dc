// Stand-in for the Facebook Android SDK's GraphResponse: the JSON a Graph request answered with.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject _jsonObject;

	public GraphResponse(JSONObject jsonObject) {
		_jsonObject = jsonObject;
	}

	public JSONObject getJSONObject() {
		return _jsonObject;
	}
}
