/*
 * Robolectric tests of the splash screen's routing. After its start delay, the splash finishes and
 * opens either the map or My Rides, depending on the GCM_MSG_ID extra. When a customer row is
 * stored, it first logs that customer in against the test server. Tests create customers on the
 * server, write a local Customer row through DatabaseHandler, run the splash through launch, and
 * then read the row back to see what the login changed. fromList builds the map from the splash's
 * intent and reads its From list, so the seeded favourites can be compared across two launches.
 */
package com.torvora.android.manchester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvora.android.TestSupport;
import com.torvora.android.activity.CabmaniaMainMapActivity;
import com.torvora.android.activity.MyRidesTabsActivity;
import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.object.Customer;
import com.torvora.android.object.json.APIAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.server();
		// Clears any Facebook session that a previous test left as the static active session, so
		// each login path starts without one.
		Session.setActiveSession(null);
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void withNoStoredCustomerTheSplashOpensTheMapWithItsBookingForm() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advancing the main looper by 1.5 seconds lets the splash's delayed step run; with no
		// stored customer there is no login, so the next activity is already recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(CabmaniaMainMapActivity.class.getName(), next.getComponent().getClassName());

		// The map is built from the splash's own intent, so the check covers what the splash hands
		// over rather than a default launch.
		CabmaniaMainMapActivity map = Robolectric.buildActivity(CabmaniaMainMapActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, map.findViewById(R.id.btnGetQuotes).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.tvFrom).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.tvTo).getVisibility());
	}

	@Test
	public void aStoredCustomerIsLoggedInAndTheDefaultAddressesAreSeededOnceAsRecentFavourites() throws Exception {
		String email = uniqueEmail();
		String ticket = createCustomer(email, "secret1", "Ann", "Server", "7700900101");
		// The local row holds stale names and phone but the server's password, so a successful
		// login must overwrite the names, token, prefix and phone with the server's values while
		// keeping the stored password.
		store(new Customer("Old", "Name", "1", "000", email, "secret1"));

		Intent next = launch(new Intent());
		assertEquals(CabmaniaMainMapActivity.class.getName(), next.getComponent().getClassName());
		Customer stored = storedCustomer();
		assertEquals(ticket, stored.get_token());
		assertEquals("Ann", stored.get_firstname());
		assertEquals("Server", stored.get_lastname());
		assertEquals("44", stored.get_phone_number_prefix());
		assertEquals("7700900101", stored.get_phone_number());
		assertEquals("secret1", stored.get_password());

		// Five favourites after the first launch; the second launch below must give the same list,
		// which shows the defaults are not inserted again once seeded.
		List<String> favourites = fromList(next);
		assertEquals(5, favourites.size());
		assertTrue(favourites.contains("Manchester Airport, Manchester M90 1QX"));
		assertTrue(favourites.contains("Old Trafford, Sir Matt Busby Way, Manchester M16 0RA"));

		Intent again = launch(new Intent());
		assertEquals(favourites, fromList(again));
		assertEquals(ticket, storedCustomer().get_token());
	}

	@Test
	public void aStoredFacebookCustomerLogsInWithTheFacebookId() throws Exception {
		String email = uniqueEmail();
		String ticket = createCustomer(email, "secret2", "Fay", "Book", "7700900102");
		// Built with the constructor that takes no password, so the login can only succeed through
		// the Facebook ID set on the next line.
		Customer facebookCustomer = new Customer("Stale", "Names", "", "", email);
		facebookCustomer._facebookID = "fb-" + UUID.randomUUID();
		store(facebookCustomer);

		Intent next = launch(new Intent());

		assertEquals(CabmaniaMainMapActivity.class.getName(), next.getComponent().getClassName());
		Customer stored = storedCustomer();
		assertEquals(ticket, stored.get_token());
		assertEquals("Fay", stored.get_firstname());
		assertEquals("Book", stored.get_lastname());
		// The Facebook ID survives the refresh even though the names and token are replaced.
		assertEquals(facebookCustomer._facebookID, stored.get_facebookID());
	}

	@Test
	public void bidNotificationsOpenMyRidesAndOtherMessagesOpenTheMap() {
		String[][] cases = { { "NEW_BID", MyRidesTabsActivity.class.getName() },
				{ "NEW_SYSTEM_BID", MyRidesTabsActivity.class.getName() },
				{ "OFFER_ACCEPTED", MyRidesTabsActivity.class.getName() },
				{ "RATING_REMINDER", CabmaniaMainMapActivity.class.getName() },
				{ "SOMETHING_ELSE", CabmaniaMainMapActivity.class.getName() } };
		for (String[] c : cases) {
			Intent next = launch(new Intent().putExtra("GCM_MSG_ID", c[0]));
			// The message ID is the assertion message, so a failure names the case that routed
			// wrongly.
			assertEquals(c[0], c[1], next.getComponent().getClassName());
		}
	}

	@Test
	public void aRefusedLoginClearsTheCustomerAndStillOpensTheMap() throws Exception {
		String email = uniqueEmail();
		createCustomer(email, "before", "Rex", "Fused", "7700900103");
		// Changing the password on the server leaves the stored row with the old one, so the
		// splash's login is refused.
		TestSupport.post("/api/customer/change-password", "cususername", email, "cuspassword", "before",
				"password1", "after", "password2", "after");
		store(new Customer("Rex", "Fused", "44", "7700900103", email, "before"));

		Intent next = launch(new Intent());

		assertEquals(CabmaniaMainMapActivity.class.getName(), next.getComponent().getClassName());
		// A refused login deletes the stored row, yet the map still opens.
		assertNull(storedCustomer());

		// a login reply that is not JSON, such as a proxy's error page, also opens the map
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Calls the result handler directly, without the network, to feed it a reply that cannot
		// be parsed as JSON.
		splash.onLoginResultReceived("<html>Bad gateway</html>", new Customer("Rex", "Fused", "44", "7700900103", email, "before"));
		assertEquals(CabmaniaMainMapActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSplashClosedBeforeItsDelayOpensNothing() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		// Destroying the activity before the looper reaches the delay must cancel the pending
		// start; idling 3 seconds, twice the usual wait, shows nothing fires later.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** Runs the splash with this intent until it opens the next screen, and returns that intent. */
	private Intent launch(Intent intent) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The login reply may arrive after the looper has been idled, so this polls; peek leaves
		// the intent queued for the get below, which removes it.
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// The splash must finish itself once it has handed over to the next screen.
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	/** The map's From list as a tap on From shows it, without the current-location row. */
	private List<String> fromList(Intent mapIntent) {
		CabmaniaMainMapActivity map = Robolectric.buildActivity(CabmaniaMainMapActivity.class, mapIntent).setup().get();
		// Tapping From is what fills listView1 with address rows, so the adapter is read only
		// after the click.
		map.findViewById(R.id.tvFrom).performClick();
		ListAdapter adapter = ((ListView) map.findViewById(R.id.listView1)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			String name = ((APIAddress) adapter.getItem(i))._displayName;
			// Rows that begin with the current-location label are dropped, so only stored
			// addresses are counted; the five expected above exclude that row.
			if (!name.startsWith(map.getString(R.string.current_location)))
				names.add(name);
		}
		return names;
	}

	private static String uniqueEmail() {
		// A random UUID keeps each test's account new on the server, so repeated runs do not
		// collide with an existing email.
		return "splash-" + UUID.randomUUID() + "@example.com";
	}

	/** Registers the customer on the server and returns its ticket. */
	private static String createCustomer(String email, String password, String first, String last, String phone)
			throws Exception {
		JsonObject reply = JsonParser.parseString(TestSupport.post("/api/customer/create", "email", email,
				"password", password, "firstName", first, "lastName", last, "phonePrefix", "44", "phone", phone))
				.getAsJsonObject();
		// Status 200 means the account was created; the returned Ticket is what a later login must
		// store as the customer's token.
		assertEquals(200, reply.get("Status").getAsInt());
		return reply.get("Ticket").getAsString();
	}

	private void store(Customer customer) {
		// Each helper opens its own DatabaseHandler on the application context and closes it
		// before returning.
		DatabaseHandler db = new DatabaseHandler(app);
		db.insertCustomer(customer);
		db.close();
	}

	private Customer storedCustomer() {
		DatabaseHandler db = new DatabaseHandler(app);
		// getCustomer gives null when no row is stored, as the refused-login test expects.
		Customer customer = db.getCustomer();
		db.close();
		return customer;
	}
}
