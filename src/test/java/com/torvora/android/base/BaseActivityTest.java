/*
 * Exercises BaseActivity's local database helpers through a Robolectric-built activity: the stored
 * customer, address lists cached by search term or recent flag, and jobs with their bids and the
 * bids' reviews. Table names are passed in, so the same job and bid methods serve both the open
 * and the history tables. As the asserts on empty lookups and cleared tables show, a read that
 * finds nothing returns null, not an empty list.
 */
package com.torvora.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.object.Customer;
import com.torvora.android.object.json.APIAddress;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APICustomerReview;
import com.torvora.android.object.json.APIJob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/**
	 * Short names for the open-job table and its bid table.
	 */
	private static final String JOBS = DatabaseHandler.TABLE_OPEN_JOBS, BIDS = DatabaseHandler.TABLE_BIDS_OPEN_JOBS;

	private BaseActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	@Test
	public void theCustomerIsStoredUpdatedAndRemoved() {
		activity.addCustomerToDB(new Customer("Ann", "Lee", "44", "7700900123", "ann@example.com", "secret1"));
		Customer stored = activity.getCustomerFromDB();
		assertEquals("ann@example.com", stored._email);
		assertEquals("secret1", stored._password);
		assertEquals("7700900123", stored._phone_number);

		// Changes the read-back object and writes it again; each later get reads the stored row
		// afresh.
		stored._firstname = "Anne";
		stored._token = "ticket-1";
		activity.updateCustomerInDB(stored);
		assertEquals("Anne", activity.getCustomerFromDB()._firstname);
		assertEquals("ticket-1", activity.getCustomerFromDB()._token);

		activity.removeCustomerFromDatabase();
		assertNull(activity.getCustomerFromDB());
	}

	@Test
	public void addressesAreCachedUnderTheirSearchTermAndRecentOnesAreUpdatedByDisplayName() {
		// Stored under "Piccadilly St" and found with "piccadillyst", the term lower-cased with
		// its space removed; an unknown term gives null.
		activity.addAddressListToDB(list(address("Piccadilly Station", null, false)), "Piccadilly St");
		assertEquals("Piccadilly Station", activity.getAddressListFromDB("piccadillyst").get(0)._displayName);
		assertNull(activity.getAddressListFromDB("Victoria"));

		// Without a term, a recent address is found both by the recent flag and by its keyword "My
		// Home" in the same lower-cased, spaceless form.
		activity.addAddressListToDB(list(address("1 Home Road", "My Home", true)));
		assertEquals("1 Home Road", activity.getAddressListFromDB(true).get(0)._displayName);
		assertEquals("1 Home Road", activity.getAddressListFromDB("myhome").get(0)._displayName);

		// The update finds the row by display name and stores the new favourite name.
		APIAddress home = address("1 Home Road", null, true);
		home._favouriteName = "Home";
		activity.updateAddresInDB(home);
		assertEquals("Home", activity.getAddressListFromDB(true).get(0)._favouriteName);

		// Marking Piccadilly Station as recent updates its earlier row, so two recent addresses
		// remain and the not-recent lookup returns null.
		activity.updateAddressListInDB(list(address("Piccadilly Station", null, true)));
		assertEquals(2, activity.getAddressListFromDB(true).size());
		assertNull(activity.getAddressListFromDB(false));
	}

	@Test
	public void jobsBringTheirBidsAndBidsTheirReviewsUntilTheTablesAreCleared() {
		// Jobs 7 (status 1) and 8 (status 2); bids 11 and 12 belong to job 7 and bid 13 to job 8,
		// and the review is attached to bid 11.
		activity.addJobToDB(job(7, 1), JOBS);
		activity.addJobListToDB(list(job(8, 2)), JOBS);
		activity.addBidToDB(bid(11, 7, false), BIDS);
		activity.addBidListToDB(list(bid(12, 7, true), bid(13, 8, false)), BIDS);
		APICustomerReview review = new APICustomerReview();
		review._bidID = 11;
		review._review = "Prompt and friendly";
		review._rate = 5;
		activity.addReviewToDB(review);

		// Reading job 7 also loads its two bids from BIDS and the review attached to bid 11, which
		// comes first here.
		APIJob job = activity.getJobFromDB(7, JOBS, BIDS);
		assertEquals("Piccadilly Station", job._displayName);
		assertEquals("Manchester Airport", job._toDisplayName);
		assertTrue(job._returnRide);
		assertEquals("BA", job._flightPart1);
		assertEquals(12, job._systemBidId);
		assertEquals(2, job.bids.size());
		assertEquals("Prompt and friendly", job.bids.get(0)._customerReviews.get(0)._review);
		// The status filter picks job 8, the only job with status 2.
		assertEquals(8, activity.getJobsFromDB(2, JOBS, BIDS).get(0)._id);

		APIBid system = activity.getBidFromDB(12, BIDS);
		assertTrue(system._systemBid);
		// A zero delta requires the float price to come back unchanged.
		assertEquals(23.5f, system._price, 0f);
		assertEquals(4, system._avgRating);
		assertEquals(3, activity.getBidsFromDB(BIDS).size());
		assertEquals(1, activity.getBidsFromDB(8, BIDS).size());

		// The review's id is assigned on insert, so it is read back before the lookup by id.
		int reviewId = activity.getReviewsFromDB().get(0)._id;
		assertEquals(5, activity.getReviewFromDB(reviewId)._rate);
		assertEquals(1, activity.getReviewsFromDB(11).size());

		// History jobs and their bids go into their own tables and are read back from them with
		// the same methods.
		activity.addJobToDB(job(9, 3), DatabaseHandler.TABLE_HISTORY_JOBS);
		activity.addBidToDB(bid(14, 9, true), DatabaseHandler.TABLE_BIDS_HISTORY);
		APIJob history = activity.getJobFromDB(9, DatabaseHandler.TABLE_HISTORY_JOBS, DatabaseHandler.TABLE_BIDS_HISTORY);
		assertEquals(3, history._status);
		assertTrue(history.bids.get(0)._systemBid);

		activity.removeAllJobsFromDatabase(JOBS);
		activity.removeAllBidsFromDatabase(BIDS);
		activity.removeAllReviewsFromDatabase();
		// Once cleared, these reads return null rather than an empty list.
		assertNull(activity.getJobsFromDB(1, JOBS, BIDS));
		assertNull(activity.getBidsFromDB(BIDS));
		assertNull(activity.getReviewsFromDB());
	}

	/**
	 * Returns a mutable ArrayList holding the given items.
	 */
	@SafeVarargs
	private static <T> ArrayList<T> list(T... items) {
		return new ArrayList<>(List.of(items));
	}

	private static APIAddress address(String displayName, String keyword, boolean recent) {
		APIAddress a = new APIAddress();
		a._displayName = displayName;
		a._street = displayName;
		a._town = "Manchester";
		a._lat = 53.4774;
		a._long = -2.2309;
		a._keyword = keyword;
		a._recent = recent;
		return a;
	}

	/**
	 * Every job gets the same route, year, return flag and flight prefix, and its _systemBidId is
	 * 12, the id of the system bid added above.
	 */
	private static APIJob job(int id, int status) {
		APIJob job = new APIJob();
		job._id = id;
		job._status = status;
		job._displayName = "Piccadilly Station";
		job._lat = 53.4774;
		job._toDisplayName = "Manchester Airport";
		job._toLat = 53.365;
		job._jobDateTimeYear = 2030;
		job._returnRide = true;
		job._flightPart1 = "BA";
		job._systemBidId = 12;
		return job;
	}

	/**
	 * System bids get provider 0, the name "Set fare" and no auto-bid; other bids get provider 3
	 * and "Northern Cars".
	 */
	private static APIBid bid(int id, int jobId, boolean system) {
		APIBid bid = new APIBid();
		bid._id = id;
		bid._jobID = jobId;
		bid._price = 23.5f;
		bid._accepted = false;
		bid._autoBid = !system;
		bid._visible = true;
		bid._systemBid = system;
		bid._avgRating = 4;
		bid._serviceProviderID = system ? 0 : 3;
		bid._serviceProviderName = system ? "Set fare" : "Northern Cars";
		return bid;
	}
}
