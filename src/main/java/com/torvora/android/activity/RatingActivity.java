/*
 * Lets a customer rate the ride behind one job and bid, which the JOB_ID and BID_ID extras
 * identify. Each resume clears the new-bid notification, requires a customer from the database,
 * and requests the job details. The result handler parses those details with Gson and fills in the
 * route, the time and the operator name. The send button rounds the star rating and passes it with
 * the trimmed review to rateBooking, and a successful reply returns to the home screen. A reply
 * that is null, fails to parse, carries errors or has another status shows the server error toast.
 */
package com.torvora.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvora.android.R;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.Customer;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APIBookRideResponse;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.user.User;
import com.torvora.android.base.BaseConstants;
import com.google.gson.Gson;

import java.util.ArrayList;

public class RatingActivity extends NewBaseActivity {

	public static final String TAG = "RatingActivity";

	/**
	 * Zero means the id was not supplied; getJobDetails and rateRide both do nothing unless both
	 * ids are positive.
	 */
	private int _jobId = 0;
	private int _bidId = 0;

	String JobId = null;

	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rating);

		// With no extras bundle, getExtras returns null and the resulting exception is ignored; a
		// missing key makes getInt return 0. Either way the id stays 0.
		try {
			_jobId = getIntent().getExtras().getInt("JOB_ID");
			_bidId = getIntent().getExtras().getInt("BID_ID");
		} catch (Exception ex) {
		}

		actionBar.setTitle(R.string.rating);

		_customer = getCustomerFromDB();

		progressBar = (ProgressBar) findViewById(R.id.progressBarDownload);

		findViewById(R.id.btnSendRating).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Math.round turns the bar's float value into an int, so 3.5 stars becomes 4 and
				// 2.0 stays 2.
				rateRide(Math.round(((RatingBar) findViewById(R.id.ratingBar)).getRating()),
						((EditText) findViewById(R.id.etReview)).getText().toString().trim());
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void sendTrackingData(String labelId) {
		super.sendTrackingData(TAG, labelId);
	}

	@Override
	public void onResume() {
		super.onResume();
		sendTrackingData("onResume");

		// Opening the rating screen dismisses the new-bid notification, which the sync service
		// posts under this same id.
		cancelNotification(this, BaseConstants.NOTIFICATION_ID);

		_customer = getCustomerFromDB();
		// Without a stored customer the user is sent to settings and no details are requested.
		if (_customer == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_SHORT).show();
			startSettingsActivity(this);
		} else
			getJobDetails();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_rating, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			startHomeActivity(this);
			break;
		case R.id.action_home:
			startHomeActivity(this);
			break;
		case R.id.action_my_rides:
			startMyRidesActivity(this);
			break;
		case R.id.action_settings:
			startSettingsActivity(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void getJobDetails() {

		// The progress bar shows only when a request is actually made; onJobDetailsResultReceived
		// hides it again.
		if (_jobId > 0 && _bidId > 0) {
			progressBar.setVisibility(View.VISIBLE);
			User user = new User();
			user.getJobDetails(this, _customer, _jobId);
		}
	}

	@Override
	public void onJobDetailsResultReceived(String result, Customer customer) {

		progressBar.setVisibility(View.INVISIBLE);

		// Success needs a non-null parse, no errors object and a status equal to API_RESULT_OK.
		// Every other path falls through to the server error toast, including an exception thrown
		// while filling the views.
		if (result != null) {
			try {
				Log.d(TAG, "onJobDetailsResultReceived: " + result);

				Gson gson = new Gson();
				APIBookRideResponse apiBookRideResponse = gson.fromJson(result, APIBookRideResponse.class);

				if (apiBookRideResponse != null && apiBookRideResponse.errors == null && apiBookRideResponse.status == BaseConstants.API_RESULT_OK) {

					showJobDetails(apiBookRideResponse.jobs);
					return;
				}
			} catch (Exception ex) {
			}
		}

		Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the rated job's route and time and the operator of the rated bid.
	 */
	private void showJobDetails(ArrayList<APIJob> jobs) {
		// Only the job whose id matches _jobId updates the views. If none matches, the fields keep
		// their layout text and no error appears; if several match, the last one wins.
		for (APIJob job : jobs) {
			if (job._id != _jobId)
				continue;
			((TextView) findViewById(R.id.tvFrom)).setText(getString(R.string.from) + ": " + job._displayName);
			((TextView) findViewById(R.id.tvTo)).setText(getString(R.string.to) + ": " + job._toDisplayName);
			((TextView) findViewById(R.id.tvAt)).setText(getString(R.string.at) + ": "
					+ getDateString(job._jobDateTimeYear, job._jobDateTimeMonth, job._jobDateTimeDay) + " @ "
					+ getTimeString(job._jobDateTimeHour, job._jobDateTimeMin));
			// The operator name comes from the bid that matches _bidId; the job's other bids are
			// ignored.
			for (APIBid bid : job.bids)
				if (bid._id == _bidId)
					((TextView) findViewById(R.id.tvCompanyName)).setText(bid._serviceProviderName);
		}
	}

	private void rateRide(int rating, String comment) {

		// With either id missing the tap does nothing, not even show the progress bar.
		if (_jobId > 0 && _bidId > 0) {
			progressBar.setVisibility(View.VISIBLE);
			User user = new User();
			user.rateBooking(this, _customer, _bidId, rating, comment);
		}

	}

	@Override
	public void onRatingResultReceived(String result, Customer customer) {

		progressBar.setVisibility(View.INVISIBLE);

		try {
			Log.d(TAG, "onRatingResultReceived: " + result);

			Gson gson = new Gson();
			APIBookRideResponse apiBookRideResponse = gson.fromJson(result, APIBookRideResponse.class);

			// A null result also ends at the error toast, because Gson returns null for null input
			// and this check then fails.
			if (apiBookRideResponse != null && apiBookRideResponse.errors == null && apiBookRideResponse.status == BaseConstants.API_RESULT_OK) {

				Toast.makeText(getApplicationContext(), getString(R.string.rating_received), Toast.LENGTH_SHORT).show();
				// On success the activity moves to the home screen instead of staying on the
				// rating form.
				startHomeActivity(this);
				return;
			}
		} catch (Exception ex) {
		}

		Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
	}

}
