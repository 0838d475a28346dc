// Stand-in for the LinkedIn Mobile SDK's LISessionManager: no LinkedIn app behind it; a run signs an account in through signedInAccount.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import org.json.JSONObject;

public class LISessionManager {
	/** The profile (firstName, lastName, emailAddress...) a session opens for; null means sign-in fails. */
	public static JSONObject signedInAccount;

	private static LISessionManager instance;
	/** The profile of the open session, or null. */
	JSONObject session;

	public static synchronized LISessionManager getInstance(Context context) {
		if (instance == null) instance = new LISessionManager();
		return instance;
	}

	public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
		session = signedInAccount;
		if (session != null) {
			listener.onAuthSuccess();
		} else {
			listener.onAuthError(new LIAuthError("not signed in to LinkedIn"));
		}
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
