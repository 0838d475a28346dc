package com.jalmetix.jalmetixSDK.sdk;

import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowSubscriptionManager;

import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's and the host's part for the tests (robolectric.properties names it): a fresh start
 * of the app's singletons, an Android id as a phone has one, and the server stand-in on this
 * machine with the README's sample data (or the one that -Djalmetix.server names),
 * WLSConfig.BSK_API_URL pointed at it. Then App starts as the manifest's application does.
 */
public class DeviceApp extends App implements TestLifecycleApplication {
	public static ApiServer server;

	@Override
	public void onCreate() {
		resetSingletons();
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		TelephonyManager phone = getSystemService(TelephonyManager.class);
		ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
		shadowOf(phone).setTelephonyManagerForSubscriptionId(1, phone);
		// on a phone AltBeacon's scanner sets the distance calculator (here its built-in models, no update fetched)
		Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(this, null));
		String outside = System.getProperty("jalmetix.server");
		if (outside != null) {
			WLSConfig.BSK_API_URL = outside;
		} else {
			try {
				if (server != null) {
					server.stop();
				}
				server = new ApiServer(0, new File("stubs/server/sample-data.json"), new File("stubs/server/files"));
				editData(server.data);
				server.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			WLSConfig.BSK_API_URL = server.getBaseUrl();
		}
		super.onCreate();
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	/**
	 * A process that ends takes its requests with it: the server stops, and the answers already on
	 * their way are handed to this test's main looper, not to the next test's app.
	 */
	@Override
	public void afterTest(Method method) {
		if (server != null) {
			server.stop();
		}
		long end = System.currentTimeMillis() + 2000;
		try {
			while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getName().startsWith("Retrofit-") && !t.getName().equals("Retrofit-Idle"))) {
				Thread.sleep(10);
			}
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A test's own application (@Config(application = ...)) changes the owner's data before the app starts. */
	protected void editData(JsonObject data) {
	}

	/** Each test starts as a new process would: no singleton of the app or of AltBeacon kept from the test before. */
	public static void resetSingletons() {
		String[] names = {"org.altbeacon.beacon.BeaconManager", "JalmetixSDK", "sdk.core.Main", "sdk.core.Monitoring", "sdk.logic.FlowLogic", "sdk.logic.APILogic",
				"sdk.logic.ContentLogic", "sdk.logic.ContentsListLogic", "sdk.logic.URLContentsListLogic", "sdk.logic.BeaconsLogic",
				"sdk.logic.WifiLogic", "sdk.logic.GeofencesLogic", "sdk.logic.MapsLogic", "sdk.logic.StatsLogic", "sdk.logic.ActionsLogic",
				"sdk.logic.BarcodesLogic", "sdk.API.APIClient", "sdk.activities.Foreground"};
		for (String name : names) {
			try {
				Class<?> c = Class.forName(name.startsWith("org.") ? name : "com.jalmetix.jalmetixSDK." + name);
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						Object old = f.get(null);
						// a process that ends takes its timers with it
						for (Field t : c.getDeclaredFields()) {
							if (old != null && t.getType() == Timer.class) {
								t.setAccessible(true);
								if (t.get(old) != null) {
									((Timer) t.get(old)).cancel();
								}
							}
						}
						f.set(null, null);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		// made here, on the main thread: a timer of the test before (the Welcome radar) could make it
		// on its own thread, where its MediaPlayer waits for the main thread that waits for it
		FlowLogic.shared();
	}

	/** Runs the main looper (server answers come back on it) until the condition holds, 10 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
