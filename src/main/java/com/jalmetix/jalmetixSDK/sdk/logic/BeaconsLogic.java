/*
 * Drives beacon scanning through the AltBeacon library. A lazily created shared instance registers
 * frame parsers and scan periods on the BeaconManager, binds the application context as consumer,
 * and on service connection ranges and monitors one catch-all region. Each range callback is
 * buffered until every region has reported. The detected beacons are then matched against Main's
 * database beacons, and on every second match the most frequently seen one is turned into a
 * proximity band that selects campaign content and stats. didDetermineState consumes the
 * inside/new flags set during a cycle, counts consecutive outside or stale cycles to switch into
 * slower out-mode scanning, and clears the buffer for the next cycle; indoor-map logic receives
 * the sorted beacon list on a background task.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.jalmetix.jalmetixSDK.BSKBeacon;
import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.BSKURLContent;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Monitoring;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.RangedBeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;

/**
 * Implements both AltBeacon callbacks itself, so the single shared instance is what gets
 * registered as monitor and range notifier and all ranging state lives in its fields.
 */
public class BeaconsLogic implements RangeNotifier, MonitorNotifier {
    protected static final String TAG = "BeaconsLogic";

    private static BeaconsLogic instance = null;
    /**
     * Returns the shared instance
     * @return BeaconsLogic instance
     */
    public static synchronized BeaconsLogic shared() {
        // Synchronized so that concurrent first calls still create only one instance; init must be
        // called separately before anything touches beaconManager.
        if (BeaconsLogic.instance == null) {
            BeaconsLogic.instance = new BeaconsLogic();
        }
        return BeaconsLogic.instance;
    }

    /**
     * Durations in milliseconds as BeaconManager takes them, paired as listen window and pause:
     * normal mode listens 410 and waits 801, out mode listens 510 and waits 33000, battery-safe
     * mode listens 3333 and waits 330000. These are mutable statics read only when a mode is
     * applied.
     */
    public static long NORMAL_MODE_SCAN_PERIOD = 410;
    public static long NORMAL_MODE_BETWEEN_SCAN_PERIOD = 801;
    public static long INDOOR_MAP_MODE_SCAN_PERIOD = 310;
    public static long INDOOR_MAP_MODE_BETWEEN_SCAN_PERIOD = 301;
    public static long OUT_MODE_SCAN_PERIOD = 510;
    public static long OUT_MODE_BETWEEN_SCAN_PERIOD = 33000;
    public static long BATTERY_SAFE_MODE_SCAN_PERIOD = 3333;
    public static long BATTERY_SAFE_MODE_BETWEEN_SCAN_PERIOD = 330000;
    /**
     * Thresholds of consecutive cycles used by didDetermineState, copied from WLSConfig when the
     * class loads.
     */
    public static int OUT_COUNTER_MAX = WLSConfig.BSKOUT_COUNTER_MAX;
    public static int OLD_COUNTER_MAX = WLSConfig.BSKOLD_COUNTER_MAX;


    public BeaconManager beaconManager;
    /**
     * Guards initRegionsForBeacons and startRangingBeacons from running twice; set in
     * startRangingBeacons and cleared by stopRangingBeacons and onBeaconServiceConnect.
     */
    public Boolean isRangingBeacons = false;
    public Boolean isBatterySafeMode = false;
    public Boolean isOutMode = false;
    /**
     * __out_counter counts consecutive cycles that ended outside, and __old_counter counts
     * consecutive cycles with no newly ranged beacon; both reset to 0 as soon as the opposite
     * state is seen.
     */
    private int __out_counter = 0;
    private int __old_counter = 0;
    /**
     * Starts as inside and new, so a didDetermineState call before any ranging does not count
     * toward out mode.
     */
    private Boolean __state_inside = true;
    private Boolean __state_is_new = true;

    /**
     * Makes the leave-zone delegate call and the stats session close happen once per outside
     * streak rather than on every cycle past the threshold.
     */
    private Boolean __lastStatsSessionClosed = false;
    private long __addPointsLoyaltyID = -1;

    /**
     * Registered in init; its type code 0215 is the 533 tested by isIBeaconFrame.
     */
    private String iBeacon_Layout = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private String Nearable_Layout = "m:1-2=0101,i:3-10,d:12-12,d:13-13,d:14-15,d:16-16,d:17-17,d:18-18,d:19-19,d:20-20,p:21-21";

    private BeaconsLogic() {}

    public void init() {
        // beaconManager stays null until this line, so any mode or ranging method called before
        // init fails.
        this.beaconManager = BeaconManager.getInstanceForApplication(App.getContext());
        this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(this.iBeacon_Layout));
        // Eddystone-UID layout with service 0xfeaa and type 00, which isEddystoneUIDFrame
        // recognises; the URL layout below uses type 10 hex (16), which isEddystoneURLFrame
        // recognises and which is only registered when rangePhysicalWebURLs is set.
        this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
        if (Main.shared().rangePhysicalWebURLs) {
            this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
        }

        BeaconManager.setDebug(false);

        this.beaconManager.setForegroundScanPeriod(NORMAL_MODE_SCAN_PERIOD);
        this.beaconManager.setForegroundBetweenScanPeriod(NORMAL_MODE_BETWEEN_SCAN_PERIOD);
        // Foreground mode is forced here so that the foreground periods set above are the ones in
        // effect.
        this.beaconManager.setBackgroundMode(false);

        DebugLog.i("Binding beaconconsumer");
        // The cast requires the application context object to implement BeaconConsumer, otherwise
        // it throws ClassCastException; the library reports the bound service back to that
        // consumer.
        this.beaconManager.bind((BeaconConsumer)App.getContext());
    }

    public void setBackgroundMode(Boolean isBackground) {
        this.beaconManager.setBackgroundMode(isBackground);
    }

    /**
     * Only stores the periods (map screen 310/301, otherwise 410/801) and does not call
     * updateScanPeriods, so a running scan keeps its old periods until a caller pushes them, as
     * setOutMode and setBatterySafeMode do.
     */
    public void adjustScanPeriod() {
        // screen 11 is the indoor map
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP) {
            this.beaconManager.setForegroundBetweenScanPeriod(INDOOR_MAP_MODE_BETWEEN_SCAN_PERIOD);
            this.beaconManager.setForegroundScanPeriod(INDOOR_MAP_MODE_SCAN_PERIOD);
        } else {
            this.beaconManager.setForegroundBetweenScanPeriod(NORMAL_MODE_BETWEEN_SCAN_PERIOD);
            this.beaconManager.setForegroundScanPeriod(NORMAL_MODE_SCAN_PERIOD);
        }
    }

    /**
     * A request to leave out mode while battery-safe mode is on exits battery-safe mode instead
     * and returns, leaving isOutMode as it was.
     */
    public void setOutMode(Boolean isOutMode) {
        if (isOutMode == false && this.isBatterySafeMode) {
            setBatterySafeMode(false);
            return;
        } else if (isOutMode && !Main.isBackgroundModeAll()) {
            return;
        }

        DebugLog.i("Beacon setOutMode " + isOutMode);
        // Only a change of state does anything, so didDetermineState can call this on every cycle
        // without reapplying periods each time.
        if (isOutMode && !this.isOutMode) {
            this.beaconManager.setForegroundBetweenScanPeriod(OUT_MODE_BETWEEN_SCAN_PERIOD);
            this.beaconManager.setForegroundScanPeriod(OUT_MODE_SCAN_PERIOD);
            try {
                // updateScanPeriods pushes the new periods to the running service; a
                // RemoteException is swallowed and the mode flag is still updated.
                this.beaconManager.updateScanPeriods();
            } catch (RemoteException e) { }
            this.isOutMode = true;
        } else if (!isOutMode && this.isOutMode) {
            adjustScanPeriod();
            this.isOutMode = false;
            try {
                this.beaconManager.updateScanPeriods();
            } catch (RemoteException e) { }
        }
    }

    public void setBatterySafeMode(Boolean isBatterySafeMode) {
        // Same rule as out mode: battery-safe mode can only be entered when
        // Main.isBackgroundModeAll is true, while leaving it is always allowed.
        if (isBatterySafeMode && !Main.isBackgroundModeAll()) {
            return;
        }

        if (isBatterySafeMode && !this.isBatterySafeMode) {
            this.beaconManager.setForegroundBetweenScanPeriod(BATTERY_SAFE_MODE_BETWEEN_SCAN_PERIOD);
            this.beaconManager.setForegroundScanPeriod(BATTERY_SAFE_MODE_SCAN_PERIOD);
            try {
                this.beaconManager.updateScanPeriods();
            } catch (RemoteException e) { }
            this.isBatterySafeMode = true;
        } else if(!isBatterySafeMode && this.isBatterySafeMode){
            // Leaving battery-safe mode restores map or normal periods through adjustScanPeriod,
            // then applies them.
            adjustScanPeriod();
            try {
                this.beaconManager.updateScanPeriods();
            } catch (RemoteException e) { }
            this.isBatterySafeMode = false;
        }
    }


    public void onBeaconServiceConnect() {
        DebugLog.i("Beacon Service connected");
        // Adds this object as notifier before any region is started, so the first ranging and
        // monitoring results are delivered here.
        this.beaconManager.addMonitorNotifier(this);
        this.beaconManager.addRangeNotifier(this);

        // Clearing the flag first lets the guarded region setup and start both run again after the
        // service reconnects.
        this.isRangingBeacons = false;
        this.initRegionsForBeacons();
        this.startRangingBeacons();
    }

    public static Boolean shouldStartBeacons() {
        // True only when Bluetooth is on and either do-not-disturb is off or the nearby map screen
        // is showing, so the map can still range in do-not-disturb.
        return Monitoring.isBluetoothActive() && (!Main.isDontDisturbMode() || FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP);
    }



    public void initRegionsForBeacons() {
        // Without the beacon module, any running ranging is stopped instead.
        if (!Main.hasModule("beacon")) {
            this.stopRangingBeacons();
            return;
        }

        if (shouldStartBeacons() && !this.isRangingBeacons) {
            DebugLog.i("Init regions for ranging beacons");

            // When BLE is unsupported, _regions keeps its earlier value (null at first), and
            // startRangingBeacons then starts nothing.
            if(!Main.shared().isBLESupported()) {
                return;
            }

            ArrayList<Region> regions = new ArrayList<Region>();
            // A region with all identifiers null matches every beacon of the registered layouts,
            // so _regions always ends up with exactly one element and each range callback
            // completes a cycle.
            Region region = new Region( WLSConfig.BSK_APP_BUNDLE + "_Region_ALL", null, null, null);
            regions.add(region);

            this._regions = new Region[regions.size()];
            regions.toArray(this._regions);
        }
    }

    public void startRangingBeacons() {
        if (!Main.hasModule("beacon")) {
            this.stopRangingBeacons();
            return;
        }

        if (shouldStartBeacons() && !this.isRangingBeacons) {
            DebugLog.i("Start ranging beacons");
            if(!Main.shared().isBLESupported()) {
                return;
            }

            if (this._regions != null) {
                // The flag is set before the loop, so a RemoteException for a region still leaves
                // ranging marked as running.
                isRangingBeacons = true;
                for(Region region : this._regions) {
                    try {
                        // Ranging feeds didRangeBeaconsInRegion and monitoring feeds
                        // didDetermineStateForRegion, both on this object.
                        this.beaconManager.startRangingBeaconsInRegion(region);
                        this.beaconManager.startMonitoringBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        DebugLog.i("Failed to startRangingBeaconsInRegion: " + e.getMessage());
                    }
                }
            }
        }
    }

    public void stopRangingBeacons() {
        // Stopping is ignored while the nearby map screen is showing, so the map keeps receiving
        // beacons.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NEARBY_MAP) {
            return;
        }

        if (this.isRangingBeacons) {
            DebugLog.i("Stop ranging beacons");
            if (this._regions != null && this._regions.length != 0) {
                for(Region region : this._regions) {
                    try {
                        this.beaconManager.stopRangingBeaconsInRegion(region);
                        this.beaconManager.stopMonitoringBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        DebugLog.i("Failed to stopRangingBeaconsInRegion: " + e.getMessage());
                    }
                }
                // Clears the inside/new state and the flag only when regions exist; with null or
                // empty regions the flag stays set.
                setState(false, false);
                this.isRangingBeacons = false;
            }
        }
    }

    /**
     * Collects distinct iBeacon UUIDs from the database beacons in first-seen order, skipping null
     * UUIDs.
     */
    private UUID[] _getUUIDsForBeacons() {
        ArrayList<UUID> retList = new ArrayList<UUID>();
        for (BeaconModel beacon : Main.shared().dbBeacons) {
            if (beacon.protocol == BeaconModel.BEACON_PROTOCOL_IBEACON && beacon.uuid != null) {
                if (!retList.contains(beacon.uuid)) {
                    retList.add(beacon.uuid);
                }
            }
        }
        UUID[] ret = new UUID[retList.size()];
        retList.toArray(ret);
        return ret;
    }

    /**
     * Collects distinct Eddystone namespace strings in first-seen order, compared exactly as
     * stored (prefix and case included).
     */
    private String[] _getNamespacesForBeacons() {
        ArrayList<String> retList = new ArrayList<String>();
        for (BeaconModel beacon : Main.shared().dbBeacons) {
            if (beacon.protocol == BeaconModel.BEACON_PROTOCOL_EDDYSTONE && beacon.namespaceID != null) {
                if (!retList.contains(beacon.namespaceID)) {
                    retList.add(beacon.namespaceID);
                    DebugLog.i("beaconsNamespaces: " + beacon.namespaceID);
                }
            }
        }
        String[] ret = new String[retList.size()];
        retList.toArray(ret);
        return ret;
    }



    @Override
    public void didEnterRegion(Region region) {
        DebugLog.i("Did Enter Region");
    }

    @Override
    public void didExitRegion(Region region) {
        DebugLog.i("Did Leave region");
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        DebugLog.i("Did Determine State");
        // Only OUTSIDE changes state here; being inside is recorded by the ranging path through
        // setState.
        if ( state == MonitorNotifier.OUTSIDE) {
            setState(false, false);
        }
    }

    /**
     * Called several times within one ranging cycle; the last call before didDetermineState is
     * what that method acts on.
     */
    public void setState(Boolean inside, Boolean is_new) {
        this.__state_inside = inside;
        this.__state_is_new = is_new;
    }

    public void didDetermineState() {
        // Fires the enter-zone delegate only on the transition into range, while inBeaconsRange is
        // still false and the latest cycle saw a matched beacon.
        if (WLSConfig.BSKIS_SDK && !Main.shared().inBeaconsRange && this.__state_inside && Main.hasBSKDelegateMethod("BSK_WillEnterBeaconsZone")) {
            JalmetixSDK.shared().delegate.BSK_WillEnterBeaconsZone();
        }

        Main.shared().newBeaconsRanged = this.__state_is_new;

        Boolean out_setMode = false;
        Boolean old_setMode = false;
        if (!this.__state_inside) {
            this.__out_counter += 1;
            // With a threshold of 3, for example, the fourth consecutive outside cycle runs the
            // outside handler, marks the device out of range and switches toward out mode.
            if (this.__out_counter > OUT_COUNTER_MAX) {
                out_setMode = true;
                FlowLogic.shared().outsideHandler();
                Main.shared().inBeaconsRange = this.__state_inside;
                // Always true once the enclosing check passes; the once-per-streak behaviour comes
                // from __lastStatsSessionClosed.
                if (this.__out_counter >= OUT_COUNTER_MAX + 1 && !__lastStatsSessionClosed) {
                    if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillLeaveBeaconsZone")) {
                        JalmetixSDK.shared().delegate.BSK_WillLeaveBeaconsZone();
                    }
                    StatsLogic.closeLastSession(SpotModel.SPOT_TYPE_BEACON);
                    __lastStatsSessionClosed = true;
                }
            } else {
                // The close flag is only cleared during outside cycles below the threshold, so
                // after going back inside the next outside streak must pass through those cycles
                // before another session close.
                __lastStatsSessionClosed = false;
            }
        } else {
            // An inside cycle resets the outside count and marks the device in range again, but
            // leaves __lastStatsSessionClosed unchanged.
            this.__out_counter = 0;
            out_setMode = false;
            Main.shared().inBeaconsRange = this.__state_inside;
        }

        if (!this.__state_is_new) {
            this.__old_counter += 1;
            // Too many cycles without a newly ranged beacon also request out mode, even while
            // inside.
            if (this.__old_counter > OLD_COUNTER_MAX) {
                old_setMode = true;
            }
        } else {
            this.__old_counter = 0;
            old_setMode = false;
        }

        // Either counter over its limit requests slower out-mode scanning, otherwise normal
        // scanning; setOutMode itself ignores the request outside background-all mode.
        if (out_setMode || old_setMode) {
            setOutMode(true);
        } else {
            setOutMode(false);
        }

        // If nothing was buffered since the last reset, map logic is told with null, apparently so
        // it can clear its ranged spots.
        if (this._rangedAllRegionsBeacons == null || this._rangedAllRegionsBeacons.isEmpty()) {
            //for indoor maps
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    MapsLogic.shared().rangedIndoorMapSpots(null);
                }
            });
        }
        // Resetting the buffer and the region counter is what lets didRangeBeaconsInRegion
        // complete the next cycle, since it only triggers when the counter equals the region
        // count.
        this._rangedAllRegionsBeacons = new ArrayList<Beacon>();
        this._currentRangedRegion = 0;
    }

    public static Boolean isESTNearableFrame(Beacon beacon) {
        // 0x0101 is the type code of the Nearable layout string.
        if (beacon.getBeaconTypeCode() == 0x0101) {
            return true;
        } else {
            return false;
        }
    }

    public static Boolean isIBeaconFrame(Beacon beacon) {
        // 533 equals 0x0215, the manufacturer code in the iBeacon layout registered in init.
        if (beacon.getBeaconTypeCode() == 533) {
            return true;
        } else {
            return false;
        }
    }

    public static Boolean isEddystoneUIDFrame(Beacon beacon) {
        // Matches the Eddystone-UID parser: service 0xfeaa with frame type 00.
        if (beacon.getServiceUuid() == 0xfeaa &&
                beacon.getBeaconTypeCode() == 0 ) {
            return true;
        } else {
            return false;
        }
    }

    public static Boolean isEddystoneURLFrame(Beacon beacon) {
        // Matches the Eddystone-URL parser: service 0xfeaa with frame type 10 hex, which is 16.
        if (beacon.getServiceUuid() == 0xfeaa &&
                beacon.getBeaconTypeCode() == 16 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A database beacon matches a detected frame only when the protocol and frame type agree and
     * all identifiers are equal; any other combination returns false.
     */
    private Boolean _isBeacon(BeaconModel b, Beacon beacon) {
        if (b.protocol == BeaconModel.BEACON_PROTOCOL_IBEACON && isIBeaconFrame(beacon)) { //iBeacon ID1 = uuid, ID2 = major, ID3 = minor
            if (b.uuid == null) {
                return false;
            }
            // The UUID is parsed back from the identifier string, while major and minor are
            // compared as decimal strings, e.g. stored major 100 against identifier text "100".
            if (b.uuid.compareTo(UUID.fromString(beacon.getId1().toString())) == 0 &&
                    (String.valueOf(b.major)).compareTo(beacon.getId2().toString()) == 0 &&
                    (String.valueOf(b.minor)).compareTo(beacon.getId3().toString()) == 0) {
                return true;
            }
        } else if (b.protocol == BeaconModel.BEACON_PROTOCOL_EDDYSTONE && isEddystoneUIDFrame(beacon)) { //Eddystone ID1=namespace ID2=instance
            if (b.namespaceID == null || b.instanceID == null) {
                return false;
            }
            String namespaceID = b.namespaceID;
            String instanceID = b.instanceID;
            // Stored IDs may lack the hex prefix the identifier strings carry, so "a1b2" becomes
            // "0xa1b2" and is then compared ignoring case.
            if (!namespaceID.startsWith("0x")) {
                namespaceID = "0x" + b.namespaceID;
            }
            if (!instanceID.startsWith("0x")) {
                instanceID = "0x" + b.instanceID;
            }
            if (namespaceID.equalsIgnoreCase(beacon.getId1().toString()) &&
                    instanceID.equalsIgnoreCase(beacon.getId2().toString())) {
                return true;
            }
        } else if (isESTNearableFrame(beacon)) {
            DebugLog.d("ESTNearable frame: " + beacon.getDataFields());
            return false;
        }
        return false;
    }

    /**
     * Returns the first database beacon that matches, in dbBeacons order, or null when none
     * matches or the list is null.
     */
    private BeaconModel _getBeacon(Beacon beacon) {
        BeaconModel res = null;
        if (Main.shared().dbBeacons != null) {
            for (BeaconModel b : Main.shared().dbBeacons) {
                if (_isBeacon(b, beacon)) {
                    res = b;
                    break;
                }
            }
        } else {
            return null;
        }
        return res;
    }

    /**
     * Returns the proximity band and tcppv, the fraction of the way through that band. For
     * example, 2.5 m falls in 1–4 m and gives proximity 2 with tcppv (2.5−1)/3 = 0.5, while 0.55 m
     * gives proximity 4 with tcppv 0.45/0.9 = 0.5.
     */
    private Map<String,Double> _getProximityFromDistance(double dist) {
        Double tcppv = 0.0;
        Double proximity =  0.0;
        if (dist < 0.0) { // if it is < 0.0, it is an error.
            tcppv = -1.0;
        } else if (dist <= 0.1) { // if it is <= 0.1, it is immediate.
            tcppv = (dist)/0.1;
            proximity = 1.0;
        } else if (dist <= 1.0) { // if it is <= 1.0, it is near.
            tcppv = ((dist - 0.1))/0.9;
            proximity = 4.0;
        } else if (dist <= 4.0) { // if it is <= 4.0, it is far.
            tcppv = ((dist - 1.0))/3.0;
            proximity = 2.0;
        } else if (dist <= 10.0) { // if it is <= 10.0, ratio is still computed.
            tcppv = ((dist - 4.0))/6.0;
            proximity = 3.0;
        } else { // if it is > 10.0, no ratio.
            tcppv = -1.0;
            proximity = 3.0;
        }

        // Only a negative distance leaves proximity at 0, so an error still reports band 3, with
        // tcppv −1.
        if (proximity == 0.0) {
            proximity = 3.0;
        }

        Map<String,Double> map = new HashMap<String,Double>();

        map.put("proximity", proximity);
        map.put("tcppv", tcppv);

        return map;
    }

    /**
     * Decides whether a beacon's action type fires at a given band: type 1 only at band 1 (≤0.1
     * m), type 4 at bands 1 or 4 (≤1 m), type 2 at bands 1, 4 or 2 (≤4 m), type 3 always, and type
     * 0 or any unknown type never.
     */
    private Boolean _checkActionForBeacon(int action_type, int proximity) {
        Boolean ret = false;
        switch(action_type) {
            case 0:
                ret = false;
                break;
            case 1:
                if (proximity == 1) {
                    ret = true;
                }
                break;
            case 2:
                if (proximity == 2 || proximity == 1 || proximity == 4) {
                    ret = true;
                }
                break;
            case 3:
                ret = true;
                break;
            case 4:
                if (proximity == 1 || proximity == 4) {
                    ret = true;
                }
                break;
            default:
                ret = false;
        }
        return ret;
    }

    public Context getApplicationContext() {
        return App.getContext();
    }



    // ranged beacons

    private Region[] _regions;
    /**
     * Counts matched beacons across cycles, so one match in one cycle and one in the next together
     * trigger an evaluation.
     */
    private int _currentRangeStep = 0;
    /**
     * Tally of matched beacons with hit counts, cleared whenever a beacon is handled.
     */
    private List<RangedBeaconModel> _rangedBeacons = new ArrayList<RangedBeaconModel>();
    private ArrayList<Beacon> _rangedAllRegionsBeacons = new ArrayList<Beacon>(); //all beacons from all regions (ids)
    /**
     * Number of regions that have reported in the current cycle; compared with _regions.length.
     */
    private int _currentRangedRegion = 0;

    /**
     * Returns a sorted copy, leaving the input list untouched; the order is by RSSI, strongest
     * first, so −60 comes before −75.
     */
    private ArrayList<Beacon> sortBeaconsByDistance(ArrayList<Beacon> beacons) {
        ArrayList<Beacon> newBeacons = new ArrayList<Beacon>(beacons);
        Collections.sort(newBeacons, new Comparator<Beacon>(){
            @Override
            public int compare(Beacon o, Beacon o2) {
                return (o.getRssi() < o2.getRssi() ? 1 : (o.getRssi() > o2.getRssi() ? -1 : 0));
            }
        });
        return newBeacons;
    }

    /**
     * Looks up the tally entry by database beacon ID; a null tally list is recreated empty and
     * null is returned.
     */
    private RangedBeaconModel _findRangedBeaconByBeaconID(BeaconModel beaconFound) {
        RangedBeaconModel ret = null;
        if (this._rangedBeacons != null) {
            for (RangedBeaconModel ranged : this._rangedBeacons) {
                if (ranged != null && ranged.beaconModel != null && ranged.beaconModel.ID == beaconFound.ID) {
                    ret = ranged;
                    break;
                }
            }
        } else {
            this._rangedBeacons = new ArrayList<RangedBeaconModel>();
        }
        return ret;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // Results are buffered because one cycle is only complete once every region has reported.
        this._rangedAllRegionsBeacons.addAll(collection);

        this._currentRangedRegion = this._currentRangedRegion + 1;
        if (this._currentRangedRegion == this._regions.length) {
            this.didRangeBeaconsInAllRegions();
        }
    }

    /**
     * Runs once per completed cycle over the buffered beacons, strongest first. Matched beacons
     * are tallied, and unmatched Eddystone-URL frames go to the physical-web list.
     */
    private void didRangeBeaconsInAllRegions() {
        DebugLog.d("didRangeBeaconsInAllRegions: " + this._rangedAllRegionsBeacons.size());
        RangedBeaconModel rangedBeacon;


        Boolean newFound = false;
        Boolean found = false;

        ArrayList<SpotModel> rangedSpotsForStats = new ArrayList<SpotModel>();

        Boolean shouldBreak = false;

        ArrayList<Beacon> newBeacons = sortBeaconsByDistance(this._rangedAllRegionsBeacons);

        // Set whenever any frame was heard in this cycle, whether or not it matches the database.
        if (newBeacons != null && newBeacons.size() > 0) {
            Main.shared().beaconSpotsDetected = true;
        } else {
            Main.shared().beaconSpotsDetected = false;
        }

        // In do-not-disturb the matching, content and stats steps are skipped, but the map task
        // below still runs.
        if (!Main.isDontDisturbMode()) {
            if (newBeacons != null) {
                for (Beacon beacon : newBeacons) {
                    DebugLog.i("beacon: id: " + beacon.getId1() + " : " + Integer.toString(beacon.getServiceUuid(), 16) + " typeCode: " + Integer.toString(beacon.getBeaconTypeCode(), 16));
                    BeaconModel beaconFound = _getBeacon(beacon);
                    
                    if (beaconFound != null) {
                        DebugLog.i("foundBeacon");
                        found = true;
                        //beaconFound found

                        RangedBeaconModel existingRangedBeacon  = _findRangedBeaconByBeaconID(beaconFound);
                        if (existingRangedBeacon != null) { // beacon exists in rangedBeacons
                            // A repeat match bumps the count and keeps the latest reading for the
                            // distance estimate.
                            existingRangedBeacon.count++;
                            existingRangedBeacon.beacon = beacon;
                        } else {
                            this._rangedBeacons.add(new RangedBeaconModel(beacon, beaconFound));
                        }

                        this._currentRangeStep++;

                        // Evaluates on every second match, then restarts the step count.
                        if (this._currentRangeStep > 1) {
                            this._currentRangeStep = 0;
                            //take most frequent
                            if (this._rangedBeacons != null && this._rangedBeacons.size() > 0) {

                                int max = 0;
                                int max_i = 0;
                                // The strict comparison keeps the earliest entry on ties, so
                                // between equal counts the one added first wins.
                                for (int i = 0; i < this._rangedBeacons.size(); i++ ) {
                                    if (this._rangedBeacons.get(i).count > max) {
                                        max = this._rangedBeacons.get(i).count;
                                        max_i = i;
                                    }
                                }
                                rangedBeacon = this._rangedBeacons.get(max_i);
                                // ---

                                DebugLog.i("rangedBeacon");
                                // Replacing the running average with the raw RSSI makes the
                                // distance computed next come from this latest reading.
                                rangedBeacon.beacon.setRunningAverageRssi(rangedBeacon.beacon.getRssi());

                                //proximity
                                Map<String, Double> mapProximity = this._getProximityFromDistance(rangedBeacon.beacon.getDistance());
                                int proximity = mapProximity.get("proximity").intValue();
                                double tcppv = mapProximity.get("tcppv").doubleValue();

                                //action
                                if ((proximity > -1 && this._checkActionForBeacon(rangedBeacon.beaconModel.action_type, proximity)) || proximity <= -1) {
                                    //ranged
                                    DebugLog.i("ACTION FOR BEACON OK");

                                    // After content was found in the foreground, later beacons in
                                    // this cycle trigger no more content but are still added to
                                    // stats.
                                    if (!shouldBreak) {
                                        // addRangedBeacon returning true marks the beacon as newly
                                        // ranged, which drives the new-beacon delegate call and
                                        // the is_new state.
                                        if (Main.addRangedBeacon(beaconFound.ID)) {
                                            newFound = true;
                                            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_NewBeaconRanged", new Class[]{BSKBeacon.class})) {
                                                JalmetixSDK.shared().delegate.BSK_NewBeaconRanged(beaconFound.objBSKBeacon());
                                            }
                                        }
                                        setState(found, newFound);
                                        Boolean ranged = beaconRanged(rangedBeacon.beaconModel, proximity, tcppv);
                                        // The tally is cleared after each handled beacon, so the
                                        // next pick starts from fresh counts.
                                        this._rangedBeacons = new ArrayList<RangedBeaconModel>();
                                        // Only in the foreground does a content hit end content
                                        // handling for the rest of the cycle; in background-all
                                        // mode every qualifying beacon is handled.
                                        if (!Main.isBackgroundModeAll() && ranged) {
                                            shouldBreak = true;
                                        }
                                    }
                                    rangedSpotsForStats.add(new SpotModel(beaconFound));
                                }
                            } else {
                                // The tally is cleared and the next beacon is taken.
                                this._rangedBeacons = new ArrayList<RangedBeaconModel>();
                                continue;
                            }
                        }
                    } else {
                        //beacon not found in db
                        if(WLSConfig.BSKHAS_PHYSICAL_WEB_MODULE && Main.hasModule("physical_web") && isEddystoneURLFrame(beacon)) {
                            // An unmatched Eddystone-URL frame has its compressed URL identifier
                            // expanded; empty or null results are skipped.
                            byte[] url_b = beacon.getId1().toByteArray();
                            if (url_b != null && url_b.length > 0) {
                                String url = UrlBeaconUrlCompressor.uncompress(url_b);
                                if (url != null && !url.isEmpty()) {
                                    DebugLog.d("Found URL Beacon: " + url);
                                    if (URLContentsListLogic.addItemWithURL(url)) {
                                        newFound = true;
                                        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_NewPhWURLRanged", new Class[]{String.class})) {
                                            JalmetixSDK.shared().delegate.BSK_NewPhWURLRanged(url);
                                        }
                                    }
                                    // Marks the device inside for the URL beacon, but the setState
                                    // after the loop overwrites this with the database-match
                                    // result.
                                    setState(true, newFound);
                                    if (!shouldBreak) {
                                        URLBeaconRanged(url);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The final state of the cycle: inside only if some database beacon matched, and new
            // only if a beacon or URL was newly added.
            setState(found, newFound);

            if (Main.shared().collectAnalytics) {
                StatsLogic.addPathPointWithSpots(rangedSpotsForStats);

                // For each spot with campaign content, refresh stats are saved with the process's
                // loyalty ID, or −1 when there is none.
                if ((Main.hasModule("ds") || Main.hasModule("retargeting")) && rangedSpotsForStats != null) {
                    for (SpotModel spot : rangedSpotsForStats) {
                        CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(spot, false, false, false);
                        if (process != null && process.content != null) {
                            APILogic.shared().saveRefreshStats(spot, process.content.ID, (process.loyalty == null ? -1L : process.loyalty.ID));
                        }
                    }
                }
            }
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final ArrayList<Beacon> finalNewBeacons = newBeacons;

        // Always runs, even in do-not-disturb; AsyncTask.execute queues the runnable off the
        // calling thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                //for indoor maps
                MapsLogic.shared().rangedIndoorMapSpots(finalNewBeacons);
            }
        });

    }

    /**
     * Returns true only when a stored URL item with URL content exists; in that case it notifies
     * the delegate and shows that content.
     */
    public Boolean URLBeaconRanged(String url) {
        Boolean b;
        ContentsListItemModel item = URLContentsListLogic.findItemWithURL(url);
        if (item == null) {
            b = false;
        } else if (item.urlContent == null) {
            b = false;
        } else {
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedPhWURL", new Class[]{BSKURLContent.class})) {
                JalmetixSDK.shared().delegate.BSK_RangedPhWURL(item.urlContent.objBSKURLContent());
            }
            ContentLogic.shared().showURLContent(item.urlContent);
            b = true;
        }
        return b;
    }

    /**
     * Looks up the campaign process for the beacon's spot and returns true when it has content,
     * whether or not the content is finally displayed.
     */
    public Boolean beaconRanged(BeaconModel beaconFound, int proximity, double tcppv) {
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedBeacon", new Class[]{BSKBeacon.class})) {
            JalmetixSDK.shared().delegate.BSK_RangedBeacon(beaconFound.objBSKBeacon());
        }

        CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(beaconFound));

        Boolean b;
        if (process != null && process.content != null) {
            DebugLog.i("Determined content: " + process.content.contentLang().pushText);

            //event
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedBeaconWithContent", new Class[]{BSKBeacon.class,BSKContent.class})) {
                JalmetixSDK.shared().delegate.BSK_RangedBeaconWithContent(beaconFound.objBSKBeacon(), process.content.objBSKContent());
            }

            // Stamps the content with how and where it was triggered before it is listed and
            // shown.
            process.content.triggerTCPPV = tcppv;
            process.content.triggerProximity = proximity;
            process.content.isBeaconTriggered = true;

            // The content is added to the contents list even when display is skipped below.
            ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_NORMAL);
            b = true;

            DebugLog.i("LOG: before is content protected");

            // Display happens only when no protected content is active and
            // FlowLogic.shouldRangeSpots allows it.
            if (ContentLogic.shared().isContentProtected()) {
            } else {
                DebugLog.i("LOG: before shouldrangespots");
                if (!FlowLogic.shouldRangeSpots()) {
                } else {
                    DebugLog.i("LOG: before show user content");
                    FlowLogic.shared().showUserContent(process);
                }
            }
        } else {
            b = false;
            DebugLog.i("NULL CONTENT");
        }
        return b;
    }
}
