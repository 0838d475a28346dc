/*
 * Marks a resumed content screen in the shared flow state and hands content-switch requests to the
 * main activity. As a content delegate, it raises FlowLogic's isContentSwitching flag when
 * switching. On returning to base it clears that flag and Main's current process.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

public class ContentFragment extends BaseFragment implements ContentDelegate {
	protected static final String TAG = "ContentFragment";

	public static ContentFragment newInstance() {
	return new ContentFragment();
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}//function onCreateView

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

		// Registration happens on every resume, so FlowLogic calls back the most recently resumed
		// content fragment.
		FlowLogic.shared().contentDelegate = this;
		DebugLog.i("onResume content frame: "+FlowLogic.shared().current_screen);
		// Preview and welcome keep their own screen id, and any other screen becomes the content
		// screen.
		if(FlowLogic.shared().current_screen!=FlowLogic.CURRENT_SCREEN_PREVIEW &&
				FlowLogic.shared().current_screen!=FlowLogic.CURRENT_SCREEN_WELCOME) {
			FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_CONTENT);
		}
		// Reaching resume means the pending content is showing and any switch has finished, so
		// both flags are cleared.
		Main.shared().isContentPending = false;
		FlowLogic.shared().isContentSwitching = false;
	}

	public void refreshContent() {

	}

	public void switchContent() {
		// In background mode the request is dropped and the switching flag is left unchanged.
		if(!Main.shared().isBackgroundMode)
		{
			FlowLogic.shared().isContentSwitching = true;
			FlowLogic.shared().mainActivityDelegate.switchContent();
		}
	}

	public void backToBase() {
		FlowLogic.shared().isContentSwitching = false;
		Main.shared().currentProcess = null;
	}

}
