// Stand-in for Google Play services' GoogleSignInAccount: the signed-in user's names and email.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String _givenName;
	private final String _familyName;
	private final String _email;

	public GoogleSignInAccount(String givenName, String familyName, String email) {
		_givenName = givenName;
		_familyName = familyName;
		_email = email;
	}

	public String getGivenName() {
		return _givenName;
	}

	public String getFamilyName() {
		return _familyName;
	}

	public String getEmail() {
		return _email;
	}
}
