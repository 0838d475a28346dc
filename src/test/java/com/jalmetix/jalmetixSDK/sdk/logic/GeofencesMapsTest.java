package com.jalmetix.jalmetixSDK.sdk.logic;

import static com.jalmetix.jalmetixSDK.sdk.logic.BeaconsTest.cycles;
import static com.jalmetix.jalmetixSDK.sdk.logic.BeaconsTest.iBeacon;
import static com.jalmetix.jalmetixSDK.sdk.logic.BeaconsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.DeviceApp;
import com.jalmetix.jalmetixSDK.sdk.OffersTest;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.components.IndoorMapSpot;
import com.jalmetix.jalmetixSDK.sdk.components.TouchImageView;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Monitoring;
import com.jalmetix.jalmetixSDK.sdk.fragments.AllOffersFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.NearbyMapFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_3;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Issue 8. The sample's geofence 1 (radius 200 around the Corner Cafe, campaign 5: content 501) and
 * its indoor map 1 (radius 100, beacon minor 1); added here: geofence 2 (radius 300, 145 m north
 * of the cafe, campaign 2: content 201), geofence 3 without a campaign 520 m south, map 2 (floor
 * "1", beacon minor 2), a second venue beside the cafe with an offer of another category (campaign
 * 23: content 2301). The device's position comes from the platform's GPS provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GeofencesMapsTest.MapsApp.class)
public class GeofencesMapsTest {
	static final Location CAFE = at(51.5010, -0.1246), SOUTH = at(51.4960, -0.1246), AWAY = at(51.5100, -0.1246);

	public static class MapsApp extends BeaconsTest.BleApp {
		@Override
		protected void editData(JsonObject data) {
			super.editData(data);
			JsonArray geofences = data.getAsJsonArray("geofences");
			geofences.add(JsonParser.parseString("{id:2,name:'North',latitude:51.502,longitude:-0.1246,radius:300,campaign_id:2}"));
			geofences.add(JsonParser.parseString("{id:3,name:'South',latitude:51.496,longitude:-0.1246,radius:100,campaign_id:0}"));
			JsonObject floor1 = data.getAsJsonArray("maps").get(0).getAsJsonObject().deepCopy();
			floor1.addProperty("id", 2);
			floor1.addProperty("floor_idx", 1);
			floor1.addProperty("floor_label", "1");
			floor1.getAsJsonArray("beacons").get(0).getAsJsonObject().addProperty("minor", 2);
			data.getAsJsonArray("maps").add(floor1);
			data.getAsJsonArray("users").add(JsonParser.parseString("{id:2,name:'Corner Deli',location:'51.5012;-0.1250'}"));
			data.getAsJsonArray("campaigns").add(JsonParser.parseString("{id:23,user_id:2,content:{id:2301,theme_id:'1_1',category:3,title:'Sandwich',push_text:'Sandwich of the day'}}"));
		}
	}

	static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		return l;
	}

	/** The GPS receiver's part: a fix at this position, now. */
	static void moveTo(Location position) {
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Location fix = new Location(position);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(fix);
	}

	static MainActivity start(Location position) {
		moveTo(position);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getSidebar().showContent();
		// the receiver's first fix to the app's request once the app has its geofences and maps: each
		// fix looks the indoor maps up, and the last known position may have been looked at before
		// the maps' answer came in
		DeviceApp.waitFor(() -> Main.shared().dbGeofences != null && Main.shared().dbMaps != null);
		moveTo(position);
		return activity;
	}

	/** Runs Monitoring's cycle until the condition holds. */
	static void monitor(BooleanSupplier condition) {
		DeviceApp.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Monitoring.MONITORING_INTERVAL));
			return condition.getAsBoolean();
		});
	}

	static boolean sessionSent(int geofenceId, boolean closed) {
		for (JsonObject o : DeviceApp.server.stats("save_stats")) {
			for (JsonElement s : o.getAsJsonArray("sessions_json")) {
				JsonObject session = s.getAsJsonObject();
				JsonObject first = session.getAsJsonArray("path_points").get(0).getAsJsonObject();
				if (session.get("spot_type").getAsInt() == 3 && first.get("spot_id").getAsInt() == geofenceId && session.has("end_dtm") == closed) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean listed(long contentId) {
		return ContentsListLogic.findItemWithContentID(contentId) != null;
	}

	/** The Nearby map at the cafe (once the geofence's content is shown), with its indoor map image. */
	static void nearbyMap(MainActivity activity) {
		DeviceApp.waitFor(() -> shown(activity) instanceof ThemeFragment_1_3);
		activity.getSidebar().showMenu();
		activity.findViewById(R.id.nearbyMapBtn).performClick();
		assertTrue(shown(activity) instanceof NearbyMapFragment);
		TouchImageView image = activity.findViewById(R.id.indoorMap);
		// Picasso's dispatcher delivers after a delay on the (paused) clock
		monitor(() -> image.getDrawable() != null);
	}

	@After
	public void stopRanging() {
		// the geofence timer of this test's GeofencesLogic would go on stepping in the next test
		FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_BASE);
		GeofencesLogic.shared().stopRangingGeofences();
	}

	@Test
	public void insideTwoGeofencesTheNearestShowsItsContentIsListedAndLeavingClosesTheSession() {
		MainActivity activity = start(CAFE);
		DeviceApp.waitFor(() -> shown(activity) instanceof ThemeFragment_1_3 && Main.shared().currentIndoorMap != null);
		assertEquals(501, Main.shared().currentProcess.content.ID);
		assertTrue(Main.shared().currentProcess.content.isGeofenceTriggered);
		assertTrue(listed(501));
		assertFalse(listed(201));
		assertEquals(1, Main.shared().currentIndoorMap.ID);
		assertEquals(2, Main.shared().availableIndoorMaps.size());
		// a session closed within 2 s of the last upload would wait for the next one
		DeviceApp.waitFor(() -> sessionSent(1, false) && !Main.shared().isSavingStats);

		// the walk away takes more than the 2 s between fixes that the app asks for there
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		moveTo(AWAY);
		monitor(() -> sessionSent(1, true));
		assertFalse(Main.shared().inGeofencesRange);
	}

	@Test
	public void aPositionOutsideTheCampaignsGeofencesShowsNothing() {
		MainActivity activity = start(SOUTH);
		// geofence 3 is there, without a campaign: the ranging pass ran and counted it
		DeviceApp.waitFor(() -> sessionSent(3, false) && Main.shared().availableIndoorMaps != null);
		assertTrue(shown(activity) instanceof WelcomeFragment);
		assertNull(Main.shared().currentProcess);
		assertFalse(listed(501) || listed(201));
		assertFalse(sessionSent(1, false) || sessionSent(2, false));
		assertTrue(Main.shared().availableIndoorMaps.isEmpty());
		assertNull(Main.shared().currentIndoorMap);
	}

	@Test
	public void aFixNearAGeofencesEdgeAsksForFineFixesEveryTwoSeconds() {
		// 178 m from the South geofence's centre, 78 m from its edge: the nearest edge
		start(at(51.4944, -0.1246));
		shadowOf(Looper.getMainLooper()).idle();
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		List<LocationRequest> requests = shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER);
		assertEquals(2, requests.get(requests.size() - 1).getMinUpdateDistanceMeters(), 0);
		assertEquals(2000, requests.get(requests.size() - 1).getIntervalMillis());
	}

	@Test
	@Config(shadows = OffersTest.TownGeocoder.class)
	public void theOutdoorMapHasTheVenueMarkersWhoseInfoWindowListsJustThatVenuesOffersAndDirections() {
		MainActivity activity = start(CAFE);
		APILogic.shared().getCampaign(23);
		// listed, and the device has looked up the venues' town
		DeviceApp.waitFor(() -> listed(2301) && Main.shared().contentsList.stream().noneMatch(i -> i.content.user.getLocality().isEmpty()));
		nearbyMap(activity);
		activity.findViewById(R.id.outdoorBtn).performClick();
		MapView mapView = activity.findViewById(R.id.g_mapView);
		GoogleMap[] map = new GoogleMap[1];
		mapView.getMapAsync(m -> map[0] = m);
		DeviceApp.waitFor(() -> map[0] != null && mapView.getVisibility() == View.VISIBLE);
		// to the indoor map and back: the outdoor map shows again with its markers drawn once
		activity.findViewById(R.id.indoorBtn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.containerView).getVisibility());
		activity.findViewById(R.id.outdoorBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, mapView.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.containerView).getVisibility());
		Marker venue = null;
		for (Marker m : map[0].getMarkers()) {
			if ("Corner Deli".equals(m.getTitle())) {
				assertNull(venue);
				venue = m;
			}
		}
		assertNotNull(venue);
		assertTrue(venue.getSnippet(), venue.getSnippet().endsWith("::SEPARATOR::2::SEPARATOR::1"));

		map[0].performInfoWindowClick(venue);
		assertTrue(shown(activity) instanceof AllOffersFragment);
		assertEquals(2, Main.shared().listCurrentUser.ID);
		ListView list = activity.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(2301, ((ContentsListItemModel) list.getAdapter().getItem(0)).content.ID);

		activity.findViewById(R.id.directionsBtn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertTrue(directions.getDataString(), directions.getDataString().endsWith("destination=51.5012,-0.1250"));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		DeviceApp.waitFor(() -> shown(activity) instanceof ThemeFragment_1_1);
		assertEquals(2301, Main.shared().currentProcess.content.ID);
	}

	@Test
	public void theIndoorSpotFollowsTheRangedBeaconFromFloorToFloor() {
		MainActivity activity = start(CAFE);
		nearbyMap(activity);
		// the same screen given a new view (as from a back stack) draws its indoor map in it
		NearbyMapFragment screen = (NearbyMapFragment) shown(activity);
		activity.getFragmentManager().beginTransaction().detach(screen).commitNow();
		activity.getFragmentManager().beginTransaction().attach(screen).commitNow();
		TouchImageView image = activity.findViewById(R.id.indoorMap);
		monitor(() -> image.getDrawable() != null);
		IndoorMapSpot spot = activity.findViewById(R.id.imapSpot);
		SegmentedGroup floors = activity.findViewById(R.id.floorsContainer);
		assertTrue(((RadioButton) activity.findViewById(R.id.indoorBtn)).isChecked());

		cycles(2, iBeacon(1));
		DeviceApp.waitFor(() -> spot.getVisibility() == View.VISIBLE && spot.spot != null && spot.spot.minor == 1);
		assertTrue(spot.isActive());
		assertEquals(1, Main.shared().currentMapSpot.mapID);
		assertEquals(2, floors.getChildCount());
		assertEquals(1, floors.getCheckedRadioButtonId());
		DeviceApp.waitFor(() -> DeviceApp.server.stats("save_maps_stats").size() == 1);

		cycles(2, iBeacon(2));
		DeviceApp.waitFor(() -> spot.spot.minor == 2 && floors.getCheckedRadioButtonId() == 2);
		assertEquals(2, Main.shared().currentIndoorMap.ID);
		spot.setActive(false, true);
		assertFalse(spot.isActive());

		// long without beacons the maps are reset: a new Nearby map shows the outdoor map, the
		// spot update shows the floors, and a floor tapped shows that floor's map
		MapsLogic.shared().updateIndoorMapSpot(null, true);
		activity.getSidebar().showMenu();
		activity.findViewById(R.id.nearbyMapBtn).performClick();
		assertTrue(shown(activity) instanceof NearbyMapFragment);
		assertTrue(((RadioButton) activity.findViewById(R.id.outdoorBtn)).isChecked());
		shadowOf(Looper.getMainLooper()).idle();
		SegmentedGroup outdoorFloors = activity.findViewById(R.id.floorsContainer);
		assertEquals(View.VISIBLE, outdoorFloors.getVisibility());
		outdoorFloors.check(2);
		assertTrue(((RadioButton) activity.findViewById(R.id.indoorBtn)).isChecked());
	}
}
