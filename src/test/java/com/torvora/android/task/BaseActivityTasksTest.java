/*
 * Tests of two tasks that report back to a BaseActivity. CreateRideTask posts ride fields with the
 * API credentials and passes the raw reply to onCreateRideResultReceived, and
 * SaveShapesToDatabaseTask calls onSaveShapesToDatabaseCompleted when done. RideActivity overrides
 * both callbacks to record what arrived, and each test polls those fields through
 * TestSupport.waitFor.
 */
package com.torvora.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.torvora.android.TestSupport;
import com.torvora.android.base.BaseActivity;
import com.torvora.android.base.BaseConstants;
import com.torvora.android.object.ExtendedMarker;
import com.torvora.android.object.ExtendedShape;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APICreateRideResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTasksTest {

	/**
	 * Public and static so Robolectric can build it as an activity; it only captures callback
	 * results.
	 */
	public static class RideActivity extends BaseActivity {
		/**
		 * Null until the task reports, which is what the first test waits on.
		 */
		String createRideReply;
		/**
		 * Counts completions, so a second run can be told apart from the first.
		 */
		int shapesSaved;

		@Override
		public void onCreateRideResultReceived(String strBuff) {
			createRideReply = strBuff;
		}

		@Override
		public void onSaveShapesToDatabaseCompleted() {
			shapesSaved++;
		}
	}

	private RideActivity activity;

	@Before
	public void setUp() {
		TestSupport.server();
		activity = Robolectric.buildActivity(RideActivity.class).setup().get();
	}

	@Test
	public void createRideTaskPostsTheFieldsAndHandsTheRawReplyToTheActivity() throws Exception {
		String email = "ride-" + UUID.randomUUID() + "@example.com";
		// The customer must exist on the server before a ride can be created for it.
		TestSupport.post("/api/customer/create", "email", email, "password", "secret1", "firstName", "Ann",
				"lastName", "Lee", "phonePrefix", "44", "phone", "7700900123");
		// Keys come from BaseConstants so the test sends the field names the app itself uses;
		// every value is passed as text.
		StringPairSet[] fields = {
				new StringPairSet(BaseConstants.API_CUSTOMER_USERNAME, email),
				new StringPairSet(BaseConstants.API_CUSTOMER_PASSWORD, "secret1"),
				new StringPairSet(BaseConstants.API_FROM_ADDRESS_DISPLAY_NAME, "Piccadilly Station"),
				new StringPairSet(BaseConstants.API_FROM_ADDRESS_LAT, "53.4774"),
				new StringPairSet(BaseConstants.API_FROM_ADDRESS_LONG, "-2.2309"),
				new StringPairSet(BaseConstants.API_TO_ADDRESS_DISPLAY_NAME, "Manchester Airport Terminal 1"),
				new StringPairSet(BaseConstants.API_TO_ADDRESS_LAT, "53.365"),
				new StringPairSet(BaseConstants.API_TO_ADDRESS_LONG, "-2.2728"),
				new StringPairSet(BaseConstants.API_DATE_TIME_YEAR, "2030"),
				new StringPairSet(BaseConstants.API_DATE_TIME_MONTH, "6"),
				new StringPairSet(BaseConstants.API_DATE_TIME_DAY, "1"),
				new StringPairSet(BaseConstants.API_DATE_TIME_HOUR, "9"),
				new StringPairSet(BaseConstants.API_DATE_TIME_MIN, "30"),
				new StringPairSet(BaseConstants.API_PASSENGERS, "2") };

		new CreateRideTask(activity, "manchester-app", "manchester-secret", BaseConstants.BASE_URL,
				BaseConstants.CUSTOMER_CREATE_RIDE, fields).startTask();
		// The task reports back later, so the test polls for the callback.
		TestSupport.waitFor(() -> activity.createRideReply != null);

		APICreateRideResponse reply = new Gson().fromJson(activity.createRideReply, APICreateRideResponse.class);
		assertEquals(activity.createRideReply, 200, reply.status);
		// The server answers a new ride with at least one bid.
		assertFalse(reply.bids.isEmpty());
		String rides = TestSupport.post("/api/customer/get-rides/", "email", email, "password", "secret1");
		// The comma after the ID stops job 7 matching a ride with ID 70; Passengers 2 shows the
		// passenger field arrived.
		assertTrue(rides, rides.contains("\"Id\":" + reply.jobID + ",") && rides.contains("\"Passengers\":2"));
	}

	@Test
	public void saveShapesTaskReportsCompletionWithOrWithoutShapes() {
		ExtendedShape shape = new ExtendedShape();
		shape._markers.add(new ExtendedMarker(new LatLng(53.4774, -2.2309)));
		// One marker keyed 1 and one shape keyed by its own _id, each map holding a single entry.
		new SaveShapesToDatabaseTask(activity, Map.of(1, new ExtendedMarker(new LatLng(53.365, -2.2728))),
				Map.of(shape._id, shape)).execute();
		TestSupport.waitFor(() -> activity.shapesSaved == 1);

		// Null maps must still reach the completion callback, taking the count to 2.
		new SaveShapesToDatabaseTask(activity, null, null).execute();
		TestSupport.waitFor(() -> activity.shapesSaved == 2);
	}
}
