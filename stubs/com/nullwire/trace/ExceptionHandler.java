// Stand-in for the android-remote-stacktrace library: keeps crash traces in files and posts them to a URL.
package com.nullwire.trace;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ExceptionHandler {
	public static final String SUFFIX = ".stacktrace";

	/**
	 * Posts the traces kept from earlier runs to url (on a background thread) and installs a
	 * handler that writes each uncaught exception's trace to the files dir before handing it on to
	 * the previous handler.
	 */
	public static void register(Context context, final String url) {
		final File dir = context.getFilesDir();
		final String packageName = context.getPackageName();
		new Thread(() -> submitTraces(dir, packageName, url)).start();

		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
			try (FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + SUFFIX))) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				out.write(trace.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
			if (previous != null) {
				previous.uncaughtException(thread, ex);
			}
		});
	}

	static void submitTraces(File dir, String packageName, String url) {
		File[] traces = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
		if (traces == null) return;
		for (File trace : traces) {
			try {
				String body = "package_name=" + URLEncoder.encode(packageName, "UTF-8")
						+ "&phone_model=" + URLEncoder.encode(String.valueOf(Build.MODEL), "UTF-8")
						+ "&android_version=" + URLEncoder.encode(String.valueOf(Build.VERSION.RELEASE), "UTF-8")
						+ "&stacktrace=" + URLEncoder.encode(read(trace), "UTF-8");
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
				int code = conn.getResponseCode();
				conn.disconnect();
				if (code >= 200 && code < 300) {
					trace.delete();
				}
			} catch (Exception ignored) {
				// The trace stays for the next register().
			}
		}
	}

	private static String read(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
