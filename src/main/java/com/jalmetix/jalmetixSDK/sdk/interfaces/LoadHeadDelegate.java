package com.jalmetix.jalmetixSDK.sdk.interfaces;

import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;

/**
 * Told when the page head (title, description, images) of a URL content has been loaded.
 */
public interface LoadHeadDelegate {
	void LoadHead_success(URLContentModel urlContent);
}
