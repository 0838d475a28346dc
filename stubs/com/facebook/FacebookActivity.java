// Stand-in for the Facebook Android SDK's login screen: finishes at once, OK when a run has signed an account in (LoginManager.signedInAccount).
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.login.LoginManager;

public class FacebookActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(LoginManager.signedInAccount != null ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
