// Stand-in for Google Play services' LocationServices: the location Api and the fused location provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
	public static final Api<Api.ApiOptions> API = new Api<Api.ApiOptions>("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
