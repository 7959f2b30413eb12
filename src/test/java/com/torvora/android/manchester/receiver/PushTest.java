/*
 * Robolectric tests of push messages. The map's resume registers with GCM, stores the registration
 * ID in its preferences and sends it to the server for the stored customer. A received GCM
 * broadcast starts GcmIntentService, which posts a notification whose tap opens the splash with
 * the message ID, and the splash then routes by that ID. Notifications are read back from the
 * shadow NotificationManager under one fixed ID, and the server's registration reply is recovered
 * from the map's log.
 */
package com.torvora.android.manchester.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvora.android.TestSupport;
import com.torvora.android.activity.CabmaniaMainMapActivity;
import com.torvora.android.activity.MyRidesTabsActivity;
import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.manchester.R;
import com.torvora.android.manchester.SplashActivity;
import com.torvora.android.object.Customer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		TestSupport.server();
		Session.setActiveSession(null);
		app = RuntimeEnvironment.getApplication();
		// The shadow of this manager keeps posted notifications, so tests can read them back by
		// ID.
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void theMapsResumeRegistersWithGcmAndSendsTheIdForTheStoredCustomer() throws Exception {
		String email = "push-" + UUID.randomUUID() + "@example.com";
		TestSupport.post("/api/customer/create", "email", email, "password", "secret", "firstName", "Gus",
				"lastName", "Push", "phonePrefix", "44", "phone", "7700900201");
		DatabaseHandler db = new DatabaseHandler(app);
		db.insertCustomer(new Customer("Gus", "Push", "44", "7700900201", email, "secret"));
		db.close();

		// setup drives the map through create, start and resume, and resume is where registration
		// begins.
		Robolectric.buildActivity(CabmaniaMainMapActivity.class).setup();

		// Registration and the server call finish later, so this polls until both the stored ID
		// and the logged reply exist.
		TestSupport.waitFor(() -> registerReply() != null && !storedRegId().isEmpty());
		String regId = storedRegId();
		assertTrue(regId.startsWith("stub-gcm-"));
		JsonObject reply = registerReply();
		assertEquals(200, reply.get("Status").getAsInt());
		assertTrue(reply.get("Errors").isJsonNull());
		// The server echoes the ID it saved, which must match the one stored on the device.
		assertEquals(regId, reply.get("GCMRegId").getAsString());
	}

	@Test
	public void aGcmMessageRaisesANotificationWhoseTapOpensMyRidesThroughTheSplash() throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "NEW_BID"));
		// Idling delivers the broadcast to its receiver, which starts the service rather than
		// handling the message itself.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric records started services without running them, so the test builds the
		// service from that intent and calls handleIntent itself.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();

		// 1555889 is the ID the service posts under, and the same ID is used for every message
		// type below.
		Notification posted = shadowOf(notifications).getNotification(1555889);
		assertEquals(app.getString(R.string.notification_new_bid_title), shadowOf(posted).getContentTitle());
		// Sending the PendingIntent records the activity start on the application's shadow.
		posted.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
		// The splash's delay must pass before it routes; NEW_BID sends it to My Rides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(MyRidesTabsActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachMessageIdPostsItsTitleAndTextAndCarriesTheIdToTheSplash() {
		// Message IDs without their own strings, such as RATING_REMINDER and SPECIAL_OFFER, fall
		// back to the app name and the general message text.
		String[][] cases = {
				{ "NEW_SYSTEM_BID", app.getString(R.string.notification_new_system_bid_title),
						app.getString(R.string.notification_new_system_bid_text) },
				{ "NEW_BID", app.getString(R.string.notification_new_bid_title),
						app.getString(R.string.notification_new_bid_text) },
				{ "OFFER_ACCEPTED", app.getString(R.string.notification_offer_accepted_title),
						app.getString(R.string.notification_offer_accepted_text) },
				{ "RATING_REMINDER", app.getString(R.string.app_name), app.getString(R.string.notification_general_messgae) },
				{ "SPECIAL_OFFER", app.getString(R.string.app_name), app.getString(R.string.notification_general_messgae) } };
		// Every case posts under the same notification ID, so each replaces the previous one and
		// getNotification reads the latest.
		for (String[] c : cases) {
			handle(new Intent().putExtra("message", c[0]));
			Notification posted = shadowOf(notifications).getNotification(1555889);
			assertEquals(c[0], c[1], shadowOf(posted).getContentTitle());
			assertEquals(c[0], c[2], shadowOf(posted).getContentText());
			// getSavedIntent exposes the intent inside the PendingIntent without sending it.
			Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
			assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
			// The ID travels as GCM_MSG_ID, the extra the splash routes on.
			assertEquals(c[0], tap.getStringExtra("GCM_MSG_ID"));
		}
	}

	@Test
	public void noNotificationWithoutAMessageExtraOrForOtherMessageTypes() {
		// Three intents that must post nothing: one without a message extra, and two with a
		// message but with a message_type of deleted_messages or send_error.
		handle(new Intent().putExtra("collapse_key", "do_not_collapse"));
		handle(new Intent().putExtra("message", "NEW_BID").putExtra("message_type", "deleted_messages"));
		handle(new Intent().putExtra("message", "NEW_BID").putExtra("message_type", "send_error"));

		// A count of zero across all three shows that none posted, not merely that a later one
		// replaced an earlier one.
		assertEquals(0, shadowOf(notifications).size());
	}

	private void handle(Intent message) {
		Robolectric.buildIntentService(GcmIntentService.class, message).create().handleIntent();
	}

	private String storedRegId() {
		// The map keeps the ID in preferences named after its simple class name, under
		// registration_id; the empty default is what the poll waits to see change.
		return app.getSharedPreferences(CabmaniaMainMapActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString("registration_id", "");
	}

	/** The server's reply to the registration, as the map received it. */
	private static JsonObject registerReply() {
		// The map logs the reply under its TAG as this prefix followed by the raw JSON, so the
		// text after the prefix is parsed back.
		String prefix = "onCustomerRegisterGCMRegIdResultReceived ";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CabmaniaMainMapActivity.TAG))
			if (item.msg.startsWith(prefix))
				return JsonParser.parseString(item.msg.substring(prefix.length())).getAsJsonObject();
		// Null means the reply has not been logged yet, which keeps waitFor polling.
		return null;
	}
}
