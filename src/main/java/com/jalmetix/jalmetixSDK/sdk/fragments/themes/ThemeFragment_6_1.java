/*
 * Builds a coupon-style loyalty screen from the shared current process, with the content image, a
 * redeem button, a verification code and a terms button. setupThemeUI reads
 * Main.shared().currentProcess each time it runs and keeps the view it was given, so
 * refreshContent can rebuild the same view later on the main thread. Redeeming either happens on
 * the first touch of the button or after a PIN typed into the confirm view matches the user's PIN.
 * Both paths request one loyalty point and swap the button for a progress bar. _isRedeeming keeps
 * that state across rebuilds until the loyalty shows at least one point.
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

public class ThemeFragment_6_1 extends ThemeFragmentBase {

    /**
     * Bound to the main looper, so a refresh requested from any thread runs its view work on the
     * UI thread.
     */
    private final Handler __refreshHandler = new Handler(App.getContext().getMainLooper());
    private final Runnable __refreshRunnable = new Runnable() {
        public void run() {
            // Stays null until setupThemeUI has once got past its early returns, so a refresh
            // before that does nothing.
            if (__selfView != null) {
                setupThemeUI(__selfView);
            }
        }
    };

    private View __selfView;
    /**
     * Set true once a redeem request is sent and read only while a coupon has zero points, so a
     * rebuild keeps showing the spinner instead of a clickable button. It is reset when the points
     * reach one or more.
     */
    private Boolean _isRedeeming = false;

    @Override
    public String layoutThemeID() {
        return "6_1";
    }

    @Override
    public void refreshContent() {
        // Posting instead of calling setupThemeUI directly moves the rebuild onto the main thread
        // and runs it after any work already queued there.
        __refreshHandler.post(__refreshRunnable);
    }

    @Override
    public void setupThemeUI(View theView) {

        // Without a process or content the view is left untouched and __selfView is not updated
        // either.
        if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null){
            return;
        }
        ContentLangModel content = Main.shared().currentProcess.content.contentLang();
        if (content == null) {
            return;
        }
        // Remembered only after the content checks pass, so later refreshes rebuild this same
        // view.
        __selfView = theView;


        File imgFile = Main.getCurrentContentImgFile();
        DebugLog.i("L3: coupon theme refresh");

        // The placeholder and the no-image label are shown both when there is no file and when
        // setting the file reports false.
        if (imgFile == null || !Base.setImageFileForID(theView, R.id.contentIV, imgFile)) {
            Base.setImageDrawableForID(theView, R.id.contentIV, R.drawable.theme_0_no_img);
            TextView noImgTV = (TextView) theView.findViewById(R.id.noImgInfo);
            noImgTV.setVisibility(View.VISIBLE);
        }

        LinearLayout contentContainer = (LinearLayout) theView.findViewById(R.id.content_container);
        // For example, a 1920 px display with a 126 px navigation bar gives a minimum height of
        // 1794 px, which lets the content fill at least one visible screen.
        int screen_height = Base.displayMetrics(getActivity()).heightPixels - Base.navigationBarHeight(getActivity());
        contentContainer.setMinimumHeight(screen_height);

        // coupon button
        Button redeemBtn = (Button) theView.findViewById(R.id.redeem_btn);
        final ProgressBar progress = (ProgressBar) theView.findViewById(R.id.progressBar);

        redeemBtn.setTextColor(Color.WHITE);

        // use the custom font on our label
        redeemBtn.setTypeface(Main.font_Regular);

        // button background drawable matching the theme color
        int backImg = theView.getResources().getIdentifier("buttons_" + Main.shared().currentProcess.content.themeColor, "drawable", ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName());
        redeemBtn.setBackgroundResource(backImg);

        if (Main.shared().currentProcess.loyalty != null) {

            final LoyaltyModel currentLoyalty = Main.shared().currentProcess.loyalty;
            final ContentModel currentContent = Main.shared().currentProcess.content;
            final SpotModel currentSpot = Main.shared().currentProcess.spot;
            // The shared spot object is overwritten with the content's parent spot ID and type, so
            // the point request below is made against the spot this content belongs to.
            if (currentSpot != null) {
                currentSpot.ID = currentContent.parentSpotID;
                currentSpot.type = currentContent.parentSpotType;
                currentSpot.content = currentContent;
            }
            final EditText pinConfirmTF = (EditText) theView.findViewById(R.id.pinConfirmTF);

            DebugLog.i("LOG: currentLoyalty.id = " + currentLoyalty.ID + " points: " + currentLoyalty.points);
            // Three states are handled: a pending loyalty shows only the spinner, a coupon with 0
            // points is redeemable, and a coupon with 1 or more points is shown as redeemed. Any
            // other type that is not pending keeps the button as the layout defines it.
            if (currentLoyalty.pending) {
                redeemBtn.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            } else if (currentLoyalty.type == LoyaltyModel.LOYALTY_TYPE_COUPON && currentLoyalty.points == 0) {

                if (!_isRedeeming) {
                    redeemBtn.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                } else {
                    redeemBtn.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                }

                final RelativeLayout pinConfirmView = (RelativeLayout) theView.findViewById(R.id.pinConfirmView);


                pinConfirmTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        boolean handled = false;

                        // Only the Done action is handled. Any other action returns false and gets
                        // the default editor behaviour.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(pinConfirmTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            pinConfirmTF.clearFocus();

                            // pin check
                            UserModel user = Main.shared().currentProcess.content.user;

                            // With no user the PIN stays empty, and an empty or null PIN is never
                            // valid, so confirmation then always fails.
                            String pinCode = "";
                            if (user != null) {
                                pinCode = user.pinCode;
                            }

                            Boolean valid = false;
                            if (pinCode != null && !pinCode.isEmpty()) {
                                // The comparison ignores case, so a PIN "ab12" also accepts
                                // "AB12".
                                if (pinConfirmTF.getText().toString().equalsIgnoreCase(pinCode)) {
                                    valid = true;
                                }
                            }

                            handled = true;

                            // On a mismatch the field shakes for 400 ms and the keyboard is
                            // reopened on it so the user can retype at once.
                            if (valid == false) {
                                // shake the pin field
                                YoYo.with(Techniques.Shake)
                                        .duration(400)
                                        .playOn(pinConfirmTF);

                                InputMethodManager pimgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                pimgr.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
                                pinConfirmTF.requestFocus();
                            } else {
                                // The confirm view is hidden before the request is sent, so the
                                // PIN cannot be submitted twice from the same view.
                                pinConfirmView.setVisibility(View.GONE);

                                // add points - 1 for a coupon
                                APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, 1, true, true);

                                redeemBtn.setVisibility(View.GONE);
                                progress.setVisibility(View.VISIBLE);

                                // block repeated clicks
                                _isRedeeming = true;
                            }

                        }

                        return handled;

                    }

                });


                // The touch listener works on raw events, not clicks. ACTION_DOWN triggers the
                // action at once and every other action restores full alpha. Returning false lets
                // the button still get its normal touch handling.
                redeemBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                v.setAlpha(0.5f);

                                // The pinConfirm flag is read from the shared process at touch
                                // time, not from the currentLoyalty captured when the view was
                                // built.
                                if (Main.shared().currentProcess.loyalty.pinConfirm) {

                                    pinConfirmView.setVisibility(View.VISIBLE);
                                    pinConfirmTF.setText("");
                                    pinConfirmTF.requestFocus();
                                    InputMethodManager pimgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    pimgr.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);

                                } else {

                                    // add points - 1 for a coupon
                                    APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, 1, true, true);

                                    // Hiding the button as the request is sent stops further
                                    // ACTION_DOWN events from sending a second point request.
                                    redeemBtn.setVisibility(View.GONE);
                                    progress.setVisibility(View.VISIBLE);

                                    // block repeated clicks
                                    _isRedeeming = true;
                                }

                                break;
                            }

                            default: {
                                v.setAlpha(1f);
                                break;
                            }
                        }
                        return false;
                    }
                });

                // The alpha is reset because an earlier rebuild in the redeemed state may have
                // left the same button at 0.25.
                redeemBtn.setAlpha(1.0f);
                redeemBtn.setText((content.title.isEmpty() ? "Redeem" : content.title));
            } else if (currentLoyalty.type == LoyaltyModel.LOYALTY_TYPE_COUPON && currentLoyalty.points >= 1) {
                // In the redeemed state the flag is cleared, the button is dimmed and its touch
                // listener is replaced with one that does nothing. Without that replacement the
                // redeem listener from an earlier rebuild would still fire on the reused view.
                _isRedeeming = false;
                LinearLayout btn_view = (LinearLayout) theView.findViewById(R.id.redeem_btn_view);
                // The alpha channel is 00, so the button's container gets a fully transparent
                // background.
                btn_view.setBackgroundColor(Color.parseColor("#00ffffff"));
                redeemBtn.setVisibility(View.VISIBLE);
                redeemBtn.setAlpha(0.25f);
                redeemBtn.setText(R.string.loyalties_redeemed_label);
                redeemBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                progress.setVisibility(View.GONE);
            }
        } else {
            DebugLog.i("LOG: currentprocess loyalty = null");
            redeemBtn.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }


        TextView verCodeTV = (TextView) theView.findViewById(R.id.verCodeTV);
        // Shows the localized verification label followed by the device ID, separated by one
        // space.
        verCodeTV.setText(Base.localizedString("loyalties_verification_code") + " " + Main.shared().deviceID);
        verCodeTV.setTypeface(Main.font_Light);
        verCodeTV.setTextSize(14);

        Button termsBtn = (Button) theView.findViewById(R.id.termsBtn);
        termsBtn.setTypeface(Main.font_Regular);
        termsBtn.setTextSize(14);
        termsBtn.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));

        // As with the redeem button, the link opens on ACTION_DOWN rather than on release.
        termsBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        termsLink();
                        break;
                    default:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });

        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no terms
        // link.
        if (content.termsLink != null && !content.termsLink.isEmpty()) {
            termsBtn.setVisibility(View.VISIBLE);
        } else {
            termsBtn.setVisibility(View.INVISIBLE);
        }


        TextView enterPinTV = (TextView) theView.findViewById(R.id.enterPinLabel);
        enterPinTV.setTypeface(Main.font_Regular);
        enterPinTV.setTextSize(26);

        // Looks up the same field as the loyalty branch, so its font and size are set even when
        // there is no loyalty.
        final EditText pinConfirmTF = (EditText) theView.findViewById(R.id.pinConfirmTF);
        pinConfirmTF.setTypeface(Main.font_Regular);
        pinConfirmTF.setTextSize(53);

    }

    /**
     * Reads the content again at touch time, so it uses the terms link current then and not the
     * one the view was built with.
     */
    private void termsLink() {
        ContentLangModel content = Main.shared().currentProcess.content.contentLang();
        if (content == null) {
            return;
        }

        // get the url
        String urlAddress = content.termsLink;

        if (urlAddress != null) {

            if (!urlAddress.startsWith("http://") && !urlAddress.startsWith("https://")) {
                urlAddress = "http://" + urlAddress;
            }

            // The flag is cleared on every call, just before the URL is handed to the flow logic
            // to display.
            Main.shared().isLaunchActionURL = false;
            FlowLogic.shared().displayUrl(urlAddress);
        }
    }

}
