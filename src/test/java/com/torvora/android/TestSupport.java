package com.torvora.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.RideApiServer;

/**
 * Shared by the tests: the stand-in API server on this machine, and waiting for replies that the
 * app's AsyncTasks deliver on the main looper.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Starts the stand-in server once per JVM and points the app's host settings at it; call it
	 * before the app's classes are used.
	 */
	public static synchronized String server() {
		String url = System.getProperty("ridebook.base_url");
		if (url == null) {
			RideApiServer server = RideApiServer.start(0);
			System.setProperty("ridebook.directions_url", server.directionsUrl());
			System.setProperty("ridebook.base_url", server.baseUrl());
			url = server.baseUrl();
		}
		return url;
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A form POST straight to the stand-in server, as an operator or a set-up step would send. */
	public static String post(String path, String... namesAndValues) throws Exception {
		StringBuilder body = new StringBuilder("apiusername=manchester-app&apipassword=manchester-secret");
		for (int i = 0; i < namesAndValues.length; i += 2)
			body.append('&').append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) new URL(server() + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
