package com.torvora.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvora.android.R;
import com.torvora.android.TestSupport;
import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.object.Customer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/** What the tests of the rides screens share: a signed-up customer, the app's requests held back, the server's rides. */
abstract class RidesTestSupport {

	static final String PASSWORD = "secret12";
	/** Requests the app's AsyncTasks send; each runs, and its reply is delivered, in answer() or step(). */
	final Deque<Runnable> requests = new ArrayDeque<>();
	String email;

	/** Signs up a new customer on the server, stores it in the app, and holds the app's requests in the queue. */
	void signUp(String emailPrefix, String firstName, String lastName, String phone) throws Exception {
		TestSupport.server();
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		email = emailPrefix + UUID.randomUUID() + "@example.com";
		TestSupport.post("/api/customer/create", "email", email, "password", PASSWORD, "firstName", firstName,
				"lastName", lastName, "phonePrefix", "44", "phone", phone);
		Customer customer = new Customer();
		customer._email = email;
		customer._password = PASSWORD;
		new DatabaseHandler(RuntimeEnvironment.getApplication()).insertCustomer(customer);
	}

	/** Sends the next queued request and delivers its reply. */
	void step() {
		requests.poll().run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Sends queued requests, and those their replies start, until none is left. */
	void answer() {
		while (!requests.isEmpty())
			step();
	}

	static View page(MyRidesTabsActivity rides, int jobId) {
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

	static ListView list(View page) {
		return ((PullToRefreshListView) page.findViewById(R.id.listViewBids)).getRefreshableView();
	}

	static String text(View view, int id) {
		return text(view.findViewById(id));
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	String call(String path, String... more) throws Exception {
		List<String> form = new ArrayList<>(Arrays.asList("cususername", email, "cuspassword", PASSWORD));
		form.addAll(Arrays.asList(more));
		return TestSupport.post(path, form.toArray(new String[0]));
	}

	/** A ride from Piccadilly Station to Manchester Airport at 9:30 on that day of June 2030, with more fields if given. */
	JsonObject createRide(int day, String... more) throws Exception {
		List<String> form = new ArrayList<>(Arrays.asList("fromAddressDisplayName", "Piccadilly Station",
				"fromAddressLat", "53.4774", "fromAddressLong", "-2.2309", "toAddressDisplayName", "Manchester Airport",
				"toAddressLat", "53.3537", "toAddressLong", "-2.2750", "dateTimeYear", "2030", "dateTimeMonth", "6",
				"dateTimeDay", Integer.toString(day), "dateTimeHour", "9", "dateTimeMin", "30", "pax", "2", "lug", "1"));
		form.addAll(Arrays.asList(more));
		JsonObject reply = JsonParser.parseString(call("/api/customer/create-ride", form.toArray(new String[0])))
				.getAsJsonObject();
		assertEquals(200, reply.get("Status").getAsInt());
		return reply;
	}

	static int bidOf(JsonObject createdRide, String operator) {
		for (JsonElement bid : createdRide.getAsJsonArray("bids"))
			if (bid.getAsJsonObject().get("operatorName").getAsString().equals(operator))
				return bid.getAsJsonObject().get("bidID").getAsInt();
		throw new AssertionError(operator);
	}
}
