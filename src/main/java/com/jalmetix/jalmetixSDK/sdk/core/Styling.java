package com.jalmetix.jalmetixSDK.sdk.core;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;

/**
 * Content styling helpers. A content's themeColor is an index into PALETTE; the drawables
 * buttons_<n> and stamp_<n> use the same indexes.
 */
public class Styling {

	public static final String[] PALETTE = { WLSConfig.BSKBASE_COLOR, "#E53935", "#43A047", "#FB8C00", "#8E24AA", "#00897B" };

	/**
	 * Unknown indexes give the base colour (index 0).
	 */
	public static int getThemeColor(int themeColor) {
		if (themeColor < 0 || themeColor >= PALETTE.length)
			themeColor = 0;
		return Color.parseColor(PALETTE[themeColor]);
	}

	/**
	 * Fills the optional header views of a theme layout from the current content: the TextView
	 * headerTitle with headerTitle and the ImageView headerIV with the downloaded header image.
	 */
	public static void setupHeader(View themeRoot) {
		if (themeRoot == null || Main.shared().currentProcess == null || Main.shared().currentProcess.content == null)
			return;

		ContentModel content = Main.shared().currentProcess.content;

		TextView headerTitle = (TextView) themeRoot.findViewById(R.id.headerTitle);
		if (headerTitle != null && content.headerTitle != null && !content.headerTitle.isEmpty()) {
			headerTitle.setText(content.headerTitle);
		}

		if (content.headerImg != null) {
			Base.setImageFileForID(themeRoot, R.id.headerIV, content.headerImg);
		}
	}

}
