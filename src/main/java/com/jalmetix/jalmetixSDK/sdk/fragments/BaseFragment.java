/*
 * Shared resume behaviour for the SDK's screen fragments. Each resume reads the current screen
 * from the FlowLogic singleton and locks or unlocks the sidebar swipe to match. On screens past
 * welcome and loading, it also re-runs the profile check when registration passes and no content
 * source id is set.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mustafaferhan.debuglog.DebugLog;

public class BaseFragment extends Fragment {
	public static BaseFragment newInstance() {
		return new BaseFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		DebugLog.i("Log: onResume base fragment "+ FlowLogic.shared().current_screen);
		// Welcome and loading screens turn off the swipe that opens the sidebar, and every other
		// screen allows it from anywhere. When BSKIS_SDK is set, the activity's sidebar is left
		// alone in both branches.
		if(FlowLogic.shared().current_screen==FlowLogic.CURRENT_SCREEN_WELCOME ||
				FlowLogic.shared().current_screen==FlowLogic.CURRENT_SCREEN_LOADING) {
			if (!WLSConfig.BSKIS_SDK)
				((MainActivity) this.getActivity()).getSidebar().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		} //if FlowLogic.shared().current_screen

		else {
			if (!WLSConfig.BSKIS_SDK)
				((MainActivity) this.getActivity()).getSidebar().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} //else FlowLogic.shared().current_screen

		DebugLog.i("BaseFragment onResume: "+ FlowLogic.shared().current_screen);
		if(FlowLogic.shared().current_screen!=FlowLogic.CURRENT_SCREEN_WELCOME &&
				FlowLogic.shared().current_screen!=FlowLogic.CURRENT_SCREEN_LOADING) {
			if (FlowLogic.shared().checkRegister()) {
				// The profile check runs only while contentFromID is 0, and only after
				// checkRegister returns true.
				if (Main.shared().contentFromID == 0) {
					DebugLog.i("L2: checkProfile contentFromID: " + Main.shared().contentFromID);
					FlowLogic.shared().checkProfile();
				}//if contentFromID
			}//if checkRegister
		}//if current fragment

	}


}
