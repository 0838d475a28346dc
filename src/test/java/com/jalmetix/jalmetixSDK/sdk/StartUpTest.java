/*
 * Checks that the launcher activity shows LoadingFragment in content_frame right after create and
 * WelcomeFragment once it is started, resumed and visible; shown is also used by WifiTest.
 */
package com.jalmetix.jalmetixSDK.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.fragments.LoadingFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	/**
	 * Pending transactions are run first; without that, a fragment that was committed but not yet
	 * applied would not be found.
	 */
	static Fragment shown(Activity activity) {
		activity.getFragmentManager().executePendingTransactions();
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void startsOnLoadingThenWelcome() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		// Only create() runs here, so the loading screen can be seen before start and resume move
		// the app on.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(String.valueOf(shown(controller.get())), shown(controller.get()) instanceof LoadingFragment);
		MainActivity activity = controller.start().resume().visible().get();
		DeviceApp.waitFor(() -> shown(activity) instanceof WelcomeFragment);
	}
}
