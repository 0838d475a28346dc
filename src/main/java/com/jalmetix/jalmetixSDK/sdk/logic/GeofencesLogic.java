/*
 * Tracks the device location through Google Play services and works out which stored circular
 * geofences contain it, then turns those matches into delegate callbacks, content notifications
 * and analytics. init builds and connects the client, and once it is connected, fused location
 * updates reach onLocationChanged. That method recomputes the ranged list and uses the distance to
 * the nearest geofence edge to retune the location request. Separately, startRangingGeofences
 * starts a Timer whose step runs roughly once a second on the timer thread, reads that list in
 * didRangeGeofences and reschedules itself until stopRangingGeofences cancels it. State is shared
 * through the single instance from shared() and through Main's current location, stored geofences
 * and range flags.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.BSKGeofence;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The one shared instance is the callback target for the client connection, its failures and fused
 * location updates, so the same object is passed when updates are removed.
 */
public class GeofencesLogic implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    protected static final String TAG = "GeofencesLogic";
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private MessageListener googleNearbyMessageListener;
    protected final long GEOFENCES_LOCATION_UPDATES_RANGE = 1;
    /**
     * Delay before each timer step; every step schedules the next one-shot task, so the real gap
     * is this delay plus the step's own run time.
     */
    protected final long GEOFENCES_NORMAL_RANGING_INTERVAL = 1000; // ms
    protected final long GEOFENCES_OUT_RANGING_INTERVAL = 30000;
    protected final long GEOFENCES_SAFE_MODE_RANGING_INTERVAL = 330000;

    /**
     * Metres from the current location to the edge of the nearest stored geofence that does not
     * contain it. It is 0 when no such geofence was found, which selects the tightest ticker
     * settings.
     */
    private float _nearest_distance_to_radius = 0;
    /**
     * Current location request settings (interval in ms, smallest displacement in metres,
     * priority); compared with their previous values to decide whether the request is rebuilt.
     */
    private long _locations_ticker_interval = 2000;
    private int _locations_ticker_accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
    private long _locations_ticker_range = 1;
    /**
     * Guards start and stop so only one timer chain exists; set true only after the timer is
     * started.
     */
    public Boolean isRangingGeofences = false;
    public Boolean isBatterySafeMode = false;
    public Boolean isOutMode = false;

    /**
     * Geofences that contain the current location, nearest centre first; written by
     * determineRangedGeofences and read by the timer step.
     */
    private List<GeofenceModel> __rangedGeofences;
    private static GeofencesLogic instance = null;
    private Timer _geofencesTimer = null;
    /**
     * __out_counter counts consecutive determinations outside every geofence, and __old_counter
     * counts consecutive ones with nothing newly ranged; the opposite state resets each to 0.
     */
    private int __out_counter = 0;
    private int __old_counter = 0;
    /**
     * Latest state written by setState and read by didDetermineState; starts as inside and new.
     */
    private Boolean __state_inside = true;
    private Boolean __state_is_new = true;
    public static int OUT_COUNTER_MAX = WLSConfig.BSKOUT_COUNTER_MAX;
    public static int OLD_COUNTER_MAX = WLSConfig.BSKOLD_COUNTER_MAX;
    /**
     * Set once the leave delegate has fired and the stats session was closed, so both happen once
     * per exit. It is cleared by the next outside call that is still within OUT_COUNTER_MAX.
     */
    private Boolean __lastStatsSessionClosed = false;

    private GeofencesLogic(){
        __rangedGeofences = new ArrayList<GeofenceModel>();
    }

    /**
     * The constructor is private, so this is the only way to get an instance; synchronized so two
     * first callers cannot each create one.
     */
    public synchronized static GeofencesLogic shared() {
        if (instance == null) instance = new GeofencesLogic();
        return instance;
    }

    /**
     * Runs before any location or Nearby call; later methods call it themselves while the client
     * is still null. connect() returns before the connection exists, so updates are registered in
     * onConnected, not here.
     */
    public void init(){
        googleApiClient = new GoogleApiClient.Builder(App.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Nearby.MESSAGES_API, new MessagesOptions.Builder()
                        .setPermissions(2)
                        .build())
                .build();
        // Builds locationRequest now so onConnected has a request to register.
        adjustLocationsTickerSettings();
        DebugLog.i("google api client connect");
        googleApiClient.connect();
    }

    /**
     * Maps the nearest-edge distance onto four tiers. 200 m or more gives balanced power, 5 m,
     * 2000 ms; 100 to 200 gives balanced power, 2 m, 2000 ms; 50 to 100 gives high accuracy, 2 m,
     * 2000 ms. Below 50, including 0, gives high accuracy, 1 m, 1000 ms. For example, 150 m lands
     * in the second tier.
     */
    public void adjustLocationsTickerSettings() {
        Boolean _settings_changed = false;
        long old_interval = _locations_ticker_interval;
        int old_accuracy = _locations_ticker_accuracy;
        long old_range = _locations_ticker_range;

        if (_nearest_distance_to_radius >= 200) {
            _locations_ticker_accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            _locations_ticker_range = 5;
            _locations_ticker_interval = 2000;
        } else if (_nearest_distance_to_radius >= 100) {
            _locations_ticker_accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            _locations_ticker_range = 2;
            _locations_ticker_interval = 2000;
        } else if (_nearest_distance_to_radius >= 50) {
            _locations_ticker_accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
            _locations_ticker_range = 2;
            _locations_ticker_interval = 2000;
        } else {
            _locations_ticker_accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
            _locations_ticker_range = 1;
            _locations_ticker_interval = 1000;
        }

        // determineRangedGeofences calls this after every fix, so re-registering only on a real
        // change keeps updates from being restarted each time.
        if (old_accuracy != _locations_ticker_accuracy || old_interval != _locations_ticker_interval || old_range != _locations_ticker_range)
            _settings_changed = true;

        // A null request (first call, or after stopRangingGeofences) is always rebuilt and
        // registered.
        if (locationRequest == null)
            _settings_changed = true;

        if (_settings_changed) {
            locationRequest = new LocationRequest()
                    .setInterval(_locations_ticker_interval)
                    .setSmallestDisplacement(_locations_ticker_range)
                    .setPriority(_locations_ticker_accuracy);
            // Registers only if the client is connected and the geofence module is present;
            // otherwise onConnected registers the new request later.
            startUpdatingLocation();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.i("GoogleAPI Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode() + " (" + connectionResult.getErrorMessage() + ") " + connectionResult.toString());
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        DebugLog.i("GoogleAPI Connection success");
        // The last known location may be null; determineRangedGeofences then skips the distance
        // work until a fix arrives.
        Main.shared().currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        DebugLog.i("google api client => connected" + " : location = " + Main.shared().currentLocation);

        // The listener only logs what it finds. It is kept in a field so stopUpdatingLocation can
        // unsubscribe the same object.
        googleNearbyMessageListener = new MessageListener() {
            @Override
            public void onFound(Message message) {
                DebugLog.d("Google Nearby API message found: " + message);
            }
        };

        SubscribeOptions options = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .build();
        Nearby.Messages.subscribe(googleApiClient, googleNearbyMessageListener, options);

        startUpdatingLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        DebugLog.i("google api client suspended");
        // Reconnects the existing client, or builds a new one if none exists yet.
        if (googleApiClient != null)
            googleApiClient.connect();
        else
            init();
    }

    public void startUpdatingLocation() {
        // Without the geofence module this stops ranging instead of registering; the indoor_maps
        // module alone is not enough here.
        if (!Main.hasModule("geofence")){
            stopRangingGeofences();
        }
        else if (googleApiClient != null && googleApiClient.isConnected()) {
                DebugLog.i("start updating location");
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    public void stopUpdatingLocation() {
        // Removes both the location updates and the Nearby subscription, and only while connected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            if (googleNearbyMessageListener != null) {
                Nearby.Messages.unsubscribe(googleApiClient, googleNearbyMessageListener);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so the previous currentLocation stays in place.
        if (location != null) {
            Main.shared().currentLocation = location;
            determineRangedGeofences();
        }
    }

    public void resetRangesMonitoring() {
        if (!Main.hasModule("geofence") && !Main.hasModule("indoor_maps")) {
            stopRangingGeofences();
            return;
        }
        // Stop clears the list and timer, determine rebuilds the list from the current location,
        // and start recreates the timer.
        stopRangingGeofences();
        determineRangedGeofences();
        startRangingGeofences();
    }

    /**
     * The ranged list is replaced once the new one is whole, so a timer step never sees it half
     * made. Without a known location it is emptied and the ticker settings are left as they were;
     * without stored geofences it is empty.
     */
    public void determineRangedGeofences() {
        if (!Main.hasModule("geofence") && !Main.hasModule("indoor_maps")) {
            stopRangingGeofences();
            return;
        }
        // connect() is asynchronous, so right after init() or connect() the client is still
        // connecting. The last-location fallback below therefore applies only to a client that was
        // already connected.
        if (googleApiClient == null) init();
        else if (!googleApiClient.isConnected()) googleApiClient.connect();

        ArrayList<GeofenceModel> r_geofences = new ArrayList<GeofenceModel>();
        if (Main.shared().currentLocation == null && googleApiClient.isConnected())
            Main.shared().currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (Main.shared().currentLocation != null) {

            // Maps for the location are worked out off the calling thread, alongside the geofence
            // scan below.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    MapsLogic.determineMapsForCurrentLocation();
                }
            });

            Location loc;
            float distance = 0;
            float distance_to_radius = 0;
            float nearest_distance_to_radius = 0;
            if (Main.shared().dbGeofences != null) {
                for (GeofenceModel geofence : Main.shared().dbGeofences) {
                    loc = new Location("");
                    loc.setLongitude(geofence.longitude);
                    loc.setLatitude(geofence.latitude);
                    distance = Main.shared().currentLocation.distanceTo(loc);
                    // distanceTo gives metres, compared with the radius. Inside geofences keep
                    // that distance for sorting: radius 100 at 80 m is ranged with distance 80.
                    if (distance <= geofence.radius) { // we're inside the circle
                        geofence.distance = distance;
                        r_geofences.add(geofence);
                    } else {
                        // Outside geofences only feed the nearest-edge distance. For example, one
                        // at 350 m with radius 100 gives 250, and one at 120 m with radius 50
                        // gives 70. The nearest becomes 70, which maps to high accuracy, 2 m, 2000
                        // ms.
                        distance_to_radius = distance - geofence.radius;
                        // distance_to_radius is always above 0 here, so 0 can mean that none has
                        // been seen yet.
                        if (nearest_distance_to_radius == 0 || distance_to_radius < nearest_distance_to_radius)
                            nearest_distance_to_radius = distance_to_radius;
                    }
                }
            }
            __rangedGeofences = sortRangesByDistance(r_geofences);

            // Stays 0 when every stored geofence contains the location or none are stored.
            _nearest_distance_to_radius = nearest_distance_to_radius;

            adjustLocationsTickerSettings();
        } else {
            __rangedGeofences = r_geofences;
        }
    }

    /**
     * Returns a sorted copy, leaving the input list unchanged. The nearest centre comes first (as
     * the strongest beacon does in BeaconsLogic), and equal distances keep their order since
     * Collections.sort is stable.
     */
    public ArrayList<GeofenceModel> sortRangesByDistance(List<GeofenceModel> locs){
        ArrayList<GeofenceModel> newLocations = new ArrayList<GeofenceModel>(locs);
        Collections.sort(newLocations, new Comparator<GeofenceModel>() {
            // Compares the metres stored by determineRangedGeofences for geofences that contain
            // the location.
            public int compare(GeofenceModel a, GeofenceModel b) {
                return a.distance < b.distance ? -1 : a.distance > b.distance ? 1 : 0;
            }
        });
        return newLocations;
    }

    public void startRangingGeofences(){
        if (!Main.hasModule("geofence") && !Main.hasModule("indoor_maps")) {
            stopRangingGeofences();
            return;
        }
        // A second call while ranging does nothing, so no second timer is created.
        if (isRangingGeofences == false){

            DebugLog.i("Start ranging geofences");
            if (googleApiClient == null) init();
            adjustLocationsTickerSettings();
            startRangingTimer();
            isRangingGeofences = true;
        }
    }

    public void stopRangingGeofences(){
        // While the nearby map screen is shown, stopping is refused, leaving updates, timer and
        // list in place. In resetRangesMonitoring, the stop and start calls then do nothing, and
        // only the list is rebuilt.
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_NEARBY_MAP) {
            if (isRangingGeofences == true) {
                DebugLog.i("Stop ranging geofences");

                stopUpdatingLocation();
                // the next start registers for location updates again
                locationRequest = null;
                // Marks the state as outside and not new.
                setState(false, false);
                isRangingGeofences = false;
                if (_geofencesTimer != null) _geofencesTimer.cancel();
                _geofencesTimer = null;
                __rangedGeofences = new ArrayList<GeofenceModel>();
            }
        }
    }

    /**
     * Creates one Timer, which has its own thread, and schedules the first step; stepGeofences
     * continues the chain.
     */
    private void startRangingTimer(){
        if (_geofencesTimer == null){
            _geofencesTimer = new Timer();
            geofencesTimerSchedule();
        }
    }

    private void geofencesTimerSchedule(){
        // Ranging stopped (the timer dropped or cancelled, even by this step): no next step.
        Timer timer = _geofencesTimer;
        if (timer == null) return;
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stepGeofences();
                }
            }, GEOFENCES_NORMAL_RANGING_INTERVAL);
        } catch (IllegalStateException e) {}
    }

    /**
     * Runs on the Timer thread. In do-not-disturb mode the work is skipped but the chain
     * continues, so ranging resumes when the mode ends.
     */
    private void stepGeofences(){
        DebugLog.i("Step geofences");
        if (Main.isDontDisturbMode() == false) {
            didRangeGeofences();
        }
        geofencesTimerSchedule();
    }

    /**
     * Only stores the values; didDetermineState acts on them.
     */
    public void setState(Boolean inside, Boolean is_new) {
        __state_inside = inside;
        __state_is_new = is_new;
    }


    /**
     * The enter delegate fires when Main says out of range and the state is inside. Outside, the
     * counter rises. Once it passes OUT_COUNTER_MAX, outsideHandler runs on that call and each
     * later outside call, and the range flag goes false. With a max of 3, the fourth consecutive
     * outside call is the first of these.
     */
    public void didDetermineState() {
        DebugLog.d("DidDetermineState: inside: "+__state_inside+" new: "+__state_is_new);
        if (Main.shared().inGeofencesRange == false && __state_inside == true){
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillEnterGeofencesZone")) JalmetixSDK.shared().delegate.BSK_WillEnterGeofencesZone();
        }

        // Copied straight from the latest state on every call, unlike the counted range flag.
        Main.shared().newGeofencesRanged = __state_is_new;
        Boolean should_reset = false;
        if (!__state_inside) {
            __out_counter++;

            DebugLog.i("geofences_out_counter " + __out_counter);

            if (__out_counter > OUT_COUNTER_MAX) {
                should_reset = true;
                FlowLogic.shared().outsideHandler();
                Main.shared().inGeofencesRange = __state_inside;
                if (__out_counter >= OUT_COUNTER_MAX + 1 && __lastStatsSessionClosed == false) {
                    if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillLeaveGeofencesZone")) JalmetixSDK.shared().delegate.BSK_WillLeaveGeofencesZone();
                    StatsLogic.closeLastSession(SpotModel.SPOT_TYPE_GEOFENCE);
                    __lastStatsSessionClosed = true;
                }
            }
            else {
                __lastStatsSessionClosed = false;
            }
        } else {
            __out_counter = 0;
            should_reset = false;
            Main.shared().inGeofencesRange = __state_inside;
        }

        if (!__state_is_new) {
            // Any call with something new resets this to 0 below.
            __old_counter++;
            if (__old_counter > OLD_COUNTER_MAX) {
                should_reset = true;
            }
        } else {
            __old_counter = 0;
            should_reset = false;
        }
    }

    /**
     * Returns the first stored geofence, in stored order, whose circle contains loc, or null when
     * none does or nothing is stored; it does not pick the nearest.
     */
    private GeofenceModel _getGeofence(Location loc) {
        GeofenceModel res = null;
        if (Main.shared().dbGeofences != null){
            for (GeofenceModel geofence : Main.shared().dbGeofences) {
                Location g_loc = new Location("");
                g_loc.setLatitude(geofence.latitude);
                g_loc.setLongitude(geofence.longitude);
                if (g_loc.distanceTo(loc) <= geofence.radius) {
                    res = geofence;
                    break;
                }
            }
            return res;
        }
        return null;
    }

    public void didRangeGeofences(){
        DebugLog.i("didRangeGeofences");

        try {
            // When location is reported unavailable, ranging stops. If that stop acts, it empties
            // the list, so the loop below sees nothing and the state ends as outside. A
            // NullPointerException in this check is swallowed and the step goes on.
            if (googleApiClient != null && googleApiClient.isConnected() && !LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient).isLocationAvailable()) {
                DebugLog.i("is NOT location available");
                stopRangingGeofences();
            }
        }
        catch(NullPointerException exc){}

        DebugLog.i("did range geofences: "+__rangedGeofences.size());
        Boolean newFound = false;
        Boolean found = false;

        ArrayList<SpotModel> rangedSpotsForStats = new ArrayList<SpotModel>();
        Boolean needBreak = false;

        if (__rangedGeofences != null) {
            // The list is ordered by sortRangesByDistance (nearest first). Every entry is
            // added to the stats spots, but once geofenceRanged reports content, later entries no
            // longer fire delegates or content unless background mode is "all".
            for (GeofenceModel geofenceFound : __rangedGeofences){
                if (geofenceFound != null){
                    found = true;
                    if (needBreak == false) {
                        // A true result marks this entry as new. newFound then stays true for the
                        // rest of the step, and the new-geofence delegate fires for this entry.
                        if (Main.addRangedGeofence(geofenceFound.ID)){
                            newFound = true;
                            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_NewGeofenceRanged", BSKGeofence.class)) JalmetixSDK.shared().delegate.BSK_NewGeofenceRanged(geofenceFound.objBSKGeofence());
                        }
                        setState(found, newFound);
                        Boolean ranged = geofenceRanged(geofenceFound);
                        if (!(Main.isBackgroundModeAll()) && ranged) {
                            needBreak = true; // outside background-all mode, remaining geofences are only collected for stats
                        }
                    }
                    rangedSpotsForStats.add(new SpotModel(geofenceFound));
                }
            }
        }

        // An empty list leaves the state outside and not new. Otherwise it is inside, and new if
        // any entry was newly added this step.
        setState(found, newFound);


        // Every ranged spot becomes a path point. With the ds or retargeting module, refresh stats
        // are also saved for each spot whose campaign lookup yields content, using -1 when there
        // is no loyalty.
        if (Main.shared().collectAnalytics) {
            // collect analytics
            StatsLogic.addPathPointWithSpots(rangedSpotsForStats);

            // send refresh_stats for each ranged spot with content
            if ((Main.hasModule("ds") || Main.hasModule("retargeting")) && rangedSpotsForStats != null){
                CurrentProcessModel process;
                for (SpotModel spot : rangedSpotsForStats) {
                    process = ContentLogic.shared().getProcessForCampaignWithSpot(spot, false, false, false);
                    if (process != null && process.content != null) {
                        APILogic.shared().saveRefreshStats(spot, process.content.ID, process.loyalty != null ? process.loyalty.ID : -1);
                    }
                }
            }

        }
    }

    /**
     * Returns true when a campaign for the geofence yields content, whether or not it is shown;
     * didRangeGeofences uses this to stop handling later geofences. The content is marked as
     * geofence-triggered, with triggerTCPPV and triggerProximity set to 0, and is added to the
     * contents list.
     */
    public Boolean geofenceRanged(GeofenceModel geofenceFound) {
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedGeofence", BSKGeofence.class)) JalmetixSDK.shared().delegate.BSK_RangedGeofence(geofenceFound.objBSKGeofence());
        Boolean result = false;
        CurrentProcessModel process;
        process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(geofenceFound));
        if (null != process && process.content != null) {
            DebugLog.i("Determined content: "+process.content.contentLang().pushText);
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_RangedGeofenceWithContent", BSKGeofence.class, BSKContent.class)) JalmetixSDK.shared().delegate.BSK_RangedGeofenceWithContent(geofenceFound.objBSKGeofence(), process.content.objBSKContent());
            result = true;
            process.content.triggerTCPPV = 0;
            process.content.triggerProximity = 0;
            process.content.isBeaconTriggered = false;
            process.content.isGeofenceTriggered = true;
            ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_NORMAL);

            // Protected content, or content found while FlowLogic.shouldRangeSpots() is false, is
            // still listed above but not shown. Otherwise it is shown at low priority.
            if (ContentLogic.shared().isContentProtected()){
            }
            else {
                if (FlowLogic.shouldRangeSpots() == false) {
                }
                else {
                    FlowLogic.shared().showUserContent(process, false, ContentLogic.CONTENT_PRIORITY_LOW);
                }
            }
        }
        else {
            DebugLog.i("NULL CONTENT");
        }
        return result;

    }
}
