package com.jalmetix.jalmetixSDK.sdk.interfaces;

/**
 * A list screen that can show the content picked from it.
 */
public interface ListDelegate {
	void segueToContent();
}
