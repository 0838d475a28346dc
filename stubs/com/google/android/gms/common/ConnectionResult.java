// Stand-in for Google Play services' ConnectionResult: why a client could not connect.
package com.google.android.gms.common;

public class ConnectionResult {
	private final int _errorCode;
	private final String _errorMessage;

	public ConnectionResult(int errorCode, String errorMessage) {
		_errorCode = errorCode;
		_errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "ConnectionResult{" + _errorCode + ", " + _errorMessage + "}";
	}
}
