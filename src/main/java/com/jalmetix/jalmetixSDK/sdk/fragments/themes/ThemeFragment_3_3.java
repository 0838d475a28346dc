/*
 * Fills theme 3_3's layout from the shared current process. It loads the current content image
 * into contentIV and sets the title, subtitle and body text from the contentLang() model. No theme
 * colour is applied, so the subtitle keeps its layout colour. A null current process, content or
 * language model skips all setup.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;

import java.io.File;

public class ThemeFragment_3_3 extends ThemeFragmentBase
{

	private View _container;

	@Override
	public String layoutThemeID()
	{
		return "3_3";
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void setupThemeUI(View container)
	{
		// Do the simplest set-up
		if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null)
		{
			ContentLangModel content = Main.shared().currentProcess.content.contentLang();
			if (content != null)
			{
				// Load the image
				File imageFile = Main.getCurrentContentImgFile();
				// A null image file leaves contentIV as the layout defines it, and the text is
				// still filled.
				if (imageFile != null)
					Base.setImageFileForID(container, R.id.contentIV, imageFile);

				TextView titleTV = (TextView) container.findViewById(R.id.titleTV);
				titleTV.setText(content.title);

				TextView subtitleTV = (TextView) container.findViewById(R.id.subtitleTV);
				subtitleTV.setText(content.subtitle);

				TextView textTV = (TextView) container.findViewById(R.id.textTV);
				textTV.setText(content.text);


				// Set the default font and size.
				titleTV.setTypeface(Main.font_Black);
				titleTV.setTextSize(21);

				subtitleTV.setTypeface(Main.font_Black);
				subtitleTV.setTextSize(21);

				textTV.setTypeface(Main.font_Light);
				// Sizes are in scaled pixels: the title and subtitle are 21sp in Main.font_Black,
				// and the body is 16sp in Main.font_Light.
				textTV.setTextSize(16);
			}
		}
	}


	@Override
	public void refreshContent()
	{

	}
}
