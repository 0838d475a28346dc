// Stand-in for Google Play services' sign-in screen: finishes at once, handing the result to GoogleSignInApi.getSignInResultFromIntent.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public class SignInHubActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(GoogleSignInApi.signedInAccount != null ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
