// Stand-in for the LinkedIn Mobile SDK's Scope: the permissions a session asks for.
package com.linkedin.platform.utils;

import android.text.TextUtils;

public class Scope {
	public static final String R_BASICPROFILE = "r_basicprofile";
	public static final String R_EMAILADDRESS = "r_emailaddress";

	private final String[] _permissions;

	private Scope(String... permissions) {
		_permissions = permissions;
	}

	public static Scope build(String... permissions) {
		return new Scope(permissions);
	}

	@Override
	public String toString() {
		return TextUtils.join(" ", _permissions);
	}
}
