package com.jalmetix.jalmetixSDK.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.jalmetix.jalmetixSDK.BSKBaseActivity;
import com.jalmetix.jalmetixSDK.BSKBeacon;
import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.BSKContentsListItem;
import com.jalmetix.jalmetixSDK.BSKURLContent;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_4_1;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsTest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 16: the SDK facade, and a host activity (BSKBaseActivity in SDK mode) told through its callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconsTest.BleApp.class)
public class JalmetixSDKTest {

	/** A host app's activity: it declares the callbacks it wants and shows what the SDK hands it. */
	public static class Host extends BSKBaseActivity {
		final List<String> told = new ArrayList<String>();

		@Override
		public void BSK_RangedBeaconWithContent(BSKBeacon beacon, BSKContent content) {
			told.add("ranged " + beacon.ID + " " + content.ID);
		}

		@Override
		public void BSK_ShouldDisplayContent() {
			JalmetixSDK.showCurrentContentView(this);
		}

		@Override
		public void BSK_ShouldDisplayContentFromNotification(BSKContent content) {
			told.add("notification " + content.ID);
		}

		@Override
		public void BSK_ShouldDisplayURLFromNotification(BSKURLContent content) {
			told.add("notification " + content.url);
		}

		@Override
		public void BSK_AllContentsListItem_Added(BSKContentsListItem item) {
			told.add("all " + item.content.ID);
		}

		@Override
		public void BSK_LoyaltyContentsListItem_Added(BSKContentsListItem item) {
			told.add("loyalty " + item.content.ID);
		}

		@Override
		public void BSK_URLContentsListItem_Added(BSKContentsListItem item) {
			told.add("url " + item.urlContent.url);
		}

		@Override
		public void BSK_PinnedContentsListItem_Added(BSKContentsListItem item) {
			told.add("pinned " + (item.isURLContent() ? item.urlContent.url : item.content.ID));
		}

		@Override
		public void BSK_PinnedContentsListItem_Removed(BSKContentsListItem item) {
			told.add("unpinned " + item.content.ID);
		}

		@Override
		public Boolean BSK_ShouldSocialShareContent(BSKContent content, String image_path, String share_text) {
			told.add("share " + content.ID);
			return false;
		}
	}

	@Before
	public void sdkMode() {
		WLSConfig.BSKIS_SDK = true;
	}

	@After
	public void appMode() {
		WLSConfig.BSKIS_SDK = false;
	}

	/** Starts a host activity; a notification's intent (made for the app's MainActivity) is opened as the host's own. */
	static Host host(Intent intent) {
		return Robolectric.buildActivity(Host.class, intent == null ? null : intent.setClass(RuntimeEnvironment.getApplication(), Host.class))
				.setup().get();
	}

	/** An Eddystone-URL frame: scheme byte 2 ("http://"), then the rest as plain characters. */
	static Beacon urlBeacon(String url) {
		byte[] frame = ("\u0002" + url.substring("http://".length())).getBytes(StandardCharsets.US_ASCII);
		return new Beacon.Builder().setIdentifiers(Arrays.asList(Identifier.fromBytes(frame, 0, frame.length, false)))
				.setServiceUuid(0xfeaa).setBeaconTypeCode(0x10).setTxPower(-59).setRssi(-60).build();
	}

	/** A page on the server stand-in, ranged as a physical-web URL (the server's head for it stays empty). */
	static String rangedUrl() {
		String url = DeviceApp.server.getBaseUrl() + "/menu";
		DeviceApp.waitFor(() -> BeaconsLogic.shared().isRangingBeacons);
		BeaconsTest.cycles(1, urlBeacon(url));
		DeviceApp.waitFor(() -> JalmetixSDK.contentsListItem_findForURL(url) != null);
		return url;
	}

	static String device(String key) {
		JsonElement value = DeviceApp.server.devices().values().iterator().next().get(key);
		return value == null ? null : value.getAsString();
	}

	@Test
	public void theListCallsReturnPinAndRemoveWhatTheListsHold() {
		Host host = host(null);
		JalmetixSDK.triggerCampaignWithID(1);
		DeviceApp.waitFor(() -> JalmetixSDK.getAllContentsListItems().size() == 1);
		JalmetixSDK.triggerCampaignWithID(3);
		DeviceApp.waitFor(() -> JalmetixSDK.getLoyaltyContentsListItems().size() == 1);
		String url = rangedUrl();
		BSKContentsListItem coffee = JalmetixSDK.getAllContentsListItems().get(0);
		BSKContentsListItem card = JalmetixSDK.getLoyaltyContentsListItems().get(0);
		BSKContentsListItem page = JalmetixSDK.getURLContentsListItems().get(0);
		assertEquals(101, coffee.content.ID);
		assertEquals(301, card.content.ID);
		assertEquals(url, page.urlContent.url);
		assertEquals(Arrays.asList("all 101", "loyalty 301", "url " + url), host.told);
		assertEquals(101, JalmetixSDK.contentsListItem_findForContent(coffee.content).content.ID);
		assertEquals("Corner Cafe", JalmetixSDK.contentsListItem_getVenue(coffee.content).name);
		assertNull(JalmetixSDK.getLoyaltyForContent(coffee.content));
		DeviceApp.waitFor(() -> JalmetixSDK.getLoyaltyForContent(card.content) != null);
		assertEquals(1, JalmetixSDK.getLoyaltyForContent(card.content).ID);

		JalmetixSDK.contentListItem_prepareView(card);
		DeviceApp.waitFor(() -> StartUpTest.shown(host) instanceof ThemeFragment_4_1);

		host.told.clear();
		assertTrue(JalmetixSDK.contentsListItem_togglePinned(coffee));
		assertTrue(JalmetixSDK.contentsListItem_togglePinned(page));
		assertEquals(101, JalmetixSDK.getPinnedContentsListItems().get(0).content.ID);
		assertEquals(1, JalmetixSDK.getPinnedContentsListItems().size());
		assertTrue(JalmetixSDK.contentsListItem_findForURL(url).isPinned);
		assertFalse(JalmetixSDK.contentsListItem_togglePinned(coffee));
		assertTrue(JalmetixSDK.getPinnedContentsListItems().isEmpty());
		assertEquals(Arrays.asList("pinned 101", "pinned " + url, "unpinned 101"), host.told);

		JalmetixSDK.contentsListItem_remove(coffee);
		JalmetixSDK.contentsListItem_remove(page);
		assertTrue(JalmetixSDK.getAllContentsListItems().isEmpty());
		assertTrue(JalmetixSDK.getURLContentsListItems().isEmpty());
		assertEquals(1, JalmetixSDK.getLoyaltyContentsListItems().size());
		assertNull(JalmetixSDK.contentsListItem_findForContent(coffee.content));
		assertNull(JalmetixSDK.contentsListItem_findForURL(url));
		assertNull(JalmetixSDK.contentsListItem_getVenue(coffee.content));
		assertFalse(JalmetixSDK.contentsListItem_togglePinned(coffee));
	}

	@Test
	public void setUserProfileAndRegisterUserReachTheServer() {
		DeviceApp.waitFor(() -> Main.shared().deviceID != null && !DeviceApp.server.devices().isEmpty());
		JalmetixSDK.setUserProfile(JalmetixSDK.BSKPROFILE_GENDER_FEMALE, 1985, new ArrayList<Integer>(Arrays.asList(2, 5)));
		DeviceApp.waitFor(() -> "2".equals(device("gender")));
		assertEquals("1985", device("birth_year"));
		assertEquals("2;5", device("categories"));

		JalmetixSDK.registerUser("Ada", "Lovelace", "ada@example.com");
		DeviceApp.waitFor(() -> "ada@example.com".equals(device("email")));
		assertTrue(device("register_data").contains("\"name\":\"Ada\"") && device("register_data").contains("\"surname\":\"Lovelace\""));

		// a gender outside 1..2 keeps the profile's gender and the categories; a year before 1900 clears the birth date
		JalmetixSDK.setUserProfile(3, 1990, new ArrayList<Integer>(Arrays.asList(1)));
		assertEquals(2, Main.shared().currentProfile.gender);
		assertEquals(Arrays.asList(2, 5), JalmetixSDK.getSelectedCategories());
		JalmetixSDK.signOutUser();
		JalmetixSDK.setUserProfile(JalmetixSDK.BSKPROFILE_GENDER_MALE, 1850, new ArrayList<Integer>(Arrays.asList(2, 5)));
		DeviceApp.waitFor(() -> "1".equals(device("gender")));
		assertEquals("0", device("birth_year"));
		assertEquals("", device("email"));
		assertEquals("", device("register_data"));
	}

	@Test
	public void aHostIsToldOfARangedBeaconsContentAndAskedBeforeASharing() {
		Host host = host(null);
		JalmetixSDK.initWithAPIKey("host-key");
		JalmetixSDK.setNearbyMode(true);
		DeviceApp.waitFor(() -> BeaconsLogic.shared().isRangingBeacons);
		BeaconsTest.cycles(2, BeaconsTest.iBeacon(1));
		DeviceApp.waitFor(() -> StartUpTest.shown(host) instanceof ThemeFragment_1_1);
		assertTrue(host.told.contains("ranged 1 101"));
		DeviceApp.waitFor(() -> DeviceApp.server.stats("save_refresh_stats").toString().contains("\"api_key\":\"host-key\""));

		((ThemeFragmentBase) StartUpTest.shown(host)).share();
		assertTrue(host.told.contains("share 101"));
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void aHostOpenedFromANotificationIsToldOfItsContentOrUrl() {
		JalmetixSDK.triggerCampaignWithID(1);
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		DeviceApp.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		Host host = host(shadowOf(posted.contentIntent).getSavedIntent());
		assertEquals(Arrays.asList("notification 101"), host.told);

		String url = rangedUrl();
		Host second = host(new Intent().putExtra("url", url));
		assertEquals(Arrays.asList("notification " + url), second.told);
	}
}
