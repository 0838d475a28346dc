// Stand-in for the Facebook Android SDK's LoginManager: no Facebook service behind it; a run signs an account in through signedInAccount.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
	/** The Graph profile (first_name, last_name, email, gender...) a login answers with; null means the user cancels. */
	public static JSONObject signedInAccount;

	private static LoginManager instance;
	private FacebookCallback<LoginResult> _callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null) instance = new LoginManager();
		return instance;
	}

	/** The last registered callback receives the logins. */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		_callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (_callback == null) return;
		if (signedInAccount != null) {
			_callback.onSuccess(new LoginResult(new AccessToken(signedInAccount)));
		} else {
			_callback.onCancel();
		}
	}
}
