// Stand-in for the Facebook Android SDK's AccessToken: grants reading the profile of the account that signed in.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
	final JSONObject profile;

	public AccessToken(JSONObject profile) {
		this.profile = profile;
	}
}
