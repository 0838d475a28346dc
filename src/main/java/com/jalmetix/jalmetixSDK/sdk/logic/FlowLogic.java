/*
 * Coordinates the SDK's app-level flow as a lazily created singleton. It tracks which screen is
 * showing, holds the delegates and players the UI registers, and passes navigation requests on to
 * ContentLogic or the MainActivity delegate. A self-rescheduling timer drives periodic data sync
 * through APILogic, and a second timer runs one delayed stats save per call. Foreground and
 * background handlers reload offline data, reset screens, and save or reapply the Wi-Fi, Bluetooth
 * and mobile data states. Static helpers turn spot lists or JSON campaigns into prime content list
 * items, open map directions and test content themes. Several methods cast mainActivityDelegate to
 * MainActivity, so that delegate must already be set to a MainActivity.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Monitoring;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.interfaces.CTABackPressedListener;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadingDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.MainActivityDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.NearbyMapDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.WelcomeDelegate;
import com.jalmetix.jalmetixSDK.sdk.models.BarcodeModel;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.CTAActionModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.jalmetix.jalmetixSDK.sdk.models.WifiModel;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class FlowLogic {
    protected static final String TAG = "FlowLogic";

    /**
     * Created on first use by shared(); the constructor is private, so every caller shares this
     * one object and its screen and delegate state.
     */
    private static FlowLogic instance = null;

    private Timer _syncTimer;
    private Timer _statsTimer;

    /**
     * Screen ids stored in current_screen. isContentScreen treats BASE, CONTENT and NO_CONTENT as
     * content screens, and spot ranging depends on that test.
     */
    public static final int CURRENT_SCREEN_BASE = 1;
    public static final int CURRENT_SCREEN_USER = 2;
    public static final int CURRENT_SCREEN_CONTENT = 3;
    public static final int CURRENT_SCREEN_NO_CONTENT = 4;
    public static final int CURRENT_SCREEN_SETTINGS = 5;
    public static final int CURRENT_SCREEN_PREVIEW = 6;
    public static final int CURRENT_SCREEN_LIST = 7;
    public static final int CURRENT_SCREEN_WELCOME = 8;
    public static final int CURRENT_SCREEN_LOADING = 9;
    public static final int CURRENT_SCREEN_LABELED_CONTENT = 10;
    public static final int CURRENT_SCREEN_NEARBY_MAP = 11;

    public int current_screen = CURRENT_SCREEN_LOADING;
    /**
     * Set by displayUrl and displaySidebarUrl just before they switch screens, so the screen in
     * use before the switch can be looked up later; 0 means nothing has been recorded yet.
     */
    public int prev_current_screen = 0;

    private Timer _outsideTimer = null;
    private Timer _outsideWifiTimer = null;

    public ContentDelegate contentDelegate;
    public NearbyMapDelegate nearbyMapDelegate;
    public ContentDelegate noContentDelegate;
    public ListDelegate listDelegate;
    public WelcomeDelegate welcomeDelegate;
    public LoadingDelegate loadingDelegate;
    public MainActivityDelegate mainActivityDelegate;


    public YouTubePlayer youTubePlayer;
    public Boolean isContentSwitching = false;
    public MediaPlayer mediaPlayer = new MediaPlayer();
    public CTAActionModel orientationChangingActionToPlay = null;

    public static int ORIENTATION_CHANGING_STATE_NONE = 0;
    public static int ORIENTATION_CHANGING_STATE_CONTENT = 1;
    public static int ORIENTATION_CHANGING_STATE_BASE = 2;
    public static int ORIENTATION_CHANGING_STATE_LIST = 3;
    public static int ORIENTATION_CHANGING_STATE_ACTION = 4;

    public int orientationChangingFlag = ORIENTATION_CHANGING_STATE_NONE;
    public Boolean orientationChangingSetFullscreenVideo = false;

    public CTABackPressedListener ctaBackPressedListener = null;

    public int sidebarCurrentItem = -1;

    public Fragment currentFragment = null;

    // All offers
    public static Boolean alloffers_listCurrentScreen_towns =
            !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER &&
                    Main.shared().listCurrentUser != null) && WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null;
    /**
     * All three flags are static initializers, so they read Main.shared() only once, when the
     * class loads, and do not follow later changes to listCurrentUser or listCurrentTown. Example
     * with both config switches on and no user or town chosen: towns is true, users is false
     * because the town step is still pending, and offers is false.
     */
    public static Boolean alloffers_listCurrentScreen_users =
            WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null &&
                    !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null);
    /**
     * True only when neither a pending user choice nor a pending town choice applies, which
     * includes the case where both config switches are off.
     */
    public static Boolean alloffers_listCurrentScreen_offers =
            !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) && !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null);



    private FlowLogic() {
    }

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance.
     */
    public static synchronized FlowLogic shared() {
        if(instance == null)
        {
            instance = new FlowLogic();
        }

        return instance;
    }

    public void startAutoSync() {
        // java.util.Timer runs tasks on its own background thread, so syncData and the APILogic
        // calls it makes run off the UI thread.
        TimerTask synchTask = new TimerTask() {
            public void run() {
                syncData();
            }
        };

        if (_syncTimer != null) {
            _syncTimer.cancel();
        }
        _syncTimer = new Timer();
        // This is a one-shot timer that fires after 600000 ms (10 minutes). It repeats only
        // because syncData calls startAutoSync again. Each call cancels the Timer before and
        // creates a new one, so a single chain runs.
        _syncTimer.schedule(synchTask, 600000L);
    }

    /**
     * In do-not-disturb mode the API refresh is skipped, but startAutoSync still runs, so the
     * ten-minute chain keeps going. enterForegroundHandler also calls this, which restarts the
     * wait from zero.
     */
    public void syncData() {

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

    /**
     * Fires once, after 300000 ms (5 minutes). saveStatsSync does not call this again, so each
     * call yields at most one save, and calling it while a save is pending cancels that save and
     * restarts the delay.
     */
    public void saveStatsAutoSync() {
        TimerTask statsTask = new TimerTask() {
            public void run() {
                saveStatsSync();
            }
        };

        if (_statsTimer != null) {
            _statsTimer.cancel();
        }
        _statsTimer = new Timer();
        _statsTimer.schedule(statsTask, 300000L);
    }

    public void saveStatsSync() {
        APILogic.shared().saveStats();
    }

    public void registerDevice() {
        APILogic.shared().registerDevice();
    }

    /**
     * Only runs in WLS builds that have the "primes" module. The cached array for the given spot
     * type is copied into a list, and an unknown type or a null array leaves spotsArray null, so
     * nothing happens.
     */
    public static void refreshPrimeCampaigns(int spot_type) {
        if(WLSConfig.BSK_IS_WLS) {
            if(Main.hasModule("primes")) {
                SpotModel spot = null;

                ArrayList spotsArray = null;
                if (spot_type == SpotModel.SPOT_TYPE_BEACON && Main.shared().dbBeacons != null) {
                    spotsArray = new ArrayList(Arrays.asList(Main.shared().dbBeacons));
                }
                else if (spot_type == SpotModel.SPOT_TYPE_WIFI && Main.shared().dbWifis != null) {
                    spotsArray = new ArrayList(Arrays.asList(Main.shared().dbWifis));
                }
                else if (spot_type == SpotModel.SPOT_TYPE_GEOFENCE && Main.shared().dbGeofences != null) {
                    spotsArray = new ArrayList(Arrays.asList(Main.shared().dbGeofences));
                }
                else if (spot_type == SpotModel.SPOT_TYPE_BARCODE && Main.shared().dbBarcodes != null) {
                    spotsArray = new ArrayList(Arrays.asList(Main.shared().dbBarcodes));
                }

                if(spotsArray != null) {
                    for (int i = 0; i < spotsArray.size(); i++) {
                        // The list is a raw ArrayList, so each element is cast back to the model
                        // class that matches spot_type before it is wrapped in a SpotModel.
                        if (spot_type == SpotModel.SPOT_TYPE_BEACON) {
                            spot = new SpotModel((BeaconModel) spotsArray.get(i));
                        } else if (spot_type == SpotModel.SPOT_TYPE_GEOFENCE) {
                            spot = new SpotModel((GeofenceModel) spotsArray.get(i));
                        } else if (spot_type == SpotModel.SPOT_TYPE_WIFI) {
                            spot = new SpotModel((WifiModel) spotsArray.get(i));
                        } else if (spot_type == SpotModel.SPOT_TYPE_BARCODE) {
                            spot = new SpotModel((BarcodeModel) spotsArray.get(i));
                        }

                        // Only spots flagged as prime campaigns are resolved to content. Any that
                        // yield content are added to the contents list with NOTIFY_NEVER.
                        if (spot != null && spot.is_prime_campaign) {
                            CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(spot, true, false, false);
                            if (process != null && process.content != null) {
                                DebugLog.i("Determined PRIME content: " + process.content.contentLang().pushText);
                                ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_NEVER);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each element must be an object with a "spot" object and a numeric "campaign_id". If either
     * key is missing, Gson's get returns null and the next call throws a NullPointerException.
     * Every spot is parsed as a BeaconModel, whatever its source, and is paired with the campaign
     * id.
     */
    public static void refreshOtherPrimeCampaigns(JsonArray other_campaigns) {
        if(WLSConfig.BSK_IS_WLS) {
            if(Main.hasModule("primes")) {
                if(other_campaigns != null) {
                    for (JsonElement campaign : other_campaigns) {
                        JsonObject spot_json = campaign.getAsJsonObject().get("spot").getAsJsonObject();
                        BeaconModel obj  = APIClient.shared().gson().fromJson(spot_json, BeaconModel.class);

                        CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj, campaign.getAsJsonObject().get("campaign_id").getAsLong()), true, false, false);
                        if (process != null && process.content != null) {
                            DebugLog.i("Determined PRIME content: " + process.content.contentLang().pushText);
                            ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_NEVER);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the device first, then schedules the single delayed stats save.
     */
    public void welcomeFlow() {
        registerDevice();

        saveStatsAutoSync();
    }

    /**
     * Case-insensitive match against four theme ids. For example, "4_2" or "4_2" in any letter
     * case returns true, "4_3" returns false, and a null content or themeID returns false.
     */
    public static Boolean isLoyaltyContent(ContentModel content) {
        if(content != null && content.themeID != null) {
            return (content.themeID.equalsIgnoreCase("6_1") ||
                    content.themeID.equalsIgnoreCase("5_1") ||
                    content.themeID.equalsIgnoreCase("4_1") ||
                    content.themeID.equalsIgnoreCase("4_2"));
        }

        return false;
    }

    /**
     * Spots are ranged only when the SDK is not in all-background mode and the showing screen is
     * one of the content screens.
     */
    public static Boolean shouldRangeSpots() {
        return (!Main.isBackgroundModeAll() && shared().isContentScreen());
    }

    public Boolean isContentScreen() {
        DebugLog.i("isContentScreen: " + shared().current_screen);
        return (shared().current_screen == CURRENT_SCREEN_CONTENT || shared().current_screen == CURRENT_SCREEN_NO_CONTENT || shared().current_screen == CURRENT_SCREEN_BASE);
    }

    public void setCurrentScreen(int screen) {
        this.current_screen = screen;
    }

    // content managed methods
    public void showBaseView() {
        ContentLogic.shared().showBaseView();
    }

    public void showUserContent(CurrentProcessModel process) {
        ContentLogic.shared().showUserContent(process);
    }

    public void showUserContent(CurrentProcessModel process, Boolean force, int priority) {
        ContentLogic.shared().showUserContent(process, force, priority);
    }


    /**
     * The URL is handed over through Main.shared().urlToDisplay because the delegate's displayUrl
     * takes no arguments, so it must be stored before the call. A null mainActivityDelegate throws
     * here.
     */
    public void displayUrl(String url) {
        shared().prev_current_screen = shared().current_screen;
        shared().current_screen = FlowLogic.CURRENT_SCREEN_PREVIEW;

        Main.shared().urlToDisplay = url;

        shared().mainActivityDelegate.displayUrl();
    }

    /**
     * Works like displayUrl but marks the screen as LIST and calls the MainActivity-only sidebar
     * display, so the delegate must be a MainActivity.
     */
    public void displaySidebarUrl(String url) {
        shared().prev_current_screen = shared().current_screen;
        shared().current_screen = FlowLogic.CURRENT_SCREEN_LIST;

        Main.shared().urlToDisplay = url;

       ((MainActivity) shared().mainActivityDelegate).displaySidebarUrl();
    }


    /**
     * Checked only when the register module is on. A missing profile, or a null name, surname or
     * email, opens the register view and returns false. Empty strings pass, because only null is
     * tested.
     */
    public Boolean checkRegister() {
        DebugLog.i("LOG: check register");

        if(WLSConfig.BSKHAS_REGISTER_MODULE) {
            if (Main.shared().currentProfile == null || Main.shared().currentProfile.name == null || Main.shared().currentProfile.surname == null || Main.shared().currentProfile.email == null) {
                ((MainActivity) shared().mainActivityDelegate).gotoRegisterView();
                return false;
            }
        }

        return true;
    }

    /**
     * A profileSet flag skips the check entirely. Otherwise a missing profile or a null birthDate
     * opens profile settings and returns false.
     */
    public Boolean checkProfile() {
        if(Main.shared().profileSet) {
            return true;
        }
        if(Main.shared().currentProfile == null || Main.shared().currentProfile.birthDate == null) {
            ((MainActivity) shared().mainActivityDelegate).gotoProfileSettings();
            return false;
        }

        return true;
    }

    /**
     * Beacons count as out of range on devices without BLE support. The three ranged lists are
     * replaced with fresh empty lists only when no spot type is in range; if any one type is in
     * range, all the lists are kept.
     */
    void outsideHandler() {
        DebugLog.i("OutsideHandler - triggered: wifi=" + Main.shared().inWifisRange + " beacons=" + Main.shared().inBeaconsRange + " geofences=" + Main.shared().inGeofencesRange);

        // clear ranged spots when out of range of all spot types
        if((!Main.shared().isBLESupported() || !Main.shared().inBeaconsRange) && !Main.shared().inGeofencesRange && !Main.shared().inWifisRange) {
            Main.shared().rangedBeacons = new ArrayList<>();
            Main.shared().rangedWifis = new ArrayList<>();
            Main.shared().rangedGeofences = new ArrayList<>();
        }
    }

    /**
     * The background flag is set before the radio states are reapplied. If the no-content screen
     * is showing, it is sent back to base through its delegate, which is skipped when no delegate
     * is registered.
     */
    public void enterBackgroundHandler() {
        DebugLog.i("enter BACKGROUND MODE");

        Main.shared().isBackgroundMode = true;

        restoreCommunicationStates();

        if(shared().current_screen == FlowLogic.CURRENT_SCREEN_NO_CONTENT) {
            if(shared().noContentDelegate != null) {
                DebugLog.i("backTOBASE");
                shared().noContentDelegate.backToBase();
            }
        }
    }

    /**
     * Takes a snapshot of the radio states first, so that the next enterBackgroundHandler call has
     * values to reapply.
     */
    public void enterForegroundHandler() {
        saveCommunicationStates();

        Main.shared().isBootstrapMode = false;
        Main.shared().isBackgroundMode = false;
        DebugLog.i("enter FOREGROUND MODE bootstrap : " + Main.shared().isBootstrapMode);

        Base.clearAllNotifications();

        // sync data with the latest changes
        syncData();
        Main.readOfflinePushToken();
        Main.readOfflineWelcomeContentDisplayed();
        Main.readOfflineLabeledContents();
        Main.readOfflineDevice();
        Main.readOfflineModules();
        Main.readOfflineBeacons();
        Main.readOfflineWifis();
        Main.readOfflineGeofences();
        Main.readOfflineBarcodes();
        Main.readOfflineUsers();
        Main.readOfflineMaps();
        Main.readLocalProfile();

        // On the base screen the welcome step is reset, provided a welcome delegate exists; on the
        // no-content screen the base view is shown again.
        if(shared().current_screen == FlowLogic.CURRENT_SCREEN_BASE && shared().welcomeDelegate != null) {
            shared().welcomeDelegate.noContentResetStep();
        }
        else if(shared().current_screen == FlowLogic.CURRENT_SCREEN_NO_CONTENT) {
            FlowLogic.shared().showBaseView();
        }



        // Both beacon and Wi-Fi logic leave out mode whenever the app returns to the foreground.
        BeaconsLogic.shared().setOutMode(false);
        WifiLogic.shared().setOutMode(false);
    }


    /**
     * The location is expected as "lat;lng". For example, "45.1;9.2" gives lat "45.1" and lng
     * "9.2", and any extra parts are ignored. A null or empty location, or one with fewer than two
     * parts, does nothing, and the strings are passed on without parsing.
     */
    public static void getDirectionsForUser(UserModel user) {
        if(user == null || user.location == null || user.location.isEmpty()) {
            return;
        }

        String[] parts = user.location.split(";");
        if(parts.length >= 2) {
            String lat = parts[0];
            String lng = parts[1];

            getDirectionsForCoords(lat, lng);
        }
    }

    /**
     * If the Google Maps app is installed, a google.navigation intent pinned to that package is
     * used, e.g. "google.navigation:q=45.1,9.2". Otherwise the web directions URL is opened with
     * ACTION_VIEW by whatever app handles it.
     */
    public static void getDirectionsForCoords(String lat, String lng) {
        if(Base.isPackageInstalled("com.google.android.apps.maps", App.getContext().getPackageManager())) {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            ((MainActivity)shared().mainActivityDelegate).startActivity(mapIntent);
        }
        else {
            String url = "https://www.google.com/maps/dir/?api=1&destination=" + lat + "," + lng;
            Uri uri = Uri.parse(url);
            ((MainActivity)shared().mainActivityDelegate).startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Records whether Wi-Fi, Bluetooth and mobile data are on at this moment;
     * restoreCommunicationStates reads these flags.
     */
    public void saveCommunicationStates() {
        Main.shared().stateWifiOn = WifiLogic.shared().wifiManager.isWifiEnabled();
        Main.shared().stateBTOn = Monitoring.isBluetoothActive();
        Main.shared().state3GOn = Base.getMobileDataEnabled();
    }

    /**
     * Only switches off radios that were recorded as off and never switches any on, so a radio
     * that was on at snapshot time is left as it is now.
     */
    public void restoreCommunicationStates() {
        // restore states
        if(!Main.shared().stateWifiOn) {
            WifiLogic.shared().wifiManager.setWifiEnabled(false);
        }

        // getDefaultAdapter returns null on devices without Bluetooth, which is why the disable
        // step is guarded.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!Main.shared().stateBTOn) {
            if(bluetoothAdapter != null) {
                if(bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                }
            }
        }

        if(!Main.shared().state3GOn) {
            Base.setMobileDataEnabled(false);
        }
    }

    /**
     * app_version_code must be a decimal integer string, or Integer.parseInt throws
     * NumberFormatException. It is compared with the fixed value 527: "528" posts the update
     * notification, while "527" or lower does nothing.
     */
    public void checkVersions(String api_version, String app_version_code) {
        int localVersionCode = 527;
        if(Integer.parseInt(app_version_code) > localVersionCode) {
            Base.postAppUpdateNotification(Base.localizedString("APP_UPDATE_NOTIFICATION"), WLSConfig.BSK_APP_BUNDLE);
        }
    }
}
