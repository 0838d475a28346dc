/*
 * Renders a stamp-card loyalty screen from Main's shared current process. It shows the content
 * image, a title, and a grid of stamp images, filled up to the earned points, instead of a numeric
 * counter. setupThemeUI builds the screen and stores its root view, so refreshContent can post a
 * rebuild to the main thread. That rebuild calls refreshStamps, which redraws the whole grid. When
 * points are manual and adding is allowed, a redeem button adds points directly or after a PIN
 * check. The points are sent through APILogic.addLoyaltyPoints with the loyalty and spot captured
 * at setup.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;

public class ThemeFragment_5_1 extends ThemeFragmentBase {
    
    @Override public String layoutThemeID(){return "5_1";}
    /**
     * Grid found by the last setupThemeUI pass that had a loaded loyalty; refreshStamps does
     * nothing while it is null.
     */
    private GridLayout _stampsGrid;
    /**
     * Root view from the last setupThemeUI pass that passed its null checks; a refresh posted
     * before then does nothing.
     */
    private View __selfView;
    /**
     * Main-looper handler, so refreshContent can be called from any thread while the rebuild runs
     * on the UI thread.
     */
    private final Handler __refreshHandler = new Handler(App.getContext().getMainLooper());
    private final Runnable __refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(__selfView != null) {
                setupThemeUI(__selfView);
            }
        }
    };

    /**
     * Each call queues one more full rebuild, including a fresh stamp grid.
     */
    @Override public void refreshContent()
    {
        __refreshHandler.post(__refreshRunnable);
    }

    @Override public void setupThemeUI(View v)
    {
        // Returns before the view is stored when there is no process or content, leaving nothing
        // for a refresh to rebuild.
        if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null)
            return;

        ContentLangModel content = Main.shared().currentProcess.content.contentLang();
        if (content == null)
            return;

        __selfView = v;
        
        // -------------------------------------
        // Content graphics
        // -------------------------------------
        File imgFile = Main.getCurrentContentImgFile();
        DebugLog.i("L3: stamps theme refresh");
        // With no image file, or when setImageFileForID returns false, the placeholder and
        // no-image label are shown; the label is not hidden again on later passes.
        if (imgFile == null ||!Base.setImageFileForID(v, R.id.contentIV, imgFile)) {
            Base.setImageDrawableForID(v, R.id.contentIV, R.drawable.theme_0_no_img);
            TextView noImgTV = (TextView) v.findViewById(R.id.noImgInfo);
            noImgTV.setVisibility(View.VISIBLE);
        }
        
        LinearLayout contentContainer = (LinearLayout) v.findViewById(R.id.content_container);
        // Minimum height is the screen height minus the navigation bar, e.g. 2340 - 144 = 2196 px.
        int screen_height = Base.displayMetrics(getActivity()).heightPixels - Base.navigationBarHeight(getActivity());
        contentContainer.setMinimumHeight(screen_height);
        
        TextView titleTV = (TextView) v.findViewById(R.id.titleTV);
        // An empty localized title falls back to fixed English text; a null title would fail on
        // the isEmpty call.
        titleTV.setText(content.title.isEmpty() ? "You have collected" : content.title);

        ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressBar);

        RelativeLayout textsCont = (RelativeLayout) v.findViewById(R.id.textsContainer);

        final LinearLayout redeemBtnView = (LinearLayout) v.findViewById(R.id.redeemBtnView);
        final Button redeemBtn = (Button) v.findViewById(R.id.redeemBtn);

        redeemBtn.setTextColor(Color.WHITE);
        redeemBtn.setTypeface(Main.font_Regular);

        // The button background is looked up by name from the theme colour in the main activity's
        // package on every pass, whether or not the button will be shown.
        int backImg = v.getResources().getIdentifier("buttons_" + Main.shared().currentProcess.content.themeColor, "drawable",
                ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
        redeemBtn.setBackgroundResource(backImg);

        final EditText pinConfirmTF = (EditText) v.findViewById(R.id.pinConfirmTF);
        
        // Any loaded loyalty shows the stamp grid whatever its points value; when loyalty is null
        // only the spinner is hidden, and neither stamps nor a placeholder count appear.
        if(Main.shared().currentProcess.loyalty != null)
        {
            _stampsGrid = (GridLayout) v.findViewById(R.id.stampsGrid);
            // _stampsGrid must be assigned before this call, because refreshStamps skips its work
            // while the field is null.
            refreshStamps();
            _stampsGrid.setVisibility(View.VISIBLE);
            
            progress.setVisibility(View.GONE);
            
            final LoyaltyModel currentLoyalty = Main.shared().currentProcess.loyalty;
            final ContentModel currentContent = Main.shared().currentProcess.content;
            // Captured for the listeners below, so a later tap sends these objects even if
            // currentProcess has changed since.
            final SpotModel currentSpot = Main.shared().currentProcess.spot;

            DebugLog.i("currentProcess: " + currentSpot);
            
            // Rewrites the shared spot's ID, type and content to the content's parent spot before
            // it is sent with added points.
            if (currentSpot != null) {
                currentSpot.ID = currentContent.parentSpotID;
                currentSpot.type = currentContent.parentSpotType;
                currentSpot.content = currentContent;
            }
            
            DebugLog.i("can add points: "+Main.shared().currentProcess.loyalty.can_add_points);

            // Manual case only: points not automatic and adding allowed; every other combination
            // hides the button row.
            if (!Main.shared().currentProcess.loyalty.auto_points && Main.shared().currentProcess.loyalty.can_add_points)
            {
                
                // manual add + button
                redeemBtnView.setVisibility(View.VISIBLE);
                redeemBtn.setVisibility(View.VISIBLE);

                final ProgressBar redeemProgress = (ProgressBar) v.findViewById(R.id.redeemProgress);
                redeemProgress.setVisibility(View.GONE);

                final RelativeLayout pinConfirmView = (RelativeLayout) v.findViewById(R.id.pinConfirmView);

                pinConfirmTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the Done action is handled and consumed; other editor actions fall
                        // through by returning false.
                        if(actionId == EditorInfo.IME_ACTION_DONE){
                            InputMethodManager imm =
                                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(pinConfirmTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            pinConfirmTF.clearFocus();

                            // The PIN is read from the content's user when Done is pressed; a
                            // missing user or a null or empty PIN rejects every entry.
                            UserModel user = Main.shared().currentProcess.content.user;
                            String userPinCode = "";
                            if(user != null)
                                userPinCode = user.pinCode;

                            Boolean good = false;
                            if(userPinCode != null && !userPinCode.isEmpty()) {
                                // The entry is compared with the stored PIN ignoring case.
                                if (pinConfirmTF.getText().toString().equalsIgnoreCase(userPinCode)) {
                                    good = true;
                                }
                            }

                            if(!good)
                            {
                                // A wrong PIN shakes the field for 400 ms and brings the keyboard
                                // and focus back for another try.
                                YoYo.with(Techniques.Shake)
                                        .duration(400)
                                        .playOn(pinConfirmTF);

                                InputMethodManager imm_redeem = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm_redeem.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                                pinConfirmTF.requestFocus();
                            }
                            else
                            {
                                // pin ok, add point and hide pin form
                                pinConfirmView.setVisibility(View.GONE);
                                // Adds spotAddPoints for the captured spot and shows the spinner
                                // in place of the button; the next setupThemeUI pass in this
                                // branch restores the button and redraws the stamps.
                                APILogic.shared().addLoyaltyPoints(currentLoyalty,
                                        currentSpot,
                                        currentLoyalty.spotAddPoints,
                                        true,
                                        true);
                                redeemBtn.setVisibility(View.GONE);
                                redeemProgress.setVisibility(View.VISIBLE);
                            }
                            return true;
                        }
                        return false;
                    }
                });

                redeemBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // Fires on ACTION_DOWN rather than on release; every other action
                            // restores full alpha.
                            case MotionEvent.ACTION_DOWN: {
                                v.setAlpha(0.5f);

                                // pinConfirm comes from currentProcess at touch time, not from the
                                // captured loyalty.
                                if(Main.shared().currentProcess.loyalty.pinConfirm) {
                                    //Pin confirm, show pin confirm view and focus on tf
                                    pinConfirmView.setVisibility(View.VISIBLE);
                                    pinConfirmTF.setText("");
                                    pinConfirmTF.requestFocus();

                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                                } else {
                                    // simple button tap... add point and hide button
                                    APILogic.shared().addLoyaltyPoints(currentLoyalty,
                                            currentSpot,
                                            currentLoyalty.spotAddPoints,
                                            true,
                                            true);
                                    redeemBtn.setVisibility(View.GONE);
                                    redeemProgress.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                            default: {
                                v.setAlpha(1.0f);
                                break;
                            }
                        }
                        // Leaving the event unconsumed lets the button's normal press and click
                        // handling still run.
                        return false; // Pass up the chain
                    }
                });
            } else {
                // Auto add, fade in by default
                textsCont.setAlpha(1f);
                redeemBtnView.setVisibility(View.GONE);
            }
        }
        else if(Main.shared().currentProcess.loyalty == null)
        {
            // no info, error loading info...
            progress.setVisibility(View.GONE);
        }
        else
        {
            progress.setVisibility(View.VISIBLE);
        }

        TextView verCodeTV = (TextView) v.findViewById(R.id.verCodeTV);
        // The verification line appends the device ID to the localized label.
        verCodeTV.setText(Base.localizedString("loyalties_verification_code") + " " + Main.shared().deviceID);

        // format the texts
        titleTV.setTypeface(Main.font_Light);
        titleTV.setTextSize(23);

        redeemBtn.setTextColor(Color.WHITE);
        redeemBtn.setTypeface(Main.font_Regular);

        verCodeTV.setTypeface(Main.font_Light);
        verCodeTV.setTextSize(14);

        // button "terms"
        Button termsBtn = (Button) v.findViewById(R.id.termsBtn);
        termsBtn.setTypeface(Main.font_Regular);
        termsBtn.setTextSize(14);

        // set theme color clickable text
        termsBtn.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));
        // Opens the terms on ACTION_DOWN and keeps the button dimmed only while it is pressed.
        termsBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);

                        termsLink();

                        break;
                    }
                    default: {
                        v.setAlpha(1.0f);
                        break;
                    }
                }
                return false; // Pass up the chain
            }
        });

        // INVISIBLE keeps the terms button's space in the layout when no link is set.
        if(content.termsLink != null && !content.termsLink.isEmpty())
            termsBtn.setVisibility(View.VISIBLE);
        else
            termsBtn.setVisibility(View.INVISIBLE);

        TextView enterPinTV = (TextView) v.findViewById(R.id.enterPinLabel);
        enterPinTV.setTypeface(Main.font_Regular);
        enterPinTV.setTextSize(26);

        pinConfirmTF.setTypeface(Main.font_Regular);
        pinConfirmTF.setTextSize(53);
    }

    private void termsLink()
    {
        // Looks up the localized content again at tap time, so currentProcess and its content must
        // still exist then.
        ContentLangModel content = Main.shared().currentProcess.content.contentLang();
        if (content == null)
            return;
        
        String url = content.termsLink;
        if(url != null)
        {
            if(!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            // Clears isLaunchActionURL before FlowLogic shows the page.
            Main.shared().isLaunchActionURL = false;
            FlowLogic.shared().displayUrl(url);
        }
    }

    /**
     * Rebuilds the stamp grid from the current loyalty's points and maxPoints; it needs
     * currentProcess.loyalty to be non-null, which setupThemeUI checks before calling it.
     */
    private void refreshStamps()
    {
        if (_stampsGrid != null) {
            // Clearing first stops repeated refreshes from stacking duplicate stamps.
            _stampsGrid.removeAllViews();
            
            int columns = 5;
            
            // One cell per possible point; a maxPoints of zero or less gives an empty grid.
            for(int i = 0; i < Main.shared().currentProcess.loyalty.maxPoints; i++)
            {
                ImageView iv = new ImageView(App.getContext());
                // Cells below the earned count get the theme-coloured stamp looked up by name, and
                // the rest get stamp_off; e.g. with 7 points out of 12, cells 0 to 6 are filled.
                if(i < Main.shared().currentProcess.loyalty.points)
                {
                    int img = App.getContext().getResources().getIdentifier("stamp_" + Main.shared().currentProcess.content.themeColor, "drawable",
                        ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                    iv.setImageResource(img);
                }
                else
                {
                    iv.setImageResource(R.drawable.stamp_off);
                }
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                // Cells fill row by row, five per row, e.g. cell 7 lands in column 2 of row 1 and
                // cell 11 in column 1 of row 2.
                int col = i % columns;
                int row = i / columns;
                lp.columnSpec = GridLayout.spec(col);
                lp.rowSpec = GridLayout.spec(row);
                DebugLog.i("grid col: "+col+" , row: "+row);
                _stampsGrid.addView(iv, lp);
            }
        }
    }
    
}
