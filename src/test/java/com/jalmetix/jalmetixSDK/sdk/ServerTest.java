/*
 * Robolectric tests of the app against the stub server held by DeviceApp.server. The first test
 * starts the launcher activity and checks that the device was registered. It then checks that the
 * server data's modules, profile labels and the six named lists were copied into Main's fields. It
 * then stops the server, resets the singletons and re-runs the app's startup logic to check that
 * the same values come back without the server. The second test checks that APILogic.getFile
 * downloads the stub's map image byte for byte from a URL that includes the server's port.
 */
package com.jalmetix.jalmetixSDK.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.interfaces.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	/**
	 * Reads the public field "name" by reflection, so one helper serves the arrays of different
	 * model types; it throws if an element's class has no such public field or the value is not a
	 * String.
	 */
	private static String[] names(Object[] models) throws Exception {
		String[] names = new String[models.length];
		for (int i = 0; i < models.length; i++) {
			names[i] = (String) models[i].getClass().getField("name").get(models[i]);
		}
		return names;
	}

	private static void assertSynced(JsonObject device) throws Exception {
		Main main = Main.shared();
		assertEquals(device.get("id").getAsLong(), (long) main.deviceID);
		// The server keeps modules as one ";"-joined string, so "a;b" becomes [a, b], which must
		// equal main.modules element by element and in the same order.
		assertEquals(Arrays.asList(DeviceApp.server.data.get("modules").getAsString().split(";")), main.modules);
		String[] kinds = {"beacons", "wifis", "geofences", "barcodes", "users", "maps"};
		// Paired with kinds by index, so both arrays must list the six kinds in the same order.
		Object[][] synced = {main.dbBeacons, main.dbWifis, main.dbGeofences, main.dbBarcodes, main.dbUsers, main.dbMaps};
		for (int k = 0; k < kinds.length; k++) {
			String[] expected = new String[DeviceApp.server.data.getAsJsonArray(kinds[k]).size()];
			for (int i = 0; i < expected.length; i++) {
				expected[i] = DeviceApp.server.data.getAsJsonArray(kinds[k]).get(i).getAsJsonObject().get("name").getAsString();
			}
			// The kind is the failure message, so a mismatch names the list that differs; names
			// must also match the server's order.
			assertArrayEquals(kinds[k], expected, names(synced[k]));
		}
		// Checks fields other than name on the first synced wifi and barcode, which depends on the
		// order of the sample data.
		assertEquals("CafeWiFi", main.dbWifis[0].ssid);
		assertEquals("CAFE-0001", main.dbBarcodes[0].code);
	}

	@Test
	public void startUpRegistersAndSyncsAndARestartReadsThemBack() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Polls until these four lists are set before any assertion reads Main.
		DeviceApp.waitFor(() -> Main.shared().dbMaps != null && Main.shared().dbUsers != null
				&& Main.shared().dbBarcodes != null && Main.shared().dbGeofences != null);
		// The registered device is looked up by this identifier among the server's devices; on
		// failure the message prints every device the server has.
		JsonObject device = DeviceApp.server.devices().get("A1B2C3D4E5F60718");
		assertNotNull(DeviceApp.server.devices().toString(), device);
		assertEquals("Android", device.get("os_name").getAsString());
		assertSynced(device);
		assertEquals(Arrays.asList(DeviceApp.server.data.get("profile_labels").getAsString().split(";")), Main.shared().profileLabels);
		// a new process with the server out of reach starts from what the app kept
		DeviceApp.server.stop();
		// The reset comes before onCreateLogic runs again, so the second assertSynced checks what
		// that run builds with the server stopped.
		DeviceApp.resetSingletons();
		((App) RuntimeEnvironment.getApplication()).onCreateLogic();
		assertSynced(device);
	}

	@Test
	public void getFileKeepsTheServersPort() throws Exception {
		// A one-slot array lets the anonymous delegate hand the file out, since it can only
		// capture effectively final locals.
		final File[] got = new File[1];
		// The URL is built from getBaseUrl, so it carries the stub server's port, which the
		// download must keep to reach the file.
		APILogic.shared().getFile("map", DeviceApp.server.getBaseUrl() + "/files/map1.png", new StaggedFileDelegate() {
			@Override
			public void StaggedFile_hqSuccess(String ID, File file) {
				got[0] = file;
			}

			@Override
			public void StaggedFile_lqSuccess(String ID, File file) {
			}
		});
		DeviceApp.waitFor(() -> got[0] != null);
		// Compares against the stub's file, read by a path relative to the working directory.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/map1.png").toPath()), Files.readAllBytes(got[0].toPath()));
	}
}
