// Stand-in for Google Play services' Nearby Message: a typed payload found nearby.
package com.google.android.gms.nearby.messages;

public class Message {
	private final byte[] _content;
	private final String _type;

	public Message(byte[] content, String type) {
		_content = content;
		_type = type;
	}

	public byte[] getContent() {
		return _content;
	}

	public String getType() {
		return _type;
	}

	@Override
	public String toString() {
		return "Message{type=" + _type + ", " + _content.length + " bytes}";
	}
}
