package com.jalmetix.jalmetixSDK.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.WifiLogic;
import com.mustafaferhan.debuglog.DebugLog;

/**
 * The monitoring cycle. Every MONITORING_INTERVAL ms, on the main thread, it closes the ranging
 * cycle of the beacon, wifi and geofence logics (zone enter/leave, out mode, stats sessions), ages
 * the physical web list, keeps Main.isOfflineMode up to date and, with autoCommunicationStates,
 * asks for the radios the modules need.
 */
public class Monitoring {

	public static long MONITORING_INTERVAL = 2000;

	private static Monitoring instance = null;

	private Handler _handler = null;
	private Boolean _isMonitoring = false;
	/* what was already asked for in this foreground session */
	private Boolean _offlineAsked = false;
	private Boolean _btAsked = false;
	private Boolean _wifiAsked = false;

	private Monitoring() {}

	public static synchronized Monitoring shared() {
		if (instance == null)
			instance = new Monitoring();
		return instance;
	}

	public static boolean isBluetoothActive() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static boolean isBLESupported() {
		return App.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * true starts the cycle (the first step runs at once), false stops it.
	 */
	public void startMonitoring(boolean start) {
		if (_handler == null)
			_handler = new Handler(Looper.getMainLooper());
		_handler.removeCallbacks(_step);
		_isMonitoring = start;
		DebugLog.i("Monitoring " + (start ? "started" : "stopped"));
		if (start)
			_handler.post(_step);
	}

	private final Runnable _step = new Runnable() {
		@Override
		public void run() {
			if (!_isMonitoring)
				return;
			_handler.postDelayed(this, MONITORING_INTERVAL);

			checkOfflineMode();
			checkCommunicationStates();

			BeaconsLogic.shared().didDetermineState();
			WifiLogic.shared().didDetermineState();
			GeofencesLogic.shared().didDetermineState();
			URLContentsListLogic.refreshOutList();
		}
	};

	private void checkOfflineMode() {
		Boolean offline = !isOnline();
		if (offline.equals(Main.shared().isOfflineMode))
			return;

		DebugLog.i("Offline mode: " + offline);
		Main.shared().isOfflineMode = offline;
		if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_OfflineStatusChanged", new Class[]{Boolean.class})) {
			JalmetixSDK.shared().delegate.BSK_OfflineStatusChanged(!offline);
		}
	}

	/**
	 * Asks once per foreground session for each radio that is off but needed: the host through the
	 * BSKDelegate in SDK mode, the user through an alert in the app.
	 */
	private void checkCommunicationStates() {
		if (!Main.shared().autoCommunicationStates || Main.isBackgroundModeAll()) {
			_offlineAsked = _btAsked = _wifiAsked = false;
			return;
		}

		Boolean askOffline = Main.shared().isOfflineMode && !_offlineAsked;
		Boolean askBT = Main.hasModule("beacon") && Main.shared().isBLESupported() && !isBluetoothActive() && !_btAsked;
		Boolean askWifi = Main.hasModule("wifi") && Main.shared().rangeWifis && WifiLogic.shared().wifiManager != null
				&& !WifiLogic.shared().wifiManager.isWifiEnabled() && !_wifiAsked;
		_offlineAsked = _offlineAsked || askOffline;
		_btAsked = _btAsked || askBT;
		_wifiAsked = _wifiAsked || askWifi;

		if (WLSConfig.BSKIS_SDK) {
			if (askOffline && Main.hasBSKDelegateMethod("BSK_ShouldActivateMobileData") && JalmetixSDK.shared().delegate.BSK_ShouldActivateMobileData()) {
				Base.setMobileDataEnabled(true);
			}
			if (askBT && Main.hasBSKDelegateMethod("BSK_ShouldActivateBT") && JalmetixSDK.shared().delegate.BSK_ShouldActivateBT()) {
				BluetoothAdapter.getDefaultAdapter().enable();
			}
			if (askWifi) {
				WifiLogic.shared().enableWifi();
			}
		} else {
			if (askOffline) {
				Base.offlineAlert();
			}
			if (askBT && askWifi) {
				Base.wifiAndBTAlert();
			} else if (askBT) {
				Base.bluetoothAlert();
			} else if (askWifi) {
				Base.wifiAlert();
			}
		}
	}

}
