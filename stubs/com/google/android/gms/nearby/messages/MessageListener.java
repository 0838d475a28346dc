// Stand-in for Google Play services' Nearby MessageListener: told of messages found nearby.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
	public abstract void onFound(Message message);
}
