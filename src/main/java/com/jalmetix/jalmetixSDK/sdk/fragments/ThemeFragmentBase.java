/*
 * Serves as the base screen for showing a content item. It inflates the layout named "theme_" plus
 * layoutThemeID(), hides the action bar, styles the header, lets subclasses build their UI through
 * setupThemeUI, and binds the content's actions. Header buttons are set up from the shared Main
 * and FlowLogic singletons. On the welcome screen only a next button is shown, and it calls skip;
 * on other screens back, pin and share are wired to goBack, pin toggling and share when settings
 * allow. The fragment also clears navigation state on resume and releases the shared media players
 * on stop.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.components.HighlightButton;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ThemeFragmentDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.ActionsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeFragmentBase extends ContentFragment implements ThemeFragmentDelegate {

    protected static final String TAG = "ThemeFramentBase";
    /**
     * Root of the theme layout. share() also uses it as the screenshot source, and onDestroyView
     * detaches it.
     */
    View __fragmentView;
    private Boolean _firstTimeView = true;


    public static ThemeFragmentBase newInstance() {
        return new ThemeFragmentBase();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An action postponed across an orientation change is played once when the fragment is
        // recreated. It is then cleared so that a later creation does not play it again.
        if (FlowLogic.shared().orientationChangingActionToPlay != null) {
            ActionsLogic.shared().playAction(getActivity(), FlowLogic.shared().orientationChangingActionToPlay);
            FlowLogic.shared().orientationChangingActionToPlay = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            // With the default layoutThemeID() this looks up the layout resource "theme_1_1" in
            // the activity's package. Subclasses select another layout by overriding that method.
            int res = getResources().getIdentifier("theme_" + layoutThemeID(), "layout", getActivity().getPackageName());

            __fragmentView = inflater.inflate(res, container, false);

            // Without a current process or content, the bare layout is returned. The action bar is
            // left as it is, and no header, theme UI or actions are set up, because everything
            // below reads currentProcess.content.
            if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) {
                return __fragmentView;
            }

            // Theme layouts carry their own header, so the activity's action bar is hidden before
            // that header is styled.
            setActionBarVisible(false);

            Styling.setupHeader(__fragmentView);
            setupThemeUI(__fragmentView);

            // Actions are bound from the content's language-specific variant to the views inside
            // the inflated layout.
            ActionsLogic.shared().setupActionsForContent(getActivity(), Main.shared().currentProcess.content.contentLang(),__fragmentView);

            // SETUP & CONFIG HEADER

            // store references
            ImageButton pinBtn = (ImageButton) __fragmentView.findViewById(R.id.pinBtn);
            // Any of these views may be absent from a given theme layout, so each one is
            // null-checked before use.
            ImageButton shareBtn = (ImageButton) __fragmentView.findViewById(R.id.shareBtn);
            ImageButton backBtn = (ImageButton) __fragmentView.findViewById(R.id.backBtn);

            Button skipBtn = (Button) __fragmentView.findViewById(R.id.skipBtn);
            HighlightButton nextBtn = (HighlightButton) __fragmentView.findViewById(R.id.nextBtn);
            LinearLayout next_btn_view = (LinearLayout) __fragmentView.findViewById(R.id.next_btn_view);

            // Without the share module, the share button is hidden on every screen. The later
            // share branch never makes it visible again; it can only add a touch listener.
            if ((!WLSConfig.BSKHAS_SHARE_MODULE) && (shareBtn != null)) {

                shareBtn.setVisibility(View.INVISIBLE);
            }

            // remove all buttons from header if this is the welcome screenm, else configure them
            if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_WELCOME) {

                // remove btns
                if (shareBtn != null) {

                    shareBtn.setVisibility(View.INVISIBLE);
                }

                if (pinBtn != null) {

                    pinBtn.setVisibility(View.INVISIBLE);
                }

                if (backBtn != null) {

                    backBtn.setVisibility(View.INVISIBLE);
                }

                // SETUP NEXT BTN IF PRESENT
                if ((next_btn_view != null) && (nextBtn != null)) {

                    // The next button's container is shown only when both it and the button exist.
                    // On other screens the container and the skip button are set to GONE.
                    next_btn_view.setVisibility(View.VISIBLE);

                    nextBtn.setOnTouchListener(new View.OnTouchListener() {


                        @Override
                        public boolean onTouch(View v, MotionEvent e) {

                            // The action runs on the press itself, not on release. ACTION_DOWN
                            // dims the button and calls skip, and any later event such as move, up
                            // or cancel restores full opacity. Returning false leaves the event
                            // unconsumed, so the view's own touch handling still runs.
                            switch (e.getAction()) {

                                case MotionEvent.ACTION_DOWN:

                                    v.setAlpha(0.5f);
                                    skip();
                                    break;

                                default:

                                    v.setAlpha(1);
                                    break;
                            }

                            return false;
                        }
                    });
                }

            }

            else {

                // SETUP BACK BTN
                if (backBtn != null) {

                    // USE REMOVE ICON IF CONTENT CAN BE REMOVED
                    if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW ||
                            Main.shared().currentProcess.isLabeledContent) {

                            // The remove icon replaces the back icon in preview or for labeled
                            // content. It is looked up by name in the package of the main activity
                            // delegate, which is cast to Activity here.
                            int img = __fragmentView.getResources().getIdentifier("icon_remove_white", "drawable", ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName());
                            backBtn.setImageResource(img);
                    }

                    backBtn.setOnTouchListener(new View.OnTouchListener() {


                        @Override
                        public boolean onTouch(View v, MotionEvent e) {

                            // Same press-time pattern as the next button: dim and call goBack on
                            // ACTION_DOWN, and restore opacity on any other action.
                            switch (e.getAction()) {

                                case MotionEvent.ACTION_DOWN:

                                    v.setAlpha(0.5f);
                                    goBack();
                                    break;

                                default:

                                    v.setAlpha(1);
                                    break;
                            }

                            return false;
                        }
                    });
                }

                // SETUP PIN BTN (CAN TOGGLE SETTING)
                if ((pinBtn != null) && (Main.shared().showHeaderPinButton)) {

                    // Pinning is offered only for plain content. A process that has a loyalty, or
                    // one showing labeled content, gets the button hidden instead.
                    if (Main.shared().currentProcess.loyalty == null && Main.shared().currentProcess.isLabeledContent == false) {

                        pinBtn.setOnTouchListener(new View.OnTouchListener() {


                            @Override
                            public boolean onTouch(View v, MotionEvent e) {

                                switch (e.getAction()) {

                                    case MotionEvent.ACTION_DOWN:

                                        v.setAlpha(0.5f);
                                        // toggleItemPinned returns the new state, which picks the
                                        // icon name: true gives "icon_pinned_white" and false
                                        // gives "icon_pin_white".
                                        Boolean pinned = ContentsListLogic.toggleItemPinned(Main.shared().currentProcess.content.ID);
                                        int img = v.getResources().getIdentifier("icon_" + (pinned ? "pinned_white" : "pin_white"), "drawable", ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName());

                                        pinBtn.setImageResource(img);
                                        break;

                                    default:

                                        v.setAlpha(1);
                                        break;
                                }

                                return false;
                            }
                        });

                        // Sets the initial icon from the stored list item. When no item matches
                        // the content ID, the layout's default icon is kept.
                        ContentsListItemModel item = ContentsListLogic.findItemWithContentID(Main.shared().currentProcess.content.ID);

                        if (item != null) {

                            int img = __fragmentView.getResources().getIdentifier("icon_" + (item.isPinned ? "pinned_white" : "pin_white"), "drawable", ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName());
                            pinBtn.setImageResource(img);
                        }
                    } else {

                        pinBtn.setVisibility(View.INVISIBLE);
                    }
                } else if (pinBtn != null) {

                    // Hidden when the header pin setting is off.
                    pinBtn.setVisibility(View.INVISIBLE);
                }

                // SETUP SHARE BTN (CAN TOGGLE SETTING)
                if ((shareBtn != null) && (Main.shared().showHeaderShareButton) && !Main.shared().currentProcess.isLabeledContent) {

                    // Share is wired only when the header share setting is on and the content is
                    // not labeled; otherwise the button is hidden.
                    shareBtn.setOnTouchListener(new View.OnTouchListener() {


                        @Override
                        public boolean onTouch(View v, MotionEvent e) {

                            switch (e.getAction()) {

                                case MotionEvent.ACTION_DOWN:

                                    v.setAlpha(0.5f);
                                    share();
                                    break;

                                default:

                                    v.setAlpha(1);
                                    break;
                            }

                            return false;
                        }
                    });
                } else if (shareBtn != null) {

                    shareBtn.setVisibility(View.INVISIBLE);
                }

                // BTNS NOT NEEDED
                if (skipBtn != null) {

                    // Set to GONE rather than INVISIBLE, so these welcome-only controls take no
                    // space in the header layout.
                    skipBtn.setVisibility(View.GONE);
                }

                if (next_btn_view != null) {

                    next_btn_view.setVisibility(View.GONE);
                }
            }

        } catch (InflateException e) {
            // Only InflateException is caught. __fragmentView then keeps its previous value, which may
            // be null or a view that is only partly set up, and that value is returned.
            DebugLog.d("Error inflating fragment");
        }

        return __fragmentView;
    }

    @Override
    public String layoutThemeID() {

        // Default theme ID, which onCreateView turns into the layout name "theme_1_1".
        return "1_1";
    }

    /**
     * Hook called from onCreateView after the header is styled and before actions are bound; it is
     * empty in the base class.
     */
    @Override
    public void setupThemeUI(View container) {

    }

    @Override
    public void refreshContent() {

    }

    public void goBack() {

        // Does nothing when no main activity delegate is registered. In SDK mode the host's
        // BSK_ShouldCloseContentPreview is called only if the host implements it; otherwise
        // nothing happens.
        if (FlowLogic.shared().mainActivityDelegate != null) {

            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldCloseContentPreview")) {

                JalmetixSDK.shared().delegate.BSK_ShouldCloseContentPreview();
            }

            else if (!WLSConfig.BSKIS_SDK) {

                // Outside preview, and in preview of labeled content, back toggles the sidebar. In
                // preview of other content, selectSameMenuItem reloads the current menu item
                // instead.
                if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PREVIEW) {

                    ((MainActivity) FlowLogic.shared().mainActivityDelegate).sidebarToggle();

                } else if (Main.shared().currentProcess != null && Main.shared().currentProcess.isLabeledContent) {

                    ((MainActivity) FlowLogic.shared().mainActivityDelegate).sidebarToggle();
                } else {

                    ((MainActivity) FlowLogic.shared().mainActivityDelegate).selectSameMenuItem();

                }
            }
        }
    }

    public void share() {

        if(WLSConfig.BSKHAS_SHARE_MODULE && Main.shared().currentProcess != null && Main.shared().currentProcess.content != null) {

            // A screenshot of the current fragment view is saved to a file and shared through a
            // file URI.
            String path = Base.saveScreenshot(__fragmentView);
            Uri uri = Uri.fromFile(new File(path));

            String shareText = "";

            // Example: with share domain D, content ID 42 and push text "Hi", the text is "Hi
            // (D/c/42)"; a null push text gives " (D/c/42)". Without a domain, the text is the
            // push text, or empty when the push text is null.
            if (!WLSConfig.BSKUNIVERSAL_LINK_SHARE_DOMAIN.isEmpty()) {

                String url = WLSConfig.BSKUNIVERSAL_LINK_SHARE_DOMAIN + "/c/" + Main.shared().currentProcess.content.ID;

                shareText = (Main.shared().currentProcess.content.contentLang().pushText == null ? "" : Main.shared().currentProcess.content.contentLang().pushText) + " (" + url + ")";

            }  else if (Main.shared().currentProcess.content.contentLang().pushText == null) {

                shareText = "";

            }  else {

                shareText = Main.shared().currentProcess.content.contentLang().pushText;
            }

            // In SDK mode, a host that implements BSK_ShouldSocialShareContent can stop the share
            // by returning false. The screenshot file has already been written by then.
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldSocialShareContent", BSKContent.class, String.class, String.class) && !JalmetixSDK.shared().delegate.BSK_ShouldSocialShareContent(Main.shared().currentProcess.content.objBSKContent(), path, shareText)) {

                return;
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("*/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PackageManager pm = getActivity().getPackageManager();
            // Each activity that can take the generic send intent gets its own tailored
            // LabeledIntent below, keeping that app's label and icon.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

            for (int i = 0; i < resInfo.size(); i++) {

                // Extract the label and repackage it in a LabeledIntent
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;

                // Email apps get the push text as the subject, the same body and attachment, and
                // the message/rfc822 type.
                if (packageName.contains("android.email")) {
                    Intent emailIntent = new Intent();
                    emailIntent.setAction(Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Main.shared().currentProcess.content.contentLang().pushText);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    emailIntent.setType("message/rfc822");

                    emailIntent.setPackage(packageName);
                    intentList.add(new LabeledIntent(emailIntent, packageName, ri.loadLabel(pm), ri.icon));
                }

                else if (packageName.contains("facebook")) {

                    // Packages whose name contains this substring get an image-only intent: type
                    // image/jpg, the URI as both data and stream, and no share text.
                    Intent intent = new Intent();
                    intent.setPackage(packageName);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/jpg");
                    intent.setData(uri);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));

                } else {

                    // Every other app is addressed by its exact component and receives both the
                    // stream and the text.
                    Intent intent = new Intent();                                    // Creation of intent of ACTION_SEND
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));      // target the resolved activity
                    intent.setPackage(packageName);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    intent.setData(uri);

                    intent.putExtra(Intent.EXTRA_STREAM, uri);                      // place image to share that image

                    intent.putExtra(Intent.EXTRA_TEXT, shareText);                      // place text to share
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                }
            }


            // The chooser is built on the generic send intent. The tailored intents are passed as
            // EXTRA_INITIAL_INTENTS, which the chooser lists at the front.
            LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
            Intent openInChooser = Intent.createChooser(sendIntent, getResources().getString(R.string.CONTENT_SHARE_WITH));
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            startActivity(openInChooser);
        }
    }

    public void skip() {

        // The displayed flag is set and saved offline before navigating back to the base screen,
        // so the welcome content is recorded as seen. This needs a non-null main activity
        // delegate.
        Main.shared().welcomeContentDisplayed = true;
        Main.saveOfflineWelcomeContentDisplayed();

        FlowLogic.shared().mainActivityDelegate.backToBase();
    }

    //
    // UTILS
    //


    // used for Theme fragments
    public void setActionBarVisible(Boolean show) {

        // Visibility changes only when it differs from the requested state. An activity without an
        // action bar is left untouched.
        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null) {

            if (show && !actionBar.isShowing()) {

                actionBar.show();
            }

            else if (show == false && actionBar.isShowing()) {

                actionBar.hide();
            }
        }
    }

    // *****************

    @Override
    public void onStop() {
        super.onStop();

        DebugLog.i("ThemeBaseFragment onStop");

        // The shared media player is released and replaced with a new instance, so later users
        // find a usable player rather than a released one. The other player is released and set to
        // null.
        FlowLogic.shared().mediaPlayer.release();
        FlowLogic.shared().mediaPlayer = new MediaPlayer();

        if (FlowLogic.shared().youTubePlayer != null) {

            FlowLogic.shared().youTubePlayer.release();
            FlowLogic.shared().youTubePlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_firstTimeView) {

        }

        _firstTimeView = false;

        // Each resume clears the content-switching flag and resets the URL content and the source
        // content ID on Main.
        FlowLogic.shared().isContentSwitching = false;

        Main.shared().currentURLContent = null;
        Main.shared().contentFromID = 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Empties the parent of the theme view, removing every child it holds, so the view is no
        // longer attached when onCreateView inflates the layout again.
        if (__fragmentView != null) {
            ViewGroup parentViewGroup = (ViewGroup) __fragmentView.getParent();

            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        DebugLog.i("ON ATTACH THEME FRAGMENT");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        DebugLog.i("ON DETACH THEME FRAGMENT");
    }

}
