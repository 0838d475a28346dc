/*
 * Robolectric tests of MainActivity's navigation: the welcome content named by the server, the
 * screen each side menu button opens, the back key on each kind of screen, and the timing of the
 * start-up screens across pause and resume. Helpers start the activity and wait for the Welcome
 * fragment, and button presses dispatch only a touch-down event. Screen state is checked both by
 * the fragment shown and by FlowLogic's current_screen value.
 */
package com.jalmetix.jalmetixSDK.sdk;

import static com.jalmetix.jalmetixSDK.sdk.StartUpTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.AllOffersFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.BarcodeScanFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.LoyaltiesFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.MyOffersFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.NearbyMapFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.NoContentFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.SettingsProfileFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.URLsFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.UrlDisplayFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_1;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Start-up screens, the side menu and the back key (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** The owner names a welcome content in the server's settings. */
	public static class WelcomeContentApp extends DeviceApp {
		/**
		 * Overrides DeviceApp's editData to add welcome_content_id 101 to the settings object, and
		 * the test expects content 101 as the current process's content.
		 */
		@Override
		protected void editData(JsonObject data) {
			data.getAsJsonObject("settings").addProperty("welcome_content_id", 101);
		}
	}

	private static MainActivity welcome(ActivityController<MainActivity> controller) {
		MainActivity activity = controller.setup().get();
		DeviceApp.waitFor(() -> shown(activity) instanceof WelcomeFragment);
		return activity;
	}

	private static void press(View button) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Config(application = WelcomeContentApp.class)
	@Test
	public void welcomeContentComesFirstThenWelcomeOnNext() {
		// With that setting, the first screen is theme 1_1 showing content 101, while FlowLogic
		// still reports the welcome screen state.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DeviceApp.waitFor(() -> shown(activity) instanceof ThemeFragment_1_1);
		assertEquals(FlowLogic.CURRENT_SCREEN_WELCOME, FlowLogic.shared().current_screen);
		assertEquals(101, Main.shared().currentProcess.content.ID);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.next_btn_view).getVisibility());

		// Next shows Welcome and sets welcomeContentDisplayed.
		press(activity.findViewById(R.id.nextBtn));
		DeviceApp.waitFor(() -> shown(activity) instanceof WelcomeFragment);
		assertTrue(Main.shared().welcomeContentDisplayed);
	}

	@Test
	public void sideMenuButtonsOpenTheirScreens() {
		MainActivity activity = welcome(Robolectric.buildActivity(MainActivity.class));
		assertEquals(FlowLogic.CURRENT_SCREEN_BASE, FlowLogic.shared().current_screen);
		// The first Welcome opens the menu; the header's menu button toggles it.
		assertTrue(activity.isSidebarShowing());
		// On Welcome the header's back button closes the open menu.
		press(shown(activity).getView().findViewById(R.id.backBtn));
		assertFalse(activity.isSidebarShowing());
		View menu = activity.getSidebar();
		// A closed menu's buttons do nothing.
		menu.findViewById(R.id.allOffersBtn).performClick();
		assertTrue(shown(activity) instanceof WelcomeFragment);

		// buttons and screens are parallel arrays of 8, so buttons[i] must open screens[i]. The
		// nearby button leads to Welcome.
		int[] buttons = {R.id.allOffersBtn, R.id.myOffersBtn, R.id.loyaltiesBtn, R.id.urlsBtn, R.id.settingsBtn,
				R.id.barcode_scanBtn, R.id.nearbyMapBtn, R.id.nearbyBtn};
		Class<?>[] screens = {AllOffersFragment.class, MyOffersFragment.class, LoyaltiesFragment.class, URLsFragment.class,
				SettingsProfileFragment.class, BarcodeScanFragment.class, NearbyMapFragment.class, WelcomeFragment.class};
		for (int i = 0; i < buttons.length; i++) {
			// Each button closes the menu, so it is reopened before every click.
			activity.sidebarToggle();
			assertTrue(activity.isSidebarShowing());
			menu.findViewById(buttons[i]).performClick();
			assertTrue(screens[i].getSimpleName() + ": " + shown(activity), screens[i].isInstance(shown(activity)));
			assertFalse(activity.isSidebarShowing());
		}

		// Without the g_map and indoor_maps modules the map button opens nothing.
		DeviceApp.server.data.addProperty("modules", "beacon;wifi");
		// Registering again fetches the narrowed module list, and the wait ensures g_map is gone
		// before the map button is tried.
		FlowLogic.shared().registerDevice();
		DeviceApp.waitFor(() -> !Main.hasModule("g_map"));
		activity.sidebarToggle();
		menu.findViewById(R.id.nearbyMapBtn).performClick();
		assertTrue(shown(activity) instanceof WelcomeFragment);
		// With no map module the menu stays open.
		assertTrue(activity.isSidebarShowing());
	}

	@Test
	public void backKeyActsPerScreen() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity activity = welcome(controller);

		// A list screen: back opens the menu, then closes it.
		activity.selectMenuItem(1);
		assertTrue(shown(activity) instanceof AllOffersFragment);
		assertEquals(FlowLogic.CURRENT_SCREEN_LIST, FlowLogic.shared().current_screen);
		assertFalse(activity.isSidebarShowing());
		// On a list screen the first back opens the menu and the second closes it, leaving the
		// screen unchanged.
		activity.onBackPressed();
		assertTrue(activity.isSidebarShowing());
		activity.onBackPressed();
		assertFalse(activity.isSidebarShowing());
		assertTrue(shown(activity) instanceof AllOffersFragment);

		// No offers: to the background and back (Foreground runs FlowLogic's handlers), then back
		// returns to Welcome.
		activity.segueToNoContent();
		assertTrue(shown(activity) instanceof NoContentFragment);
		assertEquals(FlowLogic.CURRENT_SCREEN_NO_CONTENT, FlowLogic.shared().current_screen);
		// Stopping sets background mode, and restarting clears it.
		controller.pause().stop();
		assertTrue(Main.shared().isBackgroundMode);
		controller.restart().start().resume();
		assertFalse(Main.shared().isBackgroundMode);
		// Back on No content returns to Welcome without finishing the activity.
		activity.onBackPressed();
		assertTrue(shown(activity) instanceof WelcomeFragment);
		assertFalse(activity.isFinishing());

		// The in-app browser (a content's link): back returns to the menu's screen, made once.
		FlowLogic.shared().displayUrl("http://localhost/terms");
		assertTrue(shown(activity) instanceof UrlDisplayFragment);
		// A one-element array serves as a counter the anonymous callback can change. It is
		// registered after the browser opens, so only fragments made by the back press are
		// counted, and false leaves child fragments out.
		int[] made = {0};
		activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
				made[0]++;
			}
		}, false);
		activity.onBackPressed();
		assertTrue(shown(activity) instanceof AllOffersFragment);
		assertEquals(1, made[0]);

		// Opened by another app that names itself: back returns to it.
		Intent link = new Intent().putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.browser"));
		MainActivity linked = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		linked.onBackPressed();
		assertTrue(linked.isFinishing());
	}

	@Test
	public void pausesAndResumesWithinARadarStepKeepItsPace() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity activity = welcome(controller);
		activity.getSidebar().showContent();
		// Ten quick pause and resume pairs must not bring the No content screen forward.
		for (int i = 0; i < 10; i++) {
			controller.pause().resume();
		}
		// three turns of about 3 s each lead to No content
		long end = System.currentTimeMillis() + 3000;
		// Checks against the real clock with Thread.sleep rather than idling the looper. Welcome
		// must hold for the whole 3 s.
		while (System.currentTimeMillis() < end) {
			assertTrue(shown(activity) instanceof WelcomeFragment);
			Thread.sleep(20);
		}
	}
}
