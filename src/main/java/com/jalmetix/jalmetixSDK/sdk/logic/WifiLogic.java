/*
 * Runs a repeating Wi-Fi scan loop for the SDK, matches scan results against the known networks in
 * Main.shared().dbWifis, and turns a match into content, delegate callbacks and stats.
 * startRangingWifis registers a scan-results receiver and starts a Timer. Each one-shot timer task
 * either requests a scan, whose broadcast calls stepWifi, or in out or battery safe mode calls
 * stepWifi directly; stepWifi then schedules the next task. didRangeWifis records through setState
 * whether any known and any new network was seen, and a later didDetermineState call turns those
 * flags into counters that switch out mode and with it the scan interval. init must run before
 * ranging, since every scan path uses wifiManager.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.BSKWifi;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.RangedWifiModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.WifiModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WifiLogic {

    protected static final String TAG = "WifiLogic";

    // constant
    protected final long WIFI_NORMAL_RANGING_INTERVAL = 2000;
    /**
     * All three intervals are milliseconds, passed to Timer.schedule as one-shot delays.
     */
    protected final long WIFI_OUT_RANGING_INTERVAL = 30000;
    protected final long WIFI_SAFE_MODE_RANGING_INTERVAL = 330000;

    // singleton instance
    private static WifiLogic instance = null;

    /**
     * Copied from WLSConfig when the class loads; didDetermineState enters out mode once its
     * consecutive counters exceed these values, not when they equal them.
     */
    public static int OUT_COUNTER_MAX = WLSConfig.BSKOUT_COUNTER_MAX;
    public static int OLD_COUNTER_MAX = WLSConfig.BSKOLD_COUNTER_MAX;

    public WifiManager wifiManager;

    /**
     * True from a startScan call until the results broadcast arrives, the scan is refused or
     * ranging stops; while it is set, a normal-mode timer task requests nothing and schedules
     * nothing.
     */
    private Boolean _isWifiManagerScanning = false;

    /**
     * isRangingWifis guards start and stop so each run registers one receiver and one timer; the
     * two mode flags choose the task delay and whether a task scans or only reads cached results.
     */
    public Boolean isRangingWifis = false;
    public Boolean isBatterySafeMode = false;
    public Boolean isOutMode = false;

    private Timer _wifiTimer = null;
    private BroadcastReceiver _wifiReceiver = null;

    /**
     * These count consecutive didDetermineState calls that found no known network, and that found
     * no new one; each resets to 0 on the opposite outcome.
     */
    private int __out_counter = 0;
    private int __old_counter = 0;
    /**
     * Last flags from setState, read by didDetermineState; both are true until the first setState.
     */
    private Boolean __state_inside = true;
    private Boolean __state_is_new = true;
    /**
     * Keeps the leave-zone callback and the stats session close to once per run of outside calls.
     */
    private Boolean __lastStatsSessionClosed = false;

    /**
     * _currentRangeSteps is 1 and no shown code changes it, so every match finishes a step;
     * _rangedWifis tallies matches and their summed levels for the current step.
     */
    private int _currentRangeStep = 0;
    private int _currentRangeSteps = 1;
    private List<RangedWifiModel> _rangedWifis = new ArrayList<>();

    private WifiLogic() {
    }

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each create one.
     */
    public static synchronized WifiLogic shared() {
        if (instance == null) {
            instance = new WifiLogic();
        }
        return instance;
    }

    /**
     * Init
     */
    public void init() {
        wifiManager = (WifiManager)App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!Main.isBackgroundModeAll()) {

        }
    }

    /**
     * Wifi config
     */
    public void enableWifi() {
        // Without the wifi module this stops any ranging in progress instead of touching the
        // radio; otherwise it only turns Wi-Fi on when it is off.
        if (!Main.hasModule("wifi")) {
            stopRangingWifis();
        } else {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        }
    }
    /**
     * Entering safe mode is ignored unless Main.isBackgroundModeAll(); leaving it is always
     * allowed.
     */
    public void setBatterySafeMode(Boolean t) {
        if (t && !Main.isBackgroundModeAll())
            return;

        DebugLog.d("DidDetermine SetBatterySafeMode: " + t +" after");
        // Leaving safe mode schedules a task on a fresh timer, so the 2 s interval applies at once
        // instead of after the pending long delay, which is cancelled with the old timer. A stopped
        // ranging stays stopped.
        if (isBatterySafeMode && !t) {
            isBatterySafeMode = t;
            if (_wifiTimer != null) {
                _wifiTimer.cancel();
                _wifiTimer = new Timer();
                wifiTimerSchedule();
            }
        } else {
            isBatterySafeMode = t;
        }
    }
    public void startRangingWifis() {
        if (!Main.hasModule("wifi")) {
            stopRangingWifis();
            return;
        }

        // Returns early so a second start does not register a second receiver or timer.
        if (isRangingWifis) return;

        DebugLog.i("Start ranging wifis");

        IntentFilter i = new IntentFilter();
        i.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        _wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Any results broadcast ends the pending scan, so the next normal-mode task may
                // ask again.
                _isWifiManagerScanning = false;

                // In out or safe mode the timer task calls stepWifi itself, so a broadcast there
                // would only add an extra step.
                if (!isOutMode && !isBatterySafeMode)
                    stepWifi();
            }
        };
        App.getContext().registerReceiver(_wifiReceiver, i);

        startRangingTimer();

        isRangingWifis = true;
    }

    /**
     * While battery safe mode is on, a request to leave out mode leaves safe mode instead and
     * returns, so isOutMode keeps its value until a later call. Entering out mode is ignored
     * unless Main.isBackgroundModeAll().
     */
    public void setOutMode(Boolean t) {
        if (!t && isBatterySafeMode) {
            setBatterySafeMode(false);
            return;
        }

        if (t && !Main.isBackgroundModeAll())
            return;

        DebugLog.d("DidDetermine SetOutMode: " + t +" after");
        // As leaving safe mode: the 30 s task goes with the old timer.
        if (isOutMode && !t) {
            isOutMode = t;
            if (_wifiTimer != null) {
                _wifiTimer.cancel();
                _wifiTimer = new Timer();
                wifiTimerSchedule();
            }
        } else {
            isOutMode = t;
        }
    }

    /**
     * Creates the timer only when none exists, so repeated starts don't stack loops;
     * stopRangingWifis nulls it so the next start builds a new one.
     */
    private void startRangingTimer() {
        if (_wifiTimer == null) {
            _wifiTimer = new Timer();
            wifiTimerSchedule();
        }
    }
    /**
     * Each task runs once. stepWifi, or a refused scan, schedules the next one, so the loop keeps
     * going only while every step reaches one of them. The delay is chosen when scheduling: 330 s
     * in battery safe mode, otherwise 30 s in out mode, otherwise 2 s.
     */
    private void wifiTimerSchedule() {
        if (_wifiTimer != null) {
            _wifiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Out and safe modes read the last cached scan results without requesting a
                    // scan, and stepWifi reschedules.
                    if (isOutMode || isBatterySafeMode) {
                        stepWifi();
                    } else {
                        // With a scan still pending the task does nothing; the results broadcast
                        // drives the next step.
                        if (!_isWifiManagerScanning) {
                            _isWifiManagerScanning = true;
                            // A refused scan (Wi-Fi off, scans throttled) sends no broadcast: the
                            // next task asks again.
                            if (!wifiManager.startScan()) {
                                _isWifiManagerScanning = false;
                                wifiTimerSchedule();
                            }
                        }
                    }
                }
            }, (isBatterySafeMode) ? WIFI_SAFE_MODE_RANGING_INTERVAL : (isOutMode) ? WIFI_OUT_RANGING_INTERVAL : WIFI_NORMAL_RANGING_INTERVAL);
        }
    }

    /**
     * The next task is scheduled even when Wi-Fi is off, so the loop keeps polling until Wi-Fi
     * returns or ranging stops.
     */
    private void stepWifi() {
        DebugLog.i("Step wifi");
        if (wifiManager.isWifiEnabled()) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            didRangeWifis(scanResults);
        }
        wifiTimerSchedule();
    }

    public void stopRangingWifis() {
        if (!isRangingWifis) return;

        DebugLog.i("Stop ranging wifis");

        // Clearing the state means a later didDetermineState counts this as outside with nothing
        // new.
        setState(false, false);
        isRangingWifis = false;
        if (_wifiTimer != null)
            _wifiTimer.cancel();
        _wifiTimer = null;
        // No scan results are heard until the next start, which scans anew.
        if (_wifiReceiver != null)
            App.getContext().unregisterReceiver(_wifiReceiver);
        _wifiReceiver = null;
        _isWifiManagerScanning = false;
    }

    /**
     * Only stores the flags; nothing acts on them until didDetermineState runs.
     */
    public void setState(Boolean inside, Boolean is_new) {
        __state_inside = inside;
        __state_is_new = is_new;
    }
    public void didDetermineState() {
        DebugLog.d("DidDetermineState: inside: " + __state_inside + " new: " + __state_is_new);

        // The enter callback fires only on a move from out of range to inside.
        if (WLSConfig.BSKIS_SDK && !Main.shared().inWifisRange && __state_inside && Main.hasBSKDelegateMethod("BSK_WillEnterWifisZone")) {
            JalmetixSDK.shared().delegate.BSK_WillEnterWifisZone();
        }

        Main.shared().newWifisRanged = __state_is_new;

        Boolean out_setMode = false;
        Boolean old_setMode = false;

        if (!__state_inside) {
            __out_counter++;
            DebugLog.i("wifi_out_counter " + __out_counter);

            // Example with OUT_COUNTER_MAX at 3: outside calls one to three only count and clear
            // the closed flag. The fourth enters out mode, runs outsideHandler, clears
            // inWifisRange, fires the leave callback and closes the Wi-Fi stats session. A fifth
            // runs outsideHandler again but, with the flag set, closes nothing.
            if (__out_counter > OUT_COUNTER_MAX) {
                out_setMode = true;
                FlowLogic.shared().outsideHandler();
                Main.shared().inWifisRange = __state_inside;
                // Inside this branch the counter is already at least OUT_COUNTER_MAX + 1, so only
                // the flag decides.
                if (__out_counter >= (OUT_COUNTER_MAX + 1) && !__lastStatsSessionClosed) {
                    if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillLeaveWifisZone")) {
                        JalmetixSDK.shared().delegate.BSK_WillLeaveWifisZone();
                    }
                    StatsLogic.closeLastSession(SpotModel.SPOT_TYPE_WIFI);
                    __lastStatsSessionClosed = true;
                }
            } else {
                // An inside call resets the counter but not this flag; the flag clears on the next
                // outside call that stays within the maximum.
                __lastStatsSessionClosed = false;
            }
        } else {
            __out_counter = 0;
            out_setMode = false;
            Main.shared().inWifisRange = __state_inside;
        }

        // Same pattern for stale scans: more than OLD_COUNTER_MAX calls in a row without a new
        // network also ask for out mode.
        if (!__state_is_new) {
            __old_counter++;

            if (__old_counter > OLD_COUNTER_MAX)
                old_setMode = true;
        } else {
            __old_counter = 0;
            old_setMode = false;
        }

        // Either counter past its maximum asks for out mode, which setOutMode ignores outside full
        // background mode; with both within range it asks to leave it.
        if (!out_setMode && !old_setMode)
            setOutMode(false);
        else
            setOutMode(true);
    }

    private Boolean _isWifi(WifiModel w, ScanResult wifi) {
        // Both BSSID and SSID must match exactly, case included.
        if (w.bssid.equals(wifi.BSSID) && w.ssid.equals(wifi.SSID))
            return true;
        return false;
    }

    /**
     * Linear search of the database list; returns the first match, or null when none matches or
     * the list is null.
     */
    private WifiModel _getWifi(ScanResult wifi) {
        WifiModel res = null;
        if (Main.shared().dbWifis != null) {
            for (WifiModel w : Main.shared().dbWifis) {
                if (_isWifi(w, wifi)) {
                    res = w;
                    break;
                }
            }
            return res;
        } else {
            return null;
        }
    }


    /**
     * Maps an RSSI to a proximity band and a tcppv running from 0 at the strong edge of the band
     * to 1 at the weak edge. Example: -45 dBm falls in -31..-60, giving proximity 2 and tcppv
     * (-45+30)/30*-1 = 0.5; -20 gives 1 and 0.667.
     */
    private Map<String, Double> _getProximityFromRssi(int rssi) {
        // proximity: 0 unknown, 1 immediate, 2 near, 3 far
        Double ret = new Double(0);
        Double tcppv = new Double(0);

        // Readings of 0 or above, or below -90, get tcppv -1.
        if (rssi >= 0 || rssi < -90) {
            ret = new Double(0);
            tcppv = -1.0;
        } else if (rssi >= -30) {
            ret = new Double(1);
            tcppv = (double)rssi/30.0 * -1; // make 0-1
        } else if (rssi >= -60) {
            ret = new Double(2);
            tcppv = (double)(rssi+30)/30.0 * -1; // make 0-1 within the band
        } else if (rssi >= -90) {
            ret = new Double(3);
            tcppv = (double)(rssi+60)/30.0 * -1; // make 0-1 within the band
        }

        // Band 0 is remapped to far, so callers never see 0; an out-of-range reading becomes
        // proximity 3 with tcppv -1.
        if (ret == 0)
            ret = 3.0;

        Map<String, Double> map = new HashMap<>();
        map.put("proximity", ret);
        map.put("tcppv", tcppv);

        return map;
    }
    /**
     * Returns true for any proximity except 0.
     */
    private Boolean _checkActionForWifi(int action_type, int proximity) {
        Boolean ret = false;

        // Every wifi is checked as action type 3 (far); action_type is not used
        switch (3) {
            case 1: {
                if (proximity == 1)
                    ret = true;
                break;
            }
            case 2: {
                if (proximity == 1 || proximity == 2)
                    ret = true;
                break;
            }
            case 3: {
                if (proximity != 0)
                    ret = true;
                break;
            }
            case 0: {
                ret = false;
                break;
            }
            default:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * Returns a sorted copy, strongest level first; the input list is left as is, and the stable
     * sort keeps scan order among equal levels.
     */
    public ArrayList<ScanResult> sortWifisByLevel(List<ScanResult> wifis) {
        ArrayList<ScanResult> newWifis = new ArrayList<ScanResult>(wifis);

        Collections.sort(newWifis, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult o, ScanResult o2) {
                if (o.level < o2.level)
                    return 1;
                else if (o.level > o2.level)
                    return -1;
                else
                    return 0;
            }
        });

        return newWifis;
    }

    /**
     * Finds the tally for a database network by ID; a null list is recreated empty and yields
     * null.
     */
    private RangedWifiModel _findRangedWifiByWifiID(WifiModel wifiFound) {
        RangedWifiModel ret = null;
        if (_rangedWifis != null) {
            for (RangedWifiModel ranged : _rangedWifis) {
                if (ranged != null && ranged.wifiModel != null && ranged.wifiModel.ID == wifiFound.ID) {
                    ret = ranged;
                    break;
                }
            }
        } else {
            _rangedWifis = new ArrayList<>();
            return null;
        }

        return ret;
    }

    /**
     * Handles one batch of scan results. Each known network adds to the tally, and since every
     * match finishes a step, the most-counted entry is turned into a proximity, new-network
     * callbacks, setState and wifiRanged.
     */
    public void didRangeWifis(List<ScanResult> wifis) {
        DebugLog.i("did range wifis: " + wifis.size());

        WifiModel wifiFound;

        Boolean newFound = false;
        Boolean found = false;
        Boolean ranged = false;

        ArrayList<SpotModel> rangedSpotsForStats = new ArrayList<>();
        Boolean shouldBreak = false;

        // Strongest first, so the first match that yields content and stops further content is the
        // strongest known network.
        ArrayList<ScanResult> newWifis = sortWifisByLevel(wifis);

        // Any scan result, known or not, sets wifiSpotsDetected.
        if (newWifis != null && newWifis.size() > 0)
            Main.shared().wifiSpotsDetected = true;
        else
            Main.shared().wifiSpotsDetected = false;

        for (ScanResult wifi : newWifis) {
            DebugLog.i("Wifi BSSID: " + wifi.BSSID + " SSID: " + wifi.SSID + " Level: " + wifi.level);

            wifiFound = _getWifi(wifi);
            if (wifiFound != null) {
                found = true;

                RangedWifiModel rangedWifi = _findRangedWifiByWifiID(wifiFound);
                if (rangedWifi == null) {
                    rangedWifi = new RangedWifiModel(wifi, wifiFound);
                    _rangedWifis.add(rangedWifi);
                }

                rangedWifi.count++;
                // meanLevel holds a sum here; it is divided by _currentRangeSteps below.
                rangedWifi.meanLevel += wifi.level;
                _currentRangeStep++;


                // The empty branch would wait for more matches; with one step it is never taken.
                if (_currentRangeStep < _currentRangeSteps) {

                } else {
                    _currentRangeStep = 0;

                    if (_rangedWifis != null && _rangedWifis.size() > 0) {
                        // Picks the first entry with the highest count; ties go to the earlier
                        // one. Example: counts 1, 2, 2 pick index 1.
                        int max = 0;
                        int max_i = 0;
                        for (int i = 0; i < _rangedWifis.size(); i++) {
                            if (_rangedWifis.get(i).count > max) {
                                max = _rangedWifis.get(i).count;
                                max_i = i;
                            }
                        }

                        RangedWifiModel mostRangedWifi = _rangedWifis.get(max_i);
                        // Divides the summed level by the step count; with one step and one
                        // reading of -45 the level is -45.
                        int level = mostRangedWifi.meanLevel / _currentRangeSteps;
                        Map<String, Double> mapProximity = _getProximityFromRssi(level);
                        int proximity = mapProximity.get("proximity").intValue();
                        double tcppv = mapProximity.get("tcppv").doubleValue();

                        DebugLog.i("PROXIMITY FROM DOUBLE: " + proximity + " TCPPV: " + tcppv + " map: " + mapProximity);

                        // Proximity is never 0 after the remap, so _checkActionForWifi returns
                        // true and this holds for every match.
                        if (((proximity > -1) && (_checkActionForWifi(wifiFound.action_type, proximity))) || (proximity <= -1)) {
                            DebugLog.i("ACTION FOR WIFI OK");
                            if (!shouldBreak) {
                                // newFound turns true when Main.addRangedWifis returns true for
                                // this ID, and stays true for the rest of the batch.
                                if (Main.addRangedWifis(mostRangedWifi.wifiModel.ID)) {
                                    newFound = true;

                                    if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_NewWifiRanged", new Class[]{BSKWifi.class})) {
                                        JalmetixSDK.shared().delegate.BSK_NewWifiRanged(wifiFound.objBSKWifi());
                                    }
                                }

                                // Records the flags so far before content is handled; the call
                                // after the loop stores the final ones.
                                setState(found, newFound);

                                ranged = wifiRanged(mostRangedWifi.wifiModel, proximity, tcppv);

                                // Clearing gives the next match an empty tally; once shouldBreak
                                // is set this block is skipped and the tally keeps growing across
                                // later matches and calls.
                                _rangedWifis = new ArrayList<>();

                                // Outside full background mode, no other network may show content
                                // after the first that yields it; each still counts in the stats.
                                if (!Main.isBackgroundModeAll()) {
                                    if (ranged) {
                                        shouldBreak = true;
                                    }
                                }
                            }
                            rangedSpotsForStats.add(new SpotModel(wifiFound));
                        }


                    } else {
                        _rangedWifis = new ArrayList<>();
                    }
                }
            }
        }

        // An empty batch, or one with no known network, stores false, false, which
        // didDetermineState counts as outside.
        setState(found, newFound);

        // With the ds or retargeting module, each spot's campaign process that has content is
        // saved as refresh stats, with -1 when it has no loyalty.
        if (Main.shared().collectAnalytics) {
            StatsLogic.addPathPointWithSpots(rangedSpotsForStats);
            if (Main.hasModule("ds") || Main.hasModule("retargeting")) {
                if (rangedSpotsForStats != null) {
                    CurrentProcessModel process;
                    for (SpotModel spot : rangedSpotsForStats) {
                        process = ContentLogic.shared().getProcessForCampaignWithSpot(spot, false, false, false);
                        if (process != null && process.content != null)
                            APILogic.shared().saveRefreshStats(spot, process.content.ID, (process.loyalty != null) ? process.loyalty.ID : -1L);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever content is found, even if protected content or shouldRangeSpots keeps
     * it from being shown, and false without content; didRangeWifis uses this to stop further
     * content.
     */
    public Boolean wifiRanged(WifiModel wifiFound, int proximity, double tcppv) {
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedWifi", new Class[] { BSKWifi.class })) {
            JalmetixSDK.shared().delegate.BSK_RangedWifi(wifiFound.objBSKWifi());
        }

        CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(wifiFound));

        if (process != null && process.content != null) {
            DebugLog.i("Determined content: " + process.content.contentLang().pushText);

            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedWifiWithContent", new Class[] { BSKWifi.class, BSKContent.class})) {
                JalmetixSDK.shared().delegate.BSK_RangedWifiWithContent(wifiFound.objBSKWifi(), process.content.objBSKContent());
            }

            // Marks the content as Wi-Fi triggered, with the proximity and tcppv that caused it,
            // before it goes into the contents list.
            process.content.triggerTCPPV = tcppv;
            process.content.triggerProximity = proximity;
            process.content.isBeaconTriggered = false;

            ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_NORMAL);

            // Protected content is listed but not shown.
            if (ContentLogic.shared().isContentProtected()) {
                return true;
            } else {
                if (FlowLogic.shouldRangeSpots()) {
                    FlowLogic.shared().showUserContent(process);
                }
                return true;
            }
        } else {
            DebugLog.i("NULL CONTENT");
            return false;
        }
    }
}
