/*
 * Robolectric tests for MyRidesTabsActivity, the screen that pages through the customer's open
 * rides, each with its bids, the booking dialog, the accepted operator's details and cancellation.
 * It relies on the helpers of RidesTestSupport: each test signs up a customer, creates rides on
 * the server with ride(day) or createRide, opens the screen, and lets the screen's server exchange
 * go ahead with answer() or step(). requests is checked directly to count how many exchanges are
 * still waiting. Expected values come either from constants such as CHEAPEST and FLIGHT or from
 * the server's own JSON, fetched through serverBid, so the screen is compared against what the
 * server holds.
 */
package com.torvora.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvora.android.R;
import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.object.json.APIJob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A tall screen, so that a page's bid list gets room to lay out and be pulled. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MyRidesTabsActivityTest extends RidesTestSupport {

	/**
	 * The operator the tests expect at the top of each bid list; review() adds reviews to it and
	 * the booking tests book its bid.
	 */
	private static final String CHEAPEST = "Piccadilly Airport Cabs";
	/**
	 * Key and value pairs passed to createRide; the booking dialog must show them back as flight
	 * airline, flight number and instructions.
	 */
	private static final String[] FLIGHT = { "flightAirLine", "BA", "flightNumber", "1234", "driverInstructions",
			"Ring the bell" };

	@Before
	public void setUp() throws Exception {
		// A customer is signed up before every test, since the screen closes when none is stored.
		signUp("rides-", "Ann", "Rider", "7700900123");
	}

	@Test
	public void storedRidesShowAtOnceAndTheRefreshReplacesAndStoresThem() throws Exception {
		// Days 10 and 12 become the page titles "10/6/2030" and "12/6/2030": day, month and year
		// without zero padding.
		int first = ride(10), second = ride(12);
		MyRidesTabsActivity rides = open();
		answer();
		assertEquals(Arrays.asList("10/6/2030", "12/6/2030"), titles(rides));
		// After the refresh the database holds both rides, the first with 6 bids whose first bid
		// has at least three reviews.
		List<APIJob> stored = new DatabaseHandler(rides).getJobs(1, "open_jobs", "bids");
		assertEquals(2, stored.size());
		assertEquals(6, stored.get(0).bids.size());
		assertTrue(stored.get(0).bids.get(0)._customerReviews.size() >= 3);

		// Cancelling on the server only; a new screen must still show both rides from the database
		// until its refresh arrives.
		call("/api/customer/cancel-ride", "jobId", Integer.toString(first));
		MyRidesTabsActivity again = open();
		assertEquals(Arrays.asList("10/6/2030", "12/6/2030"), titles(again));
		answer();
		// The refresh replaces the stored rides rather than adding to them, leaving only the
		// second ride on screen and in the database.
		assertEquals(Arrays.asList("12/6/2030"), titles(again));
		assertEquals(second, new DatabaseHandler(again).getJobs(1, "open_jobs", "bids").get(0)._id);
	}

	@Test
	public void bidsShowCheapestFirstWithTheBadgeTheirStarsAndTheNewestFiveReviews() throws Exception {
		// The two newest reviews for CHEAPEST are written last, so they must head its review
		// lines.
		review("Second to last review " + UUID.randomUUID());
		review("Latest review " + UUID.randomUUID());
		int id = ride(14);
		MyRidesTabsActivity rides = open();
		answer();

		List<View> rows = rows(page(rides, id));
		assertEquals(Arrays.asList(CHEAPEST, "Deansgate Private Hire", "Northern Quarter Cars", "Salford Quays Taxis",
				"Manchester standard tariff", "Didsbury Executive Travel"), names(rows));
		for (View row : rows) {
			String name = text(row, R.id.content_name);
			JsonObject bid = serverBid(id, name);
			// Only the first row, the cheapest bid, shows the best-price badge; every other row
			// hides it with GONE.
			assertEquals(name, row == rows.get(0) ? View.VISIBLE : View.GONE,
					row.findViewById(R.id.imageBestPrice).getVisibility());
			// A system bid has no ratings, so its review area is INVISIBLE; any other bid lights
			// as many stars as its AvgRating.
			if (bid.get("SystemBid").getAsBoolean())
				assertEquals(View.INVISIBLE, row.findViewById(R.id.LLReviewArea).getVisibility());
			else
				assertEquals(name, bid.get("AvgRating").getAsInt(),
						lit(row, R.id.imgStar1, R.id.imgStar2, R.id.imgStar3, R.id.imgStar4, R.id.imgStar5));
		}

		// The server lists reviews oldest first while the row shows the newest first: with n
		// reviews, line i holds review n-1-i, so tvReview1 shows the last one.
		JsonArray reviews = serverBid(id, CHEAPEST).getAsJsonArray("CustomerReviews");
		int[] lines = { R.id.tvReview1, R.id.tvReview2, R.id.tvReview3, R.id.tvReview4, R.id.tvReview5 };
		for (int i = 0; i < 5; i++)
			assertEquals(reviews.get(reviews.size() - 1 - i).getAsJsonObject().get("Review").getAsString(),
					text(rows.get(0), lines[i]));
	}

	@Test
	public void pullingTheListAndTheMenusRefreshFetchTheRidesAgain() throws Exception {
		int id = ride(16);
		MyRidesTabsActivity rides = open();
		answer();

		// A bid at price 5 from service provider 3 must undercut every existing bid and, after the
		// pull, head the list.
		call("/api/operator/place-bid", "jobId", Integer.toString(id), "spId", "3", "price", "5");
		pull(page(rides, id).findViewById(R.id.listViewBids));
		answer();
		assertEquals("Salford Quays Taxis", names(rows(page(rides, id))).get(0));

		// A still lower bid, price 4 from provider 2, is picked up by the menu's refresh instead
		// of a pull.
		call("/api/operator/place-bid", "jobId", Integer.toString(id), "spId", "2", "price", "4");
		shadowOf(rides).clickMenuItem(R.id.action_refresh);
		answer();
		assertEquals("Northern Quarter Cars", names(rows(page(rides, id))).get(0));
	}

	@Test
	public void withoutRidesNoBookingsShowsAndWithoutACustomerTheScreenCloses() {
		MyRidesTabsActivity rides = open();
		answer();
		assertEquals(View.VISIBLE, rides.findViewById(R.id.LLNoBookings).getVisibility());
		// With no rides the pager area is GONE and the no-bookings message takes its place.
		assertEquals(View.GONE, rides.findViewById(R.id.content_fragment).getVisibility());

		// With the customer deleted, the reopened screen must show the login toast, finish, and
		// leave no server request waiting.
		new DatabaseHandler(rides).deleteCustomer();
		MyRidesTabsActivity closed = open();
		assertEquals(rides.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
		assertTrue(closed.isFinishing());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void bookingABidKeepsTheRidesDetailsAndShowsTheOperator() throws Exception {
		int id = ride(18);
		MyRidesTabsActivity rides = open();
		answer();
		View cheapest = rows(page(rides, id)).get(0);
		// Counted before booking so the confirmed card can be checked against the same number of
		// lit stars.
		int stars = lit(cheapest, R.id.imgStar1, R.id.imgStar2, R.id.imgStar3, R.id.imgStar4, R.id.imgStar5);

		// The dialog is prefilled from the ride's FLIGHT values; the instructions are then changed
		// to check that the edited text is what gets booked.
		Dialog dialog = tapBid(page(rides, id), 0);
		assertEquals("BA", text(dialog.findViewById(R.id.etFlight_part1)));
		assertEquals("1234", text(dialog.findViewById(R.id.etFlight_part2)));
		assertEquals("Ring the bell", text(dialog.findViewById(R.id.etInstructions)));
		((EditText) dialog.findViewById(R.id.etInstructions)).setText("Meet at door 2");
		dialog.findViewById(R.id.btnConfirm).performClick();
		// step() lets the booking exchange finish so the registered toast appears; answer() then
		// brings the refreshed ride.
		step();
		assertEquals(rides.getString(R.string.booking_registered), ShadowToast.getTextOfLatestToast());
		answer();

		View page = page(rides, id);
		assertEquals(View.VISIBLE, page.findViewById(R.id.LLAcceptedBookingDetails).getVisibility());
		assertEquals(CHEAPEST, text(page, R.id.tvCompanyName_confirmed));
		assertEquals(text(cheapest, R.id.content_price), text(page, R.id.tvPrice_confirmed));
		// The contact lines carry their label prefix, so the whole text is compared, not just the
		// number or address.
		assertEquals("Contact number: 0161 496 0505", text(page, R.id.tvContactNumber_confirmed));
		assertEquals("Contact email: dispatch@piccadilly-airport-cabs.example", text(page, R.id.tvContactEmail_confirmed));
		assertEquals(stars, lit(page, R.id.imgStar1_confirmed, R.id.imgStar2_confirmed, R.id.imgStar3_confirmed,
				R.id.imgStar4_confirmed, R.id.imgStar5_confirmed));
		// Airline and flight number are joined without a space: "BA" and "1234" give "BA1234".
		assertEquals("BA1234", text(page, R.id.tvFlightDetails_confirmed));
		assertEquals("Meet at door 2", text(page, R.id.tvInstructions_confirmed));
	}

	@Test
	public void theAcceptedOperatorOpensItsDetailsAndItsContactsStartACallAndAMailChooser() throws Exception {
		JsonObject ride = createRide(20, FLIGHT);
		int id = ride.get("JobID").getAsInt();
		// Booking on the server before the screen opens, so the first refresh already shows the
		// accepted operator.
		call("/api/customer/book-ride", "jobId", Integer.toString(id), "bidId", Integer.toString(bidOf(ride, CHEAPEST)));
		MyRidesTabsActivity rides = open();
		answer();

		View page = page(rides, id);
		page.findViewById(R.id.tvContactNumber_confirmed).performClick();
		assertCall(shadowOf(rides).getNextStartedActivity());
		page.findViewById(R.id.tvContactEmail_confirmed).performClick();
		assertMail(shadowOf(rides).getNextStartedActivity());

		// Tapping the company name opens a details dialog whose contact lines start the same call
		// and mail intents as the card.
		page.findViewById(R.id.tvCompanyName_confirmed).performClick();
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals(CHEAPEST, text(details.findViewById(R.id.tvCompanyName)));
		assertEquals(text(page, R.id.tvPrice_confirmed), text(details.findViewById(R.id.tvPrice)));
		assertEquals("Contact number: 0161 496 0505", text(details.findViewById(R.id.tvContactNumber)));
		assertEquals("Contact email: dispatch@piccadilly-airport-cabs.example", text(details.findViewById(R.id.tvContactEmail)));
		details.findViewById(R.id.tvContactNumber).performClick();
		assertCall(shadowOf(rides).getNextStartedActivity());
		// Tapping the price opens the same details dialog as the company name.
		page.findViewById(R.id.tvPrice_confirmed).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvContactEmail).performClick();
		assertMail(shadowOf(rides).getNextStartedActivity());
	}

	@Test
	public void aRefusedBookingIsRetriedOnceThenItsErrorShown() throws Exception {
		int id = ride(22);
		MyRidesTabsActivity rides = open();
		answer();
		// Cancelling on the server first makes the later booking attempt fail.
		call("/api/customer/cancel-ride", "jobId", Integer.toString(id));

		tapBid(page(rides, id), 0).findViewById(R.id.btnConfirm).performClick();
		// After the first refused attempt no toast is shown and exactly one request is waiting:
		// the single retry.
		step();
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(1, requests.size());
		// The retry is refused too; the server's message is shown and nothing further is sent.
		step();
		assertEquals("This ride can no longer be booked", ShadowToast.getTextOfLatestToast());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void cancellingSendsTheReasonAndRefreshes() throws Exception {
		int first = ride(24);
		ride(26);
		MyRidesTabsActivity rides = open();
		answer();

		// The page's cancel button opens a dialog with its own button of the same id, which sends
		// the reason.
		page(rides, first).findViewById(R.id.btnCancelBooking).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etReason)).setText("Plans changed");
		dialog.findViewById(R.id.btnCancelBooking).performClick();
		step();
		assertEquals(rides.getString(R.string.cancel_booking), ShadowToast.getTextOfLatestToast());
		answer();
		// The refresh shows only the ride on day 26 once the one on day 24 is cancelled.
		assertEquals(Arrays.asList("26/6/2030"), titles(rides));
		// The cancelled ride must head the history, carrying the typed reason.
		JsonObject history = JsonParser.parseString(call("/api/customer/get-history/")).getAsJsonObject()
				.getAsJsonArray("HistoryJobs").get(0).getAsJsonObject();
		assertEquals(first, history.get("Id").getAsInt());
		assertEquals("Plans changed", history.get("CancelReason").getAsString());
	}

	@Test
	public void aRefusedCancellationShowsTheServersError() throws Exception {
		int id = ride(28);
		MyRidesTabsActivity rides = open();
		answer();
		// The ride is already cancelled on the server, so the screen's cancellation must be
		// refused and the server's text shown.
		call("/api/customer/cancel-ride", "jobId", Integer.toString(id));

		page(rides, id).findViewById(R.id.btnCancelBooking).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelBooking).performClick();
		answer();
		assertEquals("This ride can no longer be cancelled", ShadowToast.getTextOfLatestToast());
	}

	private static void assertCall(Intent call) {
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number keeps its spaces inside the tel: URI.
		assertEquals("tel:0161 496 0505", call.getData().toString());
	}

	private static void assertMail(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent is wrapped in the chooser's EXTRA_INTENT; its recipients must be exactly
		// the operator's address.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList("dispatch@piccadilly-airport-cabs.example"),
				Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
	}

	private MyRidesTabsActivity open() {
		// setup() takes the activity through create, start, resume and becoming visible, so it can
		// start its work before the test continues.
		return Robolectric.buildActivity(MyRidesTabsActivity.class).setup().get();
	}

	private static List<String> titles(MyRidesTabsActivity rides) {
		// Collects the pager's page titles in page order, one per ride.
		ViewPager pager = rides.findViewById(R.id.viewpager);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		return titles;
	}

	private static List<View> rows(View page) {
		ListView list = list(page);
		// The list has a header, so its adapter is a HeaderViewListAdapter; unwrapping it makes
		// index 0 the first bid rather than the header.
		ListAdapter bids = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < bids.getCount(); i++)
			rows.add(bids.getView(i, null, list));
		return rows;
	}

	private static List<String> names(List<View> rows) {
		List<String> names = new ArrayList<>();
		for (View row : rows)
			names.add(text(row, R.id.content_name));
		return names;
	}

	/** Taps the bid row at index (the list's header is position 0) and returns the dialog it opens. */
	private static Dialog tapBid(View page, int index) {
		ListView list = list(page);
		// The same index + 1 is passed as position and as id.
		list.performItemClick(rows(page).get(index), index + 1, index + 1);
		return ShadowDialog.getLatestDialog();
	}

	private static void pull(View refreshable) {
		// A finger pressed at y=20, moved down in 40-pixel steps to y=600 and lifted 700 ms later:
		// a 580-pixel downward drag on the list.
		long t = SystemClock.uptimeMillis();
		refreshable.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 600; y += 40)
			refreshable.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		refreshable.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	private static int lit(View view, int... stars) {
		int lit = 0;
		for (int star : stars)
			if (shadowOf(((ImageView) view.findViewById(star)).getDrawable())
					.getCreatedFromResId() == R.drawable.star_matte_purple)
				lit++;
		return lit;
	}

	private int ride(int day) throws Exception {
		// Every ride here carries the FLIGHT details.
		return createRide(day, FLIGHT).get("JobID").getAsInt();
	}

	private JsonObject serverBid(int jobId, String operator) throws Exception {
		// Reads the job from the server by id and takes the first OpenJobs entry, which the tests
		// treat as that job.
		JsonObject job = JsonParser.parseString(call("/api/customer/get-rides/" + jobId)).getAsJsonObject()
				.getAsJsonArray("OpenJobs").get(0).getAsJsonObject();
		for (JsonElement bid : job.getAsJsonArray("Bids"))
			if (bid.getAsJsonObject().get("ServiceProviderName").getAsString().equals(operator))
				return bid.getAsJsonObject();
		// Fails the test with the operator's name when no bid of that job is from that operator.
		throw new AssertionError(operator);
	}

	/** A past ride with the cheapest operator, done and rated: one more review for that operator. */
	private void review(String text) throws Exception {
		// Day 1 rather than a later day; the bid of CHEAPEST is booked, completed and rated 5 in
		// that order.
		JsonObject ride = createRide(1, FLIGHT);
		String id = ride.get("JobID").getAsString(), bid = Integer.toString(bidOf(ride, CHEAPEST));
		call("/api/customer/book-ride", "jobId", id, "bidId", bid);
		call("/api/operator/complete-ride", "jobId", id);
		call("/api/customer/rate-sp/", "bidId", bid, "rating", "5", "review", text);
	}
}
