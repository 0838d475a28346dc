// Stand-in for the Facebook Android SDK's CallbackManager: hands the stand-in login screen's result to the login callback registered with it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	/** Set by LoginManager.registerCallback. */
	public FacebookCallback<LoginResult> loginCallback;

	/** A login that came back OK answers with the signed-in account; any other result is a cancel. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!FacebookSdk.isFacebookRequestCode(requestCode) || loginCallback == null) return false;
		if (resultCode == Activity.RESULT_OK && LoginManager.signedInAccount != null) {
			loginCallback.onSuccess(new LoginResult(new AccessToken(LoginManager.signedInAccount)));
		} else {
			loginCallback.onCancel();
		}
		return true;
	}
}
