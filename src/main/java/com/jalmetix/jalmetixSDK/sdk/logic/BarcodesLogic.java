package com.jalmetix.jalmetixSDK.sdk.logic;

import com.jalmetix.jalmetixSDK.BSKBarcode;
import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.BarcodeModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;

/**
 * Handles a scanned code: a known barcode is treated like a ranged spot (stats, contents list)
 * and its content is shown at once.
 */
public class BarcodesLogic {

	protected static final String TAG = "BarcodesLogic";

	// singleton instance
	private static BarcodesLogic instance = null;

	private BarcodesLogic() {
	}

	public static synchronized BarcodesLogic shared() {
		if (instance == null) {
			instance = new BarcodesLogic();
		}
		return instance;
	}

	private BarcodeModel _getBarcode(String code) {
		if (code == null || Main.shared().dbBarcodes == null) return null;
		for (BarcodeModel b : Main.shared().dbBarcodes) {
			if (b != null && code.equals(b.code)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Returns true only when the code is a known barcode whose campaign yields content.
	 */
	public Boolean didDetermineBarcode(String code) {
		DebugLog.i("Did determine barcode: " + code);

		BarcodeModel barcode = _getBarcode(code);
		if (barcode == null) {
			DebugLog.i("Unknown barcode");
			return false;
		}

		SpotModel spot = new SpotModel(barcode);
		CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(spot);

		// As with the other spots, the stats path point is recorded whether or not there is content.
		if (Main.shared().collectAnalytics) {
			ArrayList<SpotModel> rangedSpotsForStats = new ArrayList<>();
			rangedSpotsForStats.add(spot);
			StatsLogic.addPathPointWithSpots(rangedSpotsForStats);

			if ((Main.hasModule("ds") || Main.hasModule("retargeting")) && process != null && process.content != null) {
				APILogic.shared().saveRefreshStats(spot, process.content.ID, process.loyalty != null ? process.loyalty.ID : -1L);
			}
		}

		if (process == null || process.content == null) {
			DebugLog.i("NULL CONTENT");
			return false;
		}

		DebugLog.i("Determined content: " + process.content.contentLang().pushText);
		if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedBarcodeWithContent", BSKBarcode.class, BSKContent.class)) {
			JalmetixSDK.shared().delegate.BSK_RangedBarcodeWithContent(barcode.objBSKBarcode(), process.content.objBSKContent());
		}

		process.content.triggerTCPPV = 0;
		process.content.triggerProximity = 0;
		process.content.isBeaconTriggered = false;
		process.content.isGeofenceTriggered = false;
		ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_NORMAL);

		if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldCloseBarcodeScannerView")) {
			JalmetixSDK.shared().delegate.BSK_ShouldCloseBarcodeScannerView();
		}

		// The scan is an explicit user request, so the content is forced and shown at high priority.
		FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
		ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);

		return true;
	}
}
