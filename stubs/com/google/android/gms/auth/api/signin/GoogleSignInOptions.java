// Stand-in for Google Play services' GoogleSignInOptions: what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

/**
 * Only the email flag is kept; the library's options also hold scopes and tokens.
 */
public class GoogleSignInOptions implements Api.ApiOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

	public final boolean requestEmail;

	private GoogleSignInOptions(boolean requestEmail) {
		this.requestEmail = requestEmail;
	}

	public static final class Builder {
		private boolean _requestEmail;

		public Builder(GoogleSignInOptions options) {
			_requestEmail = options.requestEmail;
		}

		public Builder requestEmail() {
			_requestEmail = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(_requestEmail);
		}
	}
}
