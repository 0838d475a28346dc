package com.jalmetix.jalmetixSDK.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.AllOffersFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.MyOffersFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_2;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_url;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Application and Geocoder shadow are set per class, so every test here sees the extra venue and
 * the towns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OffersTest.OffersApp.class, shadows = OffersTest.TownGeocoder.class)
public class OffersTest {

	/** A second venue in another town, and one more "Beauty" (category 3) offer at each venue, beside the menu (content 201). */
	public static class OffersApp extends DeviceApp {
		@Override
		protected void editData(JsonObject data) {
			// Venue 2 lies at latitude 51.4545, below the geocoder's 51.48 cut, so it is placed in
			// Bristol.
			data.getAsJsonArray("users").add(JsonParser.parseString("{ \"id\": 2, \"name\": \"Harbour Bakery\", \"location\": \"51.4545;-2.5879\" }"));
			JsonArray campaigns = data.getAsJsonArray("campaigns");
			// Campaign 21 puts content 2101, in category 3, at venue 1 beside the menu.
			campaigns.add(JsonParser.parseString("{ \"id\": 21, \"user_id\": 1, \"content\": { \"id\": 2101, \"theme_id\": \"1_1\", \"category\": 3, \"title\": \"Cake\", \"push_text\": \"Cake of the day\" } }"));
			// Campaign 22 gives venue 2 its own category 3 offer, content 2201.
			campaigns.add(JsonParser.parseString("{ \"id\": 22, \"user_id\": 2, \"content\": { \"id\": 2201, \"theme_id\": \"1_1\", \"category\": 3, \"title\": \"Bread\", \"push_text\": \"Fresh bread at the harbour\" } }"));
		}
	}

	/** The device's geocoder: the town of a place by its latitude. */
	@Implements(Geocoder.class)
	public static class TownGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.UK);
			// Latitude alone picks the town: venue 1 at 51.5007 gives London, 51.4545 gives
			// Bristol. The result limit is ignored, and each call returns one address.
			a.setLocality(lat > 51.48 ? "London" : "Bristol");
			return Collections.singletonList(a);
		}
	}

	/**
	 * Set by start() and read by every helper below.
	 */
	MainActivity a;

	/** Starts the app and lists the campaigns' contents as the server sends them. */
	void start(long... campaigns) {
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Campaigns are fetched only once the Welcome screen is shown and the venues have arrived.
		DeviceApp.waitFor(() -> StartUpTest.shown(a) instanceof WelcomeFragment && Main.shared().dbUsers != null);
		for (long id : campaigns) {
			// Each fetch answers asynchronously and lists one entry per campaign.
			APILogic.shared().getCampaign(id);
		}
		// With no IDs passed, this waits for an empty list and returns at once.
		DeviceApp.waitFor(() -> Main.shared().contentsList.size() == campaigns.length);
		// the device has looked up each venue's town
		DeviceApp.waitFor(() -> Main.shared().contentsList.stream().noneMatch(i -> i.content.user.getLocality().isEmpty()));
	}

	void menu(int idx, Class<?> fragment) {
		// Index 1 opens All offers and index 2 My offers, as the tests assert.
		a.selectMenuItem(idx);
		DeviceApp.waitFor(() -> fragment.isInstance(StartUpTest.shown(a)));
	}

	View view(int id) {
		return StartUpTest.shown(a).getView().findViewById(id);
	}

	String header() {
		return ((TextView) view(R.id.headerTitle)).getText().toString();
	}

	List<String> rows() {
		ListView lv = (ListView) view(R.id.listView);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built from the adapter with no recycled view, so rows below the visible
			// area are read too.
			titles.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.titleTV)).getText().toString());
		}
		return titles;
	}

	/** In name order: a list's own order is the contents' arrival order. */
	List<String> sorted() {
		List<String> titles = rows();
		Collections.sort(titles);
		return titles;
	}

	int index(String title) {
		int i = rows().indexOf(title);
		// The message lists the rows actually shown, so a missing title is easy to spot.
		assertTrue(title + " in " + rows(), i >= 0);
		return i;
	}

	/** The on-screen row with this title. */
	View row(String title) {
		ListView lv = (ListView) view(R.id.listView);
		// Waits until the ListView has a laid-out child for every adapter entry, then maps the
		// adapter index to a child by subtracting the first visible position.
		DeviceApp.waitFor(() -> lv.getChildCount() == lv.getAdapter().getCount());
		return lv.getChildAt(index(title) - lv.getFirstVisiblePosition());
	}

	void tap(String... titles) {
		for (String title : titles) {
			ListView lv = (ListView) view(R.id.listView);
			int i = index(title);
			// A fresh row view is built for each click, and the rows are read again between
			// titles, since tapping "London" replaces the list before "Corner Cafe" is looked up.
			lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		}
	}

	/** Swipes the row open and presses its trash button. */
	void swipeDelete(String title) {
		// The row is taken before the menu opens; its second child holds the swipe menu, whose
		// first button is the trash button pressed below.
		ViewGroup row = (ViewGroup) row(title);
		((SwipeMenuListView) view(R.id.listView)).smoothOpenMenu(index(title));
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
	}

	static void press(View v) {
		// A down and an up at (0, 0) go through the view's touch handling, so listeners that react
		// to touches fire, which performClick alone would skip.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void allOffersListsUnderTownAndVenueAndSearchNarrows() {
		// Campaigns 2, 21 and 3 sit at venue 1 in London, and 22 sits at venue 2 in Bristol.
		start(2, 4, 21, 22, 3);
		// the device is in Bristol
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// Latitude 51.46 with longitude -2.6 lies close to venue 2, which makes Bristol the
		// nearest town.
		here.setLatitude(51.46);
		here.setLongitude(-2.6);
		here.setTime(System.currentTimeMillis());
		shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(here);
		DeviceApp.waitFor(() -> Main.shared().currentLocation != null);
		menu(1, AllOffersFragment.class);
		assertEquals("All offers", header());
		assertEquals(List.of("Bristol", "London"), rows()); // nearest first
		// Search is hidden at town level and appears only among a venue's offers.
		assertEquals(View.GONE, view(R.id.searchView).getVisibility());
		tap("London");
		assertEquals(List.of("Corner Cafe"), rows());
		tap("Corner Cafe");
		assertEquals("Corner Cafe", header());
		// the loyalty card (campaign 3) is not an offer
		assertEquals(List.of("Cake of the day", "See today's menu", "Your coffee card is full: one coffee on us"), sorted());
		assertEquals(View.VISIBLE, view(R.id.searchView).getVisibility());
		((TextView) view(R.id.searchTF)).setText("CAKE");
		assertEquals(List.of("Cake of the day"), rows());

		// back steps up a level at a time; the search term narrows only the offers
		press(view(R.id.backBtn));
		assertEquals(List.of("Corner Cafe"), rows());
		press(view(R.id.backBtn));
		assertEquals("All offers", header());
		assertEquals(List.of("Bristol", "London"), sorted());
		press(view(R.id.backBtn));
		// Back at the top level opens the sidebar rather than leaving the list.
		assertTrue(a.isSidebarShowing());
	}

	@Test
	public void pinMovesAnItemIntoMyOffersAndUnpinTakesItOut() {
		start(2, 22);
		menu(2, MyOffersFragment.class);
		assertEquals("My offers", header());
		// With nothing pinned, My offers shows its empty-state view.
		assertEquals(View.VISIBLE, view(R.id.noitemsView).getVisibility());

		menu(1, AllOffersFragment.class);
		tap("London", "Corner Cafe");
		press(row("See today's menu").findViewById(R.id.pinBtn));
		assertTrue(ContentsListLogic.findItemWithContentID(201).isPinned);

		// My offers, as kept on the device, at the list's level: the venue's pinned offers
		Main.readOfflineMyContentsList();
		menu(2, MyOffersFragment.class);
		assertEquals("Corner Cafe", header());
		assertEquals(List.of("See today's menu"), rows());
		((TextView) view(R.id.searchTF)).setText("bread");
		// "bread" belongs to venue 2's offer, which was never pinned, so nothing matches here.
		assertEquals(List.of(), rows());
		press(view(R.id.backBtn));
		press(view(R.id.backBtn));
		// Only venue 1 has a pinned offer, so My offers lists only London.
		assertEquals(List.of("London"), rows());
		tap("London", "Corner Cafe");
		press(view(R.id.searchBtn)); // clears the search
		assertEquals(List.of("See today's menu"), rows());

		press(row("See today's menu").findViewById(R.id.pinBtn));
		// Unpinning on My offers removes the row, which the list shows after its refresh.
		DeviceApp.waitFor(() -> rows().isEmpty());
		assertEquals(View.VISIBLE, view(R.id.noitemsView).getVisibility());
		assertFalse(ContentsListLogic.findItemWithContentID(201).isPinned);
		Main.readOfflineMyContentsList();
		// The saved store is emptied too, not just the screen.
		assertTrue(Main.shared().myContentsList.isEmpty());
	}

	@Test
	public void anEntryWithoutContentAheadLeavesTheOtherEntriesInPlace() {
		start(2, 21);
		List<ContentsListItemModel> kept = new ArrayList<>(Main.shared().contentsList);
		// The second real entry is the one each change names by its content ID.
		long last = kept.get(1).content.ID;
		Runnable[] changes = {() -> ContentsListLogic.toggleItemPinned(last), () -> ContentsListLogic.setItemPinned(true, last),
				() -> ContentsListLogic.setItemViewed(true, last), () -> ContentsListLogic.setItemNotifDate(new Date(), last),
				() -> ContentsListLogic.addItemWithContent(kept.get(1).content, ContentsListLogic.NOTIFY_NEVER)};
		for (Runnable change : changes) {
			// Each change starts from a fresh copy of the two real entries.
			Main.shared().contentsList = new ArrayList<>(kept);
			// an entry kept without its content
			Main.shared().contentsList.add(0, new ContentsListItemModel());
			change.run();
			// Both real entries must still sit at positions 1 and 2, in their order, after the
			// change.
			assertEquals(kept, Main.shared().contentsList.subList(1, 3));
		}
	}

	@Test
	public void removeDeletesAnOfferFromTheListAndTheStore() {
		start(2, 21);
		menu(1, AllOffersFragment.class);
		// a town row is no offer: its delete only refreshes
		swipeDelete("London");
		// Deleting the town row leaves both offers listed.
		assertEquals(2, Main.shared().contentsList.size());
		assertEquals(List.of("London"), rows());

		tap("London", "Corner Cafe");
		swipeDelete("See today's menu");
		assertEquals(List.of("Cake of the day"), rows());
		// The deleted offer is gone from the list in memory.
		assertNull(ContentsListLogic.findItemWithContentID(201));
		Main.readOfflineContentsList();
		// Reading the store back shows the delete was saved: only content 2101 remains.
		assertEquals(1, Main.shared().contentsList.size());
		assertEquals(2101, Main.shared().contentsList.get(0).content.ID);
	}

	@Test
	public void openingARowShowsItsContentAndBackReturnsToTheList() {
		start(2, 21);
		menu(1, AllOffersFragment.class);
		tap("London", "Corner Cafe");

		// the venue level offers the way there
		assertEquals(View.VISIBLE, view(R.id.directionsBtn).getVisibility());
		press(view(R.id.directionsBtn));
		// The directions button opens a maps link built from the venue's coordinates.
		Intent directions = shadowOf(a).getNextStartedActivity();
		assertEquals("https://www.google.com/maps/dir/?api=1&destination=51.5007,-0.1246", directions.getDataString());

		tap("See today's menu");
		// Content 201 uses theme 2, so its preview is a ThemeFragment_2.
		DeviceApp.waitFor(() -> StartUpTest.shown(a) instanceof ThemeFragment_2);
		assertEquals(6, FlowLogic.shared().current_screen);
		assertEquals(201, Main.shared().currentProcess.content.ID);
		// Back from a preview returns to the venue's list, not to the top level.
		press(view(R.id.backBtn));
		DeviceApp.waitFor(() -> StartUpTest.shown(a) instanceof AllOffersFragment);
		assertEquals("Corner Cafe", header());
		assertEquals(List.of("Cake of the day", "See today's menu"), sorted());
	}

	@Test
	public void aNotificationOrTheSdkOpensTheListAndPreviewsTheContent() {
		start(21);
		// A tap's content ID arrives as a long extra, and onNewIntent handles it as it would for a
		// running app.
		a.onNewIntent(new Intent(a, MainActivity.class).putExtra("contentID", 2101L));
		DeviceApp.waitFor(() -> StartUpTest.shown(a) instanceof ThemeFragment_1_1);
		assertEquals(1, FlowLogic.shared().sidebarCurrentItem);
		assertEquals(2101, Main.shared().currentProcess.content.ID);
		// The pending content ID is cleared to 0 once it has been shown.
		assertEquals(0, Main.shared().contentFromID);

		// a content not yet listed is fetched, listed, and previewed from the list
		menu(1, AllOffersFragment.class);
		// Only campaign 21 was fetched, so content 201 is not yet listed when it is requested.
		JalmetixSDK.triggerContentWithID(201);
		DeviceApp.waitFor(() -> StartUpTest.shown(a) instanceof ThemeFragment_2);
		assertEquals(201, Main.shared().currentProcess.content.ID);
	}

	@Test
	public void myOffersListsPinnedWebPagesUnderTheirOwnVenue() {
		// No campaigns: the only item comes from the web page added next.
		start();
		String url = DeviceApp.server.getBaseUrl() + "/files/menu.png";
		URLContentsListLogic.addItemWithURL(url);
		// Pinning a URL item places it in My offers under a "Nearby web pages" row, not under a
		// venue.
		URLContentsListLogic.toggleItemPinned(url);
		menu(2, MyOffersFragment.class);
		assertEquals(List.of("Nearby web pages"), rows());
		tap("Nearby web pages");
		assertEquals("Nearby web pages", header());
		ListView lv = (ListView) view(R.id.listView);
		// The page row has no title to tap by, so its adapter position 0 is clicked.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		DeviceApp.waitFor(() -> StartUpTest.shown(a) instanceof ThemeFragment_url);
		assertEquals(url, Main.shared().currentURLContent.url);
		press(view(R.id.backBtn));
		DeviceApp.waitFor(() -> StartUpTest.shown(a) instanceof MyOffersFragment);
		assertEquals("Nearby web pages", header());
		press(row(rows().get(0)).findViewById(R.id.pinBtn));
		DeviceApp.waitFor(() -> rows().isEmpty());
		// Unpinning takes the page out of My offers, but it stays in the URL list with isPinned
		// false.
		assertFalse(URLContentsListLogic.findItemWithURL(url).isPinned);
	}
}
