/*
 * Robolectric tests of the Settings screen (menu item 4), the register form and the third-party
 * sign-in buttons that fill them. What the app sent is read from the first device record held by
 * DeviceApp.server, and local storage is checked by clearing and re-reading it. Emptying the
 * category selection must turn on do-not-disturb and stop wifi and geofence ranging, and selecting
 * categories again must restart them. Each sign-in service's static signedInAccount decides what
 * its sign-in screen returns, and teardown resets all three.
 */
package com.jalmetix.jalmetixSDK.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.activities.RegisterProfileActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.SettingsProfileFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.WifiLogic;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kyleduo.switchbutton.SwitchButton;
import com.linkedin.platform.LISessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings (menu 4), the register form and the sign-in buttons that fill them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Being static, a set account would otherwise carry into the next test.
	 */
	@After
	public void signOut() {
		GoogleSignInApi.signedInAccount = null;
		LoginManager.signedInAccount = null;
		LISessionManager.signedInAccount = null;
	}

	/**
	 * Sends only ACTION_DOWN, which the buttons used here react to.
	 */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/**
	 * Takes the first device in the server's map, so the tests expect exactly one registered
	 * device. With none, next() throws NoSuchElementException.
	 */
	static JsonObject device() {
		return DeviceApp.server.devices().values().iterator().next();
	}

	/**
	 * Returns null for a missing field, so wait conditions such as
	 * "3;5".equals(sent("categories")) stay false until the field arrives rather than throwing.
	 */
	static String sent(String field) {
		JsonObject d = device();
		return d.has(field) ? d.get(field).getAsString() : null;
	}

	static MainActivity started() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof WelcomeFragment);
		return activity;
	}

	/**
	 * Menu index 4 leads to SettingsProfileFragment, as the wait requires.
	 */
	static View settings(MainActivity activity) {
		activity.selectMenuItem(4);
		DeviceApp.waitFor(() -> StartUpTest.shown(activity) instanceof SettingsProfileFragment);
		return StartUpTest.shown(activity).getView();
	}

	/**
	 * Categories are numbered from 1 and list positions from 0, so category 3 clicks position 2.
	 * No row view is passed.
	 */
	static void clickCategory(View root, int category) {
		ListView list = root.findViewById(R.id.listView);
		list.performItemClick(null, category - 1, category - 1);
	}

	@Test
	public void settingsSavesProfileAndServerKeepsIt() {
		MainActivity activity = started();
		View root = settings(activity);
		// Choosing woman is sent as gender "2" and stored as 2.
		tap(root.findViewById(R.id.genderWomanBtn));
		assertTrue(root.findViewById(R.id.genderWomanBtn).isSelected());
		((EditText) root.findViewById(R.id.ageTF)).setText("1985");
		// Clearing the selection first leaves only categories 3 and 5, which are sent joined by
		// ";".
		root.findViewById(R.id.selectNoneBtn).performClick();
		clickCategory(root, 3);
		clickCategory(root, 5);
		((EditText) root.findViewById(R.id.nameTF)).setText("Ana");
		((EditText) root.findViewById(R.id.surnameTF)).setText("Diaz");
		((EditText) root.findViewById(R.id.emailTF)).setText("ana@example.com");
		// Back saves the profile, sends it to the server and leaves the side menu showing.
		tap(root.findViewById(R.id.backBtn));
		DeviceApp.waitFor(() -> "3;5".equals(sent("categories")));
		assertTrue(activity.isSidebarShowing());
		assertEquals("2", sent("gender"));
		assertEquals("1985", sent("birth_year"));
		assertEquals("ana@example.com", sent("email"));
		// kept locally too: a new start reads them back
		Main.shared().currentProfile = null;
		Main.readLocalProfile();
		Main.readOfflineSelectedCategories();
		assertEquals(2, Main.shared().currentProfile.gender);
		// The stored categories read back as a list printing "[3, 5]".
		assertEquals("[3, 5]", String.valueOf(Main.shared().selectedCategories));
	}

	/**
	 * on means ranging is active, with do-not-disturb off, its switch unchecked and both wifi and
	 * geofence ranging running. Off is the reverse of each.
	 */
	static void assertRanging(View root, boolean on) {
		assertEquals(!on, Main.isDontDisturbMode());
		assertEquals(!on, ((SwitchButton) root.findViewById(R.id.dontDisturbSwitch)).isChecked());
		assertEquals(on, WifiLogic.shared().isRangingWifis);
		assertEquals(on, GeofencesLogic.shared().isRangingGeofences);
	}

	@Test
	public void noCategoryStopsRangingAndOneStartsItAgain() {
		MainActivity activity = started();
		View root = settings(activity);
		// Turning do-not-disturb on empties the stored selection to "[]" and stops ranging.
		root.findViewById(R.id.dontDisturbSwitch).performClick();
		assertRanging(root, false);
		assertEquals("[]", Base.shared().readLocalSetting("selectedCategories"));
		// Selecting one category restarts ranging, and deselecting that only category stops it
		// again.
		clickCategory(root, 2);
		assertRanging(root, true);
		clickCategory(root, 2);
		assertRanging(root, false);
		root.findViewById(R.id.selectAllBtn).performClick();
		assertRanging(root, true);
		// Select all picks all 10 categories, stored as a JSON array without spaces.
		assertEquals(10, Main.shared().selectedCategories.size());
		assertEquals("[1,2,3,4,5,6,7,8,9,10]", Base.shared().readLocalSetting("selectedCategories"));
	}

	/**
	 * The activity's next started intent must target the register form, which is then built with
	 * that same intent.
	 */
	static RegisterProfileActivity register(MainActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegisterProfileActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RegisterProfileActivity.class, intent).setup().get();
	}

	@Test
	public void registerRefusesInvalidEmailAndSendsValidOne() {
		RegisterProfileActivity form = register(started());
		((EditText) form.findViewById(R.id.nameTF)).setText("Ana");
		((EditText) form.findViewById(R.id.surnameTF)).setText("Diaz");
		EditText email = form.findViewById(R.id.emailTF);
		email.setText("ana@");
		// "ana@" is refused: the form stays open and the email field takes focus.
		tap(form.findViewById(R.id.nextBtn));
		assertFalse(form.isFinishing());
		assertTrue(email.hasFocus());
		email.setText("ana@example.com");
		// With a valid email the second next button finishes the form and sends the data. Name and
		// surname travel inside the register_data JSON string.
		tap(form.findViewById(R.id.next2Btn));
		assertTrue(form.isFinishing());
		DeviceApp.waitFor(() -> "ana@example.com".equals(sent("email")));
		JsonObject data = JsonParser.parseString(sent("register_data")).getAsJsonObject();
		assertEquals("Ana", data.get("name").getAsString());
		assertEquals("Diaz", data.get("surname").getAsString());
	}

	/** Runs the sign-in screen the activity opened and hands its result back. */
	static void signIn(Activity activity) throws Exception {
		// Takes the pending start-for-result intent, builds the named activity by reflection, and
		// passes its result code and data back to the caller. The idle then runs the caller's
		// result handling.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View root, int id) {
		return ((EditText) root.findViewById(id)).getText().toString();
	}

	@Test
	public void signedInAccountFillsTheForm() throws Exception {
		MainActivity activity = started();
		View root = settings(activity);
		RegisterProfileActivity form = register(activity);
		// The form's decor view serves as the root for reading its fields.
		View formRoot = form.getWindow().getDecorView();
		// none signed in: each service declines and the form stays
		tap(form.findViewById(R.id.facebookBtn));
		// With no Facebook account set, the sign-in screen returns nothing usable.
		signIn(form);
		tap(form.findViewById(R.id.linkedinBtn));
		tap(form.findViewById(R.id.googleBtn));
		signIn(form);
		// Name and email concatenated to "" means both stayed empty.
		assertEquals("", text(formRoot, R.id.nameTF) + text(formRoot, R.id.emailTF));
		assertFalse(form.isFinishing());
		// in Settings, Facebook and LinkedIn fill the account pane
		LoginManager.signedInAccount = new JSONObject("{\"first_name\":\"Bo\",\"last_name\":\"Li\",\"email\":\"bo@example.com\",\"gender\":\"male\"}");
		tap(root.findViewById(R.id.facebookBtn));
		// The Settings button started the sign-in from MainActivity, so its result goes back
		// there.
		signIn(activity);
		DeviceApp.waitFor(() -> "bo@example.com".equals(text(root, R.id.emailTF)));
		assertEquals("Li", text(root, R.id.surnameTF));
		assertEquals(1, Main.shared().currentProfile.gender);
		// LinkedIn fills the pane with no signIn call here, using its firstName, lastName and
		// emailAddress keys.
		LISessionManager.signedInAccount = new JSONObject("{\"firstName\":\"Cy\",\"lastName\":\"Ng\",\"emailAddress\":\"cy@example.com\"}");
		tap(root.findViewById(R.id.linkedinBtn));
		DeviceApp.waitFor(() -> "cy@example.com".equals(text(root, R.id.emailTF)));
		assertEquals("Cy", text(root, R.id.nameTF));
		// Google fills the register form, which goes on at once
		GoogleSignInApi.signedInAccount = new GoogleSignInAccount("Ana", "Diaz", "ana@example.com");
		tap(form.findViewById(R.id.googleBtn));
		signIn(form);
		// A Google result fills the form and finishes it at once, without a next tap.
		assertEquals("Diaz", text(formRoot, R.id.surnameTF));
		assertTrue(form.isFinishing());
		DeviceApp.waitFor(() -> "ana@example.com".equals(sent("email")));
	}
}
