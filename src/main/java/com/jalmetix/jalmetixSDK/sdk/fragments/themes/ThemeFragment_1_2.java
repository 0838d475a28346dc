/*
 * Fills theme 1_2's title and subtitle from the current content's localized text, tints the
 * subtitle with the content's theme color, and shows the content image when a file exists.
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

public class ThemeFragment_1_2 extends ThemeFragmentBase {

    @Override
    public String layoutThemeID() {
        return "1_2";
    }

    @Override
    public void refreshContent() {

    }

    @Override
    public void setupThemeUI(View container) {
        if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null) {

            ContentLangModel contentLang = Main.shared().currentProcess.content.contentLang();

            // A null contentLang leaves every view, including the image, as the layout set it.
            if (contentLang != null) {
                TextView titleTV = (TextView) container.findViewById(R.id.titleTV);
                titleTV.setText(contentLang.title);
                TextView subtitleTV = (TextView) container.findViewById(R.id.subtitleTV);
                subtitleTV.setText(contentLang.subtitle);
                subtitleTV.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));

                File imageFile = Main.getCurrentContentImgFile();
                // Unlike theme 0, there is no placeholder here: when the file is missing, or when
                // setImageFileForID returns false, the image view keeps its layout content.
                if (imageFile != null) {
                    Base.setImageFileForID(container, R.id.contentIV, imageFile);
                }

                // Only the typeface changes here; text sizes come from the layout.
                titleTV.setTypeface(Main.font_Black);
                subtitleTV.setTypeface(Main.font_Black);

            }

        }

    }

}
