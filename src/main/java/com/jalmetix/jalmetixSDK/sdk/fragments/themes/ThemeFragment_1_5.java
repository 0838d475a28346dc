/*
 * Shows theme 1_5. It puts the current content's title and subtitle into their views, gives the
 * subtitle the colour that Styling.getThemeColor returns for the content's themeColor, and loads
 * the current content image. All work is skipped when the current process, its content or the
 * contentLang() model is null, and the layout then shows its own defaults.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;

import java.io.File;

public class ThemeFragment_1_5 extends ThemeFragmentBase
{
    @Override
    public String layoutThemeID()
    {
        // This theme's identifier; the other theme classes return values such as "1_4" or "2_2".
        return "1_5";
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
                TextView titleTV = (TextView) container.findViewById(R.id.titleTV);
                titleTV.setText(content.title);

                TextView subtitleTV = (TextView) container.findViewById(R.id.subtitleTV);
                subtitleTV.setText(content.subtitle);
                subtitleTV.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));

                // Load the image
                File imageFile = Main.getCurrentContentImgFile();
                // A null image file leaves contentIV untouched, and the text setup below still
                // runs.
                if (imageFile != null)
                    Base.setImageFileForID(container, R.id.contentIV, imageFile);


                titleTV.setTypeface(Main.font_Black);
                // Sizes are in scaled pixels: the title is 26sp and the subtitle a larger 36sp,
                // with both in Main.font_Black.
                titleTV.setTextSize(26);

                subtitleTV.setTypeface(Main.font_Black);
                subtitleTV.setTextSize(36);
            }
        }
    }

    @Override
    public void refreshContent()
    {

    }
}
