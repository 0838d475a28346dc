// Stand-in for Google Play services' Nearby Messages: keeps the subscribed listeners; no radio behind it, so none is called.
package com.google.android.gms.nearby.messages;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class Messages {
	private final List<MessageListener> _listeners = new ArrayList<MessageListener>();

	public void subscribe(GoogleApiClient client, MessageListener listener, SubscribeOptions options) {
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	public void unsubscribe(GoogleApiClient client, MessageListener listener) {
		_listeners.remove(listener);
	}

	public List<MessageListener> getListeners() {
		return _listeners;
	}
}
