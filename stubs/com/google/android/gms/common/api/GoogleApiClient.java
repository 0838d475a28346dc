// Stand-in for Google Play services' GoogleApiClient: connects at once, with no Play services behind it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connecting never fails or suspends, and added APIs are ignored, unlike the library's client.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context _context;
		private final List<ConnectionCallbacks> _callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			_context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			_callbacks.add(callbacks);
			return this;
		}

		/** The stand-in never fails to connect, so the listener is not kept. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api<?> api) {
			return this;
		}

		public <O extends Api.ApiOptions> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context _context;
	private final List<ConnectionCallbacks> _callbacks;
	private boolean _connected;

	private GoogleApiClient(Builder builder) {
		_context = builder._context;
		_callbacks = builder._callbacks;
	}

	public Context getContext() {
		return _context;
	}

	/** Connects at once; the connection callbacks run on the main thread. */
	public void connect() {
		if (_connected) return;
		// From here isConnected is true even before onConnected runs, whereas the library's client
		// reports connected only once connecting ends.
		_connected = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!_connected) return;
			for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(_callbacks)) {
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		_connected = false;
	}

	public boolean isConnected() {
		return _connected;
	}
}
