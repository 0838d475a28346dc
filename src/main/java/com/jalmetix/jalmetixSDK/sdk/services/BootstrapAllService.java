/*
 * A background service that loads the SDK's cached state into Main when it is created, starts
 * Wi-Fi ranging and geofence monitoring, then syncs through APILogic. syncData and startAutoSync
 * call each other: each sync schedules the next one ten minutes later on a fresh Timer, so syncs
 * repeat until onDestroy cancels the pending timer. The first sync runs directly in onCreate, and
 * later ones run on timer threads. Binding is refused.
 */
package com.jalmetix.jalmetixSDK.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.WifiLogic;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public class BootstrapAllService extends Service {


    @SuppressWarnings("unused")
    private static final String TAG = "BootstrapAllService";
    /**
     * Holds the single pending sync. It is replaced on each reschedule, including from inside its
     * own task, where cancelling lets the running task finish.
     */
    private Timer _syncTimer;


    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.i("BOOTSTRAP All SERVICE onCreate");

        Main.shared().isBootstrapMode = true;
        Main.readOfflineContentsList();
        Main.readOfflineMyContentsList();
        Main.readOfflineLoyaltyPointsList();
        Main.readOfflineURLContentsList();

        Main.readOfflineModules();
        Main.readOfflinePushToken();
        Main.readOfflineWelcomeContentDisplayed();
        Main.readOfflineDevice();
        Main.readOfflineLabeledContents();
        Main.readOfflineGeofences();
        Main.readOfflineWifis();
        Main.readOfflineUsers();
        Main.readOfflineMaps();
        Main.readOfflineEndedStatsSessions();
        Main.readOfflineStatsSessions();
        Main.readOfflineSelectedCategories();

        if(Main.statsNeedSaving())
            DebugLog.i("STATS NEEDS TO BE SYNC");

        // All stored state is loaded before Wi-Fi, geofence and sync steps start, so they run
        // against what Main has restored.
        Main.readLocalProfile();
        WifiLogic.shared().init();
        WifiLogic.shared().startRangingWifis();

        GeofencesLogic.shared().resetRangesMonitoring();

        syncData();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(_syncTimer != null)
            _syncTimer.cancel();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored because all setup happens in onCreate; START_STICKY asks the
        // system to recreate the service after a kill, which reruns onCreate.
        return START_STICKY;
    }


    /**
     * Schedules one run, 1000 * 60 * 10 = 600,000 ms ahead. Because syncData calls this again,
     * syncs repeat every ten minutes, each with a new Timer; the one before is cancelled.
     */
    public void startAutoSync() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                syncData();
            }
        };

        // Next sync in 10 minutes
        if(_syncTimer != null)
            _syncTimer.cancel();
        _syncTimer = new Timer();
        _syncTimer.schedule(timerTask, 1000 * 60 * 10);
    }


    public void syncData() {

        DebugLog.i("BOOTSTRAP SYNC DATA");

        // Device registration is only requested while no device ID is loaded. The fetches below
        // still run in the same pass.
        if(Main.shared().deviceID == null) {
            APILogic.shared().registerDevice();
        }

        // In do-not-disturb mode the six fetches are skipped, but the next sync is still
        // scheduled, so fetching resumes once the mode is off.
        if(!Main.isDontDisturbMode()) {
            APILogic.shared().users();
            APILogic.shared().beacons();
            APILogic.shared().wifis();
            APILogic.shared().geofences();
            APILogic.shared().barcodes();
            APILogic.shared().maps();
        }

        startAutoSync();
    }
}
