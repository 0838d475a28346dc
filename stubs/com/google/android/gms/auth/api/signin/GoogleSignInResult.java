// Stand-in for Google Play services' GoogleSignInResult: the outcome of a Google sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
	private final GoogleSignInAccount _account;

	public GoogleSignInResult(GoogleSignInAccount account) {
		_account = account;
	}

	public boolean isSuccess() {
		return _account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return _account;
	}
}
