/*
 * Drives the loading screen. On resume it either shows the stored welcome content once or finishes
 * loading. Finishing records that welcome content was shown and asks the main activity to return
 * to base. On creation it registers itself as FlowLogic's loading and list delegate, so the flow
 * logic can call back into it.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadingDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.mustafaferhan.debuglog.DebugLog;

public class LoadingFragment extends BaseFragment implements LoadingDelegate, ListDelegate{
	protected static final String TAG = "LoadingsFragment";

	public static LoadingFragment newInstance() {
		return new LoadingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.loading,
				container, false);
	}//function onCreateView

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set in onCreate, so the most recently created loading fragment receives these callbacks.
		FlowLogic.shared().loadingDelegate = this;
		FlowLogic.shared().listDelegate = this;
	}

	@Override
	public void onResume() {
		super.onResume();

		DebugLog.i("Log: Loadingfragment onresume");
		FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LOADING);

		// Once welcome content has been shown, resume goes straight to go. If it has not been
		// shown and none is stored, nothing further happens here.
		if(Main.shared().welcomeContentDisplayed)
			go();
		else if(Main.shared().welcomeContent!=null) {
			DebugLog.i("WelcomeContent from storage");
			showWelcomeContent();
		}//if welcomeContent
	}


	public void segueToContent() {
		FlowLogic.shared().mainActivityDelegate.segueToContent();
	}

	public void showWelcomeContent() {
		DebugLog.i("LOG: Loading showWwelcomeContent");
		// Welcome content is shown at most once. It is wrapped in a new process, the screen
		// becomes welcome, and ContentLogic shows it with high priority. If it was already shown
		// or is missing, go runs instead.
		if (!Main.shared().welcomeContentDisplayed
				&& Main.shared().welcomeContent!=null) {
			DebugLog.i("LOG: Loading showWwelcomeContent => content");
			FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_WELCOME);

			CurrentProcessModel process = new CurrentProcessModel();
			process.content = Main.shared().welcomeContent;
			ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
		} //if welcomeContentDisplayed
		else go();

	}

	public void go() {
		DebugLog.i("LOG: Loading go");
		// Sets the flag in memory and passes it to Main.saveOfflineWelcomeContentDisplayed before
		// asking the activity to return to base.
		Main.shared().welcomeContentDisplayed = true;
		Main.saveOfflineWelcomeContentDisplayed();

		FlowLogic.shared().mainActivityDelegate.backToBase();
	}

}
