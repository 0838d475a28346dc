// Stand-in for Google Play services' Api: names a service a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
	public interface ApiOptions {
	}

	private final String _name;

	public Api(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
