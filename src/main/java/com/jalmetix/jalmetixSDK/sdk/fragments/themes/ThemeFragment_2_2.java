/*
 * Fills theme 2_2's layout from the shared current process. It loads the content image, then sets
 * the title, the subtitle in the theme colour and the body text, each in its own view. The work
 * happens only when the current process, its content and its contentLang() model are all present;
 * otherwise every view keeps its layout defaults. The title and subtitle share Main.font_Black at
 * 21sp, and the body uses Main.font_Light at 16sp.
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

public class ThemeFragment_2_2 extends ThemeFragmentBase
{
    @Override
    public String layoutThemeID()
    {
        return "2_2";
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
                // A null image file leaves contentIV as the layout defines it; the text views are
                // still filled.
                if (imageFile != null)
                    Base.setImageFileForID(container, R.id.contentIV, imageFile);

                TextView titleTV = (TextView) container.findViewById(R.id.titleTV);
                titleTV.setText(content.title);

                TextView subtitleTV = (TextView) container.findViewById(R.id.subtitleTV);
                subtitleTV.setText(content.subtitle);
                subtitleTV.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));

                TextView textTV = (TextView) container.findViewById(R.id.textTV);
                // content.text is shown whole in one view here, not split into name and price rows
                // as in theme 2.
                textTV.setText(content.text);


                titleTV.setTypeface(Main.font_Black);
                titleTV.setTextSize(21);

                subtitleTV.setTypeface(Main.font_Black);
                subtitleTV.setTextSize(21);

                textTV.setTypeface(Main.font_Light);
                // Sizes are in scaled pixels, so the body text is 16sp, below the 21sp of the
                // title and subtitle.
                textTV.setTextSize(16);
            }
        }
    }

    @Override
    public void refreshContent()
    {

    }
}
