package com.jalmetix.jalmetixSDK.sdk.interfaces;

/**
 * The loading screen: shows the welcome content, or goes on to the base screen.
 */
public interface LoadingDelegate {
	void showWelcomeContent();
	void go();
}
