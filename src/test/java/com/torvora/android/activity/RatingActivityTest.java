package com.torvora.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvora.android.R;
import com.torvora.android.TestSupport;
import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.object.Customer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {

	private static final String PASSWORD = "secret12";
	private static final String OPERATOR = "Deansgate Private Hire";
	/** Requests the app's AsyncTasks send; answer() runs them and delivers their replies. */
	private final Deque<Runnable> requests = new ArrayDeque<>();
	private String email;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		email = "rating-" + UUID.randomUUID() + "@example.com";
		TestSupport.post("/api/customer/create", "email", email, "password", PASSWORD, "firstName", "Rita",
				"lastName", "Rater", "phonePrefix", "44", "phone", "7700900456");
		Customer customer = new Customer();
		customer._email = email;
		customer._password = PASSWORD;
		new DatabaseHandler(RuntimeEnvironment.getApplication()).insertCustomer(customer);
	}

	@Test
	public void aCompletedRidesBidOpensTheRatingWhoseReviewShowsOnLaterBids() throws Exception {
		JsonObject ride = createRide(3);
		int id = ride.get("JobID").getAsInt(), bid = bidOf(ride, OPERATOR);
		call("/api/customer/book-ride", "jobId", Integer.toString(id), "bidId", Integer.toString(bid));
		TestSupport.post("/api/operator/complete-ride", "jobId", Integer.toString(id));
		MyRidesTabsActivity rides = Robolectric.buildActivity(MyRidesTabsActivity.class).setup().get();
		answer();

		ListView list = list(page(rides, id));
		int row = row(list, OPERATOR);
		assertEquals(rides.getString(R.string.rate_it), text(bids(list).getView(row, null, list), R.id.tvStatus));
		list.performItemClick(bids(list).getView(row, null, list), row + 1, row + 1);
		Intent intent = shadowOf(rides).getNextStartedActivity();
		assertEquals(RatingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra("JOB_ID", 0));
		assertEquals(bid, intent.getIntExtra("BID_ID", 0));

		RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
		answer();
		assertEquals(OPERATOR, text(rating, R.id.tvCompanyName));
		assertEquals("From: Piccadilly Station", text(rating, R.id.tvFrom));
		assertEquals("To: Manchester Airport", text(rating, R.id.tvTo));
		assertEquals("At: 03/06/2030 @ 09:30", text(rating, R.id.tvAt));

		String review = "Spotless car " + UUID.randomUUID();
		((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
		((EditText) rating.findViewById(R.id.etReview)).setText(review);
		rating.findViewById(R.id.btnSendRating).performClick();
		answer();
		assertEquals(rating.getString(R.string.rating_received), ShadowToast.getTextOfLatestToast());
		assertEquals(CabmaniaMainMapActivity.class.getName(),
				shadowOf(rating).getNextStartedActivity().getComponent().getClassName());

		int later = createRide(5).get("JobID").getAsInt();
		MyRidesTabsActivity again = Robolectric.buildActivity(MyRidesTabsActivity.class).setup().get();
		answer();
		ListView laterList = list(page(again, later));
		View laterRow = bids(laterList).getView(row(laterList, OPERATOR), null, laterList);
		assertEquals(review, text(laterRow, R.id.tvReview1));
	}

	@Test
	public void withoutExtrasNothingIsAskedAndWithoutACustomerSettingsOpen() {
		RatingActivity bare = Robolectric.buildActivity(RatingActivity.class).setup().get();
		bare.findViewById(R.id.btnSendRating).performClick();
		assertTrue(requests.isEmpty());
		assertEquals(View.INVISIBLE, bare.findViewById(R.id.progressBarDownload).getVisibility());

		new DatabaseHandler(bare).deleteCustomer();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatingActivity.class).putExtra("JOB_ID", 1)
				.putExtra("BID_ID", 1);
		RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
		assertEquals(rating.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
		assertEquals(NewSettingsActivity.class.getName(),
				shadowOf(rating).getNextStartedActivity().getComponent().getClassName());
		assertTrue(requests.isEmpty());
	}

	private void answer() {
		while (!requests.isEmpty()) {
			requests.poll().run();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static View page(MyRidesTabsActivity rides, int jobId) {
		ViewPager pager = rides.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (int c = 0; c < pager.getChildCount(); c++) {
				TextView number = pager.getChildAt(c).findViewById(R.id.tvBookingId);
				if (number != null && number.getText().toString().equals("#" + jobId))
					return pager.getChildAt(c);
			}
		}
		throw new AssertionError("no page for ride " + jobId);
	}

	private static ListView list(View page) {
		return ((PullToRefreshListView) page.findViewById(R.id.listViewBids)).getRefreshableView();
	}

	private static ListAdapter bids(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The index of the operator's bid among the rows (the list's header sits before them). */
	private static int row(ListView list, String operator) {
		for (int i = 0; i < bids(list).getCount(); i++)
			if (text(bids(list).getView(i, null, list), R.id.content_name).equals(operator))
				return i;
		throw new AssertionError(operator);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String call(String path, String... more) throws Exception {
		String[] form = new String[more.length + 4];
		form[0] = "cususername";
		form[1] = email;
		form[2] = "cuspassword";
		form[3] = PASSWORD;
		System.arraycopy(more, 0, form, 4, more.length);
		return TestSupport.post(path, form);
	}

	private JsonObject createRide(int day) throws Exception {
		JsonObject reply = JsonParser.parseString(call("/api/customer/create-ride", "fromAddressDisplayName",
				"Piccadilly Station", "fromAddressLat", "53.4774", "fromAddressLong", "-2.2309", "toAddressDisplayName",
				"Manchester Airport", "toAddressLat", "53.3537", "toAddressLong", "-2.2750", "dateTimeYear", "2030",
				"dateTimeMonth", "6", "dateTimeDay", Integer.toString(day), "dateTimeHour", "9", "dateTimeMin", "30",
				"pax", "2", "lug", "1")).getAsJsonObject();
		assertEquals(200, reply.get("Status").getAsInt());
		return reply;
	}

	private static int bidOf(JsonObject createdRide, String operator) {
		for (JsonElement bid : createdRide.getAsJsonArray("bids"))
			if (bid.getAsJsonObject().get("operatorName").getAsString().equals(operator))
				return bid.getAsJsonObject().get("bidID").getAsInt();
		throw new AssertionError(operator);
	}
}
