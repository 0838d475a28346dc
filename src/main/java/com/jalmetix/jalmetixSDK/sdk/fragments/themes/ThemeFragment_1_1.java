/*
 * Fills theme 1_1's title and subtitle from the current content's localized text and colors the
 * subtitle with the content's theme color.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;

public class ThemeFragment_1_1 extends ThemeFragmentBase {

    @Override
    public String layoutThemeID() {
        return "1_1";
    }

    @Override
    public void refreshContent() {

    }

    @Override
    public void setupThemeUI(View container) {
        if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null) {

            ContentLangModel contentLang = Main.shared().currentProcess.content.contentLang();

            // A null contentLang leaves both views as the layout set them.
            if (contentLang != null) {
                TextView titleTV = (TextView) container.findViewById(R.id.titleTV);
                titleTV.setText(contentLang.title);
                TextView subtitleTV = (TextView) container.findViewById(R.id.subtitleTV);
                subtitleTV.setText(contentLang.subtitle);
                // Styling.getThemeColor turns the content's themeColor value into the color
                // applied here.
                subtitleTV.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));
                titleTV.setTypeface(Main.font_Black);
                // setTextSize(float) takes scaled pixels, so the title is 26 sp and the subtitle
                // 36 sp, overriding the layout.
                titleTV.setTextSize(26);
                subtitleTV.setTypeface(Main.font_Black);
                subtitleTV.setTextSize(36);
            }

        }

    }

}
