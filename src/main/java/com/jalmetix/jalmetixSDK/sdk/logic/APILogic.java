/*
 * Wraps the SDK's server calls and writes their answers into the shared Main state. Most request
 * methods return at once in offline mode, start from APIClient's base map, add their own form
 * fields and send an asynchronous Retrofit call. The success callbacks parse the JSON with Gson,
 * replace arrays held by Main, persist them through Main's saveOffline helpers, and then prompt
 * FlowLogic, ContentLogic, ContentsListLogic or the beacon, wifi and geofence logic to react.
 * registerDevice stores the device ID and module list, and its first success starts a full sync
 * through FlowLogic. The two file methods cache downloads on local storage under the MD5 hex of
 * their URL and mark a URL in flight with APIClient's setDownloadingUrl and endDownloadingUrl.
 * addLoyaltyPoints keeps a per-loyalty request timestamp, so a late answer cannot overwrite points
 * from a newer request.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.API.APIInterface;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadHeadDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.models.BarcodeModel;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapSpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.StatsSessionModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.jalmetix.jalmetixSDK.sdk.models.WifiModel;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mustafaferhan.debuglog.DebugLog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * Singleton reached only through shared(). Apart from add_loyalty_points_calls it keeps no server
 * data of its own: every result is stored in Main's fields.
 */
public class APILogic {
    private static APILogic instance = null;
    final private static String TAG = "APILogic";
    /**
     * Maps a loyalty ID to the System.nanoTime() of the latest addLoyaltyPoints request for that
     * loyalty. It is created on the first such call, and within this class entries are only
     * overwritten, never removed.
     */
    private Map<Long, Long> add_loyalty_points_calls = null;

    /**
     * Private so that shared() stays the only way to get an instance.
     */
    private APILogic() {
    }

    /**
     * Builds the instance on first use. The method is synchronized on the class, so two threads
     * that both find instance null cannot each create one.
     */
    synchronized static public APILogic shared() {
        if (instance == null) {
            instance = new APILogic();
        }
        return instance;
    }

    /**
     * Every parse and serialization in this class goes through this accessor, so it uses the same
     * Gson object APIClient provides.
     */
    public Gson getGson() {
        return APIClient.shared().gson();
    }

    /**
     * Sends device identity, OS, language, push token and optional profile data as a form. Nothing
     * is sent in offline mode and nothing is returned to the caller. All results arrive in the
     * callback, which updates Main and may move the loading screen on.
     */
    public void registerDevice() {
        if (Main.shared().isOfflineMode) return;
        // The platform ANDROID_ID is sent in upper case as device[uuid].
        String android_id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        Map<String, String> map = APIClient.shared().getBaseMap();
        // Gender and birth year stay 0 when there is no current profile, or no birth date, and are
        // then sent as the string "0".
        int gender = 0;
        int birthYear = 0;

        // Both profile strings default to "" and are filled only when a profile exists and the
        // register module is enabled.
        String pr_data = "", pr_email = "";

        if (Main.shared().currentProfile != null) {
            gender = Main.shared().currentProfile.gender;
            if (Main.shared().currentProfile.birthDate != null) {
                birthYear = Base.getYear(Main.shared().currentProfile.birthDate);
            }
            if (Main.hasModule("register")) {
                // register_data is a small JSON object built only when both name and surname are
                // set, for example {"name":"A","surname":"B"}. Otherwise it stays "", while the
                // email is still sent on its own.
                if (Main.shared().currentProfile.name != null && Main.shared().currentProfile.surname != null) {
                    Map<String, String> pr_map = new HashMap<String, String>();
                    pr_map.put("name", Main.shared().currentProfile.name);
                    pr_map.put("surname", Main.shared().currentProfile.surname);
                    pr_data = getGson().toJson(pr_map);
                }
                pr_email = Main.shared().currentProfile.email;
                // Null values are turned into "" so that the form never carries a null field.
                if (pr_email == null) pr_email = "";
                if (pr_data == null) pr_data = "";
            }
        }
        // Joins the selected category indexes with ';' and leaves no separator at either end. The
        // ternary adds ';' only once pr_cats is non-empty, so [3, 7, 12] becomes "3;7;12", and a
        // null or empty selection sends "".
        String pr_cats = "";
        DebugLog.d("SelectedCategories: " + Main.shared().selectedCategories);
        if (Main.shared().selectedCategories != null) {
            for (Integer catIdx : Main.shared().selectedCategories) {
                pr_cats += (pr_cats.length() > 0 ? ";" : "") + catIdx;
            }
        }

        // A missing push token is stored back in Main as "", so later reads of pushToken also see
        // a non-null value.
        if (Main.shared().pushToken == null) {
            Main.shared().pushToken = "";
        }

        map.put("device[push_token]", Main.shared().pushToken);
        map.put("device[uuid]", android_id.toUpperCase());
        map.put("device[device_name]", android.os.Build.MODEL);
        map.put("device[os_name]", "Android");
        map.put("device[os_version]", android.os.Build.VERSION.RELEASE);
        // Sends only the lower-case language code of the default locale, without the country.
        map.put("device[lang]", Locale.getDefault().getLanguage().toLowerCase());
        map.put("profile[gender]", Integer.toString(gender));
        map.put("profile[birth_year]", Integer.toString(birthYear));
        map.put("profile[register_data]", pr_data);
        map.put("profile[email]", pr_email);
        map.put("profile[categories]", pr_cats);
        // Captured before the request. A null or zero deviceID means the device has not been
        // registered yet, and the callback uses this flag to decide whether to start a full data
        // sync.
        final Boolean has_already_device_id = !(Main.shared().deviceID == null || Main.shared().deviceID == 0);

        APIClient.shared().service().registerDevice(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                DebugLog.i("REGISTER DEVICE SUCCESS: " + result.toString());
                // The server's device_id replaces any earlier value. The other request methods
                // here read it back from Main.shared().deviceID.
                Main.shared().deviceID = result.get("device_id").getAsLong();

                // The modules string is split on ';', so "a;b" becomes the list [a, b]. When the
                // key is absent, the list held before is kept.
                String modules = (result.get("modules") != null) ? result.get("modules").getAsString() : null;
                if (modules != null) {
                    Main.shared().modules = Arrays.asList(modules.split(";"));
                }
                // Profile labels use the same ';' split and are likewise left untouched when the
                // key is missing.
                String pr_labels = (result.get("profile_labels") != null) ? result.get("profile_labels").getAsString() : null;
                if (pr_labels != null) {
                    Main.shared().profileLabels = Arrays.asList(pr_labels.split(";"));
                }

                // Only the first successful registration starts syncData. A re-registration with a
                // known device ID just refreshes the settings below.
                if (!has_already_device_id) {
                    FlowLogic.shared().syncData();
                }
                // refresh prime campaigns
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // AsyncTask.execute runs this on AsyncTask's serial executor, off the
                        // callback, so the four spot types are refreshed one after another.
                        FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_BEACON);
                        FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_WIFI);
                        FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_GEOFENCE);
                        FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_BARCODE);
                    }
                });

                // Without wls_settings the stored settings and contents stay as they were, and the
                // screen-9 continuation still runs. The device and modules are saved afterwards.
                try {
                    // wls_settings is optional. Each setting inside it is applied only when its
                    // key is present.
                    JsonObject wls_settings = (result.get("wls_settings") != null) ? result.get("wls_settings").getAsJsonObject() : null;
                    if (wls_settings != null) {
                        if (wls_settings.get("notification_block_time") != null) {
                            // The block time is overwritten only when the server sends it.
                            // Otherwise the value Main already holds stays.
                            Main.shared().NOTIFICATION_BLOCK_TIME = wls_settings.get("notification_block_time").getAsInt();
                        }

                        // A welcome page needs both the ID and the embedded content object. If
                        // either is missing, the welcome content is cleared and marked as
                        // displayed, and that flag is persisted, so the loading screen below calls
                        // go() instead of waiting for a welcome page.
                        if ((wls_settings.get("welcome_content_id") != null) && (wls_settings.get("welcome_content") != null)) {
                            Main.shared().welcomeContent = APILogic.this.getGson().fromJson(
                                    wls_settings.get("welcome_content"), ContentModel.class
                            );
                        } else {
                            Main.shared().welcomeContent = null;
                            Main.shared().welcomeContentDisplayed = true;
                            Main.saveOfflineWelcomeContentDisplayed();
                        }
                        // Both keys must be present. Otherwise the labeled contents are set to
                        // null and that empty state is persisted too.
                        if ((wls_settings.get("labeled_contents_ids") != null) && (wls_settings.get("labeled_contents") != null)) {
                            JsonArray labeled_contents = wls_settings.get("labeled_contents").getAsJsonArray();
                            ArrayList<ContentModel> _labeledContents = new ArrayList<ContentModel>();

                            for (JsonElement l_content : labeled_contents) {
                                ContentModel content = APILogic.this.getGson().fromJson(l_content, ContentModel.class);
                                // Entries that Gson turns into null are skipped. Each kept content
                                // starts its asset loading at once, with a null listener.
                                if (content != null) {
                                    content.loadAssets(null);
                                    _labeledContents.add(content);
                                }
                            }
                            // The array is sized to the list, and toArray fills that same array in
                            // place. Every download callback in this class uses this pattern to
                            // replace a Main array wholesale.
                            Main.shared().labeledContents = new ContentModel[_labeledContents.size()];
                            _labeledContents.toArray(Main.shared().labeledContents);
                            Main.saveOfflineLabeledContents();
                        } else {
                            Main.shared().labeledContents = null;
                            Main.saveOfflineLabeledContents();
                        }

                    }
                    // Leaves the loading screen only when a loading delegate is attached and the
                    // flow is still on the loading screen. The welcome content is shown if one was
                    // set above; otherwise go() moves on.
                    if ((FlowLogic.shared().loadingDelegate != null) && (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LOADING)) {
                        if (Main.shared().welcomeContent != null) {
                            FlowLogic.shared().loadingDelegate.showWelcomeContent();
                        } else {
                            FlowLogic.shared().loadingDelegate.go();
                        }
                    }
                } catch (NullPointerException e) {
                }
                // Runs after the try block even when it ends early, so the new device ID and
                // modules are always written to offline storage after a successful response.
                Main.saveOfflineDevice();
                Main.saveOfflineModules();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failed registration is only logged. deviceID keeps its old value, so a later
                // successful call with no stored ID still counts as the first one and starts the
                // sync.
                DebugLog.i("REGISTER DEVICE FAILURE: " + retrofitError.getMessage());
            }
        });
    }

    /**
     * Uploads every stats session in one request: the still-open beacon, wifi, geofence and
     * barcode sessions plus the ended ones. Open sessions are copied but not removed, so they are
     * sent again on each upload. Only the ended list is drained.
     */
    public void saveStats() {
        DebugLog.i("stats: saveStats");
        if (Main.shared().isOfflineMode) return;
        // isSavingStats is cleared by the two-second timer below, not by the callbacks. Calls that
        // arrive during that window are dropped whether or not the request has finished.
        if (Main.shared().isSavingStats) return;
        DebugLog.i("stats: it's not isSavingStats");

        ArrayList<StatsSessionModel> sessions = new ArrayList<StatsSessionModel>();
        if (Main.shared().beaconStatsSessions != null) {
            sessions.addAll(Main.shared().beaconStatsSessions);
        }

        if (Main.shared().wifiStatsSessions != null) {
            sessions.addAll(Main.shared().wifiStatsSessions);
        }
        if (Main.shared().geofenceStatsSessions != null) {
            sessions.addAll(Main.shared().geofenceStatsSessions);
        }
        if (Main.shared().barcodeStatsSessions != null) {
            sessions.addAll(Main.shared().barcodeStatsSessions);
        }
        if (Main.shared().endedStatsSessions != null) {
            sessions.addAll(Main.shared().endedStatsSessions);
        }
        // Ended sessions are cleared and persisted before the upload starts. The failure callback
        // queues the ended sessions taken here again, for the next upload.
        final ArrayList<StatsSessionModel> ended = Main.shared().endedStatsSessions;
        Main.shared().endedStatsSessions = new ArrayList<StatsSessionModel>();
        Main.saveOfflineEndedStatsSessions();

        // The list already includes everything from the ended sessions, so an empty list means
        // nothing was taken from the ended list and nothing needs restoring.
        if (sessions.size() == 0) return;

        StatsSessionModel[] _endedStats = new StatsSessionModel[sessions.size()];
        sessions.toArray(_endedStats);
        // Serialized as a single JSON array and sent in one form field, sessions_json.
        String jsonSessions = APILogic.this.getGson().toJson(_endedStats);

        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("sessions_json", jsonSessions);
        DebugLog.i("stats: SAVING STATS SESSIONS: " + map);

        // to "hide duplicate saving", set a minimum interval between
        new Timer().schedule(new TimerTask() {
            // Runs on the Timer's own thread 2000 ms after scheduling. Each upload creates a new
            // Timer for this.
            public void run() {
                Main.shared().isSavingStats = false;
            }
        }, 2000);

        // Set only after an upload is actually going out. Empty uploads return earlier and never
        // block the next call.
        Main.shared().isSavingStats = true;


        DebugLog.i("stats: L7: saving stats");
        APIClient.shared().service().saveStats(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                DebugLog.i("SAVE STATS SUCCESS: " + result.toString());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("SAVE STATS FAILURE: (" + retrofitError.getUrl() + ")" + retrofitError.getMessage());
                // Nothing is restored when the ended list was null when taken. Sessions that ended
                // during the request stay in the new list, and the returned ones are appended
                // after them.
                if (ended != null && Main.shared().endedStatsSessions != null) {
                    Main.shared().endedStatsSessions.addAll(ended);
                    Main.saveOfflineEndedStatsSessions();
                }
            }
        });
    }

    /**
     * Reports a refresh event for a spot's campaign. A missing spot, or a spot without content,
     * sends nothing. Content and loyalty IDs go inside refresh_data, not as separate fields.
     */
    public void saveRefreshStats(SpotModel spot, long content_id, long loyalty_id) {
        DebugLog.i("stats: saveStats");
        if (Main.shared().isOfflineMode) return;
        if ((spot == null) || (spot.content == null)) return;
        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("spot_id", Long.toString(spot.ID));
        map.put("spot_type", Integer.toString(spot.type));
        map.put("campaign_id", Long.toString(spot.content.campaignID));

        // refresh_data packs four values with ';'. For device 42, content 7 and loyalty 3 it
        // begins "42;7;3;", followed by the current local time in yyyy-MM-dd HH:mm:ss, formatted
        // with the default locale and time zone.
        map.put("refresh_data", Main.shared().deviceID + ";" + content_id + ";" + loyalty_id + ";" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        DebugLog.i("SAVING REFRESH STATS: ");
        APIClient.shared().service().saveRefreshStats(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                DebugLog.i("SAVE REFRESH STATS SUCCESS: " + result.toString());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("SAVE REFRESH STATS FAILURE: (" + retrofitError.getUrl() + ")" + retrofitError.getMessage());
            }
        });
    }

    /**
     * Records a single view of a content item, tagged with its user, campaign and the current
     * local time. A null content sends nothing.
     */
    public void saveStatsViews(ContentModel content) {
        if (Main.shared().isOfflineMode) return;
        if (content == null) return;
        DebugLog.i("L6: content campaignID: " + content.campaignID);
        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("device_id", Long.toString(Main.shared().deviceID));
        map.put("user_id", Long.toString(content.userID));
        map.put("content_id", Long.toString(content.ID));
        map.put("campaign_id", Long.toString(content.campaignID));
        // Same local yyyy-MM-dd HH:mm:ss timestamp format as the refresh stats, built from the
        // device clock at call time.
        map.put("dtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        DebugLog.i("SAVING STATS VIEWS: ");
        APIClient.shared().service().saveStatsViews(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                DebugLog.i("SAVE STATS VIEWS SUCCESS: " + result.toString());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("SAVE STATS VIEWS FAILURE: (" + retrofitError.getUrl() + ")" + retrofitError.getMessage());
            }
        });
    }

    /**
     * Records that a spot was shown on a map. A map ID of 0 is treated like a missing spot and
     * sends nothing.
     */
    public void saveMapsStats(MapSpotModel spot) {
        if (Main.shared().isOfflineMode) return;
        if ((spot == null) || (spot.mapID == 0)) return;
        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("device_id", Long.toString(Main.shared().deviceID));
        map.put("map_id", Long.toString(spot.mapID));

        // The coordinates go as one string "x;y", so a spot at base 120, 45 sends "120;45".
        String coords = spot.baseX + ";" + spot.baseY;
        map.put("map_coords", coords);
        map.put("dtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        DebugLog.i("SAVING MAPS STATS: ");
        APIClient.shared().service().saveMapsStats(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                DebugLog.i("SAVE MAPS STATS SUCCESS: " + result.toString());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("SAVE MAPS STATS FAILURE: (" + retrofitError.getUrl() + ")" + retrofitError.getMessage());
            }
        });
    }


    /**
     * Downloads the beacon list and replaces Main.dbBeacons wholesale. If the response has no
     * beacons key, the stored list, ranging and campaigns are left as they were.
     */
    public void beacons() {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        APIClient.shared().service().beacons(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                if (result.get("beacons") != null) {
                    JsonArray beacons = result.get("beacons").getAsJsonArray();
                    ArrayList<BeaconModel> _dbBeacons = new ArrayList<BeaconModel>();
                    for (JsonElement beacon : beacons) {
                        _dbBeacons.add(APILogic.this.getGson().fromJson(beacon, BeaconModel.class));
                    }
                    Main.shared().dbBeacons = new BeaconModel[_dbBeacons.size()];
                    _dbBeacons.toArray(Main.shared().dbBeacons);
                    Main.saveOfflineBeacons();

                    // Regions are rebuilt and ranging restarted only on devices that support BLE.
                    // The list is still stored and persisted on the others.
                    if (Main.shared().isBLESupported()) {
                        BeaconsLogic.shared().initRegionsForBeacons();
                        BeaconsLogic.shared().startRangingBeacons();
                    }

                    // refresh prime campaigns
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_BEACON);
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("BEACONS FAILURE: " + retrofitError.getMessage());
            }
        });
    }

    /**
     * Downloads the wifi spot list and replaces Main.dbWifis wholesale. A response without the
     * wifis key changes nothing.
     */
    public void wifis() {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        APIClient.shared().service().wifis(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                if (result.get("wifis") != null) {
                    JsonArray wifis = result.get("wifis").getAsJsonArray();
                    ArrayList<WifiModel> _dbWifis = new ArrayList<WifiModel>();
                    for (JsonElement wifi : wifis) {
                        WifiModel wifi_model = APILogic.this.getGson().fromJson(wifi, WifiModel.class);
                        _dbWifis.add(wifi_model);
                    }
                    Main.shared().dbWifis = new WifiModel[_dbWifis.size()];
                    _dbWifis.toArray(Main.shared().dbWifis);
                    Main.saveOfflineWifis();

                    // In bootstrap mode the list is stored and persisted but ranging is not
                    // started.
                    if (!Main.shared().isBootstrapMode) {
                        WifiLogic.shared().startRangingWifis();
                    }

                    // refresh prime campaigns
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_WIFI);
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("WIFIS FAILURE: " + retrofitError.getMessage());
            }
        });
    }

    /**
     * Downloads the geofence list and replaces Main.dbGeofences wholesale. A response without the
     * geofences key changes nothing.
     */
    public void geofences() {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        APIClient.shared().service().geofences(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                if (result.get("geofences") != null) {
                    JsonArray geofences = result.get("geofences").getAsJsonArray();
                    ArrayList<GeofenceModel> _dbGeofences = new ArrayList<GeofenceModel>();
                    for (JsonElement geofence : geofences) {
                        GeofenceModel geofence_model = APILogic.this.getGson().fromJson(geofence, GeofenceModel.class);
                        _dbGeofences.add(geofence_model);
                    }
                    Main.shared().dbGeofences = new GeofenceModel[_dbGeofences.size()];
                    _dbGeofences.toArray(Main.shared().dbGeofences);
                    Main.saveOfflineGeofences();

                    // Monitoring is reset so that it follows the new geofence list, except in
                    // bootstrap mode, where only the data is stored.
                    if (!Main.shared().isBootstrapMode) {
                        GeofencesLogic.shared().resetRangesMonitoring();
                    }

                    // refresh prime campaigns
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_GEOFENCE);
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("GEOFENCES FAILURE: " + retrofitError.getMessage());
            }
        });
    }

    /**
     * Downloads the barcode spot list and replaces Main.dbBarcodes. Unlike the other spot types,
     * no scanning or monitoring is restarted; only the stored list and the prime campaigns are
     * refreshed.
     */
    public void barcodes() {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        DebugLog.i("barcodes: " + map);
        APIClient.shared().service().barcodes(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                if (result.get("barcodes") != null) {
                    JsonArray barcodes = result.get("barcodes").getAsJsonArray();
                    ArrayList<BarcodeModel> _dbBarcodes = new ArrayList<BarcodeModel>();
                    for (JsonElement barcode : barcodes) {
                        BarcodeModel barcode_model = APILogic.this.getGson().fromJson(barcode, BarcodeModel.class);
                        _dbBarcodes.add(barcode_model);
                    }
                    Main.shared().dbBarcodes = new BarcodeModel[_dbBarcodes.size()];
                    _dbBarcodes.toArray(Main.shared().dbBarcodes);
                    Main.saveOfflineBarcodes();

                    // refresh prime campaigns
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_BARCODE);
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("BARCODES FAILURE: " + retrofitError.getMessage());
            }
        });
    }

    /**
     * Downloads the user list and replaces Main.dbUsers. It also hands each user's
     * other_prime_campaigns to FlowLogic, starts asset loading and resolves each user's locality
     * in the background.
     */
    public void users() {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        APIClient.shared().service().users(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                if (result.get("users") != null) {
                    JsonArray users = result.get("users").getAsJsonArray();
                    ArrayList<UserModel> _dbUsers = new ArrayList<UserModel>();
                    for (JsonElement user : users) {
                        UserModel model = APILogic.this.getGson().fromJson(user, UserModel.class);

                        // process other prime campaigns
                        if (user.getAsJsonObject().get("other_prime_campaigns") != null) {
                            // The nested campaigns are read from the JSON element inside the
                            // background task, after the loop has moved on. Each user with such
                            // campaigns gets its own task.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    FlowLogic.refreshOtherPrimeCampaigns(user.getAsJsonObject().get("other_prime_campaigns").getAsJsonArray());
                                }
                            });
                        }

                        _dbUsers.add(model);
                    }
                    Main.shared().dbUsers = new UserModel[_dbUsers.size()];
                    _dbUsers.toArray(Main.shared().dbUsers);

                    // load assets and locality
                    for (final UserModel usr : _dbUsers) {
                        usr.loadAssets();
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                usr.getLocality();
                            }
                        });
                    }

                    Main.saveOfflineUsers();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("USERS FAILURE: " + retrofitError.getMessage());
            }
        });
    }

    /**
     * Downloads the map list, replaces Main.dbMaps and persists it. A response without the maps
     * key changes nothing.
     */
    public void maps() {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        APIClient.shared().service().maps(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                if (result.get("maps") != null) {
                    JsonArray maps = result.get("maps").getAsJsonArray();
                    ArrayList<MapModel> _dbMaps = new ArrayList<MapModel>();
                    for (JsonElement map : maps) {
                        MapModel model = APILogic.this.getGson().fromJson(map, MapModel.class);
                        _dbMaps.add(model);
                    }
                    Main.shared().dbMaps = new MapModel[_dbMaps.size()];
                    _dbMaps.toArray(Main.shared().dbMaps);
                    Main.saveOfflineMaps();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("MAPS FAILURE: " + retrofitError.getMessage());
            }
        });
    }

    /**
     * Fetches the beacons of one user into Main.dbUserBeacons, which is not persisted here.
     * downloadingBeaconsUserID holds the requested ID while the request runs and is reset to null
     * in both callbacks.
     */
    public void userBeacons(Long userID) {
        if (Main.shared().isOfflineMode) return;

        Main.shared().downloadingBeaconsUserID = userID;

        // This request sends only user[id] as a Long map and does not start from APIClient's base
        // map.
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("user[id]", userID);
        APIClient.shared().service().userBeacons(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                DebugLog.i("USER BEACONS SUCCESS: " + result.toString());

                // The response is expected to carry a beacons array. The previous dbUserBeacons is
                // replaced in full.
                JsonArray beacons = result.get("beacons").getAsJsonArray();
                ArrayList<BeaconModel> _dbUserBeacons = new ArrayList<BeaconModel>();
                for (JsonElement beacon : beacons) {
                    _dbUserBeacons.add(APILogic.this.getGson().fromJson(beacon, BeaconModel.class));
                }
                Main.shared().dbUserBeacons = new BeaconModel[_dbUserBeacons.size()];
                _dbUserBeacons.toArray(Main.shared().dbUserBeacons);
                Main.shared().downloadingBeaconsUserID = null;
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("USER BEACONS FAILURE: " + retrofitError.getMessage());
                Main.shared().downloadingBeaconsUserID = null;
            }
        });
    }


    /**
     * Sends a free-text log line to the server. The answer is ignored and a failure is only logged
     * locally.
     */
    public void save_log(String msg) {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("log", msg);
        APIClient.shared().service().save_log(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("SAVE_LOG FAILURE: " + retrofitError.getMessage());
            }
        });
    }


    /**
     * Delivers a file through the delegate, using the local copy when one exists and downloading
     * otherwise. An optional low-quality URL is fetched first as a quick preview, reported through
     * StaggedFile_lqSuccess, while the full file arrives later through StaggedFile_hqSuccess. A
     * null file in the hq callback signals failure.
     */
    public void staggedFile(final String ID, String url, String lqUrl, StaggedFileDelegate _delegate) {

        if (url == null) return;

        // The cache name is the lower-case hex MD5 of the URL, 32 characters, so the same URL
        // always maps to the same file. getFile uses the same naming, so the two methods share
        // cached files.
        final String fileName = new String(Hex.encodeHex(DigestUtils.md5(url)));
        final File storeFile = App.getLocalStorageFile(fileName);
        final StaggedFileDelegate delegate = _delegate;
        // A cached file answers at once through the hq callback, with no network access and no
        // low-quality step.
        if (storeFile != null && storeFile.exists()) {
            DebugLog.i("staggedFile: File from local storage");
            if (delegate != null) {
                delegate.StaggedFile_hqSuccess(ID, storeFile);
            }
        } else {
            DebugLog.i("staggedFile: File from URL: " + url + " (" + lqUrl + ")");
            final String fn = url;

            // The preview download starts only for a non-empty lqUrl and only when
            // setDownloadingUrl(lqUrl) returns true. Both of its callbacks then call
            // endDownloadingUrl for it.
            if (lqUrl != null && !lqUrl.equals("") && APIClient.shared().setDownloadingUrl(lqUrl)) {
                final String fileNameLQ = new String(Hex.encodeHex(DigestUtils.md5(lqUrl)));
                final File storeFileLQ = App.getLocalStorageFile(fileNameLQ);
                APILogic.shared().save_log("File from URL: " + lqUrl+" - "+storeFileLQ.getAbsolutePath());
                APIClient.shared().service().getFile(lqUrl, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        // The in-flight mark is released first, before the body is read, so it is
                        // cleared even when reading throws.
                        APIClient.shared().endDownloadingUrl(lqUrl);
                        try {
                            byte[] bytes = Base.getBytesFromStream(response.getBody().in());
                            // An empty or null body writes nothing, but the delegate still
                            // receives storeFileLQ.
                            if (bytes != null && bytes.length > 0) {
                                Base.saveBytesToFile(bytes, storeFileLQ.getAbsolutePath());
                            }
                            // Picasso's memory cache is keyed by the file URI, so invalidating it
                            // makes the next load read the newly written bytes.
                            Picasso.with(App.getContext()).invalidate("file:" + storeFileLQ.getAbsolutePath());
                            if (delegate != null) {
                                delegate.StaggedFile_lqSuccess(ID, storeFileLQ);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                    @Override
                    public void failure(RetrofitError error) {
                        APIClient.shared().endDownloadingUrl(lqUrl);
                        DebugLog.i("Failure getting url file " + error.getMessage() + " (url: " + error.getUrl() + ")");
                    }
                });
            }

            // A caller waiting for the file downloads it even while a prefetch of it is under way.
            if (fn != null && !fn.equals("") && (APIClient.shared().setDownloadingUrl(fn) || delegate != null)) {
                APILogic.shared().save_log("File from URL: " + fn+" - "+storeFile.getAbsolutePath());
                APIClient.shared().service().getFile(fn, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        APIClient.shared().endDownloadingUrl(fn);
                        DebugLog.i("staggedFile: download HQ file success");
                        try {
                            byte[] bytes = Base.getBytesFromStream(response.getBody().in());
                            if (bytes != null && bytes.length > 0) {
                                Base.saveBytesToFile(bytes, storeFile.getAbsolutePath());
                            }
                            // Same Picasso invalidation as for the preview, so images already
                            // shown from this path are reloaded with the full-quality file.
                            Picasso.with(App.getContext()).invalidate("file:" + storeFile.getAbsolutePath());
                            if (delegate != null) {
                                delegate.StaggedFile_hqSuccess(ID, storeFile);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (delegate != null) {
                                // On a stream error the delegate receives null, the same signal as
                                // a network failure, so callers need to handle only one error
                                // case.
                                delegate.StaggedFile_hqSuccess(ID, null);
                            }
                        }
                    }


                    @Override
                    public void failure(RetrofitError error) {
                        APIClient.shared().endDownloadingUrl(fn);
                        DebugLog.i("Failure getting url file " + error.getMessage() + " (url: " + error.getUrl() + ")");
                        if (delegate != null) {
                            delegate.StaggedFile_hqSuccess(ID, null);
                        }
                    }
                });
            }

        }
    }


    /**
     * Like the full-quality part of staggedFile, but without a preview or Picasso invalidation. It
     * sends the request through a new Retrofit adapter built for the URL's own host, which follows
     * plain and SSL redirects. When setDownloadingUrl refuses the URL, nothing is downloaded and
     * the delegate gets no callback at all.
     */
    public void getFile(final String ID, String url, StaggedFileDelegate _delegate) {
        if (url == null) return;
        String fileName = new String(Hex.encodeHex(DigestUtils.md5(url)));
        final File storeFile = App.getLocalStorageFile(fileName);
        final StaggedFileDelegate delegate = _delegate;
        final String fn = url;

        if (storeFile != null && storeFile.exists()) {
            DebugLog.i("getFile: File from local storage: " + fn);
            if (delegate != null) {
                delegate.StaggedFile_hqSuccess(ID, storeFile);
            }
        } else {
            if ((fn != null) && (!fn.equals("")) && (APIClient.shared().setDownloadingUrl(fn))) {

                try {
                    URL u_url = new URL(fn);
                    // Splits the URL for Retrofit. The scheme plus authority, with the port if
                    // any, becomes the endpoint, and getFile() without its leading slash becomes
                    // the relative path, query included. A path "/img/a.png?v=2" is passed as
                    // "img/a.png?v=2".
                    String baseUrl = u_url.getProtocol() + "://" + u_url.getAuthority();
                    String path = u_url.getFile().substring(1);
                    // A new OkHttpClient and RestAdapter are built for each download. Nothing is
                    // shared with APIClient's service.
                    OkHttpClient okHttpClient = new OkHttpClient();
                    okHttpClient.setFollowRedirects(true);
                    okHttpClient.setFollowSslRedirects(true);
                    RestAdapter restAdapter = new RestAdapter.Builder().setClient(new OkClient(okHttpClient)).setEndpoint(baseUrl).build();
                    if (restAdapter != null) {
                        APIInterface service = restAdapter.create(APIInterface.class);
                        service.getFile(path, new Callback<Response>() {
                            @Override
                            public void success(Response response, Response response2) {
                                APIClient.shared().endDownloadingUrl(fn);
                                DebugLog.i("getFile: download HQ file success");
                                try {
                                    byte[] bytes = Base.getBytesFromStream(response.getBody().in());
                                    // As in staggedFile, an empty body writes nothing, yet the
                                    // delegate still receives storeFile.
                                    if (bytes != null && bytes.length > 0) {
                                        Base.saveBytesToFile(bytes, storeFile.getAbsolutePath());
                                    }
                                    if (delegate != null) {
                                        delegate.StaggedFile_hqSuccess(ID, storeFile);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if (delegate != null) {
                                        delegate.StaggedFile_hqSuccess(ID, null);
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                APIClient.shared().endDownloadingUrl(fn);
                                DebugLog.i("Failure getting url file " + error.getMessage() + " (url: " + error.getUrl() + ")");
                                if (delegate != null) {
                                    delegate.StaggedFile_hqSuccess(ID, null);
                                }
                            }
                        });
                    }
                } catch (MalformedURLException e) {
                    // A URL that cannot be parsed releases the in-flight mark it just set and
                    // reports null, so the URL can be tried again.
                    APIClient.shared().endDownloadingUrl(fn);
                    if (delegate != null) {
                        delegate.StaggedFile_hqSuccess(ID, null);
                    }
                }
            }

        }
    }

    /**
     * Asks the server for the current points of one loyalty. Only a loyalty already held by Main
     * is updated. A missing or JSON-null points value leaves it untouched, including its pending
     * flag.
     */
    public void refreshLoyaltyPoints(long loyalty_id) {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("loyalty_id", String.valueOf(loyalty_id));
        DebugLog.i("Refresh Loyalty points: " + map);
        APIClient.shared().service().refreshLoyaltyPoints(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                DebugLog.i("LOG: REFRESH LOYALTY POINTS SUCCESS: " + result.toString());
                if ((result.get("loyalty_id") != null) && (result.get("points") != null) && (!result.get("points").isJsonNull())) {
                    LoyaltyModel retloyalty = Main.getLoyaltyPointsItemWithID(result.get("loyalty_id").getAsLong());
                    if (retloyalty != null) {
                        retloyalty.points = result.get("points").getAsInt();
                        retloyalty.pending = false;
                        Main.addLoyaltyPointsItem(retloyalty);
                        // If the current process shows this same loyalty, its content is shown
                        // again at high priority so the new points appear.
                        if ((Main.shared().currentProcess != null) && (Main.shared().currentProcess.loyalty != null) && (Main.shared().currentProcess.loyalty.ID == retloyalty.ID)) {
                            FlowLogic.shared().showUserContent(Main.shared().currentProcess, true, ContentLogic.CONTENT_PRIORITY_HIGH);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("REFRESH LOYALTY POINTS FAILURE: (" + retrofitError.getUrl() + ")" + retrofitError.getMessage());
            }
        });
    }

    /**
     * Adds points to a loyalty for a spot and applies the server's answer. It stores the new
     * points and flags, refreshes any deal loyalties the server names, and may redraw the current
     * content. force is also sent as force_add and exempts the answer from the staleness check
     * below.
     */
    public void addLoyaltyPoints(final LoyaltyModel loyalty, final SpotModel spot, int points, final Boolean force, final Boolean refreshContent) {
        if (Main.shared().isOfflineMode) return;
        if ((loyalty == null) || (spot == null)) return;
        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("device_id", String.valueOf(Main.shared().deviceID));
        map.put("loyalty_id", String.valueOf(loyalty.ID));
        map.put("add_points", String.valueOf(points));
        // For push spots the spot's ID is sent as campaign_id instead of spot_id. spot_type is
        // sent in both cases.
        if (spot.type != SpotModel.SPOT_TYPE_PUSH) {
            map.put("spot_id", String.valueOf(spot.ID));
        } else {
            map.put("campaign_id", String.valueOf(spot.ID));
        }
        map.put("spot_type", String.valueOf(spot.type));
        map.put("force_add", (force ? "1" : "0"));
        DebugLog.i("Add Loyalty points: " + map);

        if (add_loyalty_points_calls == null) {
            add_loyalty_points_calls = new HashMap<Long, Long>();
        }

        // System.nanoTime is monotonic, so it orders requests even if the wall clock changes. The
        // value is only compared with later calls for the same loyalty.
        final long nanoTime = System.nanoTime();
        add_loyalty_points_calls.put(loyalty.ID, nanoTime);

        APIClient.shared().service().addLoyaltyPoints(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                DebugLog.i("LOG: ADD LOYALTY POINTS SUCCESS: " + result.toString());
                if ((result.get("points") != null) && (result.get("points_added") != null)) {
                    int db_points = 0;
                    // A JSON-null points value counts as 0 points.
                    if (!result.get("points").isJsonNull()) {
                        db_points = result.get("points").getAsInt();
                    }
                    // Updates the instance Main already holds when there is one, so the change
                    // lands on the shared object. Otherwise the passed loyalty is used.
                    LoyaltyModel curloyalty = Main.getLoyaltyPointsItemWithID(loyalty.ID);
                    if (curloyalty == null) {
                        curloyalty = loyalty;
                    }

                    // Only the answer to the most recent addLoyaltyPoints call for a loyalty, or to
                    // a forced one (a redeem), stores its points and may refresh the screen. An
                    // older answer that arrives late neither keeps nor shows outdated points.
                    final boolean older = !force && (add_loyalty_points_calls != null) && ((add_loyalty_points_calls.get(loyalty.ID) == null) || (add_loyalty_points_calls.get(loyalty.ID) > nanoTime));
                    // Example: request A for loyalty 5 starts at time 100 and request B at 200, so
                    // the map holds 200. A's answer compares 200 > 100 and is treated as older,
                    // while B's compares 200 > 200, which is false, and is applied. A missing map
                    // entry also counts as older.
                    if (!older) {
                        curloyalty.points = db_points;
                        curloyalty.points_added = (result.get("points_added").getAsInt() == 1);
                        curloyalty.can_add_points = (result.get("can_add_points").getAsInt() == 1);
                    }

                    // The deal check runs after the update, so it sees the new points, or the old
                    // ones when the answer was older.
                    CurrentProcessModel process = ContentLogic.shared().isLoyaltyDeal(curloyalty, spot);

                    // The loyalty is stored back even when the answer was older, so Main keeps
                    // holding this instance.
                    Main.addLoyaltyPointsItem(curloyalty);

                    // mark deal loyalties as pending and refresh their points
                    if ((result.get("refresh_deal_loyalties") != null) && (!result.get("refresh_deal_loyalties").isJsonNull())) {
                        // Each loyalty ID listed in refresh_deal_loyalties is marked pending and
                        // refreshed on its own. IDs Main does not hold are skipped.
                        JsonArray deal_loyalties = result.get("refresh_deal_loyalties").getAsJsonArray();
                        for (JsonElement deal_loyalty_id : deal_loyalties) {
                            if (deal_loyalty_id != null) {
                                LoyaltyModel deal_loyalty = Main.getLoyaltyPointsItemWithID(deal_loyalty_id.getAsLong());
                                if (deal_loyalty != null) {
                                    deal_loyalty.pending = true;
                                    Main.addLoyaltyPointsItem(deal_loyalty);
                                    APILogic.shared().refreshLoyaltyPoints(deal_loyalty_id.getAsLong());
                                }
                            }
                        }
                    }

                    if (older) {
                        // a newer add_loyalty_points call exists for this loyalty
                        DebugLog.i("L3: old add_loyalty_points call - not refreshing content");
                    } else {
                        if (Main.shared().currentProcess != null) {
                            // Content is refreshed only when the user is looking at it: either a
                            // content screen for this same spot, or the preview screen for this
                            // same loyalty.
                            if (((FlowLogic.shared().isContentScreen())
                                            && (Main.shared().currentProcess.spot != null)
                                            && (Main.shared().currentProcess.spot.ID == spot.ID)
                            )

                                            || (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW
                                            && (Main.shared().currentProcess.loyalty != null)
                                            && (Main.shared().currentProcess.loyalty.ID == curloyalty.ID))
                                    ) {

                                // When the new points make the loyalty a deal, the flow switches
                                // to the preview screen and shows the deal content at high
                                // priority. Its loyalty is then marked pending and refreshed from
                                // the server.
                                if (process != null) {
                                    FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_PREVIEW;
                                    ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
                                    if (process.loyalty != null) {
                                        process.loyalty.pending = true;
                                        Main.addLoyaltyPointsItem(process.loyalty);
                                        APILogic.shared().refreshLoyaltyPoints(process.loyalty.ID);
                                    }
                                } else {
                                    // Otherwise the spot's campaign process gets the updated
                                    // loyalty attached. It is shown again only when refreshContent
                                    // is set, with points_added passed as the second argument.
                                    CurrentProcessModel spotProcess = ContentLogic.shared().getProcessForCampaignWithSpot(spot, false, false, true);
                                    if (spotProcess != null) {
                                        spotProcess.loyalty = curloyalty;
                                    }

                                    if (refreshContent) {
                                        FlowLogic.shared().showUserContent(spotProcess, curloyalty.points_added, ContentLogic.CONTENT_PRIORITY_HIGH);
                                    }
                                }
                            }
                        } else {
                            DebugLog.i("currentProcess == null");
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("ADD LOYALTY POINTS FAILURE: (" + retrofitError.getUrl() + ")" + retrofitError.getMessage());
            }
        });
    }

    // INTENT

    public void getCampaign(long campaignID) {
        // Fetches one campaign by ID and marks the request as push-triggered with
        // is_push_triggered=1. The answer is handled by getCampaignSuccess, which can also be
        // called directly with a response of the same shape.
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("campaign_id", String.valueOf(campaignID));
        map.put("is_push_triggered", String.valueOf(1));
        DebugLog.i("Get campaign with ID");

        APIClient.shared().service().getCampaign(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                getCampaignSuccess(result);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("GET CAMPAIGN FAILURE: (" + retrofitError.getUrl() + ")" + retrofitError.getMessage());
            }
        });
    }

    /**
     * Turns a campaign response into a process and adds its content to the contents list with
     * NOTIFY_ALWAYS. The spot_type string picks the model class used to parse the spot, and an
     * unknown type leaves process null, so nothing is added.
     */
    public void getCampaignSuccess(JsonObject result) {
        DebugLog.i("GET CAMPAIGN SUCCESS: " + result.toString());
        String spot_type = null;
        if (result.get("spot_type") != null) {
            spot_type = result.get("spot_type").getAsString();
        }
        // A missing or empty spot_type ends processing before the spot object is read.
        if ((spot_type == null) || (spot_type.isEmpty())) return;
        CurrentProcessModel process = null;

        // The spot JSON is parsed into the model class its type names. The result is then wrapped
        // in a SpotModel so that ContentLogic can look up the campaign process.
        JsonObject spot_json = result.get("spot").getAsJsonObject();
        if (spot_json != null) {
            if (spot_type.equalsIgnoreCase("beacon")) {
                BeaconModel obj = getGson().fromJson(spot_json, BeaconModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj));
            } else if (spot_type.equalsIgnoreCase("wifi")) {
                WifiModel obj = getGson().fromJson(spot_json, WifiModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj));
            } else if (spot_type.equalsIgnoreCase("geofence")) {
                GeofenceModel obj = getGson().fromJson(spot_json, GeofenceModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj));
            } else if (spot_type.equalsIgnoreCase("barcode")) {
                BarcodeModel obj = getGson().fromJson(spot_json, BarcodeModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj));
            } else if (spot_type.equalsIgnoreCase("push")) {
                // Push spots are parsed with the beacon model and use the two-argument SpotModel
                // constructor, which also takes the response's campaign_id.
                BeaconModel obj = getGson().fromJson(spot_json, BeaconModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj, result.get("campaign_id").getAsLong()));
            }
        }

        if (process != null) {
            ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_ALWAYS);
        }
    }

    /**
     * Asks the server for page metadata of a URL. Only the first entry of heads is used, and its
     * six fields are copied as strings with lastHeadSync set to now. The delegate hears only of
     * success with a non-empty list; failures are only logged.
     */
    public void head_for_url(final String url, LoadHeadDelegate delegate) {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("url", url);
        DebugLog.i("HEAD FOR URL: " + map);

        APIClient.shared().service().headForUrl(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                if (result.get("heads") != null) {
                    JsonArray heads = result.get("heads").getAsJsonArray();

                    if (heads.size() > 0) {

                        JsonObject head = heads.get(0).getAsJsonObject();
                        URLContentModel urlContent = new URLContentModel();
                        urlContent.url = head.get("url").getAsString();
                        urlContent.title = head.get("title").getAsString();
                        urlContent.description = head.get("description").getAsString();
                        urlContent.faviconPath = head.get("favicon_path").getAsString();
                        urlContent.imgPath = head.get("img_path").getAsString();
                        urlContent.keywords = head.get("keywords").getAsString();
                        urlContent.lastHeadSync = new Date();
                        if (delegate != null) {
                            delegate.LoadHead_success(urlContent);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("HEAD FOR URL FAILURE: " + retrofitError.getMessage());
            }
        });
    }


    /**
     * Loads a user by ID and merges it into Main.dbUsers, skipping users already present. The
     * request is marked as URL-triggered. Assets and locality are reloaded for every user in the
     * merged list, not only the new ones, before it is persisted.
     */
    public void getUserAsPrime(long user_id) {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("user_id", String.valueOf(user_id));
        map.put("is_url_triggered", String.valueOf(1));

        APIClient.shared().service().getUserAsPrime(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                if (result.get("users") != null) {
                    JsonArray users = result.get("users").getAsJsonArray();
                    // The current array is copied into a growable list so that new users can be
                    // appended after the existing ones.
                    ArrayList<UserModel> _dbUsers = new ArrayList<UserModel>(Arrays.asList(Main.shared().dbUsers));
                    for (JsonElement user : users) {
                        UserModel model = APILogic.this.getGson().fromJson(user, UserModel.class);
                        // Users whose ID Main already knows are not added again, so the existing
                        // object stays in place.
                        if (Main.userByID(model.ID) == null) {
                            _dbUsers.add(model);
                        }
                    }
                    Main.shared().dbUsers = new UserModel[_dbUsers.size()];
                    _dbUsers.toArray(Main.shared().dbUsers);
                    for (final UserModel usr : _dbUsers) {
                        usr.loadAssets();
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                usr.getLocality();
                            }
                        });
                    }
                    Main.saveOfflineUsers();


                    // On the list screen the last user in the merged list becomes current, along
                    // with its locality as the list town. With [A, B] stored and [B, C] returned,
                    // the list is [A, B, C] and C is selected. With only B returned, B, already
                    // last, stays selected.
                    if ((FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LIST) && (_dbUsers.get(_dbUsers.size() - 1) != null)) {
                        Main.shared().currentUser = _dbUsers.get(_dbUsers.size() - 1);
                        Main.shared().listCurrentTown = Main.shared().currentUser.locality;
                        Main.shared().listCurrentUser = Main.shared().currentUser;
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("GET USER AS PRIME FAILURE: (" + retrofitError.getUrl() + ")" + retrofitError.getMessage());
            }
        });
    }


    /**
     * Loads a content item by ID with is_url_triggered=1. The answer is handled by
     * getContentSuccess, which can also be called directly.
     */
    public void getContent(long content_id) {
        if (Main.shared().isOfflineMode) return;

        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("content_id", String.valueOf(content_id));
        map.put("is_url_triggered", String.valueOf(1));

        APIClient.shared().service().getContent(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                getContentSuccess(result);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("GET CONTENT FAILURE: (" + retrofitError.getUrl() + ")" + retrofitError.getMessage());
            }
        });
    }

    /**
     * Handles only push spots that come with a content_id. That ID, not a campaign ID, goes into
     * the SpotModel. Any other type, or a missing content_id, leaves process null and does
     * nothing.
     */
    public void getContentSuccess(JsonObject result) {
        DebugLog.i("GET CONTENT SUCCESS: " + result.toString());
        String spot_type = null;
        if (result.get("spot_type") != null) {
            spot_type = result.get("spot_type").getAsString();
        }
        if ((spot_type == null) || (spot_type.isEmpty())) return;
        CurrentProcessModel process = null;

        JsonObject spot_json = result.get("spot").getAsJsonObject();
        if (spot_json != null) {
            if (spot_type.equalsIgnoreCase("push") && result.get("content_id") != null) {
                BeaconModel obj = getGson().fromJson(spot_json, BeaconModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj, result.get("content_id").getAsLong()));
            }

            // The content is added to the list with NOTIFY_ALWAYS. On the list screen,
            // contentFromID is also recorded and the main delegate selects menu item 3 for loyalty
            // content and item 1 otherwise.
            if ((process != null) && (process.content != null)) {
                DebugLog.d("content process != null");
                ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_ALWAYS);
                if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LIST) {

                    Main.shared().contentFromID = process.content.ID;
                    if (FlowLogic.shared().mainActivityDelegate != null) {
                        if (process.content.isLoyalty) {
                            FlowLogic.shared().mainActivityDelegate.selectMenuItem(3);
                        } else {
                            FlowLogic.shared().mainActivityDelegate.selectMenuItem(1);
                        }
                    }
                }

            }
        }

    }

    /**
     * Asks for the campaign attached to a spot given by its type number and ID, marked as
     * push-triggered. getCampaignForSpotSuccess handles the answer.
     */
    public void getCampaignForSpot(int spot_type, long spot_id) {
        if (Main.shared().isOfflineMode) return;
        Map<String, String> map = APIClient.shared().getBaseMap();
        map.put("spot_id", String.valueOf(spot_id));
        map.put("spot_type", String.valueOf(spot_type));
        map.put("is_push_triggered", String.valueOf(1));
        DebugLog.i("INTENT: Get campaign For Spot");

        APIClient.shared().service().getCampaignForSpot(map, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                getCampaignForSpotSuccess(result);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                DebugLog.i("GET CAMPAIGN FOR SPOT FAILURE: (" + retrofitError.getUrl() + ")" + retrofitError.getMessage());
            }
        });
    }

    /**
     * Same dispatch as getCampaignSuccess: spot_type picks the model class, push spots take the
     * response's campaign_id, and a resulting process adds its content to the list with
     * NOTIFY_ALWAYS.
     */
    public void getCampaignForSpotSuccess(JsonObject result) {
        DebugLog.i("INTENT: GET CAMPAIGN FOR SPOT SUCCESS: " + result.toString());
        String spot_type = null;
        if (result.get("spot_type") != null) {
            spot_type = result.get("spot_type").getAsString();
        }
        if ((spot_type == null) || (spot_type.isEmpty())) return;
        CurrentProcessModel process = null;

        JsonObject spot_json = result.get("spot").getAsJsonObject();
        if (spot_json != null) {
            if (spot_type.equalsIgnoreCase("beacon")) {
                BeaconModel obj = getGson().fromJson(spot_json, BeaconModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj));
            } else if (spot_type.equalsIgnoreCase("wifi")) {
                WifiModel obj = getGson().fromJson(spot_json, WifiModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj));
            } else if (spot_type.equalsIgnoreCase("geofence")) {
                GeofenceModel obj = getGson().fromJson(spot_json, GeofenceModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj));
            } else if (spot_type.equalsIgnoreCase("barcode")) {
                BarcodeModel obj = getGson().fromJson(spot_json, BarcodeModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj));
            } else if (spot_type.equalsIgnoreCase("push")) {
                BeaconModel obj = getGson().fromJson(spot_json, BeaconModel.class);
                process = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(obj, result.get("campaign_id").getAsLong()));
            }
        }

        if (process != null) {
            ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_ALWAYS);
        }
    }
}
