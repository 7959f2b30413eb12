/*
 * Robolectric tests for CabmaniaSyncService, which reads the stored customer's open rides from the
 * server into the phone's database and posts a notification when a bid appears that was not seen
 * before. Each test seeds the server through TestSupport.post and the phone through db(), then
 * calls tick() to create and start a fresh service. The tick's effects are not done when
 * startCommand returns, so tests poll for them with TestSupport.waitFor. The BIDS_STRING
 * preference is the state the tests share with the service: they write bid ids into it beforehand
 * and read it back afterwards. Each service started is kept in services so tearDown can destroy
 * it.
 */
package com.torvora.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvora.android.R;
import com.torvora.android.TestSupport;
import com.torvora.android.base.BaseActivity;
import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.manchester.SplashActivity;
import com.torvora.android.object.Customer;
import com.torvora.android.object.json.APIJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CabmaniaSyncServiceTest {

	/**
	 * The application from Robolectric, used for the system services, the preferences and each
	 * DatabaseHandler.
	 */
	private Application app;
	/**
	 * Checked by notification id; the tests expect the new-bid notification under 1555889.
	 */
	private NotificationManager notifications;
	/**
	 * The preferences file whose BIDS_STRING entry the tests seed and then watch for the service's
	 * rewrite.
	 */
	private SharedPreferences prefs;
	/**
	 * Collects the controller from every tick() so each started service can be destroyed after the
	 * test.
	 */
	private final List<ServiceController<CabmaniaSyncService>> services = new ArrayList<>();

	@Before
	public void setUp() {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		prefs = app.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		// Destroys the services in the order they were started, so that no started service is left
		// undestroyed when the next test begins.
		for (ServiceController<CabmaniaSyncService> service : services)
			service.destroy();
	}

	@Test
	public void theSplashAndTheBootReceiverStartTheSyncService() {
		// setup() runs the splash through create, start and resume, which is enough for it to
		// start the service.
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CabmaniaSyncService.class.getName(), started.getComponent().getClassName());
		// assertSame checks identity: the splash must start the exact Intent object held in
		// BaseActivity.intentCabmaniaService, not an equal copy.
		assertSame(BaseActivity.intentCabmaniaService, started);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so it must be idled before the receiver
		// has started anything.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CabmaniaSyncService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aTickWithAStoredCustomerStoresTheRidesAndNotifiesNewBids() throws Exception {
		String email = storeCustomerWithRide();
		JsonObject ride = createRide(email);

		// The ride already has bids when it is created, so a single tick should both store the
		// ride and find unseen bids.
		tick();
		TestSupport.waitFor(() -> shadowOf(notifications).getNotification(1555889) != null);

		// The stored job's id must match the server's JobID, and the stored bid count must equal
		// the number of bids in the create-ride reply.
		List<APIJob> jobs = db().getJobs(1, "open_jobs", "bids");
		assertEquals(1, jobs.size());
		assertEquals(ride.get("JobID").getAsInt(), jobs.get(0)._id);
		assertEquals(ride.getAsJsonArray("bids").size(), db().getBids("bids").size());
		Notification posted = shadowOf(notifications).getNotification(1555889);
		assertEquals(app.getString(R.string.notification_new_bid_title), shadowOf(posted).getContentTitle());
		// A PendingIntent may carry a back stack of intents; the last one is the screen the tap
		// opens, which must be the rides screen.
		Intent[] tap = shadowOf(posted.contentIntent).getSavedIntents();
		assertEquals(MyRidesTabsActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
	}

	@Test
	public void onlyBidsNotSeenBeforeRaiseTheNotification() throws Exception {
		String email = storeCustomerWithRide();
		JsonObject ride = createRide(email);
		// For bids 12 and 15 this builds seen as "12;15;" and longerIds as "912;915;", so the
		// first tick must still count both bids as new.
		StringBuilder seen = new StringBuilder(), longerIds = new StringBuilder();
		for (JsonElement bid : ride.getAsJsonArray("bids")) {
			seen.append(bid.getAsJsonObject().get("bidID").getAsInt()).append(';');
			longerIds.append('9').append(bid.getAsJsonObject().get("bidID").getAsInt()).append(';');
		}
		// ids that merely hold a bid's id, such as 912 for bid 12, don't make it seen
		prefs.edit().putString("BIDS_STRING", longerIds.toString()).commit();
		tick();
		TestSupport.waitFor(() -> shadowOf(notifications).getNotification(1555889) != null);
		// Clears the first notification so a second one can be told apart from it.
		notifications.cancelAll();

		// Every current bid is now listed as seen, plus an id no bid has; the tick must not notify
		// and must drop that id.
		prefs.edit().putString("BIDS_STRING", seen + "stale;").commit();

		tick();
		// The default "stale" keeps the wait going while the key is missing; it ends once the
		// service has rewritten the list without the stale id.
		TestSupport.waitFor(() -> !prefs.getString("BIDS_STRING", "stale").contains("stale"));
		assertNull(shadowOf(notifications).getNotification(1555889));
		// A second tick over the same ride must leave one stored job, not a duplicate.
		assertEquals(1, db().getJobs(1, "open_jobs", "bids").size());

		// A new bid on the same ride has an id missing from BIDS_STRING, so the next tick must
		// notify again.
		TestSupport.post("/api/operator/place-bid", "jobId", ride.get("JobID").getAsString(), "spId", "1");
		tick();
		TestSupport.waitFor(() -> shadowOf(notifications).getNotification(1555889) != null);
	}

	@Test
	public void aTickWithNoStoredCustomerSendsNothing() {
		// Seeds a value that must survive the tick unchanged, proving that without a customer the
		// list is not rewritten.
		prefs.edit().putString("BIDS_STRING", "7;").commit();
		// Snapshot of service threads already asleep, taken before this tick so that a newly
		// sleeping thread marks the end of its work.
		Set<Thread> asleepBefore = sleepingTicks();

		tick();
		// Waits until some service thread is asleep that was not asleep before, i.e. this tick has
		// finished without posting anything.
		TestSupport.waitFor(() -> !asleepBefore.containsAll(sleepingTicks()));

		assertEquals("7;", prefs.getString("BIDS_STRING", ""));
		// getJobs returns null rather than an empty list when no job has been stored.
		assertNull(db().getJobs(1, "open_jobs", "bids"));
		assertEquals(0, shadowOf(notifications).size());
	}

	/** Starts a sync service; its timer ticks at once. */
	private void tick() {
		// startCommand(0, 1) passes no flags and start id 1; the controller is kept for tearDown.
		services.add(Robolectric.buildService(CabmaniaSyncService.class).create().startCommand(0, 1));
	}

	/** Tick threads that have done their work and sleep until the next one. */
	private static Set<Thread> sleepingTicks() {
		Set<Thread> asleep = new HashSet<>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] frames = e.getValue();
			// frames[0] is the top of the stack, so only threads currently inside a sleep method
			// pass; threads with no frames are skipped.
			if (frames.length == 0 || !frames[0].getMethodName().startsWith("sleep"))
				continue;
			for (StackTraceElement frame : frames)
				if (frame.getClassName().startsWith(CabmaniaSyncService.class.getName()))
					asleep.add(e.getKey());
		}
		return asleep;
	}

	private String storeCustomerWithRide() throws Exception {
		// A random email per call keeps each test's customer apart from any other already on the
		// server.
		String email = "sync-" + UUID.randomUUID() + "@example.com";
		TestSupport.post("/api/customer/create", "email", email, "password", "secret", "firstName", "Syd",
				"lastName", "Sync", "phonePrefix", "44", "phone", "7700900301");
		// The phone copy uses the same email and password as the server account, so the service
		// can use these stored details for that account.
		db().insertCustomer(new Customer("Syd", "Sync", "44", "7700900301", email, "secret"));
		return email;
	}

	private static JsonObject createRide(String email) throws Exception {
		// The year is always next year, so the ride date on June 1st lies in the future whatever
		// the current date; the reply holds JobID and the bids array the tests read.
		return JsonParser.parseString(TestSupport.post("/api/customer/create-ride", "cususername", email,
				"cuspassword", "secret", "fromAddressDisplayName", "Manchester Airport", "fromAddressLat", "53.3588",
				"fromAddressLong", "-2.2727", "toAddressDisplayName", "Old Trafford", "toAddressLat", "53.4631",
				"toAddressLong", "-2.2913", "dateTimeYear", Integer.toString(LocalDate.now().getYear() + 1),
				"dateTimeMonth", "6", "dateTimeDay", "1", "dateTimeHour", "10", "dateTimeMin", "0", "pax", "2"))
				.getAsJsonObject();
	}

	/**
	 * Returns a new handler on each call, so every read goes to the database rather than to a
	 * cached object.
	 */
	private DatabaseHandler db() {
		return new DatabaseHandler(app);
	}
}
