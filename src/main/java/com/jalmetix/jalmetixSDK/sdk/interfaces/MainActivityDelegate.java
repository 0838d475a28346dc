package com.jalmetix.jalmetixSDK.sdk.interfaces;

/**
 * The activity hosting the SDK screens (always a MainActivity).
 */
public interface MainActivityDelegate extends ContentDelegate {
	void selectMenuItem(int idx);
	void displayUrl();
	void segueToContent();
	void segueToNoContent();
	void segueToURLContent();
	void segueToBarcodeScanner();
}
