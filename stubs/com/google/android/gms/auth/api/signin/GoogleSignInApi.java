// Stand-in for Google Play services' GoogleSignInApi: no Google account service behind it; a run signs an account in through signedInAccount.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
	/** The account a sign-in answers with; null means the user does not sign in. */
	public static GoogleSignInAccount signedInAccount;

	/** An Intent for the stand-in sign-in screen, which finishes at once. */
	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(client.getContext(), SignInHubActivity.class);
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		return new GoogleSignInResult(signedInAccount);
	}
}
