package com.jalmetix.jalmetixSDK;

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

public class BSKApplication extends Application implements BeaconConsumer, BootstrapNotifier {

    private RegionBootstrap _regionBootstrap;
    /**
     * The framework creates the Application once per process, so this holds the one instance that
     * getContext() returns.
     */
    private static BSKApplication instance;

    public BSKApplication() {
        // Set in the constructor so getContext() already works before onCreate runs.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    ////////
    // Get the file based on the file name in local storage
    public static File getLocalStorageFile(String file_name) {
        // getFileStreamPath only resolves the name inside the app's private files directory; it
        // does not create the file.
        return getContext().getFileStreamPath(file_name);

    }
    ////////
    // Check if the file exist.
    public static Boolean fileExists(String file_name) {
        // True only if the file is present in the app's private files directory.
        File file = getLocalStorageFile(file_name);
        return file.exists();
    }

    @Override
    public void onBeaconServiceConnect() {
        DebugLog.d("ON BEACON SEVICE CONNECT");
        // The beacon service connection is passed on to BeaconsLogic, which does the work.
        BeaconsLogic.shared().onBeaconServiceConnect();
    }

    ////////////////////////
    // APPLICATION CREATED
    //
    // If you want custom and intitializer for your app (application based) than change this method .
    ///////////////////////
    public void onCreateLogic() {

        // Register the stack trace log handler
        ExceptionHandler.register(this, "http://sdk-host.example/api/app/stack_trace_log");

        // Forground and background detecting init.
        Foreground.init(this);
        // Foreground and background changes are passed to FlowLogic for the whole process.
        Foreground.get().addListener(new Foreground.Listener() {
            public void onBecameBackground() {
                FlowLogic.shared().enterBackgroundHandler();
            }
            public void onBecameForeground() {
                FlowLogic.shared().enterForegroundHandler();
            }
        });

        // Set before the init calls below, so they already see bootstrap mode switched on.
        Main.shared().isBootstrapMode = true;

        //// Start the process of getting GCM token
        getDeviceToken();
        /////// Init the WiFi manager
        WifiLogic.shared().init();
        /////// Init the BLE manager
        BeaconsLogic.shared().init();
        // READ SOME OFFLINE REFERANCES TO CHECK IF IT EXIST
        Main.readOfflineSelectedCategories();
        // All offline state is read before welcomeFlow below, so the flow decides from the saved
        // state.
        Main.readOfflineContentsList();
        Main.readOfflineMyContentsList();
        Main.readOfflineLoyaltyPointsList();
        Main.readOfflineURLContentsList();
        Main.readOfflinePushToken();
        Main.readOfflineWelcomeContentDisplayed();
        Main.readOfflineDevice();
        Main.readOfflineModules();
        Main.readOfflineBeacons();
        Main.readOfflineWifis();
        Main.readOfflineGeofences();
        Main.readOfflineBarcodes();
        Main.readOfflineUsers();
        Main.readOfflineMaps();
        Main.readOfflineEndedStatsSessions();
        Main.readOfflineStatsSessions();
        Main.readLocalProfile();
        //// control the flow of the application according to prevous state.
        FlowLogic.shared().welcomeFlow();

        // check if this app support beacon
        if (Main.hasModule("beacon"))
        {
            // A Region with null identifiers matches any beacon; only the unique id is built from
            // the app bundle.
            Region region = new Region(WLSConfig.BSK_APP_BUNDLE + "_Region_Bootstrap", null, null, null);
            // RegionBootstrap calls the region methods below on this object as the device enters
            // or leaves the region.
            new RegionBootstrap(this, region);
        }

        // Start services monitoring framework !!!
        Monitoring.shared().startMonitoring(true);
    }

    @Override public void onCreate() {
        super.onCreate();
        DebugLog.i("Application created");

        ////////////////////////
        // CHECK IF WE HAVE PERMISSIONS NEEDED FOR THE APPLICATION TO WORK
        ///////////////////////
        if (Base.hasPermissions()) {
            // Without the permissions none of the SDK setup runs here, so no monitoring, token or
            // beacon region starts.
            onCreateLogic();
        }
    }

    ////// Config PUSH & Notification
    ///////// Getting the Google Cloud Messaging device token
    private void getDeviceToken() {
        // getToken blocks on the network, so it runs off the main thread.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // Get device token.
                    InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                    // The token is saved and the device registered only after getToken succeeds;
                    // an IOException skips both and is not retried here.
                    Main.shared().pushToken = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                    DebugLog.i ("Registered with GCM device token : " + Main.shared().pushToken);
                    // SAVE AND REGISTER THE DEVICE WITH THE API
                    Main.saveOfflinePushToken();
                    APILogic.shared().registerDevice();
                } catch (IOException e) {
                    // register failed, stop trying.
                    DebugLog.i ("Error getting GCM device token");
                }
                // The result is not used; all effects happen inside the background task.
                return null;
            }
        }.execute("");
    }
    /////////// ON ENTER / LEAVE Beacon Regions
    @Override
    public void didEnterRegion(Region region) {
        BeaconsLogic.shared().didEnterRegion(region);
    }

    @Override
    public void didExitRegion(Region region) {
        BeaconsLogic.shared().didExitRegion(region);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        BeaconsLogic.shared().didDetermineStateForRegion(state, region);
    }

}
