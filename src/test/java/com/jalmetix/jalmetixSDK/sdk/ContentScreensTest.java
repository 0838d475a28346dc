/*
 * Robolectric tests of the content screens, run on stub data edited by DataApp, or by WelcomeApp
 * when a welcome content must show at start-up. start opens the app and waits for the welcome
 * screen and the loaded geofences. show then forces a chosen theme and video onto a spot's
 * content, lists it, drains earlier intents and waits until the theme is resumed with no asset
 * still downloading. next returns the following implicit intent, so each test can check what an
 * action or button launched. The tests cover themes, header buttons, the welcome content, CTA
 * triggers, every action type, rotation, gender targeting and date and density helpers.
 */
package com.jalmetix.jalmetixSDK.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.jalmetix.jalmetixSDK.sdk.DeviceApp.waitFor;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.UrlDisplayFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_url;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContentScreensTest.DataApp.class)
public class ContentScreensTest {

	/** Campaign 1 (beacon 1): CTAs on show and on a tap, one content for women only; campaign 5 (geofence 1): a button per action; the menu is labeled. */
	public static class DataApp extends DeviceApp {
		@Override
		protected void editData(JsonObject data) {
			// Marks content 201 as labeled in the settings.
			data.getAsJsonObject("settings").add("labeled_contents_ids", JsonParser.parseString("[201]"));
			JsonArray campaigns = data.getAsJsonArray("campaigns");
			JsonObject c1 = campaigns.get(0).getAsJsonObject(), content = c1.getAsJsonObject("content");
			// Both CTAs go onto campaign 1's content; ctaOfEachTriggerPlaysItsAction expects the
			// first to dial on show and the second to mail on a tap of the image.
			content.getAsJsonArray("ctas").add(JsonParser.parseString("{type:1,action:{type:4,params:['+44123']}}"));
			content.getAsJsonArray("ctas").add(JsonParser.parseString("{type:2,action:{type:5,params:['cafe@example.com']}}"));
			// Content 103 is targeted by profile gender '2'; the gender test expects it for gender
			// 2 and the campaign's own content 101 for gender 1.
			c1.add("ext_contents", JsonParser.parseString("[{profile_gender:'2',content:{id:103,name:'Her',theme_id:'1_2',category:1,"
					+ "updated:'2024-05-01 09:00:00',title:'For her',push_text:'For her'}}]"));
			// Campaign index 4 gets eleven button CTAs. Their order is the button index used in
			// everyActionTypePlays: the first eight are checked against its intents array, then
			// the URL, the content switch and the video.
			campaigns.get(4).getAsJsonObject().getAsJsonObject("content").add("ctas", JsonParser.parseString("["
					+ "{type:3,action:{type:1,params:['https://example.com/a']}},{type:3,action:{type:2,params:['files/coffee.png']}},"
					+ "{type:3,action:{type:3,params:['51.5','-0.12']}},{type:3,action:{type:4,params:['+44123']}},"
					+ "{type:3,action:{type:5,params:['cafe@example.com']}},{type:3,action:{type:7,params:['com.cafe.app']}},"
					+ "{type:3,action:{type:8,params:['cafeapp://offer/1']}},{type:3,action:{type:10,params:['300']}},"
					+ "{type:3,action:{type:11,params:['https://example.com/in']}},{type:3,action:{type:6,params:['menu']}},"
					+ "{type:3,action:{type:9,params:['vid42']}}]"));
		}
	}

	public static class WelcomeApp extends DataApp {
		@Override
		protected void editData(JsonObject data) {
			super.editData(data);
			// With a welcome content set, start-up shows content 101 in a theme before the welcome
			// screen.
			data.getAsJsonObject("settings").addProperty("welcome_content_id", 101);
		}
	}

	ActivityController<MainActivity> controller;
	MainActivity activity;

	void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Geofences are awaited too, because everyActionTypePlays reads dbGeofences[0] right after
		// start.
		waitFor(() -> shown() instanceof WelcomeFragment && Main.shared().dbGeofences != null);
		activity.getSidebar().showContent();
	}

	Fragment shown() {
		return StartUpTest.shown(activity);
	}

	static SpotModel beacon(long id) {
		// Returns null when no beacon has that ID.
		for (BeaconModel b : Main.shared().dbBeacons) if (b.ID == id) return new SpotModel(b);
		return null;
	}

	/** From the Welcome screen, a spot's content as a sighting shows it: listed, then shown. */
	Fragment show(SpotModel spot, String theme, String video) {
		// Going back to base first makes each show start from the welcome screen, even when a
		// theme is already showing.
		activity.backToBase();
		waitFor(() -> shown() instanceof WelcomeFragment && shown().isResumed());
		CurrentProcessModel process = ContentLogic.shared().getProcessForCampaignWithSpot(spot, false, false, false);
		process.content.themeID = theme;
		process.content.contentLang().youtubeVideoID = video;
		ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_NORMAL);
		while (next() != null);
		ContentLogic.shared().showUserContent(process, true);
		// The simple class name ties the forced theme ID to its fragment, for example "1_3" to
		// ThemeFragment_1_3.
		waitFor(() -> shown().getClass().getSimpleName().equals("ThemeFragment_" + theme) && shown().isResumed() && loaded(process.content));
		return shown();
	}

	/** No asset of the content is still downloading: each answer starts the next download or shows the content again. */
	static boolean loaded(ContentModel c) {
		UserModel u = c.user == null ? new UserModel() : c.user;
		for (String url : new String[]{c.contentLang().imgPath, c.contentLang().lqImgPath, c.headerImgPath, u.splashImgPath, u.splashLQImgPath}) {
			if (url == null || url.isEmpty()) continue;
			// A refused claim is taken as the download still running; a granted one is released
			// straight away so no later download is blocked.
			if (!APIClient.shared().setDownloadingUrl(url)) return false;
			APIClient.shared().endDownloadingUrl(url);
		}
		return true;
	}

	/** The next implicit intent started (the start-up's own screens aside). */
	Intent next() {
		Intent i;
		while ((i = shadowOf(activity).getNextStartedActivity()) != null && i.getComponent() != null);
		return i;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The CTA buttons sit in a row added at the end of the theme. */
	static View button(Fragment f, int i) {
		ViewGroup root = (ViewGroup) f.getView();
		// The row of CTA buttons is the theme root's last child, which is where the setup appends
		// the container.
		return ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(i);
	}

	static void down(View v) {
		// Only ACTION_DOWN is sent, so the header buttons are driven by touch-down rather than by
		// a full click.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void everyThemeOpensItsLayoutWithTheContent() {
		start();
		String[] themes = {"0", "0_2", "0_3", "1_1", "1_2", "1_3", "1_4", "1_5", "2", "2_2", "2_3", "3_1", "3_2", "3_3", "3_4", "4_1", "5_1", "6_1"};
		for (String theme : themes) {
			// Themes above "4" in string order, such as "4_1", "5_1" and "6_1", use beacon 2; "2"
			// uses the first wifi; the rest, "3_4" included, use beacon 1.
			View root = show(theme.compareTo("4") > 0 ? beacon(2) : theme.equals("2") ? new SpotModel(Main.shared().dbWifis[0]) : beacon(1), theme, "vid42").getView();
			assertEquals(theme, ((ThemeFragmentBase) shown()).layoutThemeID());
			ContentLangModel lang = Main.shared().currentProcess.content.contentLang();
			if (root.findViewById(R.id.titleTV) != null) assertEquals(theme, lang.title, text(root, R.id.titleTV));
			if (root.findViewById(R.id.textTV) != null) assertEquals(theme, lang.text, text(root, R.id.textTV));
			ImageView image = root.findViewById(R.id.contentIV);
			// Picasso hands its decoded images over after a delay on its own clock: let it pass.
			if (image != null) waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); return image.getDrawable() != null; });
			if (theme.startsWith("0_") || theme.equals("3_2"))
				assertEquals(theme, "vid42", ((YouTubePlayerStandIn) FlowLogic.shared().youTubePlayer).getVideoId());
			if (theme.equals("2")) {
				assertEquals("Espresso\nCappuccino\nFlat white\nCroissant", text(root, R.id.textNames));
				assertEquals("2.20\n2.80\n3.00\n1.90", text(root, R.id.textPrices));
			}
		}
		// After the loop, the current content's image file must match the stub server's file byte
		// for byte in length.
		assertEquals(new File("stubs/server/files/loyalty.png").length(), Main.getCurrentContentImgFile().length());
		activity.backToBase();
		// URL content is shown only once the welcome screen is back and content protection has
		// cleared.
		waitFor(() -> shown() instanceof WelcomeFragment && shown().isResumed() && !Main.shared().isContentProtected);
		URLContentModel page = new URLContentModel();
		page.url = DeviceApp.server.getBaseUrl() + "/files/menu.png";
		ContentLogic.shared().showURLContent(page);
		waitFor(() -> shown() instanceof ThemeFragment_url && shown().isResumed());
		assertEquals(page.url, ((WebView) shown().getView().findViewById(R.id.webView)).getUrl());
	}

	@Test
	public void headerPinsToMyOffersSharesAndGoesBack() {
		start();
		View root = show(beacon(1), "1_1", null).getView();
		assertEquals("Corner Cafe", text(root, R.id.headerTitle));
		down(root.findViewById(R.id.pinBtn));
		assertTrue(Main.shared().myContentsList.stream().anyMatch(item -> item.content.ID == 101 && item.isPinned));
		down(root.findViewById(R.id.shareBtn));
		// The share arrives as a chooser that wraps the actual send intent in EXTRA_INTENT.
		Intent chooser = next(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Welcome! 10% off your first coffee (https://jalmetix.example/c/101)", send.getStringExtra(Intent.EXTRA_TEXT));
		// The shared stream must point to a file that is not empty.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		down(root.findViewById(R.id.backBtn));
		assertTrue(activity.getSidebar().isMenuShowing());
	}

	@Test
	@Config(application = WelcomeApp.class)
	public void welcomeContentHasOnlyNext() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> shown() instanceof ThemeFragmentBase && shown().isResumed());
		View root = shown().getView();
		assertEquals(8, FlowLogic.shared().current_screen);
		assertEquals("Welcome to Corner Cafe", text(root, R.id.titleTV));
		// Pin, share and back are hidden on the welcome content, leaving only the next button.
		for (int id : new int[]{R.id.pinBtn, R.id.shareBtn, R.id.backBtn}) assertEquals(View.INVISIBLE, root.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.next_btn_view).getVisibility());
		down(root.findViewById(R.id.nextBtn));
		waitFor(() -> shown() instanceof WelcomeFragment);
		assertTrue(Main.shared().welcomeContentDisplayed);
	}

	@Test
	public void ctaOfEachTriggerPlaysItsAction() {
		start();
		View root = show(beacon(1), "1_3", null).getView();
		// The init CTA dialed as soon as the theme was built, before any tap.
		assertEquals("tel:+44123", next().getDataString());
		root.findViewById(R.id.contentIV).performClick();
		assertEquals("mailto:cafe@example.com", next().getDataString());
		assertEquals("Our website", ((TextView) button(shown(), 0)).getText().toString());
		button(shown(), 0).performClick();
		// The button's URL comes from campaign 1 in the stub data, not from the CTAs added in
		// DataApp.
		assertEquals("https://example.com/", next().getDataString());
	}

	@Test
	public void everyActionTypePlays() {
		start();
		SpotModel spot = new SpotModel(Main.shared().dbGeofences[0]);
		Fragment f = show(spot, "1_3", null);
		String[] intents = {"https://example.com/a", null, "https://www.google.com/maps/dir/?api=1&destination=51.5,-0.12", "tel:+44123",
				"mailto:cafe@example.com", "https://play.google.com/store/apps/details?id=com.cafe.app", "cafeapp://offer/1", null};
		for (int i = 0; i < intents.length; i++) {
			// The sound button needs the shadow player to know the downloaded asset before it can
			// prepare it.
			if (i == 1) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Main.shared().currentProcess.content.contentLang().CTAs.get(1).action.assetFile.getAbsolutePath()),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
			button(f, i).performClick();
			Intent started = next();
			// A null entry means that button starts no activity: the sound and the vibration.
			assertEquals(intents[i], started == null ? null : started.getDataString());
		}
		assertTrue(FlowLogic.shared().mediaPlayer.isPlaying());
		assertEquals(300, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

		button(f, 8).performClick();
		waitFor(() -> shown() instanceof UrlDisplayFragment);
		assertEquals("https://example.com/in", Main.shared().urlToDisplay);

		// Each later button needs a fresh show, because the previous action left the theme screen.
		button(show(spot, "1_3", null), 9).performClick();
		waitFor(() -> shown().getClass().getSimpleName().equals("ThemeFragment_2"));
		assertEquals(6, FlowLogic.shared().current_screen);

		button(show(spot, "1_3", null), 10).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		// Recreating in landscape replays the stored video action, which then starts the YouTube
		// intent.
		controller.recreate();
		activity = controller.get();
		assertEquals("vnd.youtube:vid42", next().getDataString());
	}

	@Test
	public void turningThePhoneIsNotLeavingTheApp() {
		start();
		show(beacon(1), "0_3", "vid42");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// leaving would switch Bluetooth off again (off at the last foreground), coming back would clear the notifications
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		notifications.notify(1, new Notification.Builder(activity, "offers").build());
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		activity = controller.get();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(1, shadowOf(notifications).size());
		waitFor(() -> shown().getClass().getSimpleName().equals("ThemeFragment_0_3") && shown().isResumed());
	}

	long contentFor(int gender) {
		Main.shared().currentProfile = new ProfileModel();
		Main.shared().currentProfile.gender = gender;
		// The three false flags are passed exactly as in show; only the profile gender changes
		// between calls.
		return ContentLogic.shared().getProcessForCampaignWithSpot(beacon(1), false, false, false).content.ID;
	}

	@Test
	public void genderTargetedContentIsNotShownToTheOtherAlsoAfterARestart() {
		start();
		assertEquals(103, contentFor(2));
		assertEquals(101, contentFor(1));
		DeviceApp.resetSingletons();
		// After the singletons are reset, the data is read back from offline storage, and the
		// targeting must hold there too.
		Main.readOfflineBeacons();
		assertEquals(103, contentFor(2));
		assertEquals(101, contentFor(1));
	}

	@Test
	public void weekdayHourAgeGroupAndDpReadWhatTheyAreGiven() {
		Calendar sunday = new GregorianCalendar(2024, Calendar.MAY, 5, 21, 30), monday = new GregorianCalendar(2024, Calendar.MAY, 6, 9, 30);
		// Weeks run Monday 1 to Sunday 7.
		assertEquals(7, Base.getWeekDay(sunday.getTime()));
		assertEquals(1, Base.getWeekDay(monday.getTime()));
		assertEquals(21, Base.getHour(sunday.getTime(), true));
		// With false the hour is on a 12-hour clock: 21:30 gives 9.
		assertEquals(9, Base.getHour(sunday.getTime(), false));
		assertEquals(9, Base.getHour(monday.getTime(), true));
		// 25 years old is the third group, whatever the stored profile says
		Main.shared().currentProfile = new ProfileModel();
		Main.shared().currentProfile.birthDate = new GregorianCalendar(Base.getYear(new Date()) - 60, Calendar.JANUARY, 1).getTime();
		assertEquals(3, ProfileModel.ageGroupFromBirthDate(new GregorianCalendar(Base.getYear(new Date()) - 25, Calendar.JANUARY, 1).getTime()));
		RuntimeEnvironment.setQualifiers("xhdpi");
		// xhdpi has a density of 2, so 100 px is 50 dp.
		assertEquals(50, Base.pxToDp(100));
	}
}
