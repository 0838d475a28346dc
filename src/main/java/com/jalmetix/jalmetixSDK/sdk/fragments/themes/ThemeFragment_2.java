/*
 * Fills theme 2's layout with the content image, the title and a two-column list built from the
 * content's text. The title goes into two views, titleTV and titleShadowTV, which get the same
 * text, typeface and size. Each line of the text is one row, split on ';' into a name for the left
 * column and a price for the right, and the price column takes the theme colour. When the text is
 * null or empty, both columns are hidden. Nothing happens unless the current process, its content
 * and its contentLang() model all exist.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeFragment_2 extends ThemeFragmentBase
{
    @Override
    public String layoutThemeID()
    {
        return "2";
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
                if (imageFile != null)
                    Base.setImageFileForID(container, R.id.contentIV, imageFile);

                TextView titleTV = (TextView) container.findViewById(R.id.titleTV);
                titleTV.setText(content.title);
                titleTV.setTypeface(Main.font_Regular);
                titleTV.setTextSize(36);

                // titleShadowTV repeats titleTV's text, typeface and size, so any change to the
                // title styling has to be made in both places.
                TextView titleShadowTV = (TextView) container.findViewById(R.id.titleShadowTV);
                titleShadowTV.setText(content.title);
                titleShadowTV.setTypeface(Main.font_Regular);
                titleShadowTV.setTextSize(36);


                TextView namesTV = (TextView) container.findViewById(R.id.textNames);
                TextView pricesTV = (TextView) container.findViewById(R.id.textPrices);

                // If we have text show it in 2 columns
                if (content.text != null && !content.text.isEmpty())
                {
                    // split drops trailing empty strings, so text made only of newlines gives an
                    // empty array, and both columns end up blank but visible.
                    String[] text_a = content.text.split("\n");

                    List<String> names_a = new ArrayList<>();
                    List<String> prices_a = new ArrayList<>();

                    if (text_a.length > 0)
                    {
                        // Each line adds exactly one entry to names_a and one to prices_a, so row
                        // n of the name column lines up with row n of the price column.
                        for (String s : text_a)
                        {
                            // For example, "Coffee;2.50" gives the name "Coffee" and the price
                            // "2.50"; "Tea" gives the price ""; "A; 3 ;x" gives the price "3"
                            // after trim and ignores "x". Names are not trimmed.
                            String[] name_price_a = s.split(";");
                            if (name_price_a.length > 0)
                            {
                                names_a.add(name_price_a[0]);
                                if (name_price_a.length > 1)
                                    prices_a.add(name_price_a[1].trim());
                                else
                                    prices_a.add("");
                            }
                            else
                            {
                                // A line of just ";" splits to an empty array, because both
                                // resulting strings are empty and trailing, so it becomes an empty
                                // row in both columns.
                                names_a.add("");
                                prices_a.add("");
                            }
                        }
                    }

                    // Joining with newlines rebuilds the rows: names [Coffee, Tea] and prices
                    // [2.50, ""] display as "Coffee\nTea" and "2.50\n".
                    namesTV.setText( TextUtils.join("\n", names_a));
                    pricesTV.setText( TextUtils.join("\n", prices_a));

                    pricesTV.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));

                    namesTV.setTypeface(Main.font_Light);
                    namesTV.setTextSize(22);

                    pricesTV.setTypeface(Main.font_Semibold);
                    pricesTV.setTextSize(22);
                }
                else
                {
                    // INVISIBLE, unlike GONE, keeps the space of the two columns in the layout.
                    namesTV.setVisibility(View.INVISIBLE);
                    pricesTV.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void refreshContent()
    {

    }
}
