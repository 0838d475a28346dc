/*
 * Fills theme 0's layout with the current content's image, falling back to a placeholder and a
 * visible notice, and sizes the content area to the usable screen height.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;

import java.io.File;

public class ThemeFragment_0 extends ThemeFragmentBase {

    private View _container;

    @Override
    public String layoutThemeID() {
        return "0";
    }

    @Override
    public void refreshContent() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setupThemeUI(View container) {

        // Without a current process and its content, nothing is set and the layout stays as
        // inflated.
        if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null) {
            _container = container;

            File imageFile = Main.getCurrentContentImgFile();
            // The fallback covers both a missing file and a file that setImageFileForID reports it
            // could not show.
            if (imageFile == null || !Base.setImageFileForID(container, R.id.contentIV, imageFile)) {
                Base.setImageDrawableForID(container, R.id.contentIV, R.drawable.theme_0_no_img);
                TextView noImgInfo = (TextView) container.findViewById(R.id.noImgInfo);
                noImgInfo.setVisibility(View.VISIBLE);
            }

            LinearLayout contentContainer = (LinearLayout) container.findViewById(R.id.content_container);

            // Screen height less the navigation bar, for example 1920 - 126 = 1794 px, so the
            // content fills at least one screen.
            int screen_height = Base.displayMetrics(getActivity()).heightPixels - Base.navigationBarHeight(getActivity());
            contentContainer.setMinimumHeight(screen_height);

        }

    }

}
