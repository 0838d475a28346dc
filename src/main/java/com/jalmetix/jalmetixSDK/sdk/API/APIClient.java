package com.jalmetix.jalmetixSDK.sdk.API;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentDeserializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentExtDeserializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentExtSerializer;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mustafaferhan.debuglog.DebugLog;
import com.squareup.okhttp.OkHttpClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Access to the server API: the shared Retrofit service on WLSConfig.BSK_API_URL, the Gson used
 * for server JSON and offline saves, the base request parameters and the set of file URLs being
 * downloaded.
 */
public class APIClient {

	private static APIClient instance = null;

	private Gson _gson = null;
	private APIInterface _service = null;
	private String _serviceURL = null;
	private final Set<String> _downloadingUrls = new HashSet<String>();

	private APIClient() {}

	public static synchronized APIClient shared() {
		if (instance == null)
			instance = new APIClient();
		return instance;
	}

	/**
	 * Underscore field names, dates as "yyyy-MM-dd HH:mm:ss", contents and content extensions
	 * through their adapters, Booleans written as 1/0. Nulls are left out.
	 */
	public synchronized Gson gson() {
		if (_gson == null) {
			_gson = new GsonBuilder()
					.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
					.setDateFormat("yyyy-MM-dd HH:mm:ss")
					.registerTypeAdapter(ContentModel.class, new ContentDeserializer())
					.registerTypeAdapter(ContentExtModel.class, new ContentExtDeserializer())
					.registerTypeAdapter(ContentExtModel.class, new ContentExtSerializer())
					.registerTypeAdapter(Boolean.class, new BooleanSerializer())
					.create();
		}
		return _gson;
	}

	/**
	 * The service is rebuilt when WLSConfig.BSK_API_URL has changed since the last call.
	 */
	public synchronized APIInterface service() {
		if (_service == null || !WLSConfig.BSK_API_URL.equals(_serviceURL)) {
			DebugLog.i("API endpoint: " + WLSConfig.BSK_API_URL);
			_serviceURL = WLSConfig.BSK_API_URL;
			_service = new RestAdapter.Builder()
					.setEndpoint(_serviceURL)
					.setClient(new OkClient(new OkHttpClient()))
					.setConverter(new GsonConverter(gson()))
					.build()
					.create(APIInterface.class);
		}
		return _service;
	}

	/**
	 * A new map on every call, holding api_key and, once registered, device_id.
	 */
	public Map<String, String> getBaseMap() {
		Map<String, String> map = new HashMap<String, String>();
		if (Main.shared().wlsApiKey != null)
			map.put("api_key", Main.shared().wlsApiKey);
		if (Main.shared().deviceID != null)
			map.put("device_id", String.valueOf(Main.shared().deviceID));
		return map;
	}

	/**
	 * Marks url as being downloaded. false means it already was, so the caller skips it.
	 */
	public boolean setDownloadingUrl(String url) {
		synchronized (_downloadingUrls) {
			return _downloadingUrls.add(url);
		}
	}

	public void endDownloadingUrl(String url) {
		synchronized (_downloadingUrls) {
			_downloadingUrls.remove(url);
		}
	}

}
