package com.jalmetix.jalmetixSDK.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.AllOffersFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_url;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.WifiLogic;
import com.jalmetix.jalmetixSDK.sdk.services.BootstrapAllService;
import com.jalmetix.jalmetixSDK.sdk.services.PushHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Date;

/** Notifications and their taps, push, boot and universal links (issue 15). */
@RunWith(RobolectricTestRunner.class)
@Config(application = NotificationsTest.LinksApp.class)
public class NotificationsTest {

	/** The owner turns universal links on, so the first registration saves the module. */
	public static class LinksApp extends DeviceApp {
		@Override
		protected void editData(JsonObject data) {
			// Joins the extra module to the existing string with ';', so "modules" must already
			// hold a string in the sample data.
			data.addProperty("modules", data.get("modules").getAsString() + ";universal_links");
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf(app().getSystemService(NotificationManager.class));
	}

	private static void synced() {
		// Beacons and venues come from the first registration, and so does the module list that
		// now holds universal_links; later tests index dbBeacons directly and follow links, so all
		// three must be present.
		DeviceApp.waitFor(() -> Main.shared().dbBeacons != null && Main.shared().dbUsers != null && Main.hasModule("universal_links"));
	}

	/** Waits until the activity previews that content. */
	private static void showsContent(MainActivity activity, long contentId) {
		// Only a content fragment is not enough: the current process must carry exactly this
		// content ID, because an earlier preview may still be on screen.
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof ThemeFragmentBase && Main.shared().currentProcess != null
				&& Main.shared().currentProcess.content.ID == contentId);
	}

	private static Intent lastTap() {
		// The tap is not sent: the shadow of the notification's PendingIntent hands back the
		// Intent it was built from, to be opened by hand.
		Notification n = notifications().getAllNotifications().get(0);
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void backgroundBeaconContentNotifiesOnceAndItsTapPreviewsItInAllOffers() {
		synced();
		// With notifications switched off, ranging still reports the content as handled (true) but
		// posts nothing.
		Main.shared().showNotifications = false;
		assertTrue(BeaconsLogic.shared().beaconRanged(Main.shared().dbBeacons[0], 1, 0.5));
		assertEquals(0, notifications().size());
		Main.shared().showNotifications = true;
		BeaconsLogic.shared().beaconRanged(Main.shared().dbBeacons[0], 1, 0.5);
		assertEquals(1, notifications().size());
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals(WLSConfig.BSK_APP_NAME, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Welcome! 10% off your first coffee", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_stat_notificationicon, n.getSmallIcon().getResId());
		// the content's own block time (300 s) holds back repeats, though the global one (60 s) is over
		ContentsListLogic.setItemNotifDate(new Date(System.currentTimeMillis() - 120000), 101);
		BeaconsLogic.shared().beaconRanged(Main.shared().dbBeacons[0], 1, 0.5);
		assertEquals(1, notifications().size());
		// Backdating to 301 s ago puts the last notification just past the content's 300 s block,
		// so the same ranging now posts a second one.
		ContentsListLogic.setItemNotifDate(new Date(System.currentTimeMillis() - 301000), 101);
		BeaconsLogic.shared().beaconRanged(Main.shared().dbBeacons[0], 1, 0.5);
		assertEquals(2, notifications().size());

		// Opening MainActivity with the tap's intent selects sidebar item 1 (All offers) and then
		// previews content 101 there.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, lastTap()).setup().get();
		assertEquals(1, FlowLogic.shared().sidebarCurrentItem);
		showsContent(activity, 101);
	}

	@Test
	public void tapsOnARunningAppOpenLoyaltiesAndURLs() {
		synced();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Waiting for the Welcome screen puts the activity in the foreground before the beacon is
		// ranged.
		DeviceApp.waitFor(() -> StartUpTest.shown(controller.get()) instanceof WelcomeFragment);
		// in the foreground a content is listed without a notification
		BeaconsLogic.shared().beaconRanged(Main.shared().dbBeacons[0], 1, 0.5);
		assertEquals(0, notifications().size());

		// Pausing and stopping the activity sends the app to the background, so the next ranging
		// notifies.
		controller.pause().stop();
		BeaconsLogic.shared().beaconRanged(Main.shared().dbBeacons[1], 1, 0.5);
		assertEquals(1, notifications().size());
		Intent tap = lastTap();
		// restart, newIntent and resume deliver the tap to the running activity, as a tap on an
		// open app does, rather than building a new one.
		controller.restart().newIntent(tap).resume();
		// Item 3 is the loyalty list, where content 301 from the second beacon is listed.
		assertEquals(3, FlowLogic.shared().sidebarCurrentItem);
		showsContent(controller.get(), 301);

		controller.pause().stop();
		String url = DeviceApp.server.getBaseUrl() + "/files/venue1.png";
		URLContentsListLogic.addItemWithURL(url);
		// The URL item's notification is posted asynchronously, so the count is polled instead of
		// read at once.
		DeviceApp.waitFor(() -> notifications().size() == 1);
		tap = lastTap();
		controller.restart().newIntent(tap).resume();
		assertEquals(6, FlowLogic.shared().sidebarCurrentItem);
		DeviceApp.waitFor(() -> StartUpTest.shown(controller.get()) instanceof ThemeFragment_url);
		assertEquals(url, Main.shared().currentURLContent.url);
	}

	@Test
	public void pushWithACampaignIdListsAndNotifiesThatCampaign() {
		synced();
		// A cloud-message broadcast aimed at this package, with the campaign ID carried as a
		// string extra.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()).putExtra("campaign_id", "4");
		app().sendBroadcast(push);
		// Broadcast receivers run on the main looper, so it is idled to deliver the push.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(PushHandler.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Robolectric only records started services, so PushHandler is built and given its start
		// command by hand.
		Robolectric.buildService(PushHandler.class, started).create().startCommand(0, 1);
		DeviceApp.waitFor(() -> notifications().size() == 1);
		assertEquals(4, ContentsListLogic.findItemWithContentID(401).content.campaignID);
		assertEquals("Your coffee card is full: one coffee on us",
				notifications().getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The wake lock taken by the receiver is let go only once the handler has finished, which
		// the poll waits for.
		DeviceApp.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		// a push without a campaign id fetches nothing and still lets the phone sleep
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(PushHandler.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		DeviceApp.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, notifications().size());
	}

	@Test
	public void aContentFetchedByItsIdIsListedAndNotifiedOnce() {
		synced();
		JalmetixSDK.triggerContentWithID(201);
		DeviceApp.waitFor(() -> ContentsListLogic.findItemWithContentID(201) != null);
		// One notification after the fetch: listing content 201 by its ID notifies it a single
		// time.
		assertEquals(1, notifications().size());
	}

	@Test
	public void bootStartsTheBootstrapServiceWhichRangesAndSyncs() {
		synced();
		assertFalse(WifiLogic.shared().isRangingWifis);
		assertFalse(GeofencesLogic.shared().isRangingGeofences);
		// A second wifi added on the server, so a fresh sync shows up as dbWifis growing to 2.
		DeviceApp.server.data.getAsJsonArray("wifis").add(JsonParser.parseString(
				"{ \"id\": 2, \"name\": \"Terrace\", \"ssid\": \"CafeTerrace\", \"bssid\": \"00:11:22:33:44:66\", \"campaign_id\": 2 }"));
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Boot may start other services too; recorded starts are skipped until the bootstrap
		// service's.
		do {
			started = shadowOf(app()).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(BootstrapAllService.class.getName()));
		BootstrapAllService service = Robolectric.buildService(BootstrapAllService.class, started).create().get();
		// onStartCommand is called directly to read its return value, which asks the system to
		// restart the service if it is killed.
		assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
		assertTrue(Main.shared().isBootstrapMode);
		assertTrue(WifiLogic.shared().isRangingWifis);
		assertTrue(GeofencesLogic.shared().isRangingGeofences);
		DeviceApp.waitFor(() -> Main.shared().dbWifis.length == 2);
	}

	@Test
	public void universalLinksOpenWhatTheyName() {
		synced();
		// Venue 2 exists only so the /v/2 route has a venue to open.
		DeviceApp.server.data.getAsJsonArray("users").add(JsonParser.parseString(
				"{ \"id\": 2, \"name\": \"Harbour Bar\", \"location\": \"51.5010;-0.1200\", \"locality\": \"London\" }"));
		// route, the content it lists (0: none), the list it opens
		Object[][] routes = {{"/cm/4", 401L, 1}, {"/b/1", 101L, 1}, {"/g/1", 501L, 1}, {"/q/1", 301L, 1}, {"/w/1", 201L, 1},
				{"/v/2", 0L, 1}, {"/c/102", 102L, 1}, {"/c/301", 301L, 3}};
		for (Object[] route : routes) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(WLSConfig.BSKUNIVERSAL_LINK_SHARE_DOMAIN + route[0]))
					.addCategory(Intent.CATEGORY_BROWSABLE);
			// Resolving the browsable VIEW intent checks that the manifest routes the link domain
			// to MainActivity.
			ResolveInfo target = app().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
			assertEquals(MainActivity.class.getName(), target.activityInfo.name);
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
			long content = (Long) route[1];
			// Routes with content 0 list nothing, so there is nothing to wait for before reading
			// the sidebar item.
			DeviceApp.waitFor(() -> content == 0 || ContentsListLogic.findItemWithContentID(content) != null);
			assertEquals(Arrays.toString(route), route[2], FlowLogic.shared().sidebarCurrentItem);
			// /c/ routes preview their content; a venue route sets the current venue; every other
			// route lands on All offers.
			if (route[0].toString().startsWith("/c/")) {
				showsContent(controller.get(), content);
			} else if (content == 0) {
				DeviceApp.waitFor(() -> Main.shared().listCurrentUser != null && Main.shared().listCurrentUser.ID == 2);
			} else {
				assertTrue(StartUpTest.shown(controller.get()) instanceof AllOffersFragment);
			}
			// Each route gets its own activity, destroyed before the next link is opened.
			controller.pause().stop().destroy();
		}
		// an ID that is not a bare number opens nothing: the app starts as it would without the link
		int item = FlowLogic.shared().sidebarCurrentItem;
		// "102x" is not a bare number, so the sidebar item stays what the last route left.
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(WLSConfig.BSKUNIVERSAL_LINK_SHARE_DOMAIN + "/c/102x"))).setup();
		assertEquals(item, FlowLogic.shared().sidebarCurrentItem);
	}
}
