/*
 * Robolectric tests of the map screen against the local API server. They cover address search with
 * its cached results and favourites, the date, passenger, luggage and option controls kept in the
 * static booking and restored on rebuild, the get-quotes checks with the login or registration
 * panel, the map's markers and route, the menu, and Back. Geocoder answers come from the static
 * lists of the FixedGeocoder shadow. A TestMapActivity subclass lets a test switch on private
 * booking and call the booking check directly. Results delivered by AsyncTasks are awaited with
 * TestSupport.waitFor, and rides and customers are checked by posting straight to the server.
 */
package com.torvora.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvora.android.R;
import com.torvora.android.TestSupport;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.object.Customer;
import com.torvora.android.object.json.APIAddress;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.task.GetDrivingDirectionsTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** The map screen: address search, booking details, get quotes with login or registration, the map, menu and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CabmaniaMainMapActivityTest.FixedGeocoder.class)
public class CabmaniaMainMapActivityTest {

	/**
	 * The coordinates the server's search results for these places carry, as the assertions on the
	 * picked booking show; markers and route ends are matched against them.
	 */
	private static final LatLng PICCADILLY = new LatLng(53.4774, -2.2309);
	private static final LatLng TERMINAL_1 = new LatLng(53.365, -2.2728);

	/** Geocoder answers for the app's geocoding (it makes a new Geocoder each time). */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		/**
		 * Static, so every Geocoder the app creates sees them. setUp clears both lists, and each
		 * call returns the same list whatever coordinates, name or maxResults it is given.
		 */
		static final List<Address> addresses = new ArrayList<>(), named = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			return named;
		}
	}

	/**
	 * Kept so a test can take the screen through pause, stop and destroy and then read what it
	 * saved.
	 */
	private ActivityController<? extends CabmaniaMainMapActivity> controller;
	private CabmaniaMainMapActivity act;

	@Before
	public void setUp() throws Exception {
		// Runs before the screen's classes are used, so the directions and API hosts already point
		// at the local server.
		TestSupport.server();
		// The shadow lists and the private-booking flag are static, so each test starts with them
		// empty and off.
		FixedGeocoder.addresses.clear();
		FixedGeocoder.named.clear();
		TestMapActivity.privateBooking = false;
		// a static of NewBaseActivity: a fix left by an earlier test would add a current-location row
		Field myLocation = NewBaseActivity.class.getDeclaredField("_myLocation");
		myLocation.setAccessible(true);
		// A static field, so the instance argument is null.
		myLocation.set(null, null);
	}

	/** The map screen, able to read private_booking_app as "true" and to run checkBookingDetails. */
	public static class TestMapActivity extends CabmaniaMainMapActivity {
		/**
		 * Read by getResources, which the screen calls while it is being built, so a test sets it
		 * before open.
		 */
		static boolean privateBooking;
		private Resources privateResources;

		/**
		 * Lets a test reach checkBookingDetails with a booking it has set up by hand.
		 */
		public String check(APIJob booking) {
			return checkBookingDetails(booking);
		}

		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			// Created once, on the first call made while the flag is on. It shares the base
			// assets, metrics and configuration and changes only the one string; every other id
			// goes to super.
			if (privateBooking && privateResources == null)
				privateResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.private_booking_app ? "true" : super.getString(id);
					}
				};
			return privateBooking ? privateResources : base;
		}
	}

	@Test
	public void aSearchedAddressBecomesThePickupOrDestinationAndIsCachedUnderItsTerm() {
		open(CabmaniaMainMapActivity.class);
		// Clicking the label opens the list, then the term is typed and the editor action sent;
		// the reply arrives from the server on a background task, hence the waits.
		search(R.id.tvFrom, R.id.etFrom, "Piccadilly");
		TestSupport.waitFor(() -> visible(R.id.LLlistView));
		assertEquals("Manchester Piccadilly Station, Station Approach, Manchester M60 7RA", rowTitle(0));
		pick(0);
		// Read once and checked again after the later picks, which shows that both ends are
		// written into the same static booking object.
		APIJob booking = CabmaniaMainMapActivity._taxiBooking;
		assertEquals("Manchester Piccadilly Station, Station Approach, Manchester M60 7RA", booking._displayName);
		assertEquals("Station Approach", booking._street);
		assertEquals("M60 7RA", booking._postcode);
		assertEquals(PICCADILLY.latitude, booking._lat, 1e-9);
		assertEquals(PICCADILLY.longitude, booking._long, 1e-9);
		assertEquals(booking._displayName, text(R.id.tvFrom));
		assertFalse(visible(R.id.LLlistView));

		search(R.id.tvTo, R.id.etTo, "Terminal 1");
		TestSupport.waitFor(() -> visible(R.id.LLlistView));
		// The row title is shorter than what the pick stores: the list shows "Terminal 1 Ringway
		// Road" while the booking gets the full address line.
		assertEquals("Terminal 1 Ringway Road", rowTitle(0));
		pick(0);
		assertEquals("Manchester Airport Terminal 1, Ringway Road, Manchester M90 1QX", booking._toDisplayName);
		assertEquals("Terminal 1", booking._toHouse);
		assertEquals("M90 1QX", booking._toPostcode);
		assertEquals(TERMINAL_1.latitude, booking._toLat, 1e-9);

		// the picked address is now a favourite, and the term's results come from the cache at once
		act.findViewById(R.id.tvTo).performClick();
		assertTrue(visible(R.id.LLlistView));
		// Two rows, the two addresses picked so far.
		assertEquals(2, listView().getAdapter().getCount());
		// Upper case and surrounding spaces still hit the results cached under "Piccadilly", and
		// the progress bar stays hidden because no request is made.
		editorGo(R.id.etTo, "  PICCADILLY ");
		assertTrue(visible(R.id.LLlistView));
		assertEquals(View.INVISIBLE, act.findViewById(R.id.progressBarDownload).getVisibility());
		assertEquals("Manchester Piccadilly Station, Station Approach, Manchester M60 7RA", rowTitle(0));

		// picking another result of a term that also finds a favourite leaves that favourite
		pick(0);
		search(R.id.tvTo, R.id.etTo, "Station");
		TestSupport.waitFor(() -> visible(R.id.LLlistView));
		for (int i = 0; i < listView().getAdapter().getCount(); i++)
			if (((APIAddress) listView().getAdapter().getItem(i))._displayName.startsWith("Manchester Victoria Station"))
				pick(i);
		act.findViewById(R.id.tvTo).performClick();
		// Three rows: Piccadilly, Terminal 1 and Victoria.
		assertEquals(3, listView().getAdapter().getCount());
	}

	@Test
	public void favouritesLeadWithTheCurrentLocationAnEmptyTermDoesNothingAndNoMatchIsReported() {
		open(CabmaniaMainMapActivity.class);
		// The reverse geocoder's answer is in place before the location arrives, so the first row
		// reads "Current location: " followed by that line.
		FixedGeocoder.addresses.add(address("1 Piccadilly Gardens, Manchester"));
		fixLocation(PICCADILLY);
		act.findViewById(R.id.tvFrom).performClick();
		assertTrue(visible(R.id.LLlistView));
		assertEquals("Current location: 1 Piccadilly Gardens, Manchester", rowTitle(0));
		pick(0);
		assertEquals("Current location: 1 Piccadilly Gardens, Manchester", CabmaniaMainMapActivity._taxiBooking._displayName);
		assertEquals(PICCADILLY.latitude, CabmaniaMainMapActivity._taxiBooking._lat, 1e-9);

		search(R.id.tvTo, R.id.etTo, "   ");
		// The condition already holds, so this only runs the main looper once.
		TestSupport.waitFor(() -> true);
		// A blank term sends no search: the list keeps its single current-location row, and no
		// toast appears.
		assertEquals(1, listView().getAdapter().getCount());
		assertTrue(rowTitle(0).startsWith("Current location: "));
		assertNull(ShadowToast.getLatestToast());

		search(R.id.tvTo, R.id.etTo, "Nowhere Street Zzyzx");
		// An unknown term comes back empty, which the screen reports with a toast while it closes
		// the list and hides the progress bar.
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(act.getString(R.string.error_searching_address), ShadowToast.getTextOfLatestToast());
		assertFalse(visible(R.id.LLlistView));
		assertEquals(View.INVISIBLE, act.findViewById(R.id.progressBarDownload).getVisibility());
	}

	@Test
	public void theBookingDetailsAreKeptInTheBookingAndSurviveTheScreenBeingRebuilt() {
		open(CabmaniaMainMapActivity.class);
		// Two days ahead at 10:05, so the time is in the future on every run; setting it shows the
		// return row.
		LocalDateTime out = LocalDateTime.now().plusDays(2).withHour(10).withMinute(5);
		setDateTime(R.id.tvDate, out);
		assertEquals(dateText(out), text(R.id.tvDate));
		assertTrue(visible(R.id.LLReturnDateTime));
		setDateTime(R.id.btnReturn, out.withHour(18).withMinute(30));
		assertEquals(dateText(out.withHour(18).withMinute(30)), text(R.id.tvReturnDate));
		((SeekBar) act.findViewById(R.id.seekBarPassengers)).setProgress(3);
		((SeekBar) act.findViewById(R.id.seekBarLuggage)).setProgress(2);
		act.findViewById(R.id.tvOptions).performClick();
		((CheckBox) act.findViewById(R.id.cbChildSeat)).setChecked(true);
		((CheckBox) act.findViewById(R.id.cbPetFriendly)).setChecked(true);

		// Taking the screen down to destroy stores the booking as JSON under TAXI_BOOKING, which
		// is read back here with Gson.
		controller.pause().stop().destroy();
		APIJob saved = new Gson().fromJson(act.getSharedPreferences("MY_SHARED_PREF", 0).getString("TAXI_BOOKING", ""), APIJob.class);
		// 10 is the value stored with child seat and pet friendly ticked, the two boxes checked
		// above.
		assertEquals(10, saved._specialServices);
		assertEquals(3, saved._passengers);
		assertEquals(2, saved._luggage);
		assertTrue(saved._returnRide);
		assertEquals(18, saved._returnDateTimeHour);

		// A new screen, which reads the saved booking back into its controls.
		open(CabmaniaMainMapActivity.class);
		assertEquals(dateText(out), text(R.id.tvDate));
		assertTrue(visible(R.id.LLReturnDateTime));
		assertEquals(dateText(out.withHour(18).withMinute(30)), text(R.id.tvReturnDate));
		assertEquals(3, ((SeekBar) act.findViewById(R.id.seekBarPassengers)).getProgress());
		assertEquals("2", text(R.id.textViewLuggage));
		boolean[] expected = { false, true, false, true, false };
		// Kept in step with expected: only the second and fourth boxes, child seat and pet
		// friendly, come back ticked.
		int[] boxes = { R.id.cbAirCon, R.id.cbChildSeat, R.id.cbWheelChair, R.id.cbPetFriendly, R.id.cbExecCar };
		for (int i = 0; i < boxes.length; i++)
			assertEquals(expected[i], ((CheckBox) act.findViewById(boxes[i])).isChecked());
	}

	@Test
	public void pastOrOutOfOrderTimesAreRefusedAndTheBarsStayWithinOneToNine() {
		open(CabmaniaMainMapActivity.class);
		LocalDateTime out = LocalDateTime.now().plusDays(2).withHour(10).withMinute(0);
		// A time one day back is refused with a toast, the date stays empty and no return row
		// appears.
		setDateTime(R.id.tvDate, LocalDateTime.now().minusDays(1));
		assertEquals(act.getString(R.string.error_date_time), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.tvDate));
		assertFalse(visible(R.id.LLReturnDateTime));

		setDateTime(R.id.tvDate, out);
		// A return equal to the outbound time is refused as well, so a return must be strictly
		// later; _returnRide is cleared.
		setDateTime(R.id.btnReturn, out);
		assertEquals(act.getString(R.string.error_date_time_return), ShadowToast.getTextOfLatestToast());
		assertEquals(act.getString(R.string.no_return), text(R.id.tvReturnDate));
		assertFalse(CabmaniaMainMapActivity._taxiBooking._returnRide);
		assertEquals(dateText(out), text(R.id.tvDate));

		setDateTime(R.id.btnReturn, out.plusHours(2));
		// Cleared so the assertion below sees a toast from the next step and not the identical one
		// left from before.
		ShadowToast.reset();
		// With the outbound at 10:00 and the return at 12:00, moving the outbound to 13:00 is
		// refused with the return message. Both the date and the return are cleared, and the year
		// goes back to 0.
		setDateTime(R.id.tvDate, out.plusHours(3));
		assertEquals(act.getString(R.string.error_date_time_return), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.tvDate));
		assertEquals(act.getString(R.string.no_return), text(R.id.tvReturnDate));
		assertEquals(0, CabmaniaMainMapActivity._taxiBooking._jobDateTimeYear);

		for (int bar : new int[] { R.id.seekBarPassengers, R.id.seekBarLuggage }) {
			SeekBar seekBar = act.findViewById(bar);
			// Values outside the range are held to 1 and 9: a progress of 0 reads back as 1, and
			// 12 as 9.
			seekBar.setProgress(0);
			assertEquals(1, seekBar.getProgress());
			seekBar.setProgress(12);
			assertEquals(9, seekBar.getProgress());
		}
		// The passengers label follows that bar's last value, 9.
		assertEquals("9", text(R.id.textViewPassengers));
	}

	@Test
	public void getQuotesWithAStoredCustomerSendsTheConfirmedRideAndOpensMyRides() throws Exception {
		// A new customer on the server, with the same credentials stored on the device, so Get
		// Quotes needs no login.
		String email = newCustomer("secret1");
		storeCustomer(email, "secret1");
		open(CabmaniaMainMapActivity.class);
		search(R.id.tvFrom, R.id.etFrom, "Piccadilly");
		TestSupport.waitFor(() -> visible(R.id.LLlistView));
		pick(0);
		search(R.id.tvTo, R.id.etTo, "Terminal 1");
		TestSupport.waitFor(() -> visible(R.id.LLlistView));
		pick(0);
		LocalDateTime out = LocalDateTime.now().plusDays(2).withHour(10).withMinute(5);
		setDateTime(R.id.tvDate, out);

		act.findViewById(R.id.btnGetQuotes).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("From: Manchester Piccadilly Station, Station Approach, Manchester M60 7RA",
				((TextView) dialog.findViewById(R.id.tvFrom)).getText().toString());
		assertEquals("At: " + dateText(out), ((TextView) dialog.findViewById(R.id.tvAt)).getText().toString());
		// Confirms with both flight parts and instructions, which the server's copy of the ride
		// must carry.
		confirmQuote("BA", "1234", "Meet at arrivals");
		waitForToast(R.string.job_registered_successfully);
		assertStarted(MyRidesTabsActivity.class);

		JsonArray rides = rides(email, "secret1");
		assertEquals(1, rides.size());
		JsonObject ride = rides.get(0).getAsJsonObject();
		assertEquals("Manchester Airport Terminal 1, Ringway Road, Manchester M90 1QX", ride.get("ToAddressDisplayName").getAsString());
		assertEquals(10, ride.get("JobDateTimeHour").getAsInt());
		assertEquals("BA", ride.get("FlightPart1").getAsString());
		assertEquals("1234", ride.get("FlightPart2").getAsString());
		assertEquals("Meet at arrivals", ride.get("Instructions").getAsString());
		// An ordinary booking is not private and gets bids from more than one operator.
		assertFalse(ride.get("PrivateBooking").getAsBoolean());
		assertTrue(ride.getAsJsonArray("Bids").size() > 1);
	}

	@Test
	public void getQuotesNamesTheFirstMissingPartOfTheBooking() {
		open(TestMapActivity.class);
		APIJob booking = CabmaniaMainMapActivity._taxiBooking;
		// The checks run in order and only the first missing part is reported: origin, then
		// destination, then time.
		act.findViewById(R.id.btnGetQuotes).performClick();
		assertEquals(act.getString(R.string.error_origin_address), ShadowToast.getTextOfLatestToast());
		booking._displayName = "Manchester Piccadilly Station";
		act.findViewById(R.id.btnGetQuotes).performClick();
		assertEquals(act.getString(R.string.error_dest_address), ShadowToast.getTextOfLatestToast());
		// a destination with coordinates but no name counts as given
		booking._toLat = TERMINAL_1.latitude;
		booking._toLong = TERMINAL_1.longitude;
		act.findViewById(R.id.btnGetQuotes).performClick();
		assertEquals(act.getString(R.string.error_time), ShadowToast.getTextOfLatestToast());
		setDateTime(R.id.tvDate, LocalDateTime.now().plusDays(1));
		ShadowToast.reset();
		act.findViewById(R.id.btnGetQuotes).performClick();
		// With all three parts given, no toast appears and the quote dialog opens.
		assertNull(ShadowToast.getLatestToast());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));

		TestMapActivity screen = (TestMapActivity) act;
		// These cases are set directly on the booking and passed to check, because the bars never
		// go below 1.
		booking._returnRide = true;
		assertEquals(act.getString(R.string.error_return_time), screen.check(booking));
		booking._returnRide = false;
		booking._passengers = 0;
		assertEquals(act.getString(R.string.error_pax), screen.check(booking));
		booking._passengers = 1;
		booking._luggage = 0;
		assertEquals(act.getString(R.string.error_luggage), screen.check(booking));
	}

	@Test
	public void aPrivateBookingAppSendsTheQuoteToItsOwnOperatorOnly() throws Exception {
		TestMapActivity.privateBooking = true;
		String email = newCustomer("secret1");
		storeCustomer(email, "secret1");
		open(TestMapActivity.class);
		fillBooking();
		// The "Current location: " prefix is dropped from the name the server receives.
		CabmaniaMainMapActivity._taxiBooking._displayName = "Current location: 1 Piccadilly Gardens";
		confirmQuote("", "", "");
		waitForToast(R.string.job_registered_successfully);

		JsonObject ride = rides(email, "secret1").get(0).getAsJsonObject();
		assertEquals("1 Piccadilly Gardens", ride.get("FromAddressDisplayName").getAsString());
		assertTrue(ride.get("PrivateBooking").getAsBoolean());
		JsonArray bids = ride.getAsJsonArray("Bids");
		assertEquals(1, bids.size());
		// The single bid belongs to the operator that cab_company_id names.
		assertEquals(Integer.parseInt(act.getString(R.string.cab_company_id)),
				bids.get(0).getAsJsonObject().get("ServiceProviderID").getAsInt());
	}

	@Test
	public void withoutACustomerARegistrationInThePanelStoresTheCustomerAndSendsTheQuote() throws Exception {
		open(CabmaniaMainMapActivity.class);
		fillBooking();
		// No customer is stored, so confirming shows the login panel in place of the single-pane
		// fragment.
		confirmQuote("", "", "Two bags");
		assertTrue(visible(R.id.LLLoginArea));
		assertEquals(View.INVISIBLE, act.findViewById(R.id.fragment_container_single_pane).getVisibility());

		act.findViewById(R.id.btnRegistrationArea).performClick();
		assertTrue(visible(R.id.LLLoginRegisterFormRegisterArea));
		String email = "map-new-" + UUID.randomUUID() + "@example.com";
		type(R.id.etFirstName, "Bob");
		type(R.id.etLastName, "Jones");
		type(R.id.etMobile, "07700900002");
		type(R.id.etNewEmail, email);
		type(R.id.etNewPassword, "secret2");
		act.findViewById(R.id.btnRegister).performClick();
		// Registering stores the customer along with the server's token and sends the waiting
		// quote.
		waitForToast(R.string.job_registered_successfully);
		assertStarted(MyRidesTabsActivity.class);

		Customer stored = storedCustomer();
		assertEquals(email, stored._email);
		assertEquals("Bob", stored._firstname);
		assertEquals("07700900002", stored._phone_number);
		assertFalse(stored._token.isEmpty());
		assertEquals("Two bags", rides(email, "secret2").get(0).getAsJsonObject().get("Instructions").getAsString());
	}

	@Test
	public void aLoginInThePanelSendsTheQuoteAndARefusedOneShowsTheServersMessage() throws Exception {
		String email = newCustomer("secret3");
		open(CabmaniaMainMapActivity.class);
		fillBooking();
		confirmQuote("", "", "");
		// A malformed email is refused on the device with check_email before any request is made.
		type(R.id.etEmail, "not-an-email");
		type(R.id.etPassword, "secret3");
		act.findViewById(R.id.btnLogin).performClick();
		assertEquals(act.getString(R.string.check_email), ShadowToast.getTextOfLatestToast());

		type(R.id.etEmail, email);
		type(R.id.etPassword, "wrong-password");
		act.findViewById(R.id.btnLogin).performClick();
		// The server's refusal text is shown as it arrives; nothing is stored and the panel stays
		// open.
		TestSupport.waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(storedCustomer());
		assertTrue(visible(R.id.LLLoginArea));

		type(R.id.etPassword, "secret3");
		act.findViewById(R.id.btnLogin).performClick();
		waitForToast(R.string.job_registered_successfully);
		assertEquals(email, storedCustomer()._email);
		// The first name comes from the server, taken from the customer that newCustomer created.
		assertEquals("Anne", storedCustomer()._firstname);
		assertEquals(1, rides(email, "secret3").size());
	}

	@Test
	public void registrationInThePanelChecksEachDetailAndShowsTheServersRefusal() throws Exception {
		String taken = newCustomer("secret4");
		open(CabmaniaMainMapActivity.class);
		// Each pair gives the field typed next and the error expected after Register. Each step
		// fills one more detail, so the error names the next problem.
		int[][] steps = { { R.id.etFirstName, R.string.error_first_name }, { R.id.etFirstName, R.string.error_last_name },
				{ R.id.etLastName, R.string.error_mobile }, { R.id.etMobile, R.string.error_email },
				{ R.id.etNewEmail, R.string.error_email }, { R.id.etNewEmail, R.string.error_password },
				{ R.id.etNewPassword, R.string.error_password } };
		// Traced in order: "Al" is refused as a first name. "Alice" passes, and the empty last
		// name is named. The mobile and then the email are named next, and "alice@" is refused.
		// The taken email passes the device checks, so the password is named, and "12345" is
		// refused as a password.
		String[] values = { "Al", "Alice", "Smith", "07700900003", "alice@", taken, "12345" };
		for (int i = 0; i < steps.length; i++) {
			type(steps[i][0], values[i]);
			act.findViewById(R.id.btnRegister).performClick();
			// The typed value is the failure message, naming the step that broke.
			assertEquals(values[i], act.getString(steps[i][1]), ShadowToast.getTextOfLatestToast());
		}
		type(R.id.etNewPassword, "secret4");
		act.findViewById(R.id.btnRegister).performClick();
		// With a good password the request goes out, and the server's refusal of the taken email
		// is shown; no customer is stored.
		TestSupport.waitFor(() -> "This email address is already registered".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(storedCustomer());
	}

	@Test
	public void theMapShowsTheEndsAndTheRouteAndDraggingAnEndReverseGeocodesIt() {
		open(CabmaniaMainMapActivity.class);
		// A location alone gives one marker, and the camera centres on it.
		fixLocation(new LatLng(53.47, -2.25));
		GoogleMap map = googleMap();
		assertEquals(1, map.getMarkers().size());
		assertEquals(new LatLng(53.47, -2.25), map.getCameraPosition().target);

		search(R.id.tvFrom, R.id.etFrom, "Piccadilly");
		TestSupport.waitFor(() -> visible(R.id.LLlistView));
		pick(0);
		search(R.id.tvTo, R.id.etTo, "Terminal 1");
		TestSupport.waitFor(() -> visible(R.id.LLlistView));
		pick(0);
		// Three markers: the location and the two ends.
		assertEquals(3, map.getMarkers().size());
		// The route is drawn only when the directions task finishes, so the test waits for it.
		TestSupport.waitFor(() -> map.getPolylines().size() == 1);
		assertRoute(map, PICCADILLY, TERMINAL_1);

		FixedGeocoder.addresses.add(address("2 Portland Street, Manchester"));
		LatLng dropped = new LatLng(53.4790, -2.2370);
		// Dropping the pickup reverse geocodes it: the display name becomes the geocoder's line,
		// street and postcode are cleared, and the route is fetched again.
		map.dragMarker(markerAt(map, PICCADILLY), dropped);
		APIJob booking = CabmaniaMainMapActivity._taxiBooking;
		assertEquals("2 Portland Street, Manchester", booking._displayName);
		assertEquals("", booking._street);
		assertEquals("", booking._postcode);
		assertEquals(dropped.latitude, booking._lat, 1e-9);
		assertEquals(dropped.longitude, booking._long, 1e-9);
		TestSupport.waitFor(() -> map.getPolylines().size() == 1);
		assertRoute(map, dropped, TERMINAL_1);

		LatLng droppedTo = new LatLng(53.3700, -2.2800);
		map.dragMarker(markerAt(map, TERMINAL_1), droppedTo);
		// The geocoder list is unchanged, so the dropped destination gets the same line, and the
		// marker count stays at three.
		assertEquals("2 Portland Street, Manchester", booking._toDisplayName);
		assertEquals("", booking._toHouse);
		assertEquals(droppedTo.latitude, booking._toLat, 1e-9);
		assertEquals(3, map.getMarkers().size());
		TestSupport.waitFor(() -> map.getPolylines().size() == 1);
		assertRoute(map, dropped, droppedTo);
	}

	@Test
	public void aFavouriteDestinationWithoutCoordinatesIsGeocodedAndTheCameraGoesToIt() {
		open(CabmaniaMainMapActivity.class);
		APIAddress stadium = new APIAddress();
		stadium._displayName = "Etihad Stadium";
		stadium._postcode = "M11 3FF";
		stadium._recent = true;
		// Stored as a recent favourite under the term "etihad", with a name and postcode but no
		// coordinates, so it is row 0 when the destination list opens.
		new DatabaseHandler(act).insertAddressList(new ArrayList<>(List.of(stadium)), "etihad");
		Address found = address("Etihad Stadium, Manchester M11 3FF");
		found.setLatitude(53.4831);
		found.setLongitude(-2.2004);
		FixedGeocoder.named.add(found);

		act.findViewById(R.id.tvTo).performClick();
		// Picking it geocodes the name through getFromLocationName, which gives the coordinates
		// that the camera and the booking then use.
		pick(0);

		assertEquals(new LatLng(53.4831, -2.2004), googleMap().getCameraPosition().target);
		assertEquals(53.4831, CabmaniaMainMapActivity._taxiBooking._toLat, 1e-9);
	}

	@Test
	public void aFailedDirectionsRequestDrawsNothingAndHidesTheProgressBar() {
		open(CabmaniaMainMapActivity.class);
		// Shown first, so the wait can see the null result hide it.
		act.findViewById(R.id.progressBarDownload).setVisibility(View.VISIBLE);
		// NaN formats as "NaN" in the request, which is expected to fail and hand null to the
		// screen.
		new GetDrivingDirectionsTask(act, new LatLng(Double.NaN, Double.NaN), PICCADILLY).startTask();
		TestSupport.waitFor(() -> act.findViewById(R.id.progressBarDownload).getVisibility() == View.INVISIBLE);
		assertTrue(googleMap().getPolylines().isEmpty());
	}

	@Test
	public void theMenuOpensMyRidesOrSettingsWhenNoCustomerIsStoredAndSettingsAndAbout() {
		open(CabmaniaMainMapActivity.class);
		// With no customer stored, My Rides asks the user to log in and opens settings instead.
		assertTrue(shadowOf(act).clickMenuItem(R.id.action_my_rides));
		assertEquals(act.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
		assertStarted(NewSettingsActivity.class);

		// Each menu choice finishes the map screen, so a fresh one is opened for the next choice.
		open(CabmaniaMainMapActivity.class);
		shadowOf(act).clickMenuItem(R.id.action_settings);
		assertStarted(NewSettingsActivity.class);

		open(CabmaniaMainMapActivity.class);
		shadowOf(act).clickMenuItem(R.id.action_about);
		assertStarted(AboutActivity.class);

		storeCustomer("menu@example.com", "secret1");
		open(CabmaniaMainMapActivity.class);
		shadowOf(act).clickMenuItem(R.id.action_my_rides);
		assertStarted(MyRidesTabsActivity.class);
	}

	@Test
	public void backClosesTheListThenTheLoginPanelThenAsksToExit() {
		open(CabmaniaMainMapActivity.class);
		search(R.id.tvFrom, R.id.etFrom, "Piccadilly");
		TestSupport.waitFor(() -> visible(R.id.LLlistView));
		// Back first closes the open address list.
		act.onBackPressed();
		assertFalse(visible(R.id.LLlistView));

		fillBooking();
		act.findViewById(R.id.btnGetQuotes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		assertTrue(visible(R.id.LLLoginArea));
		// The next Back closes the login panel and brings back the fragment container.
		act.onBackPressed();
		assertFalse(visible(R.id.LLLoginArea));
		assertTrue(visible(R.id.fragment_container_single_pane));

		// With nothing left open, Back asks to exit, and only the positive button finishes the
		// screen.
		act.onBackPressed();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(act.getString(R.string.close_confirmation), shadowOf(exit).getMessage());
		assertFalse(act.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> act.isFinishing());
	}

	// ---- helpers ----

	private void open(Class<? extends CabmaniaMainMapActivity> screen) {
		// setup runs create, start, postCreate, resume and visible, so the screen is ready to
		// click.
		controller = Robolectric.buildActivity(screen).setup();
		act = controller.get();
	}

	/** A complete booking set straight into the screen's booking, for the steps after the form. */
	private static void fillBooking() {
		// Fills only what the get-quotes check asks for, three days ahead at hour 9, so Get Quotes
		// goes straight to its dialog.
		APIJob booking = CabmaniaMainMapActivity._taxiBooking;
		booking._displayName = "Manchester Piccadilly Station";
		booking._lat = PICCADILLY.latitude;
		booking._long = PICCADILLY.longitude;
		booking._toDisplayName = "Manchester Airport Terminal 1";
		booking._toLat = TERMINAL_1.latitude;
		booking._toLong = TERMINAL_1.longitude;
		LocalDateTime at = LocalDateTime.now().plusDays(3);
		booking._jobDateTimeYear = at.getYear();
		booking._jobDateTimeMonth = at.getMonthValue();
		booking._jobDateTimeDay = at.getDayOfMonth();
		booking._jobDateTimeHour = 9;
	}

	private static String newCustomer(String password) throws Exception {
		// A random address on each call, so repeated runs against the same server never meet a
		// taken email.
		String email = "map-" + UUID.randomUUID() + "@example.com";
		TestSupport.post("/api/customer/create", "email", email, "password", password, "firstName", "Anne",
				"lastName", "Smith", "phonePrefix", "44", "phone", "07700900001");
		return email;
	}

	private static JsonArray rides(String email, String password) throws Exception {
		// The OpenJobs array, which holds the customer's rides as the server stores them.
		return JsonParser.parseString(TestSupport.post("/api/customer/get-rides/", "cususername", email, "cuspassword", password))
				.getAsJsonObject().getAsJsonArray("OpenJobs");
	}

	/**
	 * Opens the quote dialog, fills its three fields and confirms; what follows depends on whether
	 * a customer is stored.
	 */
	private void confirmQuote(String airline, String number, String instructions) {
		act.findViewById(R.id.btnGetQuotes).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etFlight_part1)).setText(airline);
		((EditText) dialog.findViewById(R.id.etFlight_part2)).setText(number);
		((EditText) dialog.findViewById(R.id.etInstructions)).setText(instructions);
		dialog.findViewById(R.id.btnConfirm).performClick();
	}

	private void waitForToast(int message) {
		TestSupport.waitFor(() -> act.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	private void type(int field, String value) {
		((EditText) act.findViewById(field)).setText(value);
	}

	private static void storeCustomer(String email, String password) {
		// Uses the application context, so it works before any screen exists.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).insertCustomer(new Customer(email, password));
	}

	private Customer storedCustomer() {
		// Null when no customer is stored, as the refusal tests assert.
		return new DatabaseHandler(act).getCustomer();
	}

	private void search(int label, int field, String term) {
		act.findViewById(label).performClick();
		editorGo(field, term);
	}

	private void editorGo(int field, String term) {
		EditText editText = act.findViewById(field);
		editText.setText(term);
		// Sends editor action 2 to the field, as the keyboard's action key would, and this is what
		// starts the search.
		editText.onEditorAction(2);
	}

	private ListView listView() {
		return act.findViewById(R.id.listView1);
	}

	private String rowTitle(int position) {
		// Asks the adapter for a fresh row rather than reading a laid-out child, so any position
		// can be read.
		View row = listView().getAdapter().getView(position, null, listView());
		return ((TextView) row.findViewById(R.id.content_title)).getText().toString();
	}

	private void pick(int position) {
		ListView list = listView();
		// Passes the row view, its position, and the position again as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private void setDateTime(int opener, LocalDateTime at) {
		act.findViewById(opener).performClick();
		// DatePicker months count from 0, so getMonthValue() - 1 is passed: the third month goes
		// in as 2.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(at.getYear(), at.getMonthValue() - 1, at.getDayOfMonth());
		TimePicker time = dialog.findViewById(R.id.timePicker1);
		time.setHour(at.getHour());
		time.setMinute(at.getMinute());
		dialog.findViewById(R.id.btnDatePickerSet).performClick();
	}

	private static String dateText(LocalDateTime t) {
		// The screen's date text: day and month as two digits, then the year, "@" and a 24-hour
		// time, so hour 9 and minute 5 end in "@ 09:05".
		return String.format(Locale.UK, "%02d/%02d/%d @ %02d:%02d", t.getDayOfMonth(), t.getMonthValue(), t.getYear(),
				t.getHour(), t.getMinute());
	}

	private void fixLocation(LatLng at) {
		LocationManager manager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		// The same position is sent from both providers, so the screen gets it whichever one it
		// listens to.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(at.latitude);
			location.setLongitude(at.longitude);
			location.setTime(System.currentTimeMillis());
			shadowOf(manager).simulateLocation(location);
		}
		// Runs the main looper once, so the location callbacks are delivered.
		TestSupport.waitFor(() -> true);
	}

	private static Address address(String line) {
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, line);
		return address;
	}

	private GoogleMap googleMap() {
		return ((MapFragment) act.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static Marker markerAt(GoogleMap map, LatLng at) {
		// Matches by exact equality, so the position passed must be the very value the marker was
		// placed at.
		for (Marker marker : map.getMarkers())
			if (marker.getPosition().equals(at))
				return marker;
		throw new AssertionError("no marker at " + at);
	}

	private static void assertRoute(GoogleMap map, LatLng from, LatLng to) {
		List<LatLng> points = map.getPolylines().get(0).getPoints();
		// More than two points means a path built from route steps rather than a straight line
		// between the ends; 1e-6 degrees is one microdegree.
		assertTrue(points.size() > 2);
		assertEquals(from.latitude, points.get(0).latitude, 1e-6);
		assertEquals(from.longitude, points.get(0).longitude, 1e-6);
		assertEquals(to.latitude, points.get(points.size() - 1).latitude, 1e-6);
		assertEquals(to.longitude, points.get(points.size() - 1).longitude, 1e-6);
	}

	private void assertStarted(Class<?> screen) {
		// Also checks that the map screen finished after starting the next one.
		assertEquals(screen.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(act.isFinishing());
	}

	private boolean visible(int id) {
		return act.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}
}
