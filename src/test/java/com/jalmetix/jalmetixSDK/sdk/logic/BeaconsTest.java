/*
 * Robolectric tests of beacon ranging. cycles passes chosen AltBeacon beacons to every range
 * notifier the app registered, once per ranged region, then moves the main looper on by one
 * MONITORING_INTERVAL so Monitoring takes its next step. The tests check the content shown, the
 * all-offers list, the stats, views and sessions sent to the stub server, and a notification when
 * no activity is open. They also check that a session closes after enough empty cycles. The App
 * subclasses, chosen with @Config, enable BLE and Bluetooth and edit the sample data before
 * startup. Each test waits in @Before until ranging has begun.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.DeviceApp;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Monitoring;
import com.jalmetix.jalmetixSDK.sdk.fragments.AllOffersFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_1;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Ranging → content: the device has BLE and Bluetooth on; the scanner's part is handing AltBeacon
 * Beacons to the RangeNotifier the app registered, one call per ranged region, and the main
 * looper then runs Monitoring's next step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconsTest.BleApp.class)
public class BeaconsTest {
	/**
	 * Every iBeacon built here shares this proximity UUID and major "1"; only the minor differs.
	 */
	static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

	/**
	 * BLE support and an enabled adapter are set before super.onCreate, so the app finds them when
	 * it starts.
	 */
	public static class BleApp extends DeviceApp {
		@Override
		public void onCreate() {
			shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			super.onCreate();
		}

		@Override
		protected void editData(JsonObject data) {
			// one content for campaign 1 whatever the hour; "ds" for the refresh stats
			data.getAsJsonArray("campaigns").get(0).getAsJsonObject().remove("ext_contents");
			// Appends to the existing list, so "a;b" becomes "a;b;ds" and the sample's modules
			// stay.
			data.addProperty("modules", data.get("modules").getAsString() + ";ds");
		}
	}

	/** The counter beacon acts at near range only (action_type 4). */
	public static class NearOnlyApp extends BleApp {
		@Override
		protected void editData(JsonObject data) {
			// Calls super first so BleApp's edits are kept under the extra change.
			super.editData(data);
			// Edits the first beacon in the data, the one ranged as minor 1.
			data.getAsJsonArray("beacons").get(0).getAsJsonObject().addProperty("action_type", 4);
		}
	}

	/** The till beacon acts at immediate range only (action_type 1). */
	public static class TillImmediateOnlyApp extends BleApp {
		@Override
		protected void editData(JsonObject data) {
			super.editData(data);
			// Edits the second beacon in the data, the till beacon ranged below by its Eddystone
			// instance.
			data.getAsJsonArray("beacons").get(1).getAsJsonObject().addProperty("action_type", 1);
		}
	}

	@Before
	public void ranging() {
		// Without this wait there may be no ranged regions or notifiers yet, and cycles would hand
		// beacons to nobody.
		DeviceApp.waitFor(() -> BeaconsLogic.shared().isRangingBeacons);
	}

	/**
	 * An Apple-format iBeacon (type 0x0215, manufacturer 0x004c) with rssi -60 and txPower -59;
	 * tests copy its fields and change only the rssi to move it, for example to -97 or -50.
	 */
	public static Beacon iBeacon(int minor) {
		return new Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor))
				.setBeaconTypeCode(0x0215).setManufacturer(0x004c).setTxPower(-59).setRssi(-60).build();
	}

	/**
	 * An Eddystone-UID frame (service 0xfeaa, type 0x00), with the namespace in id1 and the given
	 * instance in id2.
	 */
	static Beacon eddystoneUid(String instance) {
		return new Beacon.Builder().setId1("0xedd1ebeac04e5defa017").setId2(instance)
				.setServiceUuid(0xfeaa).setBeaconTypeCode(0x00).setTxPower(-59).setRssi(-60).build();
	}

	/**
	 * With no beacons passed, each cycle is an empty sighting that still advances Monitoring; n of
	 * 0 does nothing.
	 */
	public static void cycles(int n, Beacon... beacons) {
		BeaconManager manager = BeaconsLogic.shared().beaconManager;
		for (int i = 0; i < n; i++) {
			for (Region region : manager.getRangedRegions()) {
				for (RangeNotifier notifier : manager.getRangingNotifiers()) {
					notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Monitoring.MONITORING_INTERVAL));
		}
	}

	static boolean sent(String kind, String key, String value) {
		for (JsonObject o : DeviceApp.server.stats(kind)) {
			// getAsString makes numbers compare as text, so spot_id 1 matches "1".
			if (o.has(key) && value.equals(o.get(key).getAsString())) {
				return true;
			}
		}
		return false;
	}

	/** Whether the server received a beacon session starting at this spot, open (no end_dtm) or closed. */
	static boolean sessionSent(int spotId, boolean closed) {
		for (JsonObject o : DeviceApp.server.stats("save_stats")) {
			for (JsonElement s : o.getAsJsonArray("sessions_json")) {
				JsonObject session = s.getAsJsonObject();
				JsonArray path = session.getAsJsonArray("path_points");
				// Only the first path point is checked, so only a session that starts at this spot
				// counts.
				if (session.get("spot_type").getAsInt() == 1 && path.get(0).getAsJsonObject().get("spot_id").getAsInt() == spotId
						&& session.has("end_dtm") == closed) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void rangedBeaconShowsItsContentSendsStatsAndIsListed() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Closes the side menu so the content frame shows the screens under test.
		activity.getSidebar().showContent();
		cycles(2, iBeacon(1));
		DeviceApp.waitFor(() -> shown(activity) instanceof ThemeFragment_1_1);
		assertEquals(101, Main.shared().currentProcess.content.ID);
		// Waits for all three uploads: the content view, the refresh stats enabled by "ds", and an
		// open session at spot 1.
		DeviceApp.waitFor(() -> sent("save_stats_views", "content_id", "101") && sent("save_refresh_stats", "spot_id", "1")
				&& sessionSent(1, false));

		activity.getSidebar().showMenu();
		activity.findViewById(R.id.allOffersBtn).performClick();
		assertTrue(shown(activity) instanceof AllOffersFragment);
		ListView list = activity.findViewById(R.id.listView);
		boolean listed = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// "|=" keeps listed true once any item carries content 101, whatever its position in
			// the adapter.
			listed |= item instanceof ContentsListItemModel && ((ContentsListItemModel) item).content.ID == 101;
		}
		assertTrue(listed);
	}

	@Test
	@Config(application = NearOnlyApp.class)
	public void nearOnlyBeaconFirstRangedFarShowsItsContentWhenNear() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getSidebar().showContent();
		// At -97 the near-only beacon counts as far, so two cycles must not show its content.
		cycles(2, new Beacon.Builder().copyBeaconFields(iBeacon(1)).setRssi(-97).build());
		assertFalse(shown(activity) instanceof ThemeFragmentBase);
		// At -50, closer than the -60 of iBeacon, three cycles bring it into near range.
		cycles(3, new Beacon.Builder().copyBeaconFields(iBeacon(1)).setRssi(-50).build());
		DeviceApp.waitFor(() -> shown(activity) instanceof ThemeFragment_1_1);
		assertEquals(101, Main.shared().currentProcess.content.ID);
	}

	@Test
	@Config(application = TillImmediateOnlyApp.class)
	public void theCounterBeaconActsAtItsOwnRangeWithTheTillBeaconFartherAway() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getSidebar().showContent();
		// At -70 the till beacon is farther than the counter at -60, so, acting only at immediate
		// range, it must not take over.
		Beacon till = new Beacon.Builder().copyBeaconFields(eddystoneUid("0x0bdb87539b67")).setRssi(-70).build();
		// the visitor stays there, ranged on, until the counter's content shows
		DeviceApp.waitFor(() -> {
			cycles(1, iBeacon(1), till);
			return shown(activity) instanceof ThemeFragment_1_1;
		});
		assertEquals(101, Main.shared().currentProcess.content.ID);
	}

	@Test
	public void unknownBeaconsShowNothing() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getSidebar().showContent();
		// Neither minor 2 nor this instance is in the data, so nothing matches.
		cycles(4, iBeacon(2), eddystoneUid("0x0bdb87539b68"));
		assertFalse(shown(activity) instanceof ThemeFragmentBase);
		assertNull(Main.shared().currentProcess);
		// Either no sessions list was created or it stayed empty.
		assertTrue(Main.shared().beaconStatsSessions == null || Main.shared().beaconStatsSessions.isEmpty());
		// Set even though nothing matched, showing that the ranging pass did run.
		assertTrue(Main.shared().beaconSpotsDetected);
	}

	@Test
	public void inTheBackgroundNotifiesThenLeavingTheZoneClosesTheSession() {
		Beacon till = eddystoneUid("0x0bdb87539b67");
		cycles(2, till);
		NotificationManager notifications = DeviceApp.getContext().getSystemService(NotificationManager.class);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		// Exactly one is posted, even though the till beacon was seen in two cycles.
		assertEquals(1, posted.size());
		assertEquals("Collect a stamp on your coffee card", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		// Waits until the open session is uploaded and no save is running, so the later close is
		// sent in an upload of its own.
		DeviceApp.waitFor(() -> sessionSent(2, false) && !Main.shared().isSavingStats);

		// the next cycles still count: three empty ones stay in the zone, the fourth leaves it
		cycles(2, till);
		cycles(3);
		assertTrue(Main.shared().inBeaconsRange);
		assertFalse(sessionSent(2, true));
		// The fourth empty cycle in a row leaves the zone; 527 then checks that the closed session
		// was removed once it was sent.
		cycles(1);
		assertFalse(Main.shared().inBeaconsRange);
		DeviceApp.waitFor(() -> sessionSent(2, true));
		assertTrue(Main.shared().beaconStatsSessions.isEmpty());
	}

	/**
	 * Runs pending transactions and then looks up content_frame; GeofencesMapsTest imports it
	 * statically.
	 */
	static android.app.Fragment shown(MainActivity activity) {
		activity.getFragmentManager().executePendingTransactions();
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}
}
