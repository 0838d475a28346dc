package com.jalmetix.jalmetixSDK.sdk.interfaces;

/**
 * The nearby map screen, told when the current indoor map spot changes.
 */
public interface NearbyMapDelegate {
	void updateCurrentSpot();
}
