/*
 * Drives the app's Eddystone-URL path end to end under Robolectric. A loopback HTTP server serves
 * small HTML pages whose head carries a title, description, keywords, an icon and an og:image, and
 * it serves a PNG for any path ending in .png. Each test builds URL beacons for those pages and
 * hands them straight to the RangeNotifiers registered on BeaconsLogic's BeaconManager. It then
 * advances the main looper by monitoring intervals so the app fetches, lists, notifies and ages
 * the pages. Setup starts the server and waits for beacon ranging before any test body runs, and
 * teardown stops the server.
 */
package com.jalmetix.jalmetixSDK.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Monitoring;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.URLsFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.UrlDisplayFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_url;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsTest;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.junit.After;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Physical-web URLs: a web site on this machine (its pages' heads read by the server stand-in), the
 * scanner's part being an Eddystone-URL Beacon handed to the RangeNotifier the app registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconsTest.BleApp.class)
public class PhysicalWebTest {

	/**
	 * Created anew for each test and bound to port 0, so the system picks a free port.
	 */
	HttpServer site;
	String base;

	@Before
	public void startSite() throws Exception {
		// A 4x4 PNG encoded once per test and returned for every .png request, so the favicon and
		// og:image downloads produce non-empty files, which loaded() and the first test depend on.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// One context on "/" catches every path. Trace for /shop: name is "shop", so the title is
		// "shop page", the description "About shop", the keywords "shop,town", the icon
		// /shop-icon.png and the image /shop-image.png, which are the values the tests assert.
		site.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Drops only the leading slash, so a nested path keeps its inner slashes in the name.
			String name = path.substring(1);
			byte[] body = path.endsWith(".png") ? png.toByteArray() : ("<html><head><title>" + name + " page</title>"
					+ "<meta name=\"description\" content=\"About " + name + "\"><meta name=\"keywords\" content=\"" + name + ",town\">"
					+ "<link rel=\"icon\" href=\"/" + name + "-icon.png\"><meta property=\"og:image\" content=\"/" + name + "-image.png\">"
					+ "</head><body>" + name + "</body></html>").getBytes(StandardCharsets.UTF_8);
			// The length passed equals body.length, and the headers must be sent before the body
			// is written.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		site.start();
		base = "http://" + site.getAddress().getHostString() + ":" + site.getAddress().getPort() + "/";
		// range() only reaches regions that are already ranged, so without this wait the notifiers
		// could be called for no region at all.
		DeviceApp.waitFor(() -> BeaconsLogic.shared().isRangingBeacons);
	}

	@After
	public void stopSite() {
		// A delay of 0 stops the server without waiting for open exchanges.
		site.stop(0);
	}

	/** AltBeacon's compressor takes no port: the frame carries the port and path as plain characters. */
	static Beacon urlBeacon(String url) throws Exception {
		int port = url.indexOf(':', 6);
		byte[] host = UrlBeaconUrlCompressor.compress(url.substring(0, port));
		byte[] rest = url.substring(port).getBytes(StandardCharsets.US_ASCII);
		// Appends the plain port-and-path bytes after the compressed host bytes, so the identifier
		// holds the whole URL frame.
		byte[] bytes = Arrays.copyOf(host, host.length + rest.length);
		System.arraycopy(rest, 0, bytes, host.length, rest.length);
		// The single identifier carries the URL bytes. 0xfeaa is the Eddystone service UUID and
		// 0x10 the URL frame type, and the Eddystone-URL parser checked in the first test expects
		// both.
		return new Beacon.Builder().setIdentifiers(Arrays.asList(Identifier.fromBytes(bytes, 0, bytes.length, false)))
				.setServiceUuid(0xfeaa).setBeaconTypeCode(0x10).setTxPower(-59).setRssi(-60).build();
	}

	/**
	 * Acts as the scanner: every registered notifier gets the same beacon list once for each
	 * ranged region, so m notifiers and n regions make m×n calls. Then one monitoring interval
	 * passes so the app's periodic pass handles the sightings.
	 */
	static void range(Beacon... beacons) {
		BeaconManager manager = BeaconsLogic.shared().beaconManager;
		for (Region region : manager.getRangedRegions()) {
			for (RangeNotifier notifier : manager.getRangingNotifiers()) {
				notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
			}
		}
		// idleFor moves the paused main looper's clock forward and runs every task that falls due
		// in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Monitoring.MONITORING_INTERVAL));
	}

	/**
	 * Returns the list item for url once its favicon file is set, that is, once the page and its
	 * icon have been fetched. It looks the item up again after the wait.
	 */
	static ContentsListItemModel loaded(String url) {
		DeviceApp.waitFor(() -> {
			ContentsListItemModel item = URLContentsListLogic.findItemWithURL(url);
			// The item stays null until the beacon is processed, and faviconFile stays null until
			// the icon is downloaded.
			return item != null && item.urlContent.faviconFile != null;
		});
		return URLContentsListLogic.findItemWithURL(url);
	}

	/**
	 * Sends only ACTION_DOWN. The assertions that follow each touch show that these buttons act on
	 * the down event.
	 */
	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/**
	 * Starts MainActivity, waits for Welcome, then closes the side menu with showContent and
	 * idles, so later screens come to the front.
	 */
	static MainActivity welcome() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof WelcomeFragment);
		activity.getSidebar().showContent();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void rangedUrlBeaconListsThePageTitleAndShowsTheUrlScreen() throws Exception {
		// Without the Eddystone-URL layout among the parsers, real scans would not decode URL
		// frames, so the beacons injected below would have no real-world counterpart.
		assertTrue(BeaconsLogic.shared().beaconManager.getBeaconParsers().stream().anyMatch(p -> BeaconParser.EDDYSTONE_URL_LAYOUT.equals(p.getLayout())));
		MainActivity activity = welcome();
		String url = base + "shop";
		// With the activity in front, one ranging pass is enough to switch the screen to the URL
		// theme.
		range(urlBeacon(url));
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof ThemeFragment_url);
		ContentsListItemModel item = loaded(url);
		assertEquals("shop page", item.urlContent.title);
		assertEquals("About shop", item.urlContent.description);
		assertEquals("shop,town", item.urlContent.keywords);
		// Both downloaded PNGs must be non-empty files, the favicon and the og:image.
		assertTrue(item.urlContent.faviconFile.length() > 0 && item.urlContent.imgFile.length() > 0);
		View view = StartUpTest.shown(activity).getView();
		assertEquals("shop page", ((TextView) view.findViewById(R.id.titleTV)).getText().toString());
		// The header shows only the host of the URL, not the whole URL.
		assertEquals(site.getAddress().getHostString(), ((TextView) view.findViewById(R.id.headerTitle)).getText().toString());
		assertEquals(url, shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl());

		// Pinning marks the item and adds it to myContentsList.
		touch(view.findViewById(R.id.pinBtn));
		assertTrue(item.isPinned && Main.shared().myContentsList.contains(item));
		touch(view.findViewById(R.id.shareBtn));
		// The started activity wraps the share intent in EXTRA_INTENT, as a chooser does, so the
		// URL is read from the inner intent.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
		touch(view.findViewById(R.id.open_browser_btn));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());

		// a content screen's resume clears the URL content: a URL screen made then has no view
		Main.shared().currentURLContent = null;
		// commitNow replaces the fragment at once, so the assertion below sees the new screen
		// without idling.
		activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, new ThemeFragment_url()).commitNow();
		assertNull(StartUpTest.shown(activity).getView());
	}

	@Test
	public void backgroundUrlsAreNotifiedAndTheUrlsListPinsRemovesAndOpensThem() throws Exception {
		// No activity is started first, so these sightings happen with the app in the background
		// and are shown as notifications.
		range(urlBeacon(base + "shop"), urlBeacon(base + "cafe"));
		loaded(base + "shop");
		ContentsListItemModel cafe = loaded(base + "cafe");
		Notification tapped = null;
		for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
			if (("cafe page (" + base + "cafe)").equals(n.extras.getString(Notification.EXTRA_TEXT))) {
				tapped = n;
			}
		}
		// Launching MainActivity with the notification's saved PendingIntent intent reproduces a
		// tap on it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(tapped.contentIntent).getSavedIntent()).setup().get();
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof ThemeFragment_url);
		assertEquals(base + "cafe", Main.shared().currentURLContent.url);
		// Back from the URL screen leads to the URLs list.
		touch(StartUpTest.shown(activity).getView().findViewById(R.id.backBtn));
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof URLsFragment);
		// The short idle lets the list lay out its rows before they are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = activity.findViewById(R.id.listView);
		// Both URLs are listed, with cafe's row ahead of shop's even though shop was ranged first.
		assertEquals(2, list.getChildCount());
		assertEquals("cafe page", ((TextView) list.getChildAt(0).findViewById(R.id.titleTV)).getText().toString());
		assertEquals("shop page", ((TextView) list.getChildAt(1).findViewById(R.id.titleTV)).getText().toString());
		ImageView icon = list.getChildAt(0).findViewById(R.id.imageView);
		// The row icon starts as the icon_url placeholder. The condition holds once it becomes a
		// bitmap not made from that resource, i.e. the downloaded favicon.
		DeviceApp.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.icon_url);

		touch(list.getChildAt(0).findViewById(R.id.pinBtn));
		assertTrue(cafe.isPinned && Main.shared().myContentsList.contains(cafe));
		// Pin toggles: a second touch unpins the item and removes it from myContentsList.
		touch(list.getChildAt(0).findViewById(R.id.pinBtn));
		assertFalse(cafe.isPinned || Main.shared().myContentsList.contains(cafe));

		((SwipeMenuListView) list).smoothOpenMenu(0);
		((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
		// The row's second child holds the swipe menu's buttons, and clicking the first of them
		// removes the item, as the count and remaining URL below show. The idle runs the queued
		// list update.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(base + "shop", Main.shared().urlContentsList.get(0).urlContent.url);

		// Clicking the remaining row opens it on the URL screen as the current content.
		list.performItemClick(list.getChildAt(0), 0, 0);
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof ThemeFragment_url);
		assertEquals(base + "shop", Main.shared().currentURLContent.url);
	}

	/** Each monitoring cycle ages the URLs; an unpinned one not sighted for more than the limit leaves the list. */
	@Test
	public void unpinnedUrlsAgeOutPinnedOnesStay() throws Exception {
		// Cafe is pinned right after sighting, while shop is left unpinned to age.
		range(urlBeacon(base + "shop"), urlBeacon(base + "cafe"));
		URLContentsListLogic.toggleItemPinned(base + "cafe");
		// range() already idled one interval, and this adds MAX-1 more, MAX in all, after which
		// shop is still listed. One more interval passes the limit, e.g. with MAX 5 the sixth
		// interval removes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Monitoring.MONITORING_INTERVAL * (WLSConfig.BSKPHYSICAL_WEB_OUT_COUNTER_MAX - 1)));
		assertNotNull(URLContentsListLogic.findItemWithURL(base + "shop"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Monitoring.MONITORING_INTERVAL));
		assertNull(URLContentsListLogic.findItemWithURL(base + "shop"));
		assertNotNull(URLContentsListLogic.findItemWithURL(base + "cafe"));
	}

	@Test
	public void inAppBrowserLoadsTheUrlAndBackReturns() {
		MainActivity activity = welcome();
		// displayUrl opens the in-app browser, and its back button returns to Welcome.
		FlowLogic.shared().displayUrl(base + "terms");
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof UrlDisplayFragment);
		WebView web = activity.findViewById(R.id.webView);
		assertEquals(base + "terms", shadowOf(web).getLastLoadedUrl());
		touch(activity.findViewById(R.id.backBtn));
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof WelcomeFragment);

		// A URL opened from the side menu instead returns to the open side menu on back.
		FlowLogic.shared().displaySidebarUrl(base + "help");
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof UrlDisplayFragment);
		assertEquals(base + "help", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
		touch(activity.findViewById(R.id.backBtn));
		assertTrue(activity.getSidebar().isMenuShowing());
	}
}
