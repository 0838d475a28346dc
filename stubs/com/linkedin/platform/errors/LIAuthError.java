// Stand-in for the LinkedIn Mobile SDK's LIAuthError: why a session could not be opened.
package com.linkedin.platform.errors;

public class LIAuthError {
	private final String _message;

	public LIAuthError(String message) {
		_message = message;
	}

	@Override
	public String toString() {
		return _message;
	}
}
