package com.jalmetix.jalmetixSDK.sdk.interfaces;

/**
 * Told when the assets of the model with this ID have finished loading.
 */
public interface LoadAssetsDelegate {
	void LoadAssets_end(long ID);
}
