/*
 * Drives the loyalty flow end to end under Robolectric. Each nested application subclass edits the
 * sample data before start-up, and a test picks one through @Config; the default app keeps the
 * manual, PIN-confirmed programme. The @Before method waits for ranging, builds MainActivity and
 * feeds two ranging cycles that see the till beacon. Tests then keep ranging through atTheTill, or
 * wait through DeviceApp.waitFor, until the shown fragment and its texts match. Results are
 * checked three ways: the points DeviceApp.server keeps for the device, the programme record that
 * Main holds or reads back offline, and the views of the fragment shown at that moment.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.DeviceApp;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.LoyaltiesFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.UrlDisplayFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_1_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_4_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_5_1;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_6_1;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sample's loyalty programme (manual points with the venue's PIN, 10 points, a deal at 10) is
 * reached as in BeaconsTest: its "Till" Eddystone-UID beacon ranged in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconsTest.BleApp.class)
public class LoyaltyTest {
	/**
	 * Every subclass edit goes through this look-up, so they all assume the programme is the first
	 * entry of the data's "loyalties" array.
	 */
	static JsonObject programme(JsonObject data) {
		return data.getAsJsonArray("loyalties").get(0).getAsJsonObject();
	}

	/**
	 * Returns the content object of the third campaign. The subclasses restyle it, and the tests
	 * then expect it on screen as the card, for instance as ThemeFragment_5_1 once StampApp sets
	 * theme 5_1.
	 */
	static JsonObject card(JsonObject data) {
		return data.getAsJsonArray("campaigns").get(2).getAsJsonObject().getAsJsonObject("content");
	}

	/** A visit adds the points itself, once an hour. */
	public static class AutoApp extends BeaconsTest.BleApp {
		@Override
		protected void editData(JsonObject data) {
			// The parent's edits run first, so each subclass layers its own changes on top;
			// StampApp and DealApp inherit these automatic points in turn.
			super.editData(data);
			programme(data).addProperty("auto_points", true);
			// visitAddsThePointsKeptByTheServerStoredAndShown relies on this block: three more
			// cycles in range within the hour leave the server's count at 1.
			programme(data).addProperty("block_tm", "1:00:00");
		}
	}

	/** Stamps, the card's terms page. */
	public static class StampApp extends AutoApp {
		@Override
		protected void editData(JsonObject data) {
			super.editData(data);
			programme(data).addProperty("type", 2);
			card(data).addProperty("theme_id", "5_1");
			card(data).addProperty("terms_link", "example.com/terms");
		}
	}

	/** The deal at the first point. */
	public static class DealApp extends AutoApp {
		@Override
		protected void editData(JsonObject data) {
			super.editData(data);
			// With a maximum of 1 and the first deal set at 1 point, the single automatic visit
			// from the @Before cycles already reaches the deal.
			programme(data).addProperty("max_points", 1);
			programme(data).getAsJsonArray("deals").get(0).getAsJsonObject().addProperty("points", 1);
		}
	}

	/** The deal's content is of a category that the user has not chosen; the card's is chosen. */
	public static class DealOfAnotherCategoryApp extends DealApp {
		@Override
		public void onCreate() {
			super.onCreate();
			// Set after super.onCreate and saved offline, so the selection of category 4 is in
			// place before the visit adds its point.
			Main.shared().selectedCategories = new ArrayList<>(List.of(4));
			Main.saveOfflineSelectedCategories();
		}

		@Override
		protected void editData(JsonObject data) {
			super.editData(data);
			// The fourth campaign's content is moved to category 5, outside the saved selection,
			// so reaching the deal must not replace the card.
			data.getAsJsonArray("campaigns").get(3).getAsJsonObject().getAsJsonObject("content").addProperty("category", 5);
		}
	}

	/** A coupon redeemed with a tap. */
	public static class CouponApp extends BeaconsTest.BleApp {
		@Override
		protected void editData(JsonObject data) {
			super.editData(data);
			programme(data).addProperty("type", 3);
			// Without PIN confirmation, the single tap in couponIsRedeemedOnce redeems the coupon
			// directly.
			programme(data).addProperty("pin_confirm", false);
			card(data).addProperty("theme_id", "6_1");
		}
	}

	MainActivity activity;

	@Before
	public void visit() {
		// The activity is built only after BeaconsLogic reports ranging, so the cycles below have
		// a running ranging session to feed.
		DeviceApp.waitFor(() -> BeaconsLogic.shared().isRangingBeacons);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getSidebar().showContent();
		// Two ranging cycles in which the till beacon is seen; with AutoApp this is the visit that
		// earns the first point.
		BeaconsTest.cycles(2, BeaconsTest.eddystoneUid("0x0bdb87539b67"));
	}

	/**
	 * The visitor stays at the till: ranging goes on until the condition holds, as on a phone,
	 * where a content whose image was still downloading is shown at a later ranging cycle.
	 */
	static void atTheTill(BooleanSupplier condition) {
		// The condition is tested before any ranging, so no extra cycle runs when it already
		// holds; each failed poll adds exactly one cycle and tests again.
		DeviceApp.waitFor(() -> {
			if (condition.getAsBoolean()) {
				return true;
			}
			BeaconsTest.cycles(1, BeaconsTest.eddystoneUid("0x0bdb87539b67"));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Sends a DOWN and an UP at the view-local point (1, 1) with one timestamp, a tap delivered
	 * through the touch path rather than performClick.
	 */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Every look-up goes through the fragment shown now, so the helpers follow a fragment change
	 * instead of holding stale views.
	 */
	View screen() {
		return BeaconsTest.shown(activity).getView();
	}

	/**
	 * String.valueOf turns the CharSequence into a String that can be compared with equals.
	 */
	String text(int id) {
		return String.valueOf(((TextView) screen().findViewById(id)).getText());
	}

	/**
	 * The points the test server holds for this device in programme ID 1, read independently of
	 * the app's own record.
	 */
	int serverPoints() {
		return DeviceApp.server.points(Main.shared().deviceID, 1);
	}

	@Test
	@Config(application = AutoApp.class)
	public void visitAddsThePointsKeptByTheServerStoredAndShown() {
		// "1/10" means the one point of the automatic visit out of the programme's 10.
		atTheTill(() -> BeaconsTest.shown(activity) instanceof ThemeFragment_4_1 && text(R.id.urlTV).equals("1/10"));
		assertEquals(1, serverPoints());
		assertEquals(View.GONE, screen().findViewById(R.id.redeemBtnView).getVisibility());
		assertTrue(text(R.id.verCodeTV).endsWith(" " + Main.shared().deviceID));

		// kept offline, with the deal's content
		Main.shared().loyaltyPointsList = null;
		// The in-memory list is cleared first, so the record found afterwards can only come from
		// the offline copy.
		Main.readOfflineLoyaltyPointsList();
		LoyaltyModel kept = Main.getLoyaltyPointsItemWithID(1);
		assertEquals(1, kept.points);
		assertEquals(401, kept.deals.get(0).content.ID);

		// a pending programme is refreshed from the server
		kept.points = 7;
		kept.pending = true;
		Main.getLoyaltyPointsItemWithID(1); // the look-up asks the server
		DeviceApp.waitFor(() -> !kept.pending);
		assertEquals(1, kept.points);

		// staying in range adds nothing more
		BeaconsTest.cycles(3, BeaconsTest.eddystoneUid("0x0bdb87539b67"));
		assertEquals(1, serverPoints());
	}

	@Test
	public void wrongPinDoesNotRedeemTheRightOneDoes() {
		// The default programme adds no points on a visit, so the card shows "0/10" until a PIN is
		// confirmed.
		atTheTill(() -> BeaconsTest.shown(activity) instanceof ThemeFragment_4_1 && text(R.id.urlTV).equals("0/10"));
		assertEquals(0, serverPoints());
		View pinView = screen().findViewById(R.id.pinConfirmView);
		EditText pin = screen().findViewById(R.id.pinConfirmTF);
		touch(screen().findViewById(R.id.redeemBtn));
		assertEquals(View.VISIBLE, pinView.getVisibility());

		pin.setText("4321");
		// Submits the PIN as the keyboard's done key would.
		pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// After the wrong PIN "4321", the PIN view and the redeem button stay up and the server
		// still holds 0.
		assertEquals(View.VISIBLE, pinView.getVisibility());
		assertEquals(View.VISIBLE, screen().findViewById(R.id.redeemBtn).getVisibility());
		assertEquals(0, serverPoints());

		pin.setText("1234");
		pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(View.GONE, pinView.getVisibility());
		// The server's answer is handled asynchronously, so the test waits for the label rather
		// than reading it at once.
		DeviceApp.waitFor(() -> text(R.id.urlTV).equals("1/10"));
		assertEquals(1, serverPoints());
		assertEquals(1, Main.getLoyaltyPointsItemWithID(1).points);
	}

	@Test
	@Config(application = DealApp.class)
	public void reachingTheDealsPointsShowsTheDeal() {
		// Plain waitFor is enough here, because the deal is reached on the visit from the @Before
		// cycles without further ranging.
		DeviceApp.waitFor(() -> BeaconsTest.shown(activity) instanceof ThemeFragment_1_1);
		// 401 is the ID of the deal's content, as the offline check in the first test shows.
		assertEquals(401, Main.shared().currentProcess.content.ID);
		assertTrue(Main.shared().currentProcess.isDealProcess);
		assertEquals("Your free coffee", text(R.id.titleTV));
		assertEquals(1, serverPoints());
	}

	@Test
	@Config(application = DealOfAnotherCategoryApp.class)
	public void aDealOfAnUnchosenCategoryLeavesTheCardShown() {
		// The max of 1 from DealApp makes the card read "1/1", and card content 301 stays the
		// current process because the deal's category is unselected.
		atTheTill(() -> BeaconsTest.shown(activity) instanceof ThemeFragment_4_1 && text(R.id.urlTV).equals("1/1"));
		assertEquals(301, Main.shared().currentProcess.content.ID);
		assertEquals(1, serverPoints());
	}

	@Test
	@Config(application = StampApp.class)
	public void stampCardShowsTheStampsAndOpensItsTerms() {
		atTheTill(() -> BeaconsTest.shown(activity) instanceof ThemeFragment_5_1 && Main.getLoyaltyPointsItemWithID(1) != null);
		GridLayout stamps = screen().findViewById(R.id.stampsGrid);
		// The grid may fill after the fragment appears. It gets one child per point of the maximum
		// of 10: the first, earned, stamp uses stamp_3 and the next uses stamp_off.
		DeviceApp.waitFor(() -> stamps.getChildCount() == 10 && resId(stamps, 0) == R.drawable.stamp_3);
		assertEquals(R.drawable.stamp_off, resId(stamps, 1));

		touch(screen().findViewById(R.id.termsBtn));
		assertTrue(BeaconsTest.shown(activity) instanceof UrlDisplayFragment);
		assertEquals("http://example.com/terms", Main.shared().urlToDisplay);
	}

	static int resId(GridLayout grid, int i) {
		// Robolectric's drawable shadow reports the resource ID the drawable was loaded from,
		// which lets the test compare images by ID.
		return shadowOf(((ImageView) grid.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	@Config(application = CouponApp.class)
	public void couponIsRedeemedOnce() {
		atTheTill(() -> BeaconsTest.shown(activity) instanceof ThemeFragment_6_1 && Main.getLoyaltyPointsItemWithID(1) != null);

		assertEquals(0, serverPoints());
		touch(screen().findViewById(R.id.redeem_btn));
		// ranging goes on at the till: before the redeem's answer is handled, one ranging result (the till
		// in it twice, so that it closes a tally window whatever the count before) sends a visit request
		Beacon till = BeaconsTest.eddystoneUid("0x0bdb87539b67");
		BeaconsTest.cycles(1, till, till);
		DeviceApp.waitFor(() -> text(R.id.redeem_btn).equals(activity.getString(R.string.loyalties_redeemed_label)));
		// Despite the redeem and the visit request that crossed it, the server holds exactly one
		// point.
		assertEquals(1, serverPoints());
		touch(screen().findViewById(R.id.redeem_btn));
		// Two cycles in which no beacon is seen, so the second tap is the only action that could
		// add a point.
		BeaconsTest.cycles(2);
		assertEquals(1, serverPoints());
		assertEquals(1, Main.getLoyaltyPointsItemWithID(1).points);
	}

	@Test
	public void loyaltiesListListsTheCardByTownVenueAndOpensIt() {
		// The card must first be stored by a visit before the loyalties list can show it.
		atTheTill(() -> Main.getLoyaltyPointsItemWithID(1) != null);
		activity.getSidebar().showMenu();
		activity.findViewById(R.id.loyaltiesBtn).performClick();
		assertTrue(BeaconsTest.shown(activity) instanceof LoyaltiesFragment);
		ListView list = screen().findViewById(R.id.listView);
		String[] levels = {null, "Corner Cafe"}; // the town's name is the geocoder's
		// Clicks down two levels: first a town, whose name comes from the geocoder and is not
		// checked, then the venue "Corner Cafe", reaching its offers.
		for (String level : levels) {
			assertEquals(1, list.getAdapter().getCount());
			if (level != null) {
				assertEquals(level, row(list, R.id.titleTV));
			}
			list.performItemClick(null, 0, 0);
		}
		assertEquals("Corner Cafe", text(R.id.headerTitle));
		assertEquals("Collect a stamp on your coffee card", row(list, R.id.titleTV));
		assertEquals("0 / 10", row(list, R.id.urlTV));

		EditText search = screen().findViewById(R.id.searchTF);
		search.setText("muffin");
		// The search text "muffin" matches no offer of the venue.
		assertEquals(0, list.getAdapter().getCount());
		touch(screen().findViewById(R.id.backBtn)); // the search, hidden above the offers, filters no venue
		assertEquals("Corner Cafe", row(list, R.id.titleTV));
		list.performItemClick(null, 0, 0);
		// "COFFEE" in upper case still finds the lower-case offer title, so the search ignores
		// case.
		search.setText("COFFEE");
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		// Opening the offer from the list shows the same card, content 301, with its 0 points.
		DeviceApp.waitFor(() -> BeaconsTest.shown(activity) instanceof ThemeFragment_4_1 && text(R.id.urlTV).equals("0/10"));
		assertEquals(301, Main.shared().currentProcess.content.ID);

		activity.getSidebar().showMenu();
		activity.findViewById(R.id.loyaltiesBtn).performClick();
		ListView again = screen().findViewById(R.id.listView);
		// The click goes to a row freshly built by the adapter rather than one on screen; removing
		// the only card empties the list and shows the no-items view.
		again.getAdapter().getView(0, null, again).findViewById(R.id.removeBtn).performClick();
		assertEquals(0, again.getAdapter().getCount());
		assertEquals(View.VISIBLE, screen().findViewById(R.id.noitemsView).getVisibility());
	}

	static String row(ListView list, int id) {
		// Builds a new view for position 0 with no recycled view, so it reflects the adapter's
		// current data rather than what is drawn.
		return String.valueOf(((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText());
	}
}
