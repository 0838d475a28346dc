package com.jalmetix.jalmetixSDK.sdk;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.jalmetix.jalmetixSDK.sdk.activities.Foreground;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Monitoring;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.WifiLogic;
import com.google.android.gms.iid.InstanceID;
import com.mustafaferhan.debuglog.DebugLog;
import com.nullwire.trace.ExceptionHandler;

import java.io.File;
import java.io.IOException;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Application subclass that runs the SDK startup and receives AltBeacon service and region
 * callbacks, all forwarded to BeaconsLogic.
 */
public class App extends Application implements BeaconConsumer, BootstrapNotifier {

	private static App instance;
	/**
	 * The instance is recorded in the constructor, so getContext works as soon as Android creates
	 * the application, before onCreate runs.
	 */
	public App() {
		instance = this;
	}

	//get app context
	public static Context getContext() {
		return instance;
	}
	/**
	 * Resolves a name in the app's private files directory; the file need not exist.
	 */
	public static File getLocalStorageFile(String file_name) {
		return getContext().getFileStreamPath(file_name);
	}

	public static Boolean fileExists(String file_name) {
		File file = getLocalStorageFile(file_name);
		return file.exists();
	}

	@Override
	public void onBeaconServiceConnect() {
		DebugLog.d("ON BEACON SEVICE CONNECT");
		BeaconsLogic.shared().onBeaconServiceConnect();
	}

	/**
	 * The order matters. The crash handler and foreground listener are set first, and bootstrap
	 * mode is set before the token request starts. All offline lists and the local profile are
	 * read before welcomeFlow, so the flow sees saved state. The beacon module check comes after
	 * readOfflineModules, and monitoring starts last.
	 */
	public void onCreateLogic() {
		ExceptionHandler.register(this, "http://sdk-vendor.example/api/app/stack_trace_log");

		Foreground.init(this);
		Foreground.get().addListener(new Foreground.Listener() {
			@Override
			public void onBecameForeground() {
				//activity came to foreground
				FlowLogic.shared().enterForegroundHandler();
			}

			@Override
			public void onBecameBackground() {
				//activity went to background
				FlowLogic.shared().enterBackgroundHandler();
			}
		});

		//bootstrap mode on                           	
		Main.shared().isBootstrapMode = true;
		// Runs on a background thread. The token, its save and device registration may complete
		// after the rest of this method.
		getDeviceToken();

		//init loigc for wifi services monitoring
		WifiLogic.shared().init();

		//init logic for beacons ranging
		BeaconsLogic.shared().init();

		//read last saved user categories
		Main.readOfflineSelectedCategories();

		//read last saved content list
		Main.readOfflineContentsList();

		//read last saved personal content list
		Main.readOfflineMyContentsList();

		//read last saved loyalty points list
		Main.readOfflineLoyaltyPointsList();

		//read last saved URL content list
		Main.readOfflineURLContentsList();

		//read last saved push token (for GCM)
		Main.readOfflinePushToken();

		//read flag if welcome content was displayed
		Main.readOfflineWelcomeContentDisplayed();

		//read last saved device
		Main.readOfflineDevice();

		//read last saved labels list
		Main.readOfflineLabeledContents();

		//read last saved modules list
		Main.readOfflineModules();

		//read last saved beacons list
		Main.readOfflineBeacons();

		//read last saved wifis list
		Main.readOfflineWifis();

		//read last saved geofences list
		Main.readOfflineGeofences();

		// read last saved barcodes list
		Main.readOfflineBarcodes();

		// read last saved users list
		Main.readOfflineUsers();

		// read last saved maps list
		Main.readOfflineMaps();

		// read last saved stats sessions lists
		Main.readOfflineEndedStatsSessions();
		Main.readOfflineStatsSessions();

		//read last saved profile form data
		Main.readLocalProfile();


		//start regular app flow start
		FlowLogic.shared().welcomeFlow();
		// Relies on the modules read above. Region monitoring is bootstrapped only when a beacon
		// module is present, and the region's null identifiers match any beacon.
		if (Main.hasModule("beacon")) {
			//init region monitoring - do the work here
			Region region = new Region(WLSConfig.BSK_APP_BUNDLE + "_Region_Bootstrap", null, null, null);
			RegionBootstrap regionBootstrap = new RegionBootstrap(this, region);
		}

		//init monitoring and upload logic
		Monitoring.shared().startMonitoring(true);
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    DebugLog.i("Application created");

		// run startup logic only when the required permissions are granted
		if (Base.hasPermissions()) {
			onCreateLogic();
		}		
	}

	/**
	 * getToken performs blocking network I/O, so it runs off the main thread. On failure only a
	 * log line is written and the token read from offline storage is kept.
	 */
	private void getDeviceToken() {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
					Main.shared().pushToken = instanceID.getToken("YOUR_GCM_SENDER_ID",
							"GCM", null);
					DebugLog.i("Registered with GCM device token");

					Main.saveOfflinePushToken();
					APILogic.shared().registerDevice();

				} catch (IOException e) {
					DebugLog.i("Error getting GCM device token");
				}
				return null;
			}
		}.execute("");
	}

	/**
	 * Callback triggered whenever user enters the Beacon area.
	 */
	@Override
	public void didEnterRegion(Region region) {
		BeaconsLogic.shared().didEnterRegion(region);
	}


	/**
	 * Callback triggered whenever user exits Beacon area.
	 */
	@Override
	public void didExitRegion(Region region) {
		BeaconsLogic.shared().didExitRegion(region);
	}

	/**
	 * This method is called as user enters or leaves the area.
	 */
	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		BeaconsLogic.shared().didDetermineStateForRegion(state, region);
	}

}
