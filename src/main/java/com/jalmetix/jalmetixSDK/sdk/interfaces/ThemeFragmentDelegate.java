package com.jalmetix.jalmetixSDK.sdk.interfaces;

import android.view.View;

/**
 * A content theme: names its layout (theme_<id>) and fills it.
 */
public interface ThemeFragmentDelegate {
	String layoutThemeID();
	void setupThemeUI(View container);
}
