/*
 * Declares the server calls that APIClient.service() turns into a Retrofit service through its
 * RestAdapter. Every method is asynchronous and returns nothing: it returns at once, and the
 * outcome arrives later through its Callback. All calls but getFile share one shape, a
 * form-encoded field map in and a JSON object out, so adding an endpoint means copying that
 * pattern with a new path.
 */
package com.jalmetix.jalmetixSDK.sdk.API;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * The server API (Retrofit 1.9). Every call except getFile posts its map as form fields to
 * /api/app/<name> and answers a JSON object. getFile fetches a path relative to the endpoint, with
 * '/' and any query kept as they are.
 */
public interface APIInterface {

	/**
	 * Each map entry becomes one form field named by its key. The reply is parsed by APIClient's
	 * Gson into a JsonObject, and a reply that is not a JSON object reaches cb.failure instead of
	 * cb.success.
	 */
	@FormUrlEncoded @POST("/api/app/register_device")
	void registerDevice(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/save_stats")
	void saveStats(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/save_refresh_stats")
	void saveRefreshStats(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/save_stats_views")
	void saveStatsViews(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/save_maps_stats")
	void saveMapsStats(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/beacons")
	void beacons(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/wifis")
	void wifis(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/geofences")
	void geofences(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/barcodes")
	void barcodes(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/users")
	void users(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/maps")
	void maps(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	/**
	 * The only call whose field values are Long rather than String; Retrofit turns each value into
	 * text for the form body.
	 */
	@FormUrlEncoded @POST("/api/app/user_beacons")
	void userBeacons(@FieldMap Map<String, Long> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/save_log")
	void save_log(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/refresh_loyalty_points")
	void refreshLoyaltyPoints(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/add_loyalty_points")
	void addLoyaltyPoints(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/get_campaign")
	void getCampaign(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/head_for_url")
	void headForUrl(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/get_user_as_prime")
	void getUserAsPrime(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/get_content")
	void getContent(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/api/app/get_campaign_for_spot")
	void getCampaignForSpot(@FieldMap Map<String, String> params, Callback<JsonObject> cb);

	/**
	 * Callback<Response> makes Retrofit hand over the raw HTTP response without the GsonConverter,
	 * so the caller reads the file bytes from its body. Example: path "img/a.png" requests
	 * <endpoint>/img/a.png.
	 */
	@GET("/{path}")
	void getFile(@Path(value = "path", encode = false) String path, Callback<Response> cb);

}
