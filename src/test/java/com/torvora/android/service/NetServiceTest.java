/*
 * Tests of NetService and ServiceRequest against the test server whose base URL TestSupport.server
 * returns. They cover a GET with credentials in the query, a GET with HTTP authentication, a form
 * POST and a JSON POST. They also check what form posts write to the log, and how each call fails
 * when credentials are absent or the port has no listener.
 */
package com.torvora.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torvora.android.TestSupport;
import com.torvora.android.object.StringPairSet;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {

	/**
	 * The API account these tests send as query or form fields; without it the server refuses the
	 * request.
	 */
	private static final String CREDENTIALS = "apiusername=manchester-app&apipassword=manchester-secret";

	private String base;

	@Before
	public void setUp() {
		base = TestSupport.server();
	}

	@Test
	public void getAuthenticatedGetFormPostAndJsonPostReachTheServerAndBringItsReplyBack() throws Exception {
		String get = NetService.httpRequest(base + "/api/general/geocode?" + CREDENTIALS + "&q=Piccadilly").toString();
		assertTrue(get, get.contains("Manchester Piccadilly Station"));
		// getWebContentRequest must return the same text as the GET for the same URL.
		assertEquals(get, ServiceRequest.getWebContentRequest(base + "/api/general/geocode?" + CREDENTIALS + "&q=Piccadilly"));

		// No credentials in the query here; the user name and password are passed as arguments
		// instead.
		String auth = NetService.httpAuthRequest(base + "/api/general/geocode?q=Victoria", "manchester-app",
				"manchester-secret").toString();
		assertTrue(auth, auth.contains("Manchester Victoria Station"));

		String form = NetService.httpPost(base + "/api/general/geocode", CREDENTIALS + "&q=Oxford%20Road").toString();
		assertTrue(form, form.contains("Manchester Oxford Road Station"));

		String json = "{\"apiusername\":\"manchester-app\",\"apipassword\":\"manchester-secret\",\"email\":\"json-"
				+ UUID.randomUUID() + "@example.com\",\"password\":\"secret1\",\"firstName\":\"Zo\u00eb\",\"lastName\":\"Bront\u00eb\"}";
		HttpResponse response = NetService.httpJsonPostRequest(base + "/api/customer/create", json);
		assertEquals(200, response.getStatusLine().getStatusCode());
		String created = EntityUtils.toString(response.getEntity());
		assertTrue(created, created.contains("\"Status\":200") && created.contains("\"FirstName\":\"Zo\\u00eb\""));
	}

	@Test
	public void formPostsLogTheirFieldsButNoPasswordOrToken() throws Exception {
		// Clearing the log first keeps earlier tests' entries out of the check.
		ShadowLog.clear();
		NetService.httpPost(base + "/api/customer/login", CREDENTIALS + "&email=nobody%40example.com&password=hunter22");
		ServiceRequest.HTTPRequests("manchester-app", "manchester-secret", base + "/api/customer/get-rides/",
				new StringPairSet[] { new StringPairSet("cususername", "nobody@example.com"),
						new StringPairSet("cuspassword", "hunter33"), new StringPairSet("custoken", "ticket-77") });

		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			log += item.msg + "\n";
		// The form body is logged with the password value replaced, and HTTPRequests logs the
		// customer name field, so the fields are logged with masking rather than left out.
		assertTrue(log, log.contains("email=nobody%40example.com&password=***") && log.contains("cususername=nobody@example.com"));
		// None of the API password, either customer password or the token may appear anywhere in
		// the log.
		for (String secret : new String[] { "manchester-secret", "hunter22", "hunter33", "ticket-77" })
			assertFalse(log, log.contains(secret));
	}

	@Test
	public void aRefusedOrUnreachableRequestThrowsExceptTheJsonPostWhichAnswersNull() throws Exception {
		// Without credentials the server refuses, and httpRequest surfaces that as an IOException.
		assertThrows(IOException.class, () -> NetService.httpRequest(base + "/api/general/geocode?q=Piccadilly"));

		String closed = "http://127.0.0.1:" + closedPort() + "/api/general/geocode";
		assertThrows(IOException.class, () -> NetService.httpRequest(closed + "?" + CREDENTIALS + "&q=Piccadilly"));
		assertThrows(IOException.class, () -> ServiceRequest.getWebContentRequest(closed + "?q=Piccadilly"));
		assertThrows(IOException.class, () -> NetService.httpAuthRequest(closed, "manchester-app", "manchester-secret"));
		assertThrows(IOException.class, () -> NetService.httpPost(closed, CREDENTIALS + "&q=Piccadilly"));
		// The JSON post reports the unreachable port by returning null instead of throwing.
		assertNull(NetService.httpJsonPostRequest(closed, "{\"q\":\"Piccadilly\"}"));
	}

	private static int closedPort() throws IOException {
		// Binding port 0 takes a free port, and leaving the try closes the socket, so a later
		// connection to that port finds no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
