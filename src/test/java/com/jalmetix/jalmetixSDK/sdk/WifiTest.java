/*
 * Robolectric tests that feed fake Wi-Fi scan results through ShadowWifiManager. They check that
 * only a network matching both the data's SSID and BSSID leads to content 201 in ThemeFragment_2,
 * a list entry and stats on the stub server. start sets the scan results before the activity is
 * built, waits for the Welcome screen and closes the side menu, so each test begins from the same
 * screen. Other tests cover results that arrive while do-not-disturb is on, and a scan that is
 * first refused.
 */
package com.jalmetix.jalmetixSDK.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_2;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.WifiLogic;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

/** Issue 7: a network of the owner's wifis (the sample's CafeWiFi, campaign 2: content 201) in the scan results. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	/**
	 * Only SSID and BSSID vary between networks; every result gets the same signal level of -45.
	 */
	static ScanResult network(String ssid, String bssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.level = -45;
		return r;
	}

	/** The radio's part: WifiManager's scan results, announced by its broadcast after each startScan. */
	static MainActivity start(ScanResult... results) {
		// Set before the activity is built, so the first scan the app makes already returns these
		// networks.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setScanResults(Arrays.asList(results));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof WelcomeFragment);
		// the user closes the side menu that the first Welcome view opens
		activity.getSidebar().showContent();
		return activity;
	}

	static boolean sent(String kind, String part) {
		// A plain substring test on the serialized stats, so the part must match the JSON exactly
		// as sent, for example "\"content_id\":\"201\"" with the id quoted.
		return DeviceApp.server.stats(kind).toString().contains(part);
	}

	@Test
	public void aNetworkOfTheDataShowsItsContentAndListsIt() {
		// Guest comes first and does not match, so the match cannot depend on the matching network
		// being first in the list.
		MainActivity activity = start(network("Guest", "66:77:88:99:aa:bb"), network("CafeWiFi", "00:11:22:33:44:55"));
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof ThemeFragment_2);
		assertEquals(201, Main.shared().currentProcess.content.ID);
		assertNotNull(ContentsListLogic.findItemWithContentID(201));
		// content_id is matched as a quoted string and spot_type as a bare number, as the server
		// receives them.
		DeviceApp.waitFor(() -> sent("save_stats_views", "\"content_id\":\"201\"") && sent("save_stats", "\"spot_type\":2"));
	}

	@Test
	public void aNetworkNotInTheDataShowsNothing() {
		// the data's SSID at another BSSID, and another SSID at the data's BSSID
		MainActivity activity = start(network("CafeWiFi", "66:77:88:99:aa:bb"), network("Guest", "00:11:22:33:44:55"));
		// Waits until a scan has been processed, so the checks below do not pass merely because
		// nothing has run yet.
		DeviceApp.waitFor(() -> Main.shared().wifiSpotsDetected);
		assertTrue(StartUpTest.shown(activity) instanceof WelcomeFragment);
		assertNull(Main.shared().currentProcess);
		assertNull(ContentsListLogic.findItemWithContentID(201));
		assertFalse(sent("save_stats", "\"spot_type\":2"));
	}

	static ShadowWifiManager radio() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
	}

	@Test
	public void aScanWhileRangingIsStoppedRangesNothingAndRangingAgainFindsTheNetwork() {
		// No networks are in range when ranging starts, so nothing can be shown before
		// do-not-disturb is set.
		MainActivity activity = start();
		DeviceApp.waitFor(() -> WifiLogic.shared().isRangingWifis);
		// the user's do not disturb; another app's scan then finds the cafe's network
		Main.setDoNotDisturbMode(true);
		radio().setScanResults(Arrays.asList(network("CafeWiFi", "00:11:22:33:44:55")));
		// The broadcast is sent by hand, and idle runs its receiver on the main looper before the
		// check.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Main.shared().wifiSpotsDetected);

		// The CafeWiFi result stays set, so a scan after do-not-disturb ends finds it.
		Main.setDoNotDisturbMode(false);
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof ThemeFragment_2);
		assertEquals(201, Main.shared().currentProcess.content.ID);
	}

	@Test
	public void aRefusedScanIsAskedForAgain() throws InterruptedException {
		// startScan reports failure from the start.
		radio().setStartScanSucceeds(false);
		MainActivity activity = start();
		DeviceApp.waitFor(() -> WifiLogic.shared().isRangingWifis);
		// the first scan, 2 s after ranging started, is refused
		Thread.sleep(3000);
		radio().setStartScanSucceeds(true);
		radio().setScanResults(Arrays.asList(network("CafeWiFi", "00:11:22:33:44:55")));
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof ThemeFragment_2);
		assertEquals(201, Main.shared().currentProcess.content.ID);
	}
}
