/*
 * Shows the screen used when there is no content, choosing between a spots-detected layout and a
 * no-offers layout. Its single button either opens the configured spots link or asks the main
 * activity to return to base to try again. As FlowLogic's no-content delegate, it sets the
 * content-switch flag when asked to switch. On returning to base it clears that flag and Main's
 * current process.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

public class NoContentFragment extends BaseFragment implements ContentDelegate {
    protected static final String TAG = "NoContentFragment";
    public View _fragmentView;

    public static NoContentFragment newInstance() {
    return new NoContentFragment();
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The spots layout is used only when the feature is configured and Main.spotsDetected is
        // true. Both layouts must contain titleTV and tryAgainBtn, since these are looked up
        // either way.
        if(WLSConfig.BSKHAS_SPOTS_DETECTED_SCREEN && Main.spotsDetected())
            _fragmentView = inflater.inflate(R.layout.spots_detected, container, false);
        else
            _fragmentView = inflater.inflate(R.layout.no_offers, container, false);

        TextView titleTV = (TextView) _fragmentView.findViewById(R.id.titleTV);
        titleTV.setTypeface(Main.font_Regular);

        ((Button)_fragmentView.findViewById(R.id.tryAgainBtn)).setTypeface(Main.font_Regular);
        ((Button)_fragmentView.findViewById(R.id.tryAgainBtn)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same condition is checked again at click time rather than remembered from
                // inflation.
                if(WLSConfig.BSKHAS_SPOTS_DETECTED_SCREEN && Main.spotsDetected()) {
                    Uri uri = Uri.parse(WLSConfig.BSKSPOTS_DETECTED_LINK);
                    // Opens BSKSPOTS_DETECTED_LINK with ACTION_VIEW, so Android picks the app that
                    // handles the link.
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else {
                    // Outside the spots case, trying again means asking the main activity to go
                    // back to the base screen.
                    FlowLogic.shared().mainActivityDelegate.backToBase();
                }
            }});

        ((MainActivity) getActivity()).registerSidebarBtn(_fragmentView);

        return _fragmentView;
    }//function onCreateView

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The delegate is registered once per instance, in onCreate, and dropped in onDestroy.
        FlowLogic.shared().noContentDelegate = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delegate is cleared only while it still points to this instance, so a newer
        // fragment's registration survives this one's destruction.
        if (FlowLogic.shared().noContentDelegate == this) {
            FlowLogic.shared().noContentDelegate = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the no-content screen as current each time it comes to the front.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_NO_CONTENT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes all children of the view's old parent once the view is destroyed.
        if (_fragmentView != null) {
            ViewGroup parentViewGroup = (ViewGroup) _fragmentView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    public void refreshContent() {

    }

    public void switchContent() {
        // Unlike ContentFragment, no switch is forwarded to the main activity here. Only the flag
        // is set, and only outside background mode.
        if(!Main.shared().isBackgroundMode)
            FlowLogic.shared().isContentSwitching = true;
    }

    public void backToBase() {
        // Returning to base ends any switch in progress and drops the current process from Main.
        FlowLogic.shared().isContentSwitching = false;
        Main.shared().currentProcess = null;
    }

}
