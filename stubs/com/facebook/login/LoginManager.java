// Stand-in for the Facebook Android SDK's LoginManager: no Facebook service behind it; a run signs an account in through signedInAccount.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
	/** The Graph profile (first_name, last_name, email, gender...) a login answers with; null means the user cancels. */
	public static JSONObject signedInAccount;

	private static LoginManager instance;

	public static synchronized LoginManager getInstance() {
		if (instance == null) instance = new LoginManager();
		return instance;
	}

	/** The callback receives the logins whose results reach callbackManager.onActivityResult. */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.loginCallback = callback;
	}

	/** Opens the login screen; its result comes back to the activity's onActivityResult. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		activity.startActivityForResult(new Intent(activity, FacebookActivity.class), FacebookSdk.LOGIN_REQUEST_CODE);
	}
}
