/*
 * Runs the rating flow against the test server, from a completed ride to its review on a later
 * ride. The server is reached in two ways: direct calls that book and complete a ride, and the
 * app's own requests from MyRidesTabsActivity and RatingActivity built by Robolectric. Those app
 * requests wait in the inherited queue until answer() sends them, so each answer() after a build
 * or click is what fills a screen with server data. The second test covers the guard paths: with
 * no extras nothing is sent, and with no stored customer the settings screen opens.
 */
package com.torvora.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.torvora.android.R;
import com.torvora.android.TestSupport;
import com.torvora.android.database.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest extends RidesTestSupport {

	private static final String OPERATOR = "Deansgate Private Hire";

	@Before
	public void setUp() throws Exception {
		// signUp starts the server, routes every AsyncTask into the request queue and stores the
		// customer locally; the email gets a random UUID, so each run has its own customer.
		signUp("rating-", "Rita", "Rater", "7700900456");
	}

	@Test
	public void aCompletedRidesBidOpensTheRatingWhoseReviewShowsOnLaterBids() throws Exception {
		// Day 3 gives a ride on 3 June 2030 at 09:30, which the rating screen later shows as
		// "03/06/2030 @ 09:30".
		JsonObject ride = createRide(3);
		// bidOf throws an AssertionError if the created ride came back without a bid from
		// OPERATOR.
		int id = ride.get("JobID").getAsInt(), bid = bidOf(ride, OPERATOR);
		// call adds the customer's cususername and cuspassword before these fields; the completion
		// below is posted without them.
		call("/api/customer/book-ride", "jobId", Integer.toString(id), "bidId", Integer.toString(bid));
		TestSupport.post("/api/operator/complete-ride", "jobId", Integer.toString(id));
		MyRidesTabsActivity rides = Robolectric.buildActivity(MyRidesTabsActivity.class).setup().get();
		// Sends the ride list requests the activity queued, and any their replies start, so the
		// pages exist before page() looks for this ride.
		answer();

		ListView list = list(page(rides, id));
		// another operator's row rates the operator who did the ride
		int other = row(list, "Northern Quarter Cars");
		// The click position is the row index plus one because the ListView's header comes before
		// the bid rows that bids() indexes.
		list.performItemClick(bids(list).getView(other, null, list), other + 1, other + 1);
		assertEquals(bid, shadowOf(rides).getNextStartedActivity().getIntExtra("BID_ID", 0));

		int row = row(list, OPERATOR);
		// Once the ride is complete, the booked operator's row shows the rate_it text in its
		// status field.
		assertEquals(rides.getString(R.string.rate_it), text(bids(list).getView(row, null, list), R.id.tvStatus));
		list.performItemClick(bids(list).getView(row, null, list), row + 1, row + 1);
		Intent intent = shadowOf(rides).getNextStartedActivity();
		assertEquals(RatingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra("JOB_ID", 0));
		assertEquals(bid, intent.getIntExtra("BID_ID", 0));

		// The activity is started from the intent the click produced, so it gets the JOB_ID and
		// BID_ID that the list supplied.
		RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
		answer();
		assertEquals(OPERATOR, text(rating, R.id.tvCompanyName));
		assertEquals("From: Piccadilly Station", text(rating, R.id.tvFrom));
		assertEquals("To: Manchester Airport", text(rating, R.id.tvTo));
		assertEquals("At: 03/06/2030 @ 09:30", text(rating, R.id.tvAt));

		// The random suffix means the final assertion can only match this review, not one with the
		// same text sent before.
		String review = "Spotless car " + UUID.randomUUID();
		((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
		((EditText) rating.findViewById(R.id.etReview)).setText(review);
		rating.findViewById(R.id.btnSendRating).performClick();
		answer();
		// A successful send shows the rating_received toast and then opens the main map screen.
		assertEquals(rating.getString(R.string.rating_received), ShadowToast.getTextOfLatestToast());
		assertEquals(CabmaniaMainMapActivity.class.getName(),
				shadowOf(rating).getNextStartedActivity().getComponent().getClassName());

		// A new ride on day 5 gets a fresh bid from the same operator, whose row lists that
		// operator's reviews.
		int later = createRide(5).get("JobID").getAsInt();
		// A new activity instance is used so the later ride's list is fetched again and not read
		// from the first screen.
		MyRidesTabsActivity again = Robolectric.buildActivity(MyRidesTabsActivity.class).setup().get();
		answer();
		ListView laterList = list(page(again, later));
		View laterRow = bids(laterList).getView(row(laterList, OPERATOR), null, laterList);
		// The first review slot holds the newest review, so it shows the one just sent.
		assertEquals(review, text(laterRow, R.id.tvReview1));
	}

	@Test
	public void withoutExtrasNothingIsAskedAndWithoutACustomerSettingsOpen() {
		// Built without an intent, so the activity has no JOB_ID or BID_ID.
		RatingActivity bare = Robolectric.buildActivity(RatingActivity.class).setup().get();
		bare.findViewById(R.id.btnSendRating).performClick();
		assertTrue(requests.isEmpty());
		// With nothing sent, the download progress bar stays invisible.
		assertEquals(View.INVISIBLE, bare.findViewById(R.id.progressBarDownload).getVisibility());

		// Removes the customer that signUp stored, so the next activity finds no one signed in
		// even though it has both extras.
		new DatabaseHandler(bare).deleteCustomer();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatingActivity.class).putExtra("JOB_ID", 1)
				.putExtra("BID_ID", 1);
		RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
		assertEquals(rating.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
		assertEquals(NewSettingsActivity.class.getName(),
				shadowOf(rating).getNextStartedActivity().getComponent().getClassName());
		assertTrue(requests.isEmpty());
	}

	/**
	 * Unwraps the header adapter, so positions count bid rows only, starting at 0.
	 */
	private static ListAdapter bids(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The index of the operator's bid among the rows (the list's header sits before them). */
	private static int row(ListView list, String operator) {
		for (int i = 0; i < bids(list).getCount(); i++)
			if (text(bids(list).getView(i, null, list), R.id.content_name).equals(operator))
				return i;
		// If no row carries that operator's name, the test fails with the name as its message.
		throw new AssertionError(operator);
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}
}
