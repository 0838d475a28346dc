/*
 * Shows the user's surroundings either as a Google map of nearby venues and geofences or as an
 * indoor floor-plan image with a position spot, choosing between them from the shared state in
 * Main.shared() (currentIndoorMap, currentMapSpot, availableIndoorMaps). onCreateView wires the
 * controls and calls determineCurrentMap, and afterwards FlowLogic reaches updateCurrentSpot
 * through the NearbyMapDelegate registered in onResume. showGMap and showIMap both respect
 * _forcedMap and _forcedIMapID, which are set by the indoor/outdoor buttons and the floor buttons.
 * They record what is on screen in _currentMap and _currentIMap so that a repeated request does
 * not reload anything. The spot is kept over the floor plan by reading the TouchImageView image
 * matrix into _m after every move, load or update.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.components.IndoorMapSpot;
import com.jalmetix.jalmetixSDK.sdk.components.TouchImageView;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.NearbyMapDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that switches one container between a MapView and a zoomable floor-plan image, and
 * receives position updates as the NearbyMapDelegate.
 */
public class NearbyMapFragment extends BaseFragment implements NearbyMapDelegate {
    protected static final String TAG = NearbyMapFragment.class.getSimpleName();

    /**
     * Values stored in _currentMap and _forcedMap to mean the outdoor Google map; zero in those
     * fields means no map.
     */
    private static int CURRENT_MAP_GMAP = 1;
    /**
     * Value stored in _currentMap and _forcedMap to mean the indoor floor-plan map.
     */
    private static int CURRENT_MAP_IMAP = 2;

    /**
     * Found in showGMap only, so it stays null until the outdoor map is first requested, and the
     * lifecycle forwarding methods skip it until then.
     */
    private MapView _g_mapView;
    /**
     * Set in the getMapAsync callback and reset to null in onCreateView, so each new view makes
     * and initialises its own map once.
     */
    private GoogleMap _googleMap;
    /**
     * Kept for inflating floor radio buttons in updateIMapUI and info windows in PopupAdapter
     * after onCreateView returns.
     */
    private LayoutInflater _inflater;
    /**
     * Passed to MapView.onCreate later, because the map view is created lazily in showGMap rather
     * than in onCreateView.
     */
    private Bundle _savedInstanceState;
    private TouchImageView _i_mapView = null;
    private FrameLayout _i_containerView = null;
    private ProgressBar _i_loading = null;
    private SegmentedGroup _i_floorsContainer = null;
    private LinearLayout _targetContainer = null;
    private RelativeLayout _inOutContainer = null;
    private MapModel _i_mapModel = new MapModel();
    /**
     * Overlay view whose translation is recomputed from the image matrix; its spot field keeps the
     * last known position even after the position is lost.
     */
    IndoorMapSpot _i_mapSpot = null;
    /**
     * Holds the nine values of the floor-plan image matrix, filled in imap_updateSpotLocation;
     * centerView reads the scale from whatever was stored there last.
     */
    private float[] _m = new float[9];

    public View _view = null;

    /**
     * Map type chosen by the user with the indoor/outdoor buttons; while it is the outdoor value
     * showIMap and updateCurrentSpotWithoutCheck do nothing, and while it is the indoor value
     * showGMap does nothing.
     */
    private int _forcedMap = 0;
    /**
     * ID of a floor chosen on the floor buttons; while nonzero, showIMap ignores any other map,
     * and zero means no floor is forced.
     */
    private long _forcedIMapID = 0;

    /**
     * 0 means neither map has been shown in this view yet, so the first showGMap or showIMap
     * always does a full display.
     */
    private int _currentMap = 0;

    /**
     * Last map handed to showIMap; onCreateView does not clear it, so the indoor button can return
     * to the floor last shown.
     */
    private MapModel _currentIMap = null;
    /**
     * Map IDs the floor buttons were last built from, compared with the current list so the
     * buttons are rebuilt only when the list changes.
     */
    private ArrayList<Long> _aIMaps = new ArrayList<>();

    /**
     * Bound to the looper of the thread that creates the fragment; the load timer posts through it
     * so the spot update runs there instead of on the Timer thread.
     */
    private final Handler _handler = new Handler();

    /**
     * Size of the spot view in pixels; half of it (150) is subtracted from each translation so the
     * spot is centered on its point.
     */
    private static final float _spot_size = 300;

    public static NearbyMapFragment newInstance() {
        return new NearbyMapFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        Main.shared().isSidebarOpen = false;
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_NEARBY_MAP);
        BeaconsLogic.shared().adjustScanPeriod();
        BeaconsLogic.shared().initRegionsForBeacons();
        BeaconsLogic.shared().startRangingBeacons();
        GeofencesLogic.shared().startRangingGeofences();
        FlowLogic.shared().nearbyMapDelegate = this;
        // The MapView needs its host's lifecycle calls forwarded, but only exists after showGMap
        // has found it.
        if (_g_mapView != null) {
            _g_mapView.onResume();
        }

        // Re-reads the image matrix so the spot matches the current zoom and pan of the floor
        // plan.
        imap_updateSpotLocation();

        // The indoor/outdoor toggle is shown only when at least one indoor map is available.
        if (Main.shared().availableIndoorMaps != null && !Main.shared().availableIndoorMaps.isEmpty()) {
            if (_inOutContainer != null) {
                _inOutContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _savedInstanceState = savedInstanceState;
        _view = inflater.inflate(R.layout.nearby_map, container, false);
        _inflater = inflater;

        // Configure back button handler
        ImageButton backBtn = (ImageButton) _view.findViewById(R.id.backBtn);
        if (backBtn != null) {
            // A press dims the button and navigates at once; any other action restores full
            // opacity, and returning false lets the view handle the event too.
            backBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch ( event.getAction() ) {
                        case MotionEvent.ACTION_DOWN: {
                            v.setAlpha(0.5f);
                            goBack();
                            break;
                        }
                        default: {
                            v.setAlpha(1.0f);
                            break;
                        }
                    }
                    return false;
                }
            });
        }

        // Configure header
        TextView headerTitle = (TextView) _view.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Semibold);
        headerTitle.setVisibility(View.VISIBLE);

        // Disable sidebar
        ((MainActivity) getActivity()).getSidebar().setSlidingEnabled(false);

        _i_mapView = (TouchImageView) _view.findViewById(R.id.indoorMap);
        _i_mapSpot = (IndoorMapSpot) _view.findViewById(R.id.imapSpot);
        _i_containerView = (FrameLayout) _view.findViewById(R.id.containerView);
        // Called as the user pans or zooms the floor plan, so the spot follows the image.
        _i_mapView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove() {
                imap_updateSpotLocation();
            }
        });

        // Each new view starts with no map shown in it and no forced map or floor.
        _currentMap = 0;
        // With no map object, the next showGMap calls onCreate and getMapAsync on the new view's
        // MapView instead of only showing it.
        _googleMap = null;
        _aIMaps.clear();
        _forcedMap = 0;
        _forcedIMapID = 0;

        _i_loading = (ProgressBar) _view.findViewById(R.id.loading);

        _inOutContainer = (RelativeLayout) _view.findViewById(R.id.inOutContainerInner);
        Button indoorBtn = (Button) _view.findViewById(R.id.indoorBtn);
        Button outdoorBtn = (Button) _view.findViewById(R.id.outdoorBtn);

        indoorBtn.setTypeface(Main.font_Regular);
        indoorBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing indoor clears any forced floor, so showIMap below is not blocked by an
                // earlier floor choice.
                _forcedIMapID = 0;
                // Before any indoor map was shown here, the lowest floor, as MapsLogic picks it.
                if (_currentIMap == null && Main.shared().availableIndoorMaps != null && !Main.shared().availableIndoorMaps.isEmpty()) {
                    // Falls back to the first available map only when no indoor map was ever
                    // shown; with no maps at all, showIMap receives null and does nothing.
                    _currentIMap = Main.shared().availableIndoorMaps.get(0);
                }
                _forcedMap = CURRENT_MAP_IMAP;
                // _forcedMap is set first because showIMap skips everything while the outdoor map
                // is forced.
                showIMap(_currentIMap);
            }
        });

        outdoorBtn.setTypeface(Main.font_Regular);
        outdoorBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                _forcedIMapID = 0;
                // Forcing the outdoor map makes later automatic showIMap calls do nothing until
                // the forcing is cleared.
                _forcedMap = CURRENT_MAP_GMAP;
                showGMap();
            }
        });

        _i_floorsContainer = (SegmentedGroup) _view.findViewById(R.id.floorsContainer);
        _targetContainer = (LinearLayout) _view.findViewById(R.id.targetContainer);

        ImageButton targetBtn = (ImageButton) _view.findViewById(R.id.targetBtn);
        // A press dims the button and recenters on the user's spot; releasing restores full
        // opacity.
        targetBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.2f);
                        targetLocation();
                        break;
                    }
                    default: {
                        v.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
        });

        // The result is ignored here; the first showGMap or showIMap always does a full display
        // because _currentMap was just reset.
        determineCurrentMap();

        return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_view != null) {
            ViewGroup parentViewGroup = (ViewGroup) _view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }

        // Enable sidebar
        ((MainActivity) getActivity()).getSidebar().setSlidingEnabled(true);

        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);
        BeaconsLogic.shared().adjustScanPeriod();
        // Beacon ranging stops only when BeaconsLogic says it should not run on the list screen.
        if (!BeaconsLogic.shouldStartBeacons()) {
            BeaconsLogic.shared().stopRangingBeacons();
        }
        // Geofence ranging is stopped only in do-not-disturb mode; otherwise it keeps running
        // after this screen is gone.
        if (Main.isDontDisturbMode()) {
            GeofencesLogic.shared().stopRangingGeofences();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (_g_mapView != null) {
            _g_mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_g_mapView != null) {
            _g_mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_g_mapView != null) {
            _g_mapView.onPause();
        }
    }

    public void goBack() {
        // Does nothing on the preview screen; elsewhere it opens the menu through the SDK delegate
        // when that method is configured, or toggles the sidebar.
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PREVIEW) {
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayMenu")) {
                JalmetixSDK.shared().delegate.BSK_ShouldDisplayMenu();
            }
            else {
                ((MainActivity) getActivity()).sidebarToggle();
            }
        }
    }

    // Google Maps

    private void gmap_init() {
        // init google maps here
        if (Main.hasModule("g_map")) {
            // draw venues
            if (_googleMap != null) {
                // Draws one marker per user whose location parses and lies in range; markers need
                // a map object, so this runs only from the getMapAsync callback.
                if (Main.shared().dbUsers != null) {
                    // The icon is looked up by resource name in the main activity's package.
                    int resourceIdMapIcons = _view.getResources().getIdentifier("map_icons_venue", "drawable", ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName());

                    for (UserModel user : Main.shared().dbUsers) {
                        // Without a current location the loop stops, so no venue markers are drawn
                        // at all.
                        if (Main.shared().currentLocation == null) {
                            break;
                        }

                        if (user != null && user.location != null && !user.location.isEmpty()) {
                            String location = user.location;
                            // The location must be "lat;lng": "45.1;13.6" gives latitude 45.1 and
                            // longitude 13.6, further fields are ignored, and a non-numeric part
                            // skips the user.
                            String[] parts = location.split(";");
                            if (parts.length >= 2) {
                                double lat, lng;
                                try {
                                    lat = Double.valueOf(parts[0]);
                                    lng = Double.valueOf(parts[1]);
                                }
                                catch (NumberFormatException exception) {
                                    continue;
                                }
                                Location loc = new Location("");
                                loc.setLongitude(lng);
                                loc.setLatitude(lat);

                                // A range of 0 means no limit; otherwise distanceTo gives meters,
                                // and the negated greater-than keeps a venue exactly at the range,
                                // e.g. 500 m with a 500 m range.
                                if (WLSConfig.G_MAP_NEARBY_RANGE == 0 || !(Main.shared().currentLocation.distanceTo(loc) > WLSConfig.G_MAP_NEARBY_RANGE)) {
                                    ArrayList<ContentsListItemModel> items = ContentsListLogic.findItemsWithUserID(user.ID);

                                    // The snippet holds the visible text, then the user ID and the
                                    // collected item count, joined by "::SEPARATOR::";
                                    // PopupAdapter and gmap_infoWindowTapped split it on that
                                    // marker.
                                    MarkerOptions opt = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(resourceIdMapIcons)).position(new LatLng(lat, lng)).title(user.name);
                                    if (items == null || items.size() == 0) {
                                        // With no collected items both ID and count are written as
                                        // 0, which makes the info window offer directions.
                                        opt.snippet(user.active_campaigns + " " + ((user.active_campaigns == 1) ? getResources().getText(R.string.g_map_offer).toString() : getResources().getText(R.string.g_map_offers).toString()) + "\n" + getResources().getText(R.string.g_map_no_collected_offers).toString() + "::SEPARATOR::" + 0 + "::SEPARATOR::" + 0);
                                    }
                                    else {
                                        // The singular offer string is used only when
                                        // active_campaigns is exactly 1, and the tap-for-more text
                                        // is formatted with the item count.
                                        opt.snippet(user.active_campaigns + " " + ((user.active_campaigns == 1) ? getResources().getText(R.string.g_map_offer).toString() : getResources().getText(R.string.g_map_offers).toString()) + "\n" + String.format(getResources().getText(R.string.g_map_tap_for_more).toString(), items.size()) + "::SEPARATOR::" + user.ID + "::SEPARATOR::" + items.size());
                                    }
                                    _googleMap.addMarker(opt);
                                }
                            }
                        }
                    }
                }
                // draw geofences
                if (Main.shared().dbGeofences != null) {
                    // Geofences are drawn as a circle plus a marker, with the same location and
                    // range rules as the venues.
                    int resourceIdMapIcons = _view.getResources().getIdentifier("map_icons_geofence", "drawable", ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName());
                    for (GeofenceModel geo : Main.shared().dbGeofences) {
                        if (Main.shared().currentLocation == null) {
                            break;
                        }
                        // Geofences without content in the current language are skipped, since the
                        // marker title comes from that content's push text.
                        if (geo != null && geo.content != null && geo.content.contentLang() != null) {
                            Location loc = new Location("");
                            loc.setLongitude(geo.longitude);
                            loc.setLatitude(geo.latitude);

                            if (WLSConfig.G_MAP_NEARBY_RANGE == 0 || !(Main.shared().currentLocation.distanceTo(loc) > WLSConfig.G_MAP_NEARBY_RANGE)) {
                                // The circle uses the geofence radius in meters, and its stroke
                                // and fill are the configured base color passed through
                                // Base.adjustColorAlpha with 0.1.
                                CircleOptions c_opt = new CircleOptions().center(new LatLng(geo.latitude, geo.longitude)).radius(geo.radius).strokeWidth(1).strokeColor(Base.adjustColorAlpha(Color.parseColor(WLSConfig.BSKBASE_COLOR), 0.1f)).fillColor(Base.adjustColorAlpha(Color.parseColor(WLSConfig.BSKBASE_COLOR), 0.1f));
                                _googleMap.addCircle(c_opt);

                                // The anchor places the geographic point at the horizontal center
                                // and 73% down the icon. No snippet is set, so a tap on this info
                                // window leads to directions.
                                MarkerOptions opt = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(resourceIdMapIcons)).position(new LatLng(geo.latitude, geo.longitude)).title(ContentLogic.personalizePushText(geo.content.contentLang().pushText)).anchor(0.5f, 0.73f);
                                _googleMap.addMarker(opt);
                            }
                        }
                    }
                }
                _googleMap.setMyLocationEnabled(true);

                if (Main.shared().currentLocation != null) {
                    LatLng curr = new LatLng(Main.shared().currentLocation.getLatitude(), Main.shared().currentLocation.getLongitude());
                    // Zoom level 15 centered on the last known location.
                    _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curr, 15));
                }

                // Info windows are built by PopupAdapter, and a tap on one is routed to
                // gmap_infoWindowTapped.
                _googleMap.setInfoWindowAdapter(new PopupAdapter(_inflater));
                _googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        gmap_infoWindowTapped(marker);
                    }
                });
            }
        }
    }

    /**
     * Recenters the map at zoom 15 on the last known location; does nothing until the map exists
     * or while no location is known.
     */
    private void gmap_moveToCurrentLocation() {
        if (_googleMap != null) {
            if (Main.shared().currentLocation != null) {
                LatLng curr = new LatLng(Main.shared().currentLocation.getLatitude(), Main.shared().currentLocation.getLongitude());
                _googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curr, 15));
            }
        }
    }

    /**
     * A snippet-less marker (a geofence) or a venue with ID 0 asks for directions when that module
     * is enabled; a venue with collected items opens its list in the menu.
     */
    public void gmap_infoWindowTapped(Marker marker) {
        if (marker != null) {
            if (marker.getSnippet() == null) {
                if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE) {
                    LatLng latLng = marker.getPosition();
                    FlowLogic.getDirectionsForCoords(Double.toString(latLng.latitude), Double.toString(latLng.longitude));
                }
            } else {
                String[] s_a = marker.getSnippet().split("::SEPARATOR::");
                if (s_a.length >= 2) {
                    // The second snippet field is the user ID written by gmap_init.
                    long userID = Long.valueOf(s_a[1]);
                    if (userID == 0) {
                        if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE) {
                            LatLng latLng = marker.getPosition();
                            FlowLogic.getDirectionsForCoords(Double.toString(latLng.latitude), Double.toString(latLng.longitude));
                        }
                    } else {
                        ArrayList<ContentsListItemModel> items = ContentsListLogic.findItemsWithUserID(userID);

                        if (items != null && items.size() != 0) {
                            // True as soon as one item has no content or is not a loyalty item:
                            // one loyalty and one other item give menu item 1, only loyalty items
                            // give item 3.
                            Boolean all_offers = false;
                            for (ContentsListItemModel item : items) {
                                if (item.content == null || !item.content.isLoyalty) {
                                    all_offers = true;
                                    break;
                                }
                            }

                            // Finds the venue's user again by ID and makes it the list's current
                            // user and town before selecting the menu item.
                            for (UserModel user : Main.shared().dbUsers) {
                                if (user != null && user.location != null && !user.location.isEmpty() && user.ID == userID) {
                                    Main.shared().listCurrentUser = user;
                                    Main.shared().listCurrentTown = user.locality;
                                    FlowLogic.shared().sidebarCurrentItem = (all_offers ? 1 : 3);
                                    if (FlowLogic.shared().mainActivityDelegate != null) {
                                        FlowLogic.shared().mainActivityDelegate.selectMenuItem((all_offers ? 1 : 3));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Indoor Maps
    private void imap_init() {
        // Each newly loaded image starts unzoomed, with zoom limited to three times.
        _i_mapView.setZoom(1);
        _i_mapView.setMaxZoom(3);
    }

    /**
     * Returns the available map whose ID equals the spot's mapID, or null when either is missing
     * or nothing matches; it iterates over a LinkedList copy of the shared list.
     */
    private MapModel imap_getCurrentMapForCurrentSpot() {
        MapModel model = null;
        if (Main.shared().availableIndoorMaps != null && Main.shared().currentMapSpot != null) {
            LinkedList<MapModel> aMaps = new LinkedList<>(Main.shared().availableIndoorMaps);
            for (MapModel map : aMaps) {
                if (map.ID == Main.shared().currentMapSpot.mapID) {
                    model = map;
                    break;
                }
            }
        }
        return model;
    }

    private void targetLocation() {
        // Does nothing until a spot position is known.
        if (_i_mapSpot != null && _i_mapSpot.spot != null) {
            // When another floor than the user's current one is forced, the forcing is dropped and
            // the user's map is loaded instead of centering.
            if (_forcedIMapID != 0 && Main.shared().currentIndoorMap != null && Main.shared().currentIndoorMap.ID != _forcedIMapID) {
                _forcedMap = 0;
                _forcedIMapID = 0;
                showIMap(Main.shared().currentIndoorMap);
            } else {
                // At minimum zoom nothing is done; when zoomed in, the forcing is dropped and the
                // view centers on the spot.
                if (_i_mapView.getCurrentZoom() != _i_mapView.getMinZoom()) {
                    _forcedMap = 0;
                    _forcedIMapID = 0;
                    centerView((float) _i_mapSpot.spot.baseX, (float) _i_mapSpot.spot.baseY);
                }
            }
        }
    }

    private void centerView(float x, float y) {
        // Uses the scale stored in _m by the last imap_updateSpotLocation call and turns the
        // spot's image coordinates into the fractions setScrollPosition takes.
        if (_m != null) {
            float m_scale = _m[Matrix.MSCALE_X];
            float tr_x = x * m_scale, tr_y = y * m_scale;
            // With x = 200, scale 1.5 and an image width of 600, tr_x is 300 and the horizontal
            // fraction is 0.5.
            float i_w = tr_x / _i_mapView.getImageWidth(), i_h = tr_y / _i_mapView.getImageHeight();
            _i_mapView.setScrollPosition(i_w, i_h);
            // Scrolling moves the image, so the spot is re-placed afterwards; the loading
            // indicator is hidden since a position is now shown.
            imap_updateSpotLocation();
            if (_i_loading != null) {
                _i_loading.setVisibility(View.INVISIBLE);
            }
        }
    }

    private Boolean determineCurrentMap() {
        // Returns true when the chosen show call did not start a new load, i.e. the map was
        // already on screen or was blocked, so the caller updates the spot at once; after a new
        // load the timer in showIMap does that instead.
        Boolean b = false;
        if (Main.hasModule("indoor_maps") || Main.hasModule("g_map")) {
            // Neither an indoor map nor a spot means the user is outdoors, so the Google map is
            // requested.
            if (Main.shared().currentIndoorMap == null && Main.shared().currentMapSpot == null) {
                // previously was inside, now outside
                if (!showGMap()) {
                    b = true;
                }
            } else {
                // An indoor map without a spot keeps that map on screen.
                if (Main.shared().currentMapSpot == null) {
                    // still inside the same map (maybe different floor)
                    if (!showIMap(Main.shared().currentIndoorMap)) {
                        b = true;
                    }
                } else {
                    // moved from one map to another map (maybe differerent floor of the same complex)
                    Main.shared().currentIndoorMap = imap_getCurrentMapForCurrentSpot();
                    if (Main.shared().currentIndoorMap == null) {
                        if (!showGMap()) {
                            b = true;
                        }
                    } else {
                        if (!showIMap(Main.shared().currentIndoorMap)) {
                            b = true;
                        }
                    }
                }
            }
        }

        return b;
    }

    public Boolean showIMap(MapModel pendingIMap) {
        // Returns true only when a load of a different map was started; a null map, a forced
        // outdoor map, or another forced floor make it do nothing and return false.
        Boolean b = false;
        if (pendingIMap == null) {
            // no map to be displayed
        } else {
            if (_forcedMap == CURRENT_MAP_GMAP) {
                // we have a map currently and a different map is forced, do not change (regardless if it is triggered automatically (via trigger region)
                // or if it's a manual trigger
            } else {
                if (_forcedIMapID != 0 && _forcedIMapID != pendingIMap.ID) {
                    // we have another imap forced, so skip other maps unless user has another map forced manually
                } else {
                    // Marks the toggle as indoor.
                    RadioButton indoorBtn = (RadioButton) _view.findViewById(R.id.indoorBtn);
                    indoorBtn.setChecked(true);
                    RadioButton outdoorBtn = (RadioButton) _view.findViewById(R.id.outdoorBtn);
                    outdoorBtn.setChecked(false);

                    Boolean currentMapAlreadyDisplayed = false;
                    // Same map ID while the indoor map is on screen means nothing is reloaded.
                    if (_currentMap == CURRENT_MAP_IMAP && _currentIMap != null && _currentIMap.ID == pendingIMap.ID) {
                        currentMapAlreadyDisplayed = true;
                    }
                    if (!currentMapAlreadyDisplayed)  {
                        // show imap
                        _i_mapSpot.setVisibility(View.INVISIBLE);
                        if (_i_loading != null) {
                            _i_loading.setVisibility(View.VISIBLE);
                        }
                        _i_mapModel = pendingIMap;
                        // Loads the map's assets asynchronously. When they are ready the image
                        // file is set, zoom is reset, and after one second on a Timer thread the
                        // spot update is posted to _handler. The timer cancels itself after its
                        // single run.
                        _i_mapModel.loadAssets(new LoadAssetsDelegate() {
                            @Override
                            public void LoadAssets_end(long ID) {
                                Base.setImageFileForID(_view, R.id.indoorMap, _i_mapModel.imgFile);

                                imap_init();
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        _handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateCurrentSpotWithoutCheck();
                                                    }
                                                }
                                        );
                                    }
                                }, 1000);
                            }
                        });
                        // The indoor container is shown right away, before its image has loaded.
                        if (_g_mapView != null) {
                            _g_mapView.setVisibility(View.GONE);
                        }
                        if (_i_containerView != null) {
                            _i_containerView.setVisibility(View.VISIBLE);
                        }
                        b = true;
                    } else {
                        if (_i_loading != null) {
                            _i_loading.setVisibility(View.INVISIBLE);
                        }
                        if (_i_containerView != null) {
                            _i_containerView.setVisibility(View.VISIBLE);
                        }
                        b = false;
                    }
                    // Both the already-displayed and the new-load paths record the indoor map as
                    // current, which later calls compare against.
                    _currentMap = CURRENT_MAP_IMAP;
                    _currentIMap = pendingIMap;

                    if (_inOutContainer != null) {
                        _inOutContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        return b;
    }

    @Override
    public void updateCurrentSpot() {
        Boolean b = determineCurrentMap();
        if (b) {
            updateCurrentSpotWithoutCheck();
        }
    }

    public void updateCurrentSpotWithoutCheck() {
        // Skipped while the outdoor map is forced, or while a forced floor differs from the user's
        // current indoor map.
        if (_forcedMap != CURRENT_MAP_GMAP) {
            if (_forcedIMapID == 0 || Main.shared().currentIndoorMap == null || _forcedIMapID == Main.shared().currentIndoorMap.ID) {
                if (_i_mapSpot == null) {
                    _i_mapSpot = (IndoorMapSpot) _view.findViewById(R.id.imapSpot);
                }
                // With a known spot the overlay takes that position; without one it is made
                // inactive but keeps its last position.
                if (Main.shared().currentMapSpot != null) {
                    _i_mapSpot.setActive(true, false);
                    _i_mapSpot.spot = Main.shared().currentMapSpot;
                } else {
                    _i_mapSpot.setActive(false, false);
                }
                imap_updateSpotLocation();
                updateIMapUI();
            }
        }
    }

    private void imap_updateSpotLocation() {
        // Spot position on screen is base coordinate times image scale, minus half the spot size,
        // plus the image translation: baseX 400, scale 0.5 and translation 20 give 200 - 150 + 20
        // = 70.
        if (_i_mapView != null) {
            if (_i_mapSpot != null && _i_mapSpot.spot != null) {
                Matrix matrix = _i_mapView.getImageMatrix();
                if (matrix != null) {
                    matrix.getValues(_m);
                    // The horizontal scale is used for both axes.
                    float m_scale = _m[Matrix.MSCALE_X];
                    double spot_tr_x = _i_mapSpot.spot.baseX * m_scale, spot_tr_y = _i_mapSpot.spot.baseY * m_scale;
                    _i_mapSpot.setTranslationX((float) spot_tr_x - _spot_size/2 + _m[Matrix.MTRANS_X]);
                    _i_mapSpot.setTranslationY((float) spot_tr_y - _spot_size/2 + _m[Matrix.MTRANS_Y]);
                }
            }
        }
    }

    private void updateIMapUI() {
        // With a spot, loading is hidden and the spot and target button are shown; without one,
        // loading shows, the target button stays when the spot is lost, and both are hidden when
        // the spot is inactive.
        if (Main.shared().currentMapSpot != null) {
            if (_i_loading != null) {
                _i_loading.setVisibility(View.INVISIBLE);
            }
            if (_targetContainer != null) {
                _targetContainer.setVisibility(View.VISIBLE);
            }
            _i_mapSpot.setVisibility(View.VISIBLE);
        } else {
            if (_i_loading != null) {
                _i_loading.setVisibility(View.VISIBLE);
            }
            if (_i_mapSpot.isLost()) {
                if (_targetContainer != null) {
                    _targetContainer.setVisibility(View.VISIBLE);
                }
            } else {
                if (!_i_mapSpot.isActive()) {
                    if (_targetContainer != null) {
                        _targetContainer.setVisibility(View.INVISIBLE);
                    }
                    _i_mapSpot.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Floor buttons appear only when more than one indoor map exists.
        if (Main.shared().availableIndoorMaps != null && Main.shared().availableIndoorMaps.size() > 1) {
            // draw floors
            if (_i_floorsContainer != null) {
                LinkedList<MapModel> aMaps = new LinkedList<>(Main.shared().availableIndoorMaps);

                Boolean currentMapAlreadyDisplayed = false;
                ArrayList<Long> pendingAImaps = new ArrayList<>();
                for (MapModel map : aMaps) {
                    if (map != null) {
                        pendingAImaps.add(map.ID);
                    }
                }
                // List equality compares the IDs in order, so a new order or a changed ID rebuilds
                // the buttons.
                if (_aIMaps.equals(pendingAImaps)) {
                    currentMapAlreadyDisplayed = true;
                }

                if (!currentMapAlreadyDisplayed) {
                    _i_floorsContainer.removeAllViews();
                    for (MapModel map : aMaps) {
                        RadioButton rb = (RadioButton) _inflater.inflate(R.layout.floors_rb, _i_floorsContainer, false);
                        // Each button's view ID is the map ID cast to int, which is how forceIMap
                        // finds the map again.
                        rb.setId((int) map.ID);
                        rb.setText(map.floorLabel);
                        _i_floorsContainer.addView(rb);
                    }
                    _i_floorsContainer.updateBackground();
                    // The listener is attached only on a rebuild, but stays on the group for later
                    // calls.
                    _i_floorsContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                            forceIMap(i);
                        }
                    });
                }
                if (_currentIMap != null) {
                    // Checking the current floor fires the listener, and forceIMap then does
                    // nothing because that map is already _currentIMap.
                    _i_floorsContainer.check((int) _currentIMap.ID);
                }
                _aIMaps = pendingAImaps;
                _i_floorsContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // With one map or none, floor buttons are hidden, and with none the indoor/outdoor
            // toggle is hidden too.
            if (_i_floorsContainer != null) {
                _i_floorsContainer.setVisibility(View.GONE);
            }

            if (Main.shared().availableIndoorMaps == null || Main.shared().availableIndoorMaps.isEmpty()) {
                if (_inOutContainer != null) {
                    _inOutContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    private void forceIMap(int imap_id) {
        // Looks the tapped floor up by comparing each map ID with the button ID.
        LinkedList<MapModel> aMaps = new LinkedList<>(Main.shared().availableIndoorMaps);
        MapModel map = null;
        for (MapModel m : aMaps) {
            if (m.ID == imap_id) {
                map = m;
                break;
            }
        }

        // Acts only on a different floor than the one shown, or on any floor while no indoor map
        // was shown yet (the floor buttons also come with the outdoor map).
        if (map != null && (_currentIMap == null || _currentIMap.ID != map.ID)) {
            // Forcing the floor first lets showIMap accept this map even when another floor was
            // forced before.
            _forcedIMapID = map.ID;
            showIMap(map);
        }
    }

    public Boolean showGMap() {
        // Returns true when the outdoor map was created or shown again from the indoor view; false
        // when the module is missing, the indoor map is forced, or the outdoor map is already on
        // screen.
        Boolean b = false;
        if (!Main.hasModule("g_map")) {
            // no googlemap module
        } else {
            if (_forcedMap == CURRENT_MAP_IMAP) {
                // we have an imap currently and a map is forced, do not change
            } else {
                // Floor and target controls belong to the indoor map only.
                if (_i_floorsContainer != null) {
                    _i_floorsContainer.setVisibility(View.GONE);
                }
                if (_targetContainer != null) {
                    _targetContainer.setVisibility(View.GONE);
                }

                // Marks the toggle as outdoor.
                RadioButton indoorBtn = (RadioButton) _view.findViewById(R.id.indoorBtn);
                indoorBtn.setChecked(false);
                RadioButton outdoorBtn = (RadioButton) _view.findViewById(R.id.outdoorBtn);
                outdoorBtn.setChecked(true);

                Boolean currentMapAlreadyDisplayed = false;
                if (_currentMap == CURRENT_MAP_GMAP) {
                    currentMapAlreadyDisplayed = true;
                }
                if (!currentMapAlreadyDisplayed) {
                    // show gmap
                    _g_mapView = (MapView) _view.findViewById(R.id.g_mapView);
                    // First outdoor display for this view: the MapView gets its onCreate and
                    // onResume here because it is created lazily, and the map is only usable
                    // inside the getMapAsync callback.
                    if (_g_mapView != null && _googleMap == null) {
                        _g_mapView.onCreate(_savedInstanceState);

                        _g_mapView.onResume();
                        _g_mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                // Markers and circles are drawn once per map object, and the
                                // indoor container is hidden only when the map is ready.
                                _googleMap = googleMap;
                                gmap_init();
                                if (_i_containerView != null) {
                                    _i_containerView.setVisibility(View.GONE);
                                }
                                if (_g_mapView != null) {
                                    _g_mapView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } else if (_g_mapView != null) {
                        // Back from the indoor map: the map made before is shown again, without a
                        // second onCreate or gmap_init.
                        if (_i_containerView != null) {
                            _i_containerView.setVisibility(View.GONE);
                        }
                        _g_mapView.setVisibility(View.VISIBLE);
                    }
                    b = true;
                } else {
                    if (_g_mapView != null) {
                        // Already outdoors: only makes sure the map view is visible.
                        if (_g_mapView.getVisibility() != View.VISIBLE) {
                            _g_mapView.setVisibility(View.VISIBLE);
                        }
                    }
                    b = false;
                }
                // Recorded even when nothing changed, so later calls treat the outdoor map as
                // already displayed.
                _currentMap = CURRENT_MAP_GMAP;

                // The toggle is hidden when there is no indoor map to switch to.
                if (Main.shared().availableIndoorMaps == null || Main.shared().availableIndoorMaps.isEmpty()) {
                    if (_inOutContainer != null) {
                        _inOutContainer.setVisibility(View.GONE);
                    }
                }

                // The outdoor map shows no loading indicator.
                if (_i_loading != null) {
                    _i_loading.setVisibility(View.INVISIBLE);
                }
            }
        }

        return b;
    }

    /**
     * Builds the info window contents from the marker title and the first snippet field, and
     * labels the button from the item count stored in the snippet.
     */
    private class PopupAdapter implements GoogleMap.InfoWindowAdapter {
        private View popup = null;
        private LayoutInflater inflater = null;

        PopupAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and fills it with getInfoContents.
            return(null);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getInfoContents(Marker marker) {
            if (popup == null) {
                // Inflated once without a parent and reused for every marker, so every field is
                // set again on each call.
                popup = inflater.inflate(R.layout.g_map_info, null);
            }

            TextView tv = (TextView) popup.findViewById(R.id.title);
            tv.setTypeface(Main.font_Semibold);
            tv.setText(marker.getTitle());
            TextView tv1 = (TextView) popup.findViewById(R.id.snippet);
            tv1.setTypeface(Main.font_Regular);
            Button dirBtn = (Button) popup.findViewById(R.id.navigateBtn);
            dirBtn.setTypeface(Main.font_Regular);

            String s = marker.getSnippet();
            if (s != null) {
                // For "text::SEPARATOR::17::SEPARATOR::2" the text is "text" and count 2 gives the
                // show-offers label; a count of 0 or fewer than three fields give the directions
                // label.
                String[] s_a = s.split("::SEPARATOR::");
                tv1.setText(s_a[0]);
                if (s_a.length <= 2 || Integer.valueOf(s_a[2]) <= 0) {
                    dirBtn.setText(NearbyMapFragment.this.getResources().getText(R.string.g_map_directions_btn).toString());
                } else {
                    dirBtn.setText(NearbyMapFragment.this.getResources().getText(R.string.g_map_show_offers_btn).toString());
                }

                dirBtn.setVisibility(View.VISIBLE);
            }
            else {
                // Geofence markers carry no snippet, so the text is cleared and the button is
                // hidden.
                tv1.setText("");
                dirBtn.setVisibility(View.INVISIBLE);
            }

            return(popup);
        }
    }
}
