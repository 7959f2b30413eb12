/*
 * Tests how MyBidsAdapter fills a job's bid rows. Each row shows the price, a status text chosen
 * from the job's status and from which bid is accepted, one lit star per point of average rating,
 * and up to five reviews. The helpers build fully set bids; the tests then change _accepted and
 * _status after the adapter exists, and later getView calls follow those changes. Rows are also
 * passed back as convertView to check that old content is replaced.
 */
package com.torvora.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvora.android.R;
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
public class MyBidsAdapterTest {

	/**
	 * Ids of the five star images and the five review texts, in display order, so index i is the
	 * i-th slot.
	 */
	private static final int[] STARS = { R.id.imgStar1, R.id.imgStar2, R.id.imgStar3, R.id.imgStar4, R.id.imgStar5 };
	private static final int[] REVIEWS = { R.id.tvReview1, R.id.tvReview2, R.id.tvReview3, R.id.tvReview4, R.id.tvReview5 };

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void anOpenJobsRowsShowPriceBookingTextStarsAndTheNewestFiveReviews() {
		// Status 1 with three bids: the system bid, an operator rated 3 with six reviews, and an
		// operator rated 0 with one review.
		APIJob job = job(1, bid("Set fare", 31.0f, 0, true, 0), bid("Northern Cars", 21.3f, 3, false, 6),
				bid("Moss Side Taxis", 14f, 0, false, 1));
		MyBidsAdapter adapter = new MyBidsAdapter(activity, job, job.bids);

		View system = adapter.getView(0, null, null);
		// Prices are shown after a £ sign, so 31.0f gives "£31.0".
		assertEquals("£31.0", text(system, R.id.content_price));
		assertEquals(activity.getString(R.string.book_it_now_rc), text(system, R.id.tvStatus));
		// The system bid's row hides the whole review area.
		assertEquals(View.GONE, system.findViewById(R.id.LLReviewArea).getVisibility());

		View operator = adapter.getView(1, null, null);
		assertEquals("Northern Cars", text(operator, R.id.content_name));
		// A price that a float can't store exactly still shows in its shortest form.
		assertEquals("£21.3", text(operator, R.id.content_price));
		assertEquals(activity.getString(R.string.book_it_now), text(operator, R.id.tvStatus));
		assertEquals(3, litStars(operator));
		// With six reviews the slots show reviews 6, 5, 4, 3 and 2: newest first, with the oldest
		// dropped; the "<br />" between the two parts leaves no character in the shown text.
		for (int i = 0; i < 5; i++)
			assertEquals("Review " + (6 - i) + "Well driven", text(operator, REVIEWS[i]));

		// Reusing the rating-3, six-review row for a bid rated 0 with one review clears the old
		// stars and leaves four review slots invisible.
		View recycled = adapter.getView(2, operator, null);
		assertEquals("Moss Side Taxis", text(recycled, R.id.content_name));
		assertEquals(View.GONE, recycled.findViewById(R.id.imgStar1).getVisibility());
		assertEquals("Review 1Well driven", text(recycled, R.id.tvReview1));
		for (int i = 1; i < 5; i++)
			assertEquals(View.INVISIBLE, recycled.findViewById(REVIEWS[i]).getVisibility());
	}

	@Test
	public void anAcceptedJobMarksItsBookedBidAndACompletedOneAsksForARating() {
		// Status 2, with ratings 5 and 1 on the two operator bids and no reviews.
		APIJob job = job(2, bid("Set fare", 31.0f, 0, true, 0), bid("Northern Cars", 12.5f, 5, false, 0),
				bid("Moss Side Taxis", 14f, 1, false, 0));
		MyBidsAdapter adapter = new MyBidsAdapter(activity, job, job.bids);
		// The flag is changed after the adapter is built, and the rows below still see it.
		job.bids.get(0)._accepted = true;
		// An accepted system bid shows booked_rc, and the other bids then offer book_this_instead.
		assertEquals(activity.getString(R.string.booked_rc), text(adapter.getView(0, null, null), R.id.tvStatus));
		assertEquals(activity.getString(R.string.book_this_instead), text(adapter.getView(1, null, null), R.id.tvStatus));
		assertEquals(5, litStars(adapter.getView(1, null, null)));
		assertEquals(1, litStars(adapter.getView(2, null, null)));

		job.bids.get(0)._accepted = false;
		job.bids.get(1)._accepted = true;
		View offered = adapter.getView(2, null, null);
		// An offered bid's status stays enabled, while the booked operator bid's status below is
		// disabled and reads booked.
		assertTrue(offered.findViewById(R.id.tvStatus).isEnabled());
		View booked = adapter.getView(1, offered, null);
		assertEquals(activity.getString(R.string.booked), text(booked, R.id.tvStatus));
		assertFalse(booked.findViewById(R.id.tvStatus).isEnabled());

		// a bid that the server sent without its Accepted flag is one not accepted
		job.bids.get(0)._accepted = null;
		assertEquals(activity.getString(R.string.book_this_instead), text(adapter.getView(0, null, null), R.id.tvStatus));
		// getAcceptedBid returns the bid object itself, here the one flagged true, not the one
		// whose flag is null.
		assertSame(job.bids.get(1), job.getAcceptedBid());

		// With the job's _status set to 4, the accepted bid's row shows rate_it in place of
		// booked.
		job._status = 4;
		assertEquals(activity.getString(R.string.rate_it), text(adapter.getView(1, null, null), R.id.tvStatus));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A star counts only if it is visible and was drawn from star_matte_purple; hidden stars or
	 * stars drawn from any other drawable do not count.
	 */
	private static int litStars(View row) {
		int lit = 0;
		for (int id : STARS) {
			ImageView star = row.findViewById(id);
			if (star.getVisibility() == View.VISIBLE
					&& shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_matte_purple)
				lit++;
		}
		return lit;
	}

	/**
	 * Copies the bids into an ArrayList, so the list can be changed later.
	 */
	private static APIJob job(int status, APIBid... bids) {
		APIJob job = new APIJob();
		job._status = status;
		job.bids = new ArrayList<>(List.of(bids));
		return job;
	}

	/**
	 * Reviews are numbered 1 to n in list order, each text is "Review i<br />Well driven", and
	 * _accepted starts as false, not null.
	 */
	private static APIBid bid(String operator, float price, int rating, boolean system, int reviews) {
		APIBid bid = new APIBid();
		bid._serviceProviderName = operator;
		bid._price = price;
		bid._avgRating = rating;
		bid._systemBid = system;
		bid._accepted = false;
		bid._customerReviews = new ArrayList<>();
		for (int i = 1; i <= reviews; i++) {
			APICustomerReview review = new APICustomerReview();
			review._review = "Review " + i + "<br />Well driven";
			bid._customerReviews.add(review);
		}
		return bid;
	}
}
