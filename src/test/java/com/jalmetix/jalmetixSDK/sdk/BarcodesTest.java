/*
 * Robolectric tests that scan codes through the real scanner fragment and through the public SDK
 * call. A known code must show its campaign's theme, add the content to the list and send stats to
 * the stub server. An unknown code must leave the screen, the current process, the list and the
 * barcode stats untouched. A host built on BSKBaseActivity must receive the ranged barcode, the
 * request to close its scanner and the request to display content.
 */
package com.jalmetix.jalmetixSDK.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.BSKBarcode;
import com.jalmetix.jalmetixSDK.BSKBaseActivity;
import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.BarcodeScanFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_4_1;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 9: the sample's barcode CAFE-0001 (campaign 3: the coffee card, content 301). */
@RunWith(RobolectricTestRunner.class)
public class BarcodesTest {

	/** An SDK host (the BSKBaseActivity contract) that keeps what it was told. */
	public static class Host extends BSKBaseActivity {
		/**
		 * Each field records one callback, so the test can assert on it after the call returns.
		 */
		String barcode;
		long contentID;
		boolean closeScanner;
		boolean displayContent;

		@Override
		public void BSK_RangedBarcodeWithContent(BSKBarcode barcode, BSKContent content) {
			this.barcode = barcode.code;
			this.contentID = content.ID;
		}

		@Override
		public void BSK_ShouldCloseBarcodeScannerView() {
			closeScanner = true;
		}

		@Override
		public void BSK_ShouldDisplayContent() {
			displayContent = true;
		}
	}

	/** The side menu's Barcode scanner, opened from the menu that the first Welcome view shows. */
	static BarcodeScanFragment openScanner(MainActivity activity) {
		// The scan button is only clicked once the welcome screen is up and the barcodes have
		// loaded, because a lookup before that finds no barcode.
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof WelcomeFragment && Main.shared().dbBarcodes != null);
		activity.findViewById(R.id.barcode_scanBtn).performClick();
		return (BarcodeScanFragment) StartUpTest.shown(activity);
	}

	/** The camera's part: the decoded code handed to the scanner's ResultHandler. */
	static Result scanned(String code) {
		// Only the text matters to the lookup; the QR format is arbitrary.
		return new Result(code, null, null, BarcodeFormat.QR_CODE);
	}

	@Test
	public void theScannerShowsTheCampaignOfAKnownCodeAndListsIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		openScanner(activity).handleResult(scanned("CAFE-0001"));
		// The theme appears asynchronously after handleResult, so the test waits for it before
		// reading the current process.
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof ThemeFragment_4_1);
		assertEquals(301, Main.shared().currentProcess.content.ID);
		assertNotNull(ContentsListLogic.findItemWithContentID(301));
		// Stats are sent later, so the stub server's record is polled instead of being checked at
		// once.
		DeviceApp.waitFor(() -> DeviceApp.server.stats("save_stats").toString().contains("\"spot_type\":7"));
	}

	@Test
	public void anUnknownCodeShowsNothingAndAnswersFalse() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BarcodeScanFragment scanner = openScanner(activity);
		scanner.handleResult(scanned("CAFE-0002"));
		// A second unknown code, sent through the public call, checks that it answers false as
		// well as the scanner path.
		assertFalse(JalmetixSDK.handleScannedBarcodeWithCode("CAFE-9999"));
		// The scanner stays on screen because no content replaces it.
		assertSame(scanner, StartUpTest.shown(activity));
		assertNull(Main.shared().currentProcess);
		assertNull(ContentsListLogic.findItemWithContentID(301));
		assertNull(Main.shared().barcodeStatsSessions);
	}

	@Test
	public void anSdkHostIsToldOfTheContentAndToCloseItsScanner() {
		// The flag is static, so it is restored in finally to keep the following tests on the
		// non-SDK path.
		WLSConfig.BSKIS_SDK = true;
		try {
			Host host = Robolectric.buildActivity(Host.class).setup().get();
			DeviceApp.waitFor(() -> Main.shared().dbBarcodes != null);
			assertTrue(JalmetixSDK.handleScannedBarcodeWithCode("CAFE-0001"));
			assertEquals("CAFE-0001", host.barcode);
			assertEquals(301, host.contentID);
			assertTrue(host.closeScanner);
			assertNotNull(ContentsListLogic.findItemWithContentID(301));
			// The display request can arrive after the call returns, so it is polled.
			DeviceApp.waitFor(() -> host.displayContent);
		} finally {
			WLSConfig.BSKIS_SDK = false;
		}
	}
}
