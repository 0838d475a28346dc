/*
 * Holds the SDK's process-wide state in one lazily created Main instance and offers static helpers
 * that read and change it. Public fields keep the downloaded spot, user and map arrays, the
 * contents and loyalty lists, the ranged-ID lists, the stats sessions and many mode flags; the
 * static methods filter lists for the public API, look up users, pin and unpin items, switch
 * ranging on or off from the selected categories, and turn deep-link routes into API and flow
 * calls. Most state is persisted as JSON through Base's local settings: save methods write with
 * the API client's Gson, and read methods parse with getGsonForModelStruct and often reload image
 * assets afterwards. Loading the class reads font assets through App.getContext(), so the
 * application context must be ready before Main is first touched.
 */
package com.jalmetix.jalmetixSDK.sdk.core;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.jalmetix.jalmetixSDK.BSKContentsListItem;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.API.BooleanSerializer;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.activities.Foreground;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentDeserializerAsModel;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentExtDeserializerAsModel;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentExtSerializer;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.WifiLogic;
import com.jalmetix.jalmetixSDK.sdk.models.BarcodeModel;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyDealModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyPointModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltySpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapSpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.StatsSessionModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.jalmetix.jalmetixSDK.sdk.models.WifiModel;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;

/**
 * Nearly every helper is static and reaches its data through shared(), so all callers read and
 * write the same fields on the one instance.
 */
public class Main
{
    
    /**
     * Created on the first shared() call and never cleared anywhere in this class, so the state
     * lives as long as the process.
     */
    private static Main instance = null;
    
    public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    public static final String GOOGLE_PROJECT_NUMBER = "YOUR_GOOGLE_PROJECT_NUMBER";
    public static final String LISTS_PHYSICAL_WEB_VENUE_ID = "BAP_PHYSICAL_WEB_VENUE_TOWN_ID";
    
    /**
     * These Typefaces are built while the class initializes, from "fonts/<configured name>.ttf" in
     * the app assets. A missing asset or an unset App context makes class initialization fail, and
     * every later use of Main then fails too.
     */
    public static Typeface font_Regular = Typeface.createFromAsset(App.getContext().getAssets(), "fonts/" + WLSConfig.BSKFONT_REGULAR + ".ttf");
    public static Typeface font_Semibold = Typeface.createFromAsset(App.getContext().getAssets(), "fonts/" + WLSConfig.BSKFONT_SEMIBOLD + ".ttf");
    public static Typeface font_Light = Typeface.createFromAsset(App.getContext().getAssets(), "fonts/" + WLSConfig.BSKFONT_LIGHT + ".ttf");
    public static Typeface font_Black = Typeface.createFromAsset(App.getContext().getAssets(), "fonts/" + WLSConfig.BSKFONT_BLACK + ".ttf");
    
    /**
     * Package names used to resolve resources by name in WLSSettingString and to build the theme
     * fragment class name in getThemeContentFragment.
     */
    private static String _packageName = WLSConfig.BSK_APP_BUNDLE;
    public static String activitiesPackage = "com.jalmetix.jalmetixSDK.sdk.activities";
    private static String _fragmentsPackage = "com.jalmetix.jalmetixSDK.sdk.fragments";
    private static String _themeFragmentsPackage = _fragmentsPackage + ".themes";
    
    /**
     * Module keys for hasModule, which does an exact, case-sensitive contains() on the modules
     * list restored by readOfflineModules.
     */
    public static final String BAP_MODULE_BEACON = "beacon",
                                BAP_MODULE_GEOFENCE ="geofence",
                                BAP_MODULE_BARCODE ="barcode",
                                BAP_MODULE_WIFI ="wifi",
                                BAP_MODULE_RETARGETING = "retargeting",
                                BAP_MODULE_TTS = "tts",
                                BAP_MODULE_UL = "universal_links",
                                BAP_MODULE_INDOOR_MAPS = "indoor_maps",
                                BAP_MODULE_LOYALTY = "loyalty",
                                BAP_MODULE_PUSH = "push",
                                BAP_MODULE_G_MAP = "g_map",
                                BAP_MODULE_DS = "ds",
                                BAP_MODULE_PERSONALIZED_OFFERS = "personalized_offers",
                                BAP_MODULE_PHW = "physical_web",
                                BAP_MODULE_REGISTER = "register",
                                BAP_MODULE_SDK = "sdk",
                                BAP_MODULE_PRIMES = "primes";
    
    /* global data */
    public BeaconModel[] dbBeacons = null;
    /**
     * Each db array is replaced as a whole by its readOffline method. Null means nothing has been
     * loaded, and the matching save method then writes nothing, so the stored copy stays as it
     * was.
     */
    public WifiModel[] dbWifis = null;
    public GeofenceModel[] dbGeofences = null;
    public BarcodeModel[] dbBarcodes = null;
    public UserModel[] dbUsers = null;
    public MapModel[] dbMaps = null;
    public BeaconModel[] dbUserBeacons = null;
    /**
     * A null list means no category filter: isSelectedCategory answers true and isDontDisturbMode
     * answers false. A non-null empty list is the do-not-disturb state.
     */
    public ArrayList<Integer> selectedCategories = null;
    public ProfileModel currentProfile = null;
    public Boolean profileSet = false;
    public Boolean firstView = true;
    public Uri intentReferrer = null;
    public Boolean loyaltyPointsAdded = false;
    public ArrayList<LoyaltyPointModel> loyaltyPoints;
    public ArrayList<MapModel> availableIndoorMaps = null; 
    public MapModel currentIndoorMap = null;
    public MapSpotModel currentMapSpot = null;
    public UserModel currentUser = null;
    public UserModel listCurrentUser = null;
    public String listCurrentTown = null;
    public Integer listCurrentCat = -1;
    public Long downloadingBeaconsUserID = null;
    public Boolean isBackgroundMode = true;
    public Boolean isBootstrapMode = false;
    public Boolean isOfflineMode = false;
    public Boolean isBasePending = false;
    public Boolean isContentProtected = false;
    public Boolean isContentPending = false;
    public Boolean blockUIThread = false;
    /**
     * Set by handleRoute when a routed content ID is already in the local contents list.
     */
    public long contentFromID = 0;
    public String contentFromURL = "";
    public URLContentModel currentURLContent;
    public ArrayList<ContentsListItemModel> urlContentsList = null;
    /**
     * The BSK_* list helpers copy these lists into a LinkedList before filtering, and that copy
     * needs a non-null list. The read methods below always leave an empty list rather than null.
     */
    public ArrayList<ContentsListItemModel> contentsList = null;
    public ArrayList<ContentsListItemModel> myContentsList = null;
    public ArrayList<LoyaltyModel> loyaltyPointsList = null;    
    /**
     * Created on first use by the addRanged* helpers and used as sets of IDs: each ID is stored
     * once.
     */
    public ArrayList<Long> rangedBeacons = null;
    public ArrayList<Long> rangedWifis = null;
    public ArrayList<Long> rangedGeofences = null;
    public ContentModel welcomeContent = null;
    public Boolean welcomeContentDisplayed = false;
    public Long deviceID = null;
    public String pushToken = null;
    /**
     * Starts empty, but readOfflineModules can set it to null when nothing is stored; hasModule
     * treats null as having no modules.
     */
    public List<String> modules = new ArrayList<String>();
    /**
     * Starts from the config value and is overwritten by readOfflineDevice, which parses the
     * stored value as an Integer before widening it to long.
     */
    public long NOTIFICATION_BLOCK_TIME = WLSConfig.BSK_NOTIFICATION_BLOCK_TIME;
    public List<String> profileLabels = new ArrayList<String>();
    public Boolean isSavingStats = false;
    public ArrayList<StatsSessionModel> beaconStatsSessions = null;
    public ArrayList<StatsSessionModel> wifiStatsSessions = null;
    public ArrayList<StatsSessionModel> geofenceStatsSessions = null;
    public ArrayList<StatsSessionModel> barcodeStatsSessions = null;
    public ArrayList<StatsSessionModel> endedStatsSessions = null;
    public CurrentProcessModel currentProcess;
    public Boolean inWifisRange = false;
    public Boolean inBeaconsRange = false;
    public Boolean inGeofencesRange = false;
    public Boolean newBeaconsRanged = false;
    public Boolean newWifisRanged = false;
    public Boolean newGeofencesRanged = false;
    public Location currentLocation = null;
    /**
     * Starts true, so the first handleDoNotDisturbMode call that finds categories selected counts
     * as leaving do-not-disturb and starts all ranging.
     */
    public Boolean current_isDontDisturbMode = true;
    public Boolean stateWifiOn = false;
    public Boolean state3GOn = false;
    public Boolean stateBTOn = false;
    /**
     * _isBLESupported is only meaningful once __BLEChecked is true; isBLESupported fills both on
     * its first call.
     */
    private Boolean _isBLESupported = true;
    private Boolean __BLEChecked = false;
    public Boolean isSidebarOpen = false;
    private TextToSpeech tts = null;
    public SpotModel loyaltyBaseSpot = null;
    public String urlToDisplay = null;
    public Boolean isLaunchActionURL = false;
    public Boolean beaconSpotsDetected = false;
    public Boolean wifiSpotsDetected = false;
    public ContentModel[] labeledContents = null;
    
    /* Debug mode settings */
    public Boolean debugMode = false;
    
    /* Functionality switches */
    public Boolean showNotifications = true;
    public Boolean collectAnalytics = true;
    public Boolean rangeWifis = true;
    public Boolean rangePhysicalWebURLs = true;
    public Boolean autoCommunicationStates = true;
    
    public Boolean showHeaderShareButton = true;
    public Boolean showHeaderPinButton = true;
    public Boolean showHeaderMenuButton = true;
    
    public String wlsApiKey = WLSConfig.BSK_WLS_API_KEY;
    
    public BeaconConsumer beaconConsumer = null;
    
    public ThemeFragmentBase currentContentFragment = null;
    
    /**
     * Private, so the only instance is the one handed out by shared().
     */
    private Main()
    {
	
    }
    
    /**
     * Only creation is synchronized, so two threads calling at the same time still get one
     * instance. The fields themselves are read and written without any lock.
     */
    public synchronized static Main shared()
    {
	if (instance == null)
	{
	    instance = new Main();
	}
	return instance;
    }
    
    /**
     * Filters a copy of myContentsList rather than the live list. An item is returned only if it
     * has content, that content is not loyalty, and it is pinned, so URL-only items (content null)
     * never appear here.
     */
    public static ArrayList<BSKContentsListItem> BSK_PinnedContentsListItems()
    {   
	ArrayList<BSKContentsListItem> ret = new ArrayList<BSKContentsListItem>();
	List<ContentsListItemModel> ary = new LinkedList<ContentsListItemModel>(Main.shared().myContentsList);
	
	for (ContentsListItemModel c_item : ary)
	{
	    if (c_item != null && c_item.content != null && !c_item.content.isLoyalty && c_item.isPinned)
	    {
		ret.add(c_item.objBSKContentsListItem());
	    }
	}
	
	return ret;
    }
    
    /**
     * Returns only the loyalty items of contentsList. BSK_AllContentsListItems applies the
     * opposite test, so the two results together cover every item with content.
     */
    public static ArrayList<BSKContentsListItem> BSK_LoyaltyContentsListItems()
    {   
	ArrayList<BSKContentsListItem> ret = new ArrayList<BSKContentsListItem>();
	List<ContentsListItemModel> ary = new LinkedList<ContentsListItemModel>(Main.shared().contentsList);
	
	for (ContentsListItemModel c_item : ary)
	{
	    if (c_item != null && c_item.content != null && c_item.content.isLoyalty)
	    {
		ret.add(c_item.objBSKContentsListItem());
	    }
	}
	
	return ret;
    }
    
    /**
     * Items without content are dropped, and loyalty content is left to
     * BSK_LoyaltyContentsListItems.
     */
    public static ArrayList<BSKContentsListItem> BSK_AllContentsListItems()
    {   
	ArrayList<BSKContentsListItem> ret = new ArrayList<BSKContentsListItem>();
	List<ContentsListItemModel> ary = new LinkedList<ContentsListItemModel>(Main.shared().contentsList);
	
	for (ContentsListItemModel c_item : ary)
	{
	    if (c_item != null && c_item.content != null && !c_item.content.isLoyalty)
	    {
		ret.add(c_item.objBSKContentsListItem());
	    }
	}
	
	return ret;
    }
    
    /**
     * Keeps only entries whose urlContent and its url are both set; each entry is turned into the
     * public list item through objBSKContentsListItem.
     */
    public static ArrayList<BSKContentsListItem> BSK_URLContentsListItems()
    {   
	ArrayList<BSKContentsListItem> ret = new ArrayList<BSKContentsListItem>();
	List<ContentsListItemModel> ary = new LinkedList<ContentsListItemModel>(Main.shared().urlContentsList);
	
	for (ContentsListItemModel c_item : ary)
	{
	    if (c_item != null && c_item.urlContent != null && c_item.urlContent.url != null)
	    {
		ret.add(c_item.objBSKContentsListItem());
	    }
	}
	
	return ret;
    }
    
    /** CURRENT PROCESS UI */
    public static void showContentActivity(Activity base)
    {
        // The flow screen is set to content first; then MainActivity is started by its class name,
        // built from activitiesPackage.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_CONTENT);
        Base.startActivityByName(base, activitiesPackage + ".MainActivity");
    }
    
    /** CHECK FOR DELEGATE METHOD */
    public static Boolean hasBSKDelegateMethod(String methodName, Class<?>... params)
    {
	// getDeclaredMethod looks only at methods declared directly on the delegate's runtime class,
	// not inherited ones, and the parameter types must match exactly. For example, a delegate
	// class that declares BSK_PinnedContentsListItem_Added(BSKContentsListItem) makes the call
	// with that name and BSKContentsListItem.class return true. With no delegate set, the answer
	// is false.
	Boolean ret = false;
	if (JalmetixSDK.shared().delegate == null)
	{
	    ret = false;
	}
	else
	{
	    ret = false;

	    try
	    {
		JalmetixSDK.shared().delegate.getClass().getDeclaredMethod(methodName, params);
		ret = true;
	    }
	    catch (NoSuchMethodException e)
	    {
		ret = false;
	    }
	}
	
	return ret;
    }
    
    /** DEVICE PROPERTIES */
    public static Boolean ldrtl()
    {
        // True when the current resource configuration lays text out right to left.
        int layoutDirection = App.getContext().getResources().getConfiguration().getLayoutDirection();
        return layoutDirection == View.LAYOUT_DIRECTION_RTL;
    }
    
    public static String WLSSettingString(String name)
    {
        // getIdentifier returns 0 when no string resource has this name in the configured package,
        // and getString(0) then throws Resources.NotFoundException. Callers must pass existing
        // resource names.
        int resID = App.getContext().getResources().getIdentifier(name, "string", Main.getPackageName());
            return App.getContext().getResources().getString(resID);
    }
    
    public Boolean isBLESupported()
    {
        // Monitoring.isBLESupported() runs once per process; later calls return the cached answer.
        if (!__BLEChecked)
        {
            _isBLESupported = Monitoring.isBLESupported();
            __BLEChecked = true;
        }
        
        return _isBLESupported;
    }
    
    /** USERS MANAGEMENT */
    public static UserModel userByID(long ID)
    {
        // A linear scan of dbUsers that returns the first user with a matching ID. It returns null
        // when dbUsers is not loaded or no ID matches.
        UserModel ret = null;
        Boolean found = false;
        if (Main.shared().dbUsers != null)
        {
            for (UserModel user : Main.shared().dbUsers)
            {
                if (user.ID == ID)
                {
                    ret = user;
                    found = true;
                    break;
                }
            }
        }
        
        if (found == false)
        {
            ret = null;
        }
        return ret;
    }
    
    /**
     * Returns the array position of the first matching user, or -1 when dbUsers is null or has no
     * match. For example, with IDs [5, 9, 12], ID 9 gives 1 and ID 7 gives -1.
     */
    public static int userIdxByID(long ID)
    {
        int ret = -1;
        Boolean found = false;
        
        if (Main.shared().dbUsers != null)
        {
            int idx = 0;
            for (UserModel user : Main.shared().dbUsers)
            {
                if (user.ID == ID)
                {
                    found = true;
                    break;
                }
                idx++;
            }
            
            if (found == false)
            {
                idx = -1;
            }
            
            ret = idx;
        }
        
        return ret;
    }
    
    public static void userSave(UserModel user)
    {
        // Replaces an existing user in place and ignores users whose ID is not in dbUsers; it
        // never appends. Nothing is persisted here, so saveOfflineUsers must be called to keep the
        // change.
        int idx = Main.userIdxByID(user.ID);
        if (idx != -1)
        {
            ArrayList<UserModel> _dbUsers = new ArrayList<UserModel>(Arrays.asList(Main.shared().dbUsers));
            _dbUsers.set(idx, user);        
            // The list has the same length as dbUsers, so toArray writes the elements back into
            // that same array object, and anything holding a reference to dbUsers sees the update.
            _dbUsers.toArray(Main.shared().dbUsers);
        }
    }
    
    /** APPLICATION STATE */
    public static Boolean isBackgroundModeAll()
    {
        // Reports whether the whole app is in the background, as tracked by Foreground, which is
        // separate from the isBackgroundMode field.
        return Foreground.get().isBackground();
    }
    
    /* UI */
    public static String getPackageName()
    {
        return _packageName;
    }
    /**
     * Builds the fragment class name from the current content's themeID; for example, themeID 3
     * resolves to the class ThemeFragment_3 in the themes package. It returns null when there is
     * no current process or content, when the class cannot be found, or when it cannot be
     * instantiated. The fragment class needs an accessible no-argument constructor.
     */
    public static Fragment getThemeContentFragment()
    {
        Fragment ret = null;
        Class<?> clazz = null;
        
        if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null)
        {
            try
            {
                clazz = Class.forName(_themeFragmentsPackage + ".ThemeFragment_" + Main.shared().currentProcess.content.themeID);
                if (clazz == null)
                {
                    return ret;
                }
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            
            ret = null;
            if (clazz == null)
            {
                ret = null;
            }
            else
            {
                try
                {
                    ret = (Fragment) clazz.newInstance();
                }
                catch (InstantiationException e)
                {
                    
                }
                catch (IllegalAccessException e)
                {
                    
                }
            }
        }
        
        return ret;
    }
    
    /* Ranging */
    public static boolean addRangedBeacon(long beaconID)
    {
        // Returns true only when the ID was not yet in the list. For example, adding 7 twice
        // returns true and then false. The contains check compares boxed Long values with equals,
        // so equal IDs match even when they are separate objects.
        if (Main.shared().rangedBeacons == null)
        {
            Main.shared().rangedBeacons = new ArrayList<Long>();
        }
        
        DebugLog.d("RangedBeacons: " + Main.shared().rangedBeacons);
        
        boolean ret = false;
        
        if (!Main.shared().rangedBeacons.contains(beaconID))
        {
            Main.shared().rangedBeacons.add(beaconID);
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Same add-once rule as addRangedBeacon, applied to the wifi ID list.
     */
    public static boolean addRangedWifis(long wifiID)
    {
        if (Main.shared().rangedWifis == null)
        {
            Main.shared().rangedWifis = new ArrayList<Long>();
        }
        
        boolean ret = false;
        
        if (!Main.shared().rangedWifis.contains(wifiID))
        {
            Main.shared().rangedWifis.add(wifiID);
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Same add-once rule as addRangedBeacon, applied to the geofence ID list.
     */
    public static boolean addRangedGeofence(long geofenceID)
    {
        if (Main.shared().rangedGeofences == null)
        {
            Main.shared().rangedGeofences = new ArrayList<Long>();
        }
        
        boolean ret = false;
        
        if (!Main.shared().rangedGeofences.contains(geofenceID))
        {
            Main.shared().rangedGeofences.add(geofenceID);
            ret = true;
        }
        
        return ret;
    }
    
    /* Contents List */
    public static void addMyContentsItem(ContentsListItemModel item)
    {
        // Pins an item. An existing match stays in its place, is marked pinned, and the incoming
        // object is dropped. A new item is marked pinned and inserted at the front. An item with
        // neither content nor urlContent changes nothing, but the list is still created if it was
        // null.
        if (Main.shared().myContentsList == null)
        {
            Main.shared().myContentsList = new ArrayList<ContentsListItemModel>();
        }
        
        if (item != null && (item.content != null || item.urlContent != null))
        {
            Boolean found = false;
            int idx = 0;
            for (ContentsListItemModel l_item : Main.shared().myContentsList)
            {
                // Stored entries with neither content nor urlContent are skipped, but idx still
                // advances below, so idx stays equal to the entry's real position for the set()
                // call.
                if (l_item.content != null || l_item.urlContent != null)
                {
                    // URL items match only other URL items, by a case-insensitive url comparison.
                    // Content items match by content ID. A URL item and a content item never match
                    // each other.
                    if (l_item.isURLContent() || item.isURLContent())
                    {
                        if (item.isURLContent() && l_item.isURLContent() && l_item.urlContent.url.equalsIgnoreCase(item.urlContent.url))
                        {
                            l_item.isPinned = true;
                            item = l_item;
                            found = true;
                            break;
                        }
                    }
                    else if (l_item.content.ID == item.content.ID)
                    {
                        l_item.isPinned = true;
                        item = l_item;
                        found = true;
                        break;
                    }                
                }
                idx++;
            }

            if (found)
            {
                // Writes the existing entry back at its own index, so the list order is unchanged
                // and only its pinned flag has changed.
                Main.shared().myContentsList.set(idx, item);
            }
            else
            {
                item.isPinned = true;
                Main.shared().myContentsList.add(0, item);
                // The delegate hears only about newly pinned items, and only when built as an SDK
                // and the delegate class declares the callback. Re-pinning an existing item sends
                // no callback.
                if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_PinnedContentsListItem_Added", BSKContentsListItem.class))
                {
                    JalmetixSDK.shared().delegate.BSK_PinnedContentsListItem_Added(item.objBSKContentsListItem());
                }
            }

            /* save offline */
            Main.saveOfflineMyContentsList();
        }
    }
    
    /**
     * Unpins an item by removing the first match, using the same matching rules as
     * addMyContentsItem. When the list was null, it is only created: nothing is removed and
     * nothing is saved.
     */
    public static void removeMyContentsItem(ContentsListItemModel item)
    {
        if (Main.shared().myContentsList == null)
        {
            Main.shared().myContentsList = new ArrayList<ContentsListItemModel>();
        }
        else if (item != null && (item.content != null || item.urlContent != null))
        {
            Boolean found = false;
            int idx = 0;
            for (ContentsListItemModel l_item : Main.shared().myContentsList)
            {
                if (l_item.content != null || l_item.urlContent != null)
                {
                    if (l_item.isURLContent() || item.isURLContent())
                    {
                        if (item.isURLContent() && l_item.isURLContent() && l_item.urlContent.url.equalsIgnoreCase(item.urlContent.url))
                        {
                            found = true;
                            break;
                        }
                    }
                    else if (l_item.content.ID == item.content.ID)
                    {
                        found = true;
                        break;
                    }                
                    idx++;
                }
            }

            if (found)
            {
                // The delegate receives the caller's item, converted to the public form, not the
                // object that was stored in the list.
                Main.shared().myContentsList.remove(idx);
                if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_PinnedContentsListItem_Removed", BSKContentsListItem.class))
                {
                    JalmetixSDK.shared().delegate.BSK_PinnedContentsListItem_Removed(item.objBSKContentsListItem());
                }
            }

            /* save offline */
            Main.saveOfflineMyContentsList();
        }
    }
    
    /* Loyalty Points List */
    public static void addLoyaltyPointsItem(LoyaltyModel loyalty)
    {
        // Replaces a stored entry that has the same ID; otherwise it loads the deal contents'
        // assets and appends the new entry. The list is saved in both cases. Replacing an entry
        // does not reload assets.
        if (Main.shared().loyaltyPointsList == null)
        {
            Main.shared().loyaltyPointsList = new ArrayList<LoyaltyModel>();
        }
        
        Boolean found = false;
        int idx = 0;
        // Searching a copy keeps a concurrent change to the live list from breaking the loop; the
        // set() and add() below still act on the live list.
        ArrayList<LoyaltyModel> list = (ArrayList<LoyaltyModel>) Main.shared().loyaltyPointsList.clone();
        for (LoyaltyModel item : list)
        {
            if (item.ID == loyalty.ID)
            {
                found = true;
                break;
            }
            idx++;
        }

        if (found)
        {
            Main.shared().loyaltyPointsList.set(idx, loyalty);
        }
        else
        {
            /* load contens assets */
            if (loyalty != null)
            {
                if (loyalty.deals != null && loyalty.deals.size() > 0)
                {
                    for (LoyaltyDealModel deal : loyalty.deals)
                    {
                        if (deal != null && deal.content != null)
                        {
                            deal.content.loadAssets(null);
                        }
                    }
                }
            }

            Main.shared().loyaltyPointsList.add(loyalty);
        }
        
        /* save offline */
        Main.saveOfflineLoyaltyPointsList();
    }
    
    /**
     * Returns the stored entry with this ID, or null when the list is null or has no match. If the
     * entry is pending, a refresh is requested from the API, but the current object is returned at
     * once without waiting.
     */
    public static LoyaltyModel getLoyaltyPointsItemWithID(long loyaltyID)
    {
        LoyaltyModel ret = null;
        
        if (Main.shared().loyaltyPointsList == null)
        {
            
        }
        else
        {
            int idx = 0;
            ArrayList<LoyaltyModel> list = (ArrayList<LoyaltyModel>) Main.shared().loyaltyPointsList.clone();
            for (LoyaltyModel item : list)
            {
                if (item.ID == loyaltyID)
                {
                    if (item.pending)
                    {
                        APILogic.shared().refreshLoyaltyPoints(item.ID);
                    }
                    ret = item;
                    break;
                }
                idx++;
            }
        }

        return ret;
    }
    
    /* Cache */
    private static Gson getGson()
    {
       // Gson used for every API-client write in this class; reads go through
       // getGsonForModelStruct instead.
       return APIClient.shared().gson();
    }
    
    /**
     * Builds a new Gson on every call. It expects snake_case JSON keys, so a field named imgFile
     * maps to img_file unless the model overrides the name. Dates use the pattern yyyy-MM-dd
     * HH:mm:ss, nulls are written out, and the content, content-ext and Boolean types go through
     * the custom adapters.
     */
    public static Gson getGsonForModelStruct()
    {
        Gson ret = new GsonBuilder()
                .serializeNulls()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .registerTypeAdapter(ContentModel.class, new ContentDeserializerAsModel())
                .registerTypeAdapter(ContentExtModel.class, new ContentExtDeserializerAsModel())
                .registerTypeAdapter(ContentExtModel.class, new ContentExtSerializer())
                .registerTypeAdapter(Boolean.class, new BooleanSerializer())
                .create();
        return ret;
    }

    /**
     * save offline beacons
     */
    public static void saveOfflineBeacons()
    {
	// A null array writes nothing, so the last stored copy under "dbBeacons" stays. The key must
	// match the one readOfflineBeacons uses.
	if (Main.shared().dbBeacons != null)
	{
	    String json = Main.getGson().toJson(Main.shared().dbBeacons);
	    Base.shared().saveLocalSetting("dbBeacons", json);
	}
    }
    
    /**
     * read offline beacons
     */
    public static void readOfflineBeacons()
    {
	String json = Base.shared().readLocalSetting("dbBeacons");
	// A null or empty stored value leaves dbBeacons as it is. Malformed JSON throws
	// JsonSyntaxException, which is not caught here and reaches the caller.
	if ((json != null) && !json.equals(""))
	{
	    Main.shared().dbBeacons = Main.getGsonForModelStruct().fromJson(json, new TypeToken<BeaconModel[]>(){}.getType());
	}
    }
    
    /**
     * save offline barcodes
     */
    public static void saveOfflineBarcodes()
    {
	// Same pattern as saveOfflineBeacons, stored under the key "dbBarcodes".
	if (Main.shared().dbBarcodes != null)
	{
	    String json = Main.getGson().toJson(Main.shared().dbBarcodes);
	    Base.shared().saveLocalSetting("dbBarcodes", json);
	}
    }
    
    /**
     * read offline barcodes
     */
    public static void readOfflineBarcodes()
    {
	String json = Base.shared().readLocalSetting("dbBarcodes");
	if ((json != null) && !json.equals(""))
	{
	    // Logs the whole stored JSON before parsing it.
	    DebugLog.d("barcodes: " + json);
	    Main.shared().dbBarcodes = Main.getGsonForModelStruct().fromJson(json, new TypeToken<BarcodeModel[]>(){}.getType());
	}
    }
    
    /**
     * save offline geofences
     */
    public static void saveOfflineGeofences()
    {
	// Same pattern as saveOfflineBeacons, stored under the key "dbGeofences".
	if (Main.shared().dbGeofences != null)
	{
	    String json = Main.getGson().toJson(Main.shared().dbGeofences);
	    Base.shared().saveLocalSetting("dbGeofences", json);
	}
    }
    
    /**
     * read offline geofences
     */
    public static void readOfflineGeofences()
    {
	// The stored JSON is logged even when it is null or empty, which the check below then skips.
	String json = Base.shared().readLocalSetting("dbGeofences");
        DebugLog.i("ReadOfflineGeofences: " + json);
	if ((json != null) && !json.equals(""))
	{
	    Main.shared().dbGeofences = Main.getGsonForModelStruct().fromJson(json, new TypeToken<GeofenceModel[]>(){}.getType());
	}
    }
    
    /**
     * save offline wifis
     */
    public static void saveOfflineWifis()
    {
	// Same pattern as saveOfflineBeacons, stored under the key "dbWifis".
	if (Main.shared().dbWifis != null)
	{
	    String json = Main.getGson().toJson(Main.shared().dbWifis);
	    Base.shared().saveLocalSetting("dbWifis", json);
	}
    }
    
    /**
     * read offline wifis
     */
    public static void readOfflineWifis()
    {
	String json = Base.shared().readLocalSetting("dbWifis");
	if ((json != null) && !json.equals(""))
	{
	    Main.shared().dbWifis = Main.getGsonForModelStruct().fromJson(json, new TypeToken<WifiModel[]>(){}.getType());
	}
    }
    
    /**
     * save offline dbUsers
     */
    public static void saveOfflineUsers()
    {
	// The user array is serialized and logged in full before it is stored under "dbUsers".
	if (Main.shared().dbUsers != null)
	{
	    String json = Main.getGson().toJson(Main.shared().dbUsers);
	    DebugLog.i("SaveOfflineUsers: " + json);
	    Base.shared().saveLocalSetting("dbUsers", json);
	}
    }
    
    /**
     * read offline dbUsers
     */
    public static void readOfflineUsers()
    {
	// Parse failures are not caught here; an empty or missing value keeps the current dbUsers.
	String json = Base.shared().readLocalSetting("dbUsers");
	DebugLog.i("readOfflineUsers: " + json);
	if ((json != null) && !json.equals(""))
	{
	    Main.shared().dbUsers = Main.getGsonForModelStruct().fromJson(json, new TypeToken<UserModel[]>(){}.getType());
	}
    }
    
    
    /**
     * read offline dbMaps
     */
    public static void readOfflineMaps()
    {
	// Restores dbMaps from "dbMaps"; a null or empty value leaves the field as it is.
	String json = Base.shared().readLocalSetting("dbMaps");
	DebugLog.i("readOfflineMaps: " + json);
	if ((json != null) && !json.equals(""))
	{
	    Main.shared().dbMaps = Main.getGsonForModelStruct().fromJson(json, new TypeToken<MapModel[]>(){}.getType());
	}
    }
    
    /**
     * save offline dbMaps
     */
    public static void saveOfflineMaps()
    {
	// A null dbMaps writes nothing, so the previous stored value stays.
	if (Main.shared().dbMaps != null)
	{
	    String json = Main.getGson().toJson(Main.shared().dbMaps);
	    DebugLog.i("SaveOfflineMaps: " + json);
	    Base.shared().saveLocalSetting("dbMaps", json);
	}
    }
    
    /*
     * save offline Push Token
     */
    
    public static void saveOfflinePushToken()
    {
        // The token is stored as a JSON string literal, so the token abc is saved as "abc" with
        // its quotes, and the read below strips them again.
        if (Main.shared().pushToken != null)
        {
            String json = new Gson().toJson(Main.shared().pushToken);
            Base.shared().saveLocalSetting("pushToken", json);
        }
    }
    
    /* 
     * read offline Push Token
     */
    
    public static void readOfflinePushToken()
    {        
        // A missing or empty value leaves pushToken as it is.
        String json = Base.shared().readLocalSetting("pushToken");
        if ((json != null) && !json.equals(""))
        {
           Main.shared().pushToken = new Gson().fromJson(json, new TypeToken<String>(){}.getType());
        }
    }
    
    public static void saveOfflineUserLocalityForLocation(String location, String locality)
    {
        // The locality is stored raw, not as JSON, under the location plus "_locality"; for
        // example, location "home" uses the key home_locality.
        Base.shared().saveLocalSetting(location + "_locality", locality);
    }
    
    public static String readOfflineUserLocalityForLocation(String location)
    {
        return readOfflineUserLocalityForLocation(location, false);
    }
    
    /**
     * With accept_null false, a missing value comes back as an empty string. With accept_null
     * true, the raw stored value is returned, which may be null.
     */
    public static String readOfflineUserLocalityForLocation(String location, Boolean accept_null)
    {
        String ret = "";
        
        String json = Base.shared().readLocalSetting(location + "_locality");
        
        if (!accept_null)
        {
            if (json != null)
            {
                ret = json;
            }
        }
        else
        {
            ret = json;
        }
        
        DebugLog.d("readOfflineUserLocality: '" + ret + "'");
        return ret;
    }
    
    /*
     * save offline WelcomeContentDisplayed
     */
    
    public static void saveOfflineWelcomeContentDisplayed()    
    {
        // Stored as the JSON text true or false. A null flag would be written as null, which the
        // read parses back to null.
        String json = new Gson().toJson(Main.shared().welcomeContentDisplayed);
        Base.shared().saveLocalSetting("welcomeContentDisplayed", json);
    }
    
    /*
     * read offline WelcomeContentDisplayed value
     */
    
    public static void readOfflineWelcomeContentDisplayed()
    {
        String json = Base.shared().readLocalSetting("welcomeContentDisplayed");
        if ((json != null) && !json.equals(""))
        {
           Main.shared().welcomeContentDisplayed = new Gson().fromJson(json, new TypeToken<Boolean>(){}.getType());
        }
    }
    
    /*
     * save offline device values
     */
    
    public static void saveOfflineDevice()
    {
        // Nothing is saved until a deviceID exists. The block time and welcome content are then
        // saved with it, and welcomeContent goes through the API Gson.
        if (Main.shared().deviceID != null)
        {
            String json = new Gson().toJson(Main.shared().deviceID);
            Base.shared().saveLocalSetting("deviceID", json);
            
            json = new Gson().toJson(Main.shared().NOTIFICATION_BLOCK_TIME);
            Base.shared().saveLocalSetting("notification_block_time", json);
            
            json = getGson().toJson(Main.shared().welcomeContent);
            Base.shared().saveLocalSetting("welcomeContent", json);
        }
    }
    
    /*
     * read offline device values
     */
    
    public static void readOfflineDevice()
    {
        // The reads are nested: the block time is read only when a deviceID is stored, and the
        // welcome content only when a block time is also stored. A break earlier in the chain
        // leaves the later fields at their current values.
        String json = Base.shared().readLocalSetting("deviceID");
        if ((json != null) && !json.equals(""))
        {
            Main.shared().deviceID = new Gson().fromJson(json, new TypeToken<Long>(){}.getType());
            json = Base.shared().readLocalSetting("notification_block_time");
            if ((json != null) && !json.equals(""))
            {
                // Parsed as an Integer, so the stored value has to be a whole number within the
                // int range; it is then widened back to the long field.
                Main.shared().NOTIFICATION_BLOCK_TIME = (int) new Gson().fromJson(json, new TypeToken<Integer>(){}.getType());
                
                json = Base.shared().readLocalSetting("welcomeContent");
                if ((json != null) && !json.equals(""))
                {
                    try
                    {
                        // A malformed welcome content is logged and skipped, so the previous
                        // welcomeContent stays.
                        Main.shared().welcomeContent = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ContentModel>(){}.getType());
                    }
                    catch (JsonSyntaxException e)
                    {
                        DebugLog.i("Error parsing welcomeContent: " + e.getMessage());
                    }
                }
            }
        }
    }
    
    /*
     * save offline Labeled Contents
     */
    
    public static void saveOfflineLabeledContents()
    {
        // A null array writes nothing, so the stored labeled contents stay as they were.
        if (Main.shared().labeledContents != null)
        {
            String json = Main.getGson().toJson(Main.shared().labeledContents);
            Base.shared().saveLocalSetting("labeledContents", json);
        }
    }
    
    /*
     * read offline Labeled Contents
     */
    
    public static void readOfflineLabeledContents()
    {
        String json = Base.shared().readLocalSetting("labeledContents");
        if ((json != null) && !json.equals(""))
        {
            // After parsing, assets are loaded for every labeled content so previews can show
            // them; loadAssets is called with a null argument.
            Main.shared().labeledContents = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ContentModel[]>(){}.getType());
            if (Main.shared().labeledContents != null)
            {
                for (ContentModel c : Main.shared().labeledContents)
                {
                    c.loadAssets(null);
                }
            }
        }
    }
    
    /**
     * save offline modules
     */
    public static void saveOfflineModules()
    {
	// Always writes, so an empty list is saved as [] and a null list as null.
	String json = new Gson().toJson(Main.shared().modules);
	Base.shared().saveLocalSetting("modules", json);
    }
    
    /**
     * read offline modules
     */
    public static void readOfflineModules()
    {
	// There is no empty check here. Gson returns null for a null or empty string, so with nothing
	// stored modules becomes null, and hasModule then reports false for every module. Malformed
	// JSON gives an empty list instead.
	String json = Base.shared().readLocalSetting("modules");
	try
	{
	    Main.shared().modules = new Gson().fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
	}
	catch (com.google.gson.JsonSyntaxException e)
	{
	    Main.shared().modules = new ArrayList<String>();
	}
    }
    
    /**
     * save offline my Contents list
     */
    public static void saveOfflineMyContentsList()
    {
	// Writes even a null list, as the JSON text null, which readOfflineMyContentsList later turns
	// into an empty list.
	String json = Main.getGson().toJson(Main.shared().myContentsList);
	Base.shared().saveLocalSetting("myContentsList", json);
    }
    
    /**
     * read offline my Contents list
     */
    public static void readOfflineMyContentsList()
    {
	// A missing or unparsable value ends as an empty list, through the catch or the final else.
	// After a successful parse, assets are reloaded only for items whose image or favicon file is
	// still null.
	String json = Base.shared().readLocalSetting("myContentsList");
	try
	{
            Main.shared().myContentsList = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ArrayList<ContentsListItemModel>>(){}.getType());
	}
	catch (com.google.gson.JsonSyntaxException e)
	{
            DebugLog.i("readOfflineMyContentsList syntax exception: " + e.toString());
	    Main.shared().myContentsList = new ArrayList<ContentsListItemModel>();
	}
	
	if (Main.shared().myContentsList != null)
	{   /* load images assets */
	    for (ContentsListItemModel item : Main.shared().myContentsList)
	    {
		// Items with neither content nor urlContent are kept in the list but get no asset loading.
		if (item.content != null || item.urlContent != null)
                {
                    // Content items load their content assets; URL items load their favicon and
                    // related assets.
                    if (!item.isURLContent())
                    {
                        if (item.content.contentLang().imgFile == null)
                        {
                            item.content.loadAssets(null);
                        }
                    }
                    else
                    {
                        if (item.urlContent.faviconFile == null)
                        {
                            item.urlContent.loadAssets();
                        }
                    }
                }
	    }
	}
	else
	{
	    Main.shared().myContentsList = new ArrayList<ContentsListItemModel>();
	}
    }
    
    /* 
     * save offline contents list
     */
    public static void saveOfflineContentsList()
    {
	// Writes even a null list, as null, which the read turns back into an empty list.
	String json = Main.getGson().toJson(Main.shared().contentsList);
	Base.shared().saveLocalSetting("contentsList", json);
    }
    
    /**
     * read offline contents list
     */
    public static void readOfflineContentsList()
    {
	// Parses like readOfflineMyContentsList, but only items with content get assets reloaded, and
	// only when the image file of their current language is missing.
	String json = Base.shared().readLocalSetting("contentsList");
	DebugLog.i("readOfflineContentsList : json => " + json);
        
	try
	{
	    Main.shared().contentsList = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ArrayList<ContentsListItemModel>>(){}.getType());
	}
	catch (com.google.gson.JsonSyntaxException e)
	{
            DebugLog.i("readOfflineContentsList syntax exception: " + e.toString());
	    Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
	}
	
	if (Main.shared().contentsList != null)
	{   /* load images assets */
	    for (ContentsListItemModel item : Main.shared().contentsList)
	    {
		if (item.content != null)
                {
                    if (item.content.contentLang().imgFile == null)
                    {
                        item.content.loadAssets(null);
                    }
                }
	    }
	}
	else
	{
	    Main.shared().contentsList = new ArrayList<ContentsListItemModel>();
	}
    }
    
    /* 
     * save offline URL contents list
     */
    public static void saveOfflineURLContentsList()
    {
	// Serializes a shallow copy of the list, and urlContentsList must not be null when this is
	// called.
	String json = Main.getGson().toJson(Main.shared().urlContentsList.clone());
	Base.shared().saveLocalSetting("urlContentsList", json);
    }
    
    /**
     * read offline URL contents list
     */
    public static void readOfflineURLContentsList()
    {
	// A missing or unparsable value ends as an empty list. Entries that are null or lack
	// urlContent are kept but not loaded.
	String json = Base.shared().readLocalSetting("urlContentsList");
	DebugLog.i("readOfflineURLContentsList : json => " + json);
        
	try
	{
	    Main.shared().urlContentsList = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ArrayList<ContentsListItemModel>>(){}.getType());
	}
	catch (com.google.gson.JsonSyntaxException e)
	{
            DebugLog.i("readOfflineURLContentsList syntax exception: " + e.toString());
	    Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
	}
	
	if (Main.shared().urlContentsList != null)
	{   /* load images assets */
	    for (ContentsListItemModel item : Main.shared().urlContentsList)
	    {
		if (item != null)
                {
                    if (item.urlContent != null && item.urlContent.faviconFile == null)
                    {
                        item.urlContent.loadAssets();
                    }
                }
	    }
	}
	else
	{
	    Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
	}
    }
    
    /* 
     * save offline Loyalty Points list
     */
    public static void saveOfflineLoyaltyPointsList()
    {
	// The whole loyalty list is written under "loyaltyPointsList", even when it is null.
	String json = Main.getGson().toJson(Main.shared().loyaltyPointsList);
	Base.shared().saveLocalSetting("loyaltyPointsList", json);
    }
    
    /**
     * read offline Loyalty Points list
     */
    public static void readOfflineLoyaltyPointsList()
    {
	// With nothing stored, the field becomes null, and it stays null until addLoyaltyPointsItem
	// creates it. No assets are loaded here, unlike addLoyaltyPointsItem.
	String json = Base.shared().readLocalSetting("loyaltyPointsList");
	try
	{
	    Main.shared().loyaltyPointsList = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ArrayList<LoyaltyModel>>(){}.getType());
	}
	catch (com.google.gson.JsonSyntaxException e)
	{
            DebugLog.i("readOfflineLoyaltyPointsList error: " + e.toString());
	    Main.shared().loyaltyPointsList = new ArrayList<LoyaltyModel>();
	}
    }
    
    /**
     * save offline Ended Stats Sessions
     */
    public static void saveOfflineEndedStatsSessions()
    {
        // If another thread changes the list while it is being serialized, the exception is
        // swallowed and nothing is written this time, so the previously stored sessions stay.
        try
	{
            String json = Main.getGson().toJson(Main.shared().endedStatsSessions);
            Base.shared().saveLocalSetting("endedStatsSessions", json);
        }
        catch (ConcurrentModificationException e)
	{
	    
        }
    }
    
    /* 
     * read offline Ended Stats Sessions
     */
    public static void readOfflineEndedStatsSessions()
    {
	// Only null is checked, so an empty stored string parses to null and clears the list;
	// addEndedStatsSession creates a new one when needed.
	String json = Base.shared().readLocalSetting("endedStatsSessions");
	if (json != null)
        {
            Main.shared().endedStatsSessions = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ArrayList<StatsSessionModel>>(){}.getType());
        }
    }
    
    /* 
     * save offline Stats Sessions
     */

    public static void saveOfflineStatsSessions()
    {
        // The four lists are written one after another. A concurrent change stops the sequence at
        // that point: the lists already written keep their new values and the rest keep their old
        // ones.
        try
	{
            String json = Main.getGson().toJson(Main.shared().beaconStatsSessions);
            Base.shared().saveLocalSetting("beaconStatsSessions", json);
            json = Main.getGson().toJson(Main.shared().geofenceStatsSessions);
            Base.shared().saveLocalSetting("geofenceStatsSessions", json);
            json = Main.getGson().toJson(Main.shared().wifiStatsSessions);
            Base.shared().saveLocalSetting("wifiStatsSessions", json);
            json = Main.getGson().toJson(Main.shared().barcodeStatsSessions);
            Base.shared().saveLocalSetting("barcodeStatsSessions", json);
        }
        catch (ConcurrentModificationException e)
	{
	    
        }
    }
    
    /**
     * read offline Stats Sessions
     */
    public static void readOfflineStatsSessions()
    {
	// Each list is restored independently; a missing key leaves that list unchanged.
	String json = Base.shared().readLocalSetting("beaconStatsSessions");
	if (json != null)
        {
            Main.shared().beaconStatsSessions = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ArrayList<StatsSessionModel>>(){}.getType());
        }
        
        json = Base.shared().readLocalSetting("wifiStatsSessions");
	if (json != null)
        {
            Main.shared().wifiStatsSessions = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ArrayList<StatsSessionModel>>(){}.getType());
        }
        
        json = Base.shared().readLocalSetting("geofenceStatsSessions");
	if (json != null)
        {
            Main.shared().geofenceStatsSessions = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ArrayList<StatsSessionModel>>(){}.getType());
        }
        
        json = Base.shared().readLocalSetting("barcodeStatsSessions");
	if (json != null)
        {
            Main.shared().barcodeStatsSessions = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ArrayList<StatsSessionModel>>(){}.getType());
        }
    }
    
    /* PROFILES */
    /* 
     * save local profile
     */
    public static void saveLocalProfile()
    {
	// Writes the profile, or the JSON text null when no profile is set.
	String json = Main.getGson().toJson(Main.shared().currentProfile);
	Base.shared().saveLocalSetting("profile", json);
    }
    
    /**
     * read local profile
     */
    public static void readLocalProfile()
    {
	// Malformed JSON resets the profile to null, and a missing value also leads to null, because
	// Gson returns null for it.
	String json = Base.shared().readLocalSetting("profile");
	try
	{
	    Main.shared().currentProfile = Main.getGsonForModelStruct().fromJson(json, new TypeToken<ProfileModel>(){}.getType());
	}
	catch (com.google.gson.JsonSyntaxException e)
	{
	    Main.shared().currentProfile = null;
	}
    }
    
    /**
     * save offline Selected Categories
     */
    public static void saveOfflineSelectedCategories()
    {
	// A null selection is written as the JSON text null; the read turns that into the default
	// categories.
	String json = new Gson().toJson(Main.shared().selectedCategories);
	Base.shared().saveLocalSetting("selectedCategories", json);
    }
    
    /**
     * read offline Selected Categories
     */
    public static void readOfflineSelectedCategories()
    {
	// With nothing stored, or a stored null, every default category from 1 to the configured count
	// is selected; for example, a count of 4 gives [1, 2, 3, 4]. A stored [] stays empty, which
	// means do-not-disturb. Malformed JSON also gives an empty list, so it turns do-not-disturb
	// on.
	String json = Base.shared().readLocalSetting("selectedCategories");
	try
	{
            Main.shared().selectedCategories = new Gson().fromJson(json, new TypeToken<ArrayList<Integer>>(){}.getType());
	    if (Main.shared().selectedCategories == null)
            {
                Main.shared().selectedCategories = new ArrayList<Integer>();
                for (int i = 1; i <= WLSConfig.BSKINIT_SELECTED_CATEGORIES_COUNT; i++)
                {
                    Main.shared().selectedCategories.add(i);
                }
            }
	}
	catch (com.google.gson.JsonSyntaxException e)
	{
	    Main.shared().selectedCategories = new ArrayList<Integer>();
	}
    }
    
    /* Do not disturb mode */
    public static Boolean isDontDisturbMode()
    {
        if (Main.shared().selectedCategories == null || !Main.shared().selectedCategories.isEmpty())
        {
            return false;
        }
        else
            return true;
    }
    
    /* checks if a category is selected */
    public static Boolean isSelectedCategory(Integer idx)
    {
        Boolean ret = true;
        
        if (Main.shared().selectedCategories == null)
        {
            ret = true;
        }
        else if (idx != null && idx > 0)
        {
            ret = false;

            for (Integer c_idx : Main.shared().selectedCategories)
            {
                if (c_idx.equals(idx))
                {
                    ret = true;
                    break;
                }
            }
        }
        else
        {
            ret = Main.shared().selectedCategories != null && Main.shared().selectedCategories.size() > 0;
        }
        
        return ret;
    }
    
    /**
     * Stopping runs on every call made while in do-not-disturb. Starting runs only on the change
     * out of it, tracked by current_isDontDisturbMode, so repeated calls with categories selected
     * do not restart ranging. The beacon regions are initialized before beacon ranging starts.
     */
    public static void handleDoNotDisturbMode()
    {
        if (Main.isDontDisturbMode())
        {
            BeaconsLogic.shared().stopRangingBeacons();
            GeofencesLogic.shared().stopRangingGeofences();
            WifiLogic.shared().stopRangingWifis();
            Main.shared().current_isDontDisturbMode = true;
        }
        else
        {
            if (Main.shared().current_isDontDisturbMode)
            {
                BeaconsLogic.shared().initRegionsForBeacons();
                BeaconsLogic.shared().startRangingBeacons();
                GeofencesLogic.shared().startRangingGeofences();
                WifiLogic.shared().startRangingWifis();
                Main.shared().current_isDontDisturbMode = false;
            }
        }
    }
    
    /* enables / disables do not disturb mode */
    public static void setDoNotDisturbMode(Boolean t)
    {
        if (t)
        {
            Main.shared().selectedCategories = new ArrayList<Integer>();
        }
        else
        {
            ArrayList<Integer> selCats = new ArrayList<Integer>();
            for (int i = 1; i <= WLSConfig.BSKINIT_SELECTED_CATEGORIES_COUNT; i++)
            {
                selCats.add(i);
            }
            Main.shared().selectedCategories = selCats;
        }
        
        Main.handleDoNotDisturbMode();
        
        Main.saveOfflineSelectedCategories();
    }
    
    /* sets the selected categories by the user */
    public static void setSelectedCategories(ArrayList<Integer> selCats)
    {
        Main.shared().selectedCategories = selCats;
        Main.handleDoNotDisturbMode();
        Main.saveOfflineSelectedCategories();
    }
    
    /* checks if a module is available or not */
    public static Boolean hasModule(String moduleString)
    {
	Boolean ret = false;
	if (Main.shared().modules != null)
	{
	    ret = Main.shared().modules.contains(moduleString);
	}
	return ret;
    }
    
    /* Stats Sessions */
    public static void addEndedStatsSession(StatsSessionModel session)
    {
	if (Main.shared().endedStatsSessions == null)
	{
	    Main.shared().endedStatsSessions = new ArrayList<StatsSessionModel>();
	}
	
	Main.shared().endedStatsSessions.add(session);
	Main.saveOfflineEndedStatsSessions();
    }
    
    public static Boolean statsNeedSaving()
    {
	return true;
    }
    
    /* images */
    public static File getCurrentContentImgFile()
    {
        File ret = null;
        
        if (Main.shared().currentProcess.content.contentLang().imgFile == null)
        {
            ret = Main.shared().currentProcess.content.contentLang().lqImgFile;
        }
        else
        {
            ret = Main.shared().currentProcess.content.contentLang().imgFile;
        }
        return ret;
    }
    
    /**
     * Same preference as getCurrentContentImgFile, for any content language: the full image first,
     * then the low-quality one.
     */
    public static File getContentImgFile(ContentLangModel content)
    {
        File ret = null;
        
        if (content.imgFile == null)
        {
            ret = content.lqImgFile;
        }
        else
        {
            ret = content.imgFile;
        }
        return ret;
    }
    
    /**
     * Prefers the favicon and falls back to the page image; either may be null.
     */
    public static File getURLContentImgFile(URLContentModel content)
    {
        File ret = null;
        
        if (content.faviconFile != null)
        {
            ret = content.faviconFile;
        }
        else
        {
            ret = content.imgFile;
        }
        
        return ret;
    }
    
    /* routing */
    public static void handleRoute(String route)
    {
        String[] url_sa = route.split("/");
        List<String> url_a = new ArrayList<String>(Arrays.asList(url_sa));
        if (url_a.size() >= 3)
        {
            String url_type = url_a.get(1);
            // An ID that is not a bare number leaves url_id null, so the route does nothing.
            Long url_id = null;
            try
            {
                url_id = Long.parseLong(url_a.get(2));
            }
            catch (NumberFormatException e)
            {
            }
            if (url_id != null)
            {
                DebugLog.d( "INTENT: handleRoute: " + url_type + " id=" + url_id);
                if (url_type.equalsIgnoreCase("v"))
                {
                    /* venue */
                    UserModel user = Main.userByID(url_id);
                    // A venue already in dbUsers becomes the current and list user, and its
                    // locality becomes the list town. Otherwise the user is fetched from the API.
                    if (user != null)
                    {
                        Main.shared().currentUser = user;
                        Main.shared().listCurrentTown = user.locality;
                        Main.shared().listCurrentUser = user;
                    }
                    else
                    {
                        APILogic.shared().getUserAsPrime(url_id);
                    }
                    
                    if (FlowLogic.shared().mainActivityDelegate != null)
                    {
                        // Menu item 1 is selected only when a main activity delegate is
                        // registered; without one, only the data side of the route runs.
                        FlowLogic.shared().mainActivityDelegate.selectMenuItem(1);
                    }
                }
                else if (url_type.equalsIgnoreCase("b") || url_type.equalsIgnoreCase("g") || url_type.equalsIgnoreCase("q") || url_type.equalsIgnoreCase("w"))
                {
                    /* beacon/geofence/barcode/wifi spot */
                    int spot_type = SpotModel.SPOT_TYPE_BEACON;
                    
                    // "b" keeps the beacon default; "g", "q" and "w" switch to the geofence,
                    // barcode and wifi spot types before the campaign lookup.
                    if (url_type.equalsIgnoreCase("g"))
                    {
                        spot_type = SpotModel.SPOT_TYPE_GEOFENCE;
                    }
                    else if (url_type.equalsIgnoreCase("q"))
                    {
                        spot_type = SpotModel.SPOT_TYPE_BARCODE;
                    }
                    else if (url_type.equalsIgnoreCase("w"))
                    {
                        spot_type = SpotModel.SPOT_TYPE_WIFI;
                    }
                    
                    APILogic.shared().getCampaignForSpot(spot_type, url_id);
                    
                    if (FlowLogic.shared().mainActivityDelegate != null)
                    {
                        FlowLogic.shared().mainActivityDelegate.selectMenuItem(1);
                    }
                }
                else if (url_type.equalsIgnoreCase("cm"))
                {
                    /* campaign */
                    APILogic.shared().getCampaign(url_id);
                    
                    if (FlowLogic.shared().mainActivityDelegate != null)
                    {
                        FlowLogic.shared().mainActivityDelegate.selectMenuItem(1);
                    }
                }
                else if (url_type.equalsIgnoreCase("c"))
                {
                    /* content */
                    ContentsListItemModel item = ContentsListLogic.findItemWithContentID(url_id);
                    // Local content sets contentFromID and opens menu item 3 for loyalty content,
                    // or menu item 1 for other content. Content not found locally is fetched from
                    // the API and opens menu item 1.
                    if (item != null && item.content != null)
                    {
                        Main.shared().contentFromID = item.content.ID;
                        if (FlowLogic.shared().mainActivityDelegate != null)
                        {
                            if (item.content.isLoyalty)
                            {
                                FlowLogic.shared().mainActivityDelegate.selectMenuItem(3);
                            }
                            else
                            {
                                FlowLogic.shared().mainActivityDelegate.selectMenuItem(1);
                            }
                        }
                    }
                    else
                    {
                        APILogic.shared().getContent(url_id);
                        
                        if (FlowLogic.shared().mainActivityDelegate != null)
                        {
                            FlowLogic.shared().mainActivityDelegate.selectMenuItem(1);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Only the beacon and wifi detection flags count here; geofence detection is not part of this
     * test.
     */
    public static Boolean spotsDetected()
    {
        return Main.shared().beaconSpotsDetected || Main.shared().wifiSpotsDetected;
    }
    
    /* Labeled contents */
    public static void previewLabeledContentWithLabel(String label)
    {
        ContentModel content = Main.findLabeledContentWithLabel(label);
        if (content != null)
        {
            CurrentProcessModel process = new CurrentProcessModel();
            process.content = content;
            process.spot = new SpotModel(process.content.parentSpotID, process.content.parentSpotType);
            
            if (content.isLoyalty)
            {
                process.loyalty = Main.getLoyaltyPointsItemWithID(content.loyaltyID);

                if (process.spot != null)
                {
                    process.spot.loyaltySpot = new LoyaltySpotModel();
                    process.spot.loyaltySpot.loyalty = process.loyalty;
                }
            }

            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
            process.isLabeledContent = true;
            Main.shared().currentProcess = process;
        }
    }
    
    /**
     * Returns the first labeled content whose label matches, ignoring case. A null or empty label,
     * or no loaded labeled contents, gives null.
     */
    public static ContentModel findLabeledContentWithLabel(String label)
    {
        ContentModel ret = null;
        
        if (label != null && !label.isEmpty())
        {
            if (Main.shared().labeledContents != null)
            {
                for (ContentModel content : Main.shared().labeledContents)
                {
                    if (content != null)
                    {
                        if (content.label != null && content.label.equalsIgnoreCase(label))
                        {
                            ret = content;
                            break;
                        }
                    }
                }
            }
        }
        
        return ret;
    }
    
    /* distance sorting */
    
    public static void sortContentsListItemsByDistanceToVenue(ArrayList<ContentsListItemModel> items)
    {
        if (Main.shared().currentLocation != null)
        {
            Collections.sort(items, new Comparator<ContentsListItemModel>()
            {
                @Override
                public int compare(ContentsListItemModel o1, ContentsListItemModel o2)
                {
                    /* items without content or location go last, the rest by ascending distance */
                    int ret = 0; 

                    if (o1.content != null || o2.content != null)
                    {
                        if (o1.content == null)
                        {
                            ret = 1;
                        }
                        else if (o2.content == null)
                        {
                            ret = -1;
                        }
                        else if (o1.content.user.clLocation != null || o2.content.user.clLocation != null)
                        {
                            if (o1.content.user.clLocation == null)
                            {
                                ret = 1;
                            }
                            else if (o2.content.user.clLocation == null)
                            {
                                ret = -1;
                            }
                            else
                            {
                                float dist1 = Main.shared().currentLocation.distanceTo(o1.content.user.clLocation);
                                float dist2 = Main.shared().currentLocation.distanceTo(o2.content.user.clLocation);

                                if (dist1 < dist2)
                                {
                                    ret = -1;
                                }
                                else if (dist1 > dist2)
                                {
                                    ret = 1;
                                }
                                else
                                {
                                    ret = 0;
                                }
                            }  
                        }
                    }
                    
                    return ret;
                }
            });
        }
    }
}
