/*
 * Checks that HTTPPostServiceTask hands its reply to the callback matching the endpoint: a
 * get-rides post goes to onResultReceived and a get-history post goes to onHistoryResultReceived.
 * The test creates two rides on the server and cancels one. It then expects the open ride in the
 * first reply and only the cancelled ride in the second.
 */
package com.torvora.android.task;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.torvora.android.TestSupport;
import com.torvora.android.base.BaseConstants;
import com.torvora.android.base.BaseService;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.object.json.APIMyRidesResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HTTPPostServiceTaskTest {

	/**
	 * Records each callback's data in its own field, so a test can see which callback a task used.
	 */
	public static class RidesService extends BaseService {
		String rides, history;

		@Override
		public void onResultReceived(String data) {
			rides = data;
		}

		@Override
		public void onHistoryResultReceived(String data) {
			history = data;
		}
	}

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void openRidesReachOnResultReceivedAndHistoryOnHistoryResultReceived() throws Exception {
		String email = "service-" + UUID.randomUUID() + "@example.com";
		TestSupport.post("/api/customer/create", "email", email, "password", "secret1", "firstName", "Ann",
				"lastName", "Lee", "phonePrefix", "44", "phone", "7700900123");
		// Two rides, one to stay open and one to cancel, so the two lists hold different IDs.
		int open = createRide(email), cancelled = createRide(email);
		TestSupport.post("/api/customer/cancel-ride", "email", email, "password", "secret1", "jobId",
				Integer.toString(cancelled), "reason", "Plans changed");
		StringPairSet[] customer = { new StringPairSet(BaseConstants.API_CUSTOMER_USERNAME, email),
				new StringPairSet(BaseConstants.API_CUSTOMER_PASSWORD, "secret1") };
		// Only onCreate runs here; the service is used as the callback target.
		RidesService service = Robolectric.buildService(RidesService.class).create().get();

		new HTTPPostServiceTask(service, "manchester-app", "manchester-secret", BaseConstants.BASE_URL,
				BaseConstants.CUSTOMER_GET_RIDES, customer).startTask();
		TestSupport.waitFor(() -> service.rides != null);
		assertEquals(List.of(open), ids(new Gson().fromJson(service.rides, APIMyRidesResponse.class).jobs));
		// The rides reply must not also reach the history callback.
		assertNull(service.history);

		// Reset so that the null check after the history call proves the history reply did not go
		// to onResultReceived.
		service.rides = null;
		new HTTPPostServiceTask(service, "manchester-app", "manchester-secret", BaseConstants.BASE_URL,
				BaseConstants.CUSTOMER_GET_HISTORY, customer).startTask();
		TestSupport.waitFor(() -> service.history != null);
		assertEquals(List.of(cancelled),
				ids(new Gson().fromJson(service.history, APIMyRidesResponse.class).historyJobs));
		assertNull(service.rides);
	}

	private static List<Integer> ids(List<APIJob> jobs) {
		List<Integer> ids = new ArrayList<>();
		for (APIJob job : jobs)
			ids.add(job._id);
		return ids;
	}

	private static int createRide(String email) throws Exception {
		String reply = TestSupport.post("/api/customer/create-ride", "email", email, "password", "secret1",
				"fromAddressDisplayName", "Piccadilly Station", "fromAddressLat", "53.4774", "fromAddressLong", "-2.2309",
				"toAddressDisplayName", "Manchester Airport Terminal 1", "toAddressLat", "53.365", "toAddressLong",
				"-2.2728", "dateTimeYear", "2030", "dateTimeMonth", "6", "dateTimeDay", "1", "dateTimeHour", "9",
				"dateTimeMin", "30");
		// JobID in the reply is the new ride's ID, used for the cancel and the comparisons.
		return JsonParser.parseString(reply).getAsJsonObject().get("JobID").getAsInt();
	}
}
