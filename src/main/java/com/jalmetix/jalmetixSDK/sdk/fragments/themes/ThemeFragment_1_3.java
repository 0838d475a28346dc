/*
 * Fills theme 1_3 with the current content's image and with its localized title, subtitle and body
 * text. The subtitle is tinted with the content's theme color, and fonts and sizes are set in
 * code.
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

public class ThemeFragment_1_3 extends ThemeFragmentBase {

    @Override
    public String layoutThemeID() {
        return "1_3";
    }

    @Override
    public void refreshContent() {

    }

    @Override
    public void setupThemeUI(View container) {
        if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null) {

            ContentLangModel contentLang = Main.shared().currentProcess.content.contentLang();

            // The image is set only inside this check, so a null contentLang leaves the image
            // untouched as well as the text.
            if (contentLang != null) {
                File imageFile = Main.getCurrentContentImgFile();
                // No placeholder is used, so the image view keeps its layout content when the file
                // is missing or cannot be shown.
                if (imageFile != null) {
                    Base.setImageFileForID(container, R.id.contentIV, imageFile);
                }

                TextView titleTV = (TextView) container.findViewById(R.id.titleTV);
                titleTV.setText(contentLang.title);
                TextView subtitleTV = (TextView) container.findViewById(R.id.subtitleTV);
                subtitleTV.setText(contentLang.subtitle);
                subtitleTV.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));
                TextView textTV = (TextView) container.findViewById(R.id.textTV);
                textTV.setText(contentLang.text);
                titleTV.setTypeface(Main.font_Black);
                // Sizes are in scaled pixels: title and subtitle are both 21 sp, and the body is
                // 16 sp in the light font, overriding the layout.
                titleTV.setTextSize(21);
                subtitleTV.setTypeface(Main.font_Black);
                subtitleTV.setTextSize(21);
                textTV.setTypeface(Main.font_Light);
                textTV.setTextSize(16);
            }

        }

    }

}
