package com.jalmetix.jalmetixSDK.sdk.core;

/**
 * Build-time settings of the white-label app. Every value is static and does not depend on Main,
 * because Main, FlowLogic and the spot logics read them in their initialisers. Times are seconds.
 */
public class WLSConfig {

	/* app identity */
	public static final String BSK_APP_BUNDLE = "com.jalmetix.jalmetix";
	public static String BSK_APP_NAME = "Jalmetix";
	public static boolean BSKIS_SDK = false;
	public static final boolean BSK_IS_WLS = true;
	public static final String BSK_WLS_API_KEY = "JALMETIX_WLS_API_KEY";

	/* server; runs and tests point it at the server stand-in */
	public static String BSK_API_URL = "http://localhost:8080";

	/* look: fonts are assets/fonts/<name>.ttf */
	public static final String BSKBASE_COLOR = "#1E88E5";
	public static final String BSKFONT_REGULAR = "Regular";
	public static final String BSKFONT_SEMIBOLD = "Semibold";
	public static final String BSKFONT_LIGHT = "Light";
	public static final String BSKFONT_BLACK = "Black";

	/* links */
	public static final String BSKPRIVACY_POLICY_LINK = "https://jalmetix.example/privacy";
	public static final String BSKSPOTS_DETECTED_LINK = "https://jalmetix.example/spots";
	public static final String BSKUNIVERSAL_LINK_SHARE_DOMAIN = "https://jalmetix.example";

	/* feature switches */
	public static final boolean BSKHAS_INDOOR_MAPS_MODULE = true;
	public static final boolean BSKHAS_NAVIGATE_TO_VENUE_MODULE = true;
	public static final boolean BSKHAS_PERSONALIZED_OFFERS_MODULE = true;
	public static final boolean BSKHAS_PHYSICAL_WEB_MODULE = true;
	public static final boolean BSKHAS_REGISTER_MODULE = true;
	public static final boolean BSKHAS_SHARE_MODULE = true;
	public static final boolean BSKHAS_SPOTS_DETECTED_SCREEN = true;
	public static final boolean BSKREGISTER_MANDATORY = true;
	public static final boolean CATEGORIES_USE_LIST = true;

	/* lists: town, venue, then offers (a venue tapped on the Nearby map sets the first two) */
	public static final boolean BSKUSE_ALLOFFERS_LISTCURRENTCAT = false;
	public static final boolean BSKUSE_ALLOFFERS_LISTCURRENTTOWN = true;
	public static final boolean BSKUSE_ALLOFFERS_LISTCURRENTUSER = true;
	public static final boolean BSKALLOFFERS_LISTALLOW_SEARCH = true;
	public static final boolean BSKALLOFFERS_LISTSORT_BYDISTANCE = true;
	public static final boolean BSKUSE_MYOFFERS_LISTCURRENTCAT = false;
	public static final boolean BSKUSE_MYOFFERS_LISTCURRENTTOWN = true;
	public static final boolean BSKUSE_MYOFFERS_LISTCURRENTUSER = true;
	public static final boolean BSKMYOFFERS_LISTALLOW_SEARCH = true;
	public static final boolean BSKMYOFFERS_LISTSORT_BYDISTANCE = true;
	public static final boolean BSKUSE_LOYALTIES_LISTCURRENTCAT = false;
	public static final boolean BSKUSE_LOYALTIES_LISTCURRENTTOWN = true;
	public static final boolean BSKUSE_LOYALTIES_LISTCURRENTUSER = true;
	public static final boolean BSKLOYALTIES_LISTALLOW_SEARCH = true;
	public static final boolean BSKLOYALTIES_LISTSORT_BYDISTANCE = true;

	/* profile: categories are 1..N; the tag in push texts is replaced by the profile name */
	public static final int BSKINIT_SELECTED_CATEGORIES_COUNT = 10;
	public static final String BSKPO_REGISTER_NAME_TAG = "[name]";

	/* ranging: monitoring cycles before leaving a zone / before out mode */
	public static final int BSKOUT_COUNTER_MAX = 3;
	public static final int BSKOLD_COUNTER_MAX = 10;
	public static final int BSKPHYSICAL_WEB_OUT_COUNTER_MAX = 10;

	/* block times, seconds */
	public static final long BSK_NOTIFICATION_BLOCK_TIME = 600;
	public static final long BSKPHYSICAL_WEB_BLOCK_TIME = 600;

	/* nearby map range in metres; 0 = unlimited */
	public static final float G_MAP_NEARBY_RANGE = 20000;

}
