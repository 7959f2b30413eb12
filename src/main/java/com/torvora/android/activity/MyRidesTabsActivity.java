/*
 * Shows the signed-in customer's rides in a tabbed fragment and handles booking, rating and
 * cancelling from that list. On each resume it shows the rides cached in the local database, then
 * asks the server for a fresh list through GetMyRidesTask; the reply comes back in
 * onGetMyRidesResultReceived, which replaces _jobs and either fills the fragment or shows the
 * no-bookings panel. A tapped bid leads to the rating screen, a read-only details dialog, or a
 * confirmation dialog that books it through User.bookIt. Booking and cancellation replies come
 * back as JSON to two callbacks that parse them with Gson, show a toast and reload the list.
 * _selectedJob, _selectedBidId and _retryBookRide carry one booking across a single automatic
 * retry.
 */
package com.torvora.android.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvora.android.base.BaseConstants;
import com.torvora.android.R;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.fragments.SlidingTabsBasicFragment;
import com.torvora.android.object.Customer;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APIBookRideResponse;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.task.GetMyRidesTask;
import com.torvora.android.user.User;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Activity that owns the tab fragment and receives the callbacks for ride list, booking and
 * cancellation replies, plus the fragment's bid, details and cancel events.
 */
public class MyRidesTabsActivity extends NewBaseActivity {

	/**
	 * Log tag used by the two JSON result callbacks; the other log calls pass the class name as a
	 * literal.
	 */
	public final static String TAG = "MyRidesTabsActivity";

	/**
	 * Rides currently on screen. It is replaced whole by each server reply and may be null, which
	 * leads to the no-bookings panel.
	 */
	private ArrayList<APIJob> _jobs = null;
	/**
	 * Allows one automatic resend of a failed booking. The confirm button sets it, the first
	 * failed reply clears it, and onResume clears it.
	 */
	private boolean _retryBookRide = true;
	/**
	 * Job and bid id of the last booking attempt, stored by bookRide so a failed reply can resend
	 * exactly the same booking.
	 */
	private APIJob _selectedJob = null;
	private int _selectedBidId = 0;

	/**
	 * Shown while a list, booking or cancel request is running and hidden by the matching result
	 * callback.
	 */
	private ProgressBar progressBar;

	/**
	 * Created once in onCreate. updateMyRidesFragment hands it the current _jobs list.
	 */
	SlidingTabsBasicFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_rides_tabs);

		actionBar.setTitle(R.string.my_rides);

		// Replace fragment..
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// The fragment is placed into content_fragment here so it already exists when onResume and
		// the server reply call setData on it.
		fragment = new SlidingTabsBasicFragment();
		transaction.replace(R.id.content_fragment, fragment);
		transaction.commit();
		// End fragment..

		_customer = getCustomerFromDB();

		// Must be looked up before onResume runs, because getMyRides and the result callbacks
		// change its visibility.
		progressBar = (ProgressBar) findViewById(R.id.progressBarDownload);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Sends every event from this screen under the category "MyRidesActivity", with the given
	 * label as the action.
	 */
	private void sendTrackingData(String label) {
		super.sendTrackingData("MyRidesActivity", label);
	}

	@Override
	public void onResume() {
		super.onResume();

		sendTrackingData("onResume");

		// Cancel notifications when you get into My Rides..
		cancelNotification(MyRidesTabsActivity.this, BaseConstants.NOTIFICATION_ID);

		// Cleared so a booking reply that arrives after returning to this screen is not resent
		// automatically.
		_retryBookRide = false;
		// Reloaded on every resume because getMyRides can delete the stored customer, and a login
		// in settings can add one.
		_customer = getCustomerFromDB();

		// With no stored customer, the screen cannot load rides, so it asks the user to log in and
		// closes.
		if (_customer == null) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.please_login), Toast.LENGTH_SHORT)
					.show();
			MyRidesTabsActivity.this.finish();
		} else {

			// Display My Rides from DB..
			getMyRidesFromDB();

			// Refresh My Rides from server..
			if (isOnline()) {
				// When offline, only the cached list is shown and no request is made.
				getMyRides(true);
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_my_rides_tabs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Menu items handled here return true; any other item is passed to the base class.
		boolean returnValue = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// The up arrow and the home menu item both go to the home screen.
			startHomeActivity(MyRidesTabsActivity.this);
		} else if (id == R.id.action_home) {
			startHomeActivity(MyRidesTabsActivity.this);
		} else if (id == R.id.action_refresh) {
			// A manual refresh shows the progress bar, which onGetMyRidesResultReceived hides
			// again.
			getMyRides(true);
		} else if (id == R.id.action_settings) {

			startSettingsActivity(MyRidesTabsActivity.this);

		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Cached rides are shown before the server refresh, with open jobs first and accepted jobs
	 * appended after them. When both are empty the views are left as they are.
	 */
	private void getMyRidesFromDB() {

		// Open jobs followed by accepted jobs
		_jobs = getJobsFromDB(BaseConstants.JOB_STATUS_OPEN, "open_jobs", "bids");
		// Both statuses are read from the same table names. For example, 2 open and 3 accepted
		// jobs give a five-item _jobs list with the open ones first. If no open jobs come back, a
		// new list is created to hold the accepted ones.
		ArrayList<APIJob> acceptedJobs = getJobsFromDB(BaseConstants.JOB_STATUS_ACCEPTED,
				"open_jobs", "bids");
		if (acceptedJobs != null && acceptedJobs.size() > 0) {
			if (_jobs == null) {
				_jobs = new ArrayList<APIJob>();
			}
			for (int s = 0; s < acceptedJobs.size(); s++) {
				_jobs.add(acceptedJobs.get(s));
			}
		}
		if (_jobs != null && _jobs.size() > 0) {
			updateMyRidesFragment();
		}

	}

	/**
	 * Checks that the customer has a credential, builds the request parameters and starts
	 * GetMyRidesTask. The list comes back in onGetMyRidesResultReceived.
	 */
	@Override
	public void getMyRides(Boolean isProgressBarShown) {

		sendTrackingData("getMyRides");

		if (_customer == null) {
			return;
		}

		// A customer with neither a password nor a token cannot sign the request. The user is sent
		// to settings, and this screen closes.
		if ((_customer._password == null || _customer._password.equals(""))
				&& (_customer._token == null || _customer._token.equals(""))) {
			Toast.makeText(MyRidesTabsActivity.this,
					getString(R.string.please_login), Toast.LENGTH_SHORT)
					.show();
			startSettingsActivity(MyRidesTabsActivity.this);
			MyRidesTabsActivity.this.finish();
			return;
		}

		if (isProgressBarShown) {
			progressBar.setVisibility(View.VISIBLE);
		}

		// Exactly two parameters: the username first, then a single credential.
		StringPairSet[] ps = new StringPairSet[2];
		for (int i = 0; i < ps.length; i++) {
			ps[i] = new StringPairSet();
		}

		try {
			ps[0].setString1("cususername");
			ps[0].setString2(_customer.get_email());

			// A stored password is used in preference to a token; the token is sent only when
			// there is no password.
			if (_customer.get_password() != null
					&& !_customer.get_password().equals("")) {
				ps[1].setString1("cuspassword");
				ps[1].setString2(_customer.get_password());
			} else if (_customer.get_token() != null
					&& !_customer.get_token().equals("")) {
				ps[1].setString1("custoken");
				ps[1].setString2(_customer.get_token());
			} else {

				// With no credential, the stored customer is deleted, so the next onResume finds
				// none and closes the screen.
				_customer = null;
				removeCustomerFromDatabase();

				Toast.makeText(getApplicationContext(),
						getString(R.string.please_login), Toast.LENGTH_SHORT)
						.show();
				startSettingsActivity(MyRidesTabsActivity.this);
				MyRidesTabsActivity.this.finish();

			}

			// The app name and app password string resources are passed to the task together with
			// the base URL and the customer rides endpoint path.
			GetMyRidesTask getMyRidesTask = new GetMyRidesTask(
					MyRidesTabsActivity.this,
					getString(R.string.cabmania_app_name),
					getString(R.string.cabmania_app_password),
					BaseConstants.BASE_URL,
					"/api/customer/get-rides/", ps);
			getMyRidesTask.startTask();
		} catch (Exception ex) {
			ex.printStackTrace();
			onGetMyRidesResultReceived(null, false);
		}

	}

	@Override
	public void onGetMyRidesResultReceived(ArrayList<APIJob> jobs,
			Boolean newBids) {

		// Hidden whether or not the request had shown it.
		progressBar.setVisibility(View.INVISIBLE);
		// The reply replaces the cached list outright. A null reply therefore clears the rides
		// shown from the database.
		_jobs = jobs;
		updateMyRidesFragment();

	}

	/**
	 * Shows either the fragment container or the no-bookings panel, never both. Data is passed to
	 * the fragment only when there is at least one job.
	 */
	private void updateMyRidesFragment() {

		if (_jobs != null && _jobs.size() > 0) {

			findViewById(R.id.LLNoBookings).setVisibility(View.GONE);
			findViewById(R.id.content_fragment).setVisibility(View.VISIBLE);

			fragment.setData(_jobs);

		} else {

			findViewById(R.id.content_fragment).setVisibility(View.GONE);
			findViewById(R.id.LLNoBookings).setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Only logs; selecting details takes no other action on this screen.
	 */
	@Override
	public void onDetailsSelected(APIJob job, int index) {
		Log.d("MyRidesTabsActivity", "onDetailsSelected");
	}

	@Override
	public void onBookItSelected(APIJob job, APIBid bid) {

		// A completed ride's bid opens the rating of the bid that was booked, whichever row is
		// tapped. An accepted bid opens the read-only details. Any other bid opens the confirmation
		// dialog that books it.
		if (job._status == BaseConstants.JOB_STATUS_COMPLETED) {
			// Falls back to the tapped bid's id when the completed job reports no accepted bid.
			APIBid booked = job.getAcceptedBid();
			startActivity(new Intent(this, RatingActivity.class).putExtra("JOB_ID", job._id)
					.putExtra("BID_ID", (booked != null ? booked : bid)._id));
		} else if (Boolean.TRUE.equals(bid._accepted)) {
			// Boolean.TRUE.equals treats a null _accepted the same as false, so such a bid goes to
			// the confirmation dialog.
			showBookingDetailsDialog(job, bid);
		} else {
			showBookingConfirmationDialog(job, bid);
		}

	}

	/**
	 * Read-only dialog for a booked bid: route, times, special services, price, provider rating,
	 * and contact rows that call or email the provider.
	 */
	private void showBookingDetailsDialog(APIJob booking, final APIBid bid) {

		// Groups thousands and shows no decimal places, so 12500 appears as "12,500".
		DecimalFormat df = new DecimalFormat("#,###,###");

		final Dialog dialog = new Dialog(MyRidesTabsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_booking_details);

		TextView tvFrom = (TextView) dialog.findViewById(R.id.tvFrom);
		TextView tvTo = (TextView) dialog.findViewById(R.id.tvTo);
		TextView tvAt = (TextView) dialog.findViewById(R.id.tvAt);
		TextView tvReturn = (TextView) dialog.findViewById(R.id.tvReturn);
		TextView tvInstructions = (TextView) dialog
				.findViewById(R.id.tvInstructions);
		TextView tvFlightDetails = (TextView) dialog
				.findViewById(R.id.tvFlightDetails);
		TextView tvPrice = (TextView) dialog.findViewById(R.id.tvPrice);
		TextView tvCompanyName = (TextView) dialog
				.findViewById(R.id.tvCompanyName);
		final TextView tvContactNumber = (TextView) dialog
				.findViewById(R.id.tvContactNumber);
		final TextView tvContactEmail = (TextView) dialog
				.findViewById(R.id.tvContactEmail);

		View LLRatingArea = dialog.findViewById(R.id.LLRatingArea);
		View LLContactDetailsArea = dialog
				.findViewById(R.id.LLContactDetailsArea);

		ImageView imgStar1 = (ImageView) dialog.findViewById(R.id.imgStar1);
		ImageView imgStar2 = (ImageView) dialog.findViewById(R.id.imgStar2);
		ImageView imgStar3 = (ImageView) dialog.findViewById(R.id.imgStar3);
		ImageView imgStar4 = (ImageView) dialog.findViewById(R.id.imgStar4);
		ImageView imgStar5 = (ImageView) dialog.findViewById(R.id.imgStar5);

		ImageView image_airconditioning = (ImageView) dialog
				.findViewById(R.id.image_airconditioning);
		ImageView image_childseat = (ImageView) dialog
				.findViewById(R.id.image_childseat);
		ImageView image_wheelchair = (ImageView) dialog
				.findViewById(R.id.image_wheelchair);
		ImageView image_pet = (ImageView) dialog.findViewById(R.id.image_pet);
		ImageView image_executivecar = (ImageView) dialog
				.findViewById(R.id.image_executivecar);

		// Special Services area...

		int sp = booking._specialServices;
		// A value of 0 means no special services, and the whole icon row is hidden.
		if (sp == 0) {
			dialog.findViewById(R.id.LL_sp_area).setVisibility(View.GONE);
		} else {

			dialog.findViewById(R.id.LL_sp_area).setVisibility(View.VISIBLE);

			// Flags: 16 executive car, 8 pet, 4 wheelchair, 2 child seat,
			// 1 air conditioning

			if (sp >= 16) {
				image_executivecar.setVisibility(View.VISIBLE);
				sp = sp - 16;
			} else {
				image_executivecar.setVisibility(View.GONE);
			}

			if (sp >= 8) {
				image_pet.setVisibility(View.VISIBLE);
				sp = sp - 8;
			} else {
				image_pet.setVisibility(View.GONE);
			}

			if (sp >= 4) {
				image_wheelchair.setVisibility(View.VISIBLE);
				sp = sp - 4;
			} else {
				image_wheelchair.setVisibility(View.GONE);
			}

			if (sp >= 2) {
				image_childseat.setVisibility(View.VISIBLE);
				sp = sp - 2;
			} else {
				image_childseat.setVisibility(View.GONE);
			}

			if (sp == 1) {
				image_airconditioning.setVisibility(View.VISIBLE);
			} else {
				image_airconditioning.setVisibility(View.GONE);
			}

		}
		// End Special Services area

		if (bid._systemBid) {
			LLRatingArea.setVisibility(View.INVISIBLE);
			LLContactDetailsArea.setVisibility(View.GONE);
		} else {

			LLRatingArea.setVisibility(View.VISIBLE);
			LLContactDetailsArea.setVisibility(View.VISIBLE);

			tvContactNumber.setText(getString(R.string.contact_number) + ": "
					+ bid._serviceProviderContactNumber);
			tvContactEmail.setText(getString(R.string.contact_email) + ": "
					+ bid._serviceProviderEmail);

			// An average of 0 means the provider has not been rated, and no stars are shown.
			if (bid._avgRating == 0) {
				LLRatingArea.setVisibility(View.INVISIBLE);
			} else {

				LLRatingArea.setVisibility(View.VISIBLE);

				imgStar1.setVisibility(View.VISIBLE);
				imgStar2.setVisibility(View.VISIBLE);
				imgStar3.setVisibility(View.VISIBLE);
				imgStar4.setVisibility(View.VISIBLE);
				imgStar5.setVisibility(View.VISIBLE);

				// Each band's upper bound is inclusive. An average of exactly 3 fills three stars,
				// a value just above 3 fills four, and anything above 4 fills all five.
				if (bid._avgRating <= 1) {
					imgStar1.setImageResource(R.drawable.star_matte_purple);
					imgStar2.setImageResource(R.drawable.star_empty_white_matte);
					imgStar3.setImageResource(R.drawable.star_empty_white_matte);
					imgStar4.setImageResource(R.drawable.star_empty_white_matte);
					imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				} else if (bid._avgRating <= 2) {
					imgStar1.setImageResource(R.drawable.star_matte_purple);
					imgStar2.setImageResource(R.drawable.star_matte_purple);
					imgStar3.setImageResource(R.drawable.star_empty_white_matte);
					imgStar4.setImageResource(R.drawable.star_empty_white_matte);
					imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				} else if (bid._avgRating <= 3) {
					imgStar1.setImageResource(R.drawable.star_matte_purple);
					imgStar2.setImageResource(R.drawable.star_matte_purple);
					imgStar3.setImageResource(R.drawable.star_matte_purple);
					imgStar4.setImageResource(R.drawable.star_empty_white_matte);
					imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				} else if (bid._avgRating <= 4) {
					imgStar1.setImageResource(R.drawable.star_matte_purple);
					imgStar2.setImageResource(R.drawable.star_matte_purple);
					imgStar3.setImageResource(R.drawable.star_matte_purple);
					imgStar4.setImageResource(R.drawable.star_matte_purple);
					imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				} else {
					imgStar1.setImageResource(R.drawable.star_matte_purple);
					imgStar2.setImageResource(R.drawable.star_matte_purple);
					imgStar3.setImageResource(R.drawable.star_matte_purple);
					imgStar4.setImageResource(R.drawable.star_matte_purple);
					imgStar5.setImageResource(R.drawable.star_matte_purple);
				}
			}
		}

		// The price is prefixed with the pound-sign string resource and formatted with the
		// grouping pattern above.
		tvPrice.setText(getString(R.string.poundsign) + df.format(bid._price));
		tvCompanyName.setText(bid._serviceProviderName);

		tvFrom.setText(getString(R.string.from) + ": " + booking._displayName);
		tvTo.setText(getString(R.string.to) + ": " + booking._toDisplayName);

		// Date and time are built by the base class helpers from the job's separate year, month,
		// day, hour and minute fields.
		tvAt.setText(getString(R.string.at)
				+ ": "
				+ getDateString(booking._jobDateTimeYear,
						booking._jobDateTimeMonth, booking._jobDateTimeDay)
				+ " @ "
				+ getTimeString(booking._jobDateTimeHour, booking._jobDateTimeMin));

		// The return row appears only for return rides and uses the separate return date and time
		// fields.
		if (booking._returnRide) {

			tvReturn.setVisibility(View.VISIBLE);
			tvReturn.setText(getString(R.string.return_word)
					+ ": "
					+ getDateString(booking._returnDateTimeYear,
							booking._returnDateTimeMonth,
							booking._returnDateTimeDay)
					+ " @ "
					+ getTimeString(booking._returnDateTimeHour,
							booking._returnDateTimeMin));

		} else {
			tvReturn.setVisibility(View.GONE);
		}

		// Any failure while filling the flight field hides it, and so does a ride with no flight.
		try {

			tvFlightDetails.setVisibility(booking._flightPart1 == null && booking._flightPart2 == null ? View.GONE : View.VISIBLE);
			tvFlightDetails.setText(booking._flightPart1 + booking._flightPart2);

		} catch (Exception ex) {
			tvFlightDetails.setVisibility(View.GONE);
		}

		// Instructions that are null or empty hide their row rather than showing a blank line.
		if (booking._instructions == null || booking._instructions.equals("")) {
			tvInstructions.setVisibility(View.GONE);
		} else {
			tvInstructions.setVisibility(View.VISIBLE);
			tvInstructions.setText(booking._instructions);
		}

		tvContactNumber.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the number starts a call to the provider and closes the dialog.
				callSP(bid._serviceProviderContactNumber);
				dialog.dismiss();
			}

		});

		tvContactEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the email row opens a mail composer addressed to the provider and closes
				// the dialog.
				emailSP(bid._serviceProviderEmail);
				dialog.dismiss();
			}

		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}
		});

		dialog.show();

	}

	/**
	 * Opens a chooser for an ACTION_SEND intent of type message/rfc822 with only the recipient
	 * set, so mail apps are offered. If no app can handle it, a toast is shown.
	 */
	@Override
	public void emailSP(String emailAddress) {

		String emailSubject = "";
		String emailBody = "";
		try {

			final Intent emailIntent2 = new android.content.Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent2.setType("message/rfc822");
			emailIntent2.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { emailAddress });
			emailIntent2.putExtra(android.content.Intent.EXTRA_SUBJECT,
					emailSubject);
			emailIntent2.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
			startActivity(Intent.createChooser(emailIntent2, "Send mail..."));
			overridePendingTransition(R.anim.animation_enter,
					R.anim.animation_fade_out);

		} catch (ActivityNotFoundException ex) {
			Toast.makeText(MyRidesTabsActivity.this,
					getString(R.string.no_email_clients), Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Builds a tel: URI and starts ACTION_CALL, which dials straight away rather than opening the
	 * dialer. Any failure, such as a missing call permission, is only logged.
	 */
	@Override
	public void callSP(String phoneNumber) {

		try {

			String number = "tel:" + phoneNumber;
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));

			startActivity(callIntent);
			overridePendingTransition(R.anim.animation_enter,
					R.anim.animation_fade_out);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Confirmation dialog for an unaccepted bid. The flight and instruction fields are editable
	 * and prefilled from the job, and confirming books the bid.
	 */
	private void showBookingConfirmationDialog(final APIJob booking, final APIBid bid) {

		DecimalFormat df = new DecimalFormat("#,###,###");

		final Dialog dialog = new Dialog(MyRidesTabsActivity.this);
		// Keeps the keyboard closed when the dialog opens, even though it contains text fields.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_booking_confirmation);

		TextView tvFrom = (TextView) dialog.findViewById(R.id.tvFrom);
		TextView tvTo = (TextView) dialog.findViewById(R.id.tvTo);
		TextView tvAt = (TextView) dialog.findViewById(R.id.tvAt);
		TextView tvReturn = (TextView) dialog.findViewById(R.id.tvReturn);
		final EditText etInstructions = (EditText) dialog
				.findViewById(R.id.etInstructions);
		final EditText etFlight_part1 = (EditText) dialog
				.findViewById(R.id.etFlight_part1);
		final EditText etFlight_part2 = (EditText) dialog
				.findViewById(R.id.etFlight_part2);
		TextView tvPrice = (TextView) dialog.findViewById(R.id.tvPrice);
		TextView tvCompanyName = (TextView) dialog
				.findViewById(R.id.tvCompanyName);

		View LLRatingArea = dialog.findViewById(R.id.LLRatingArea);

		ImageView imgStar1 = (ImageView) dialog.findViewById(R.id.imgStar1);
		ImageView imgStar2 = (ImageView) dialog.findViewById(R.id.imgStar2);
		ImageView imgStar3 = (ImageView) dialog.findViewById(R.id.imgStar3);
		ImageView imgStar4 = (ImageView) dialog.findViewById(R.id.imgStar4);
		ImageView imgStar5 = (ImageView) dialog.findViewById(R.id.imgStar5);

		// Same rating bands as the details dialog; this layout has no contact block to hide.
		if (bid._systemBid) {
			LLRatingArea.setVisibility(View.INVISIBLE);
		} else {

			LLRatingArea.setVisibility(View.VISIBLE);

			if (bid._avgRating == 0) {
				LLRatingArea.setVisibility(View.INVISIBLE);
			} else {

				LLRatingArea.setVisibility(View.VISIBLE);

				imgStar1.setVisibility(View.VISIBLE);
				imgStar2.setVisibility(View.VISIBLE);
				imgStar3.setVisibility(View.VISIBLE);
				imgStar4.setVisibility(View.VISIBLE);
				imgStar5.setVisibility(View.VISIBLE);

				if (bid._avgRating <= 1) {
					imgStar1.setImageResource(R.drawable.star_matte_purple);
					imgStar2.setImageResource(R.drawable.star_empty_white_matte);
					imgStar3.setImageResource(R.drawable.star_empty_white_matte);
					imgStar4.setImageResource(R.drawable.star_empty_white_matte);
					imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				} else if (bid._avgRating <= 2) {
					imgStar1.setImageResource(R.drawable.star_matte_purple);
					imgStar2.setImageResource(R.drawable.star_matte_purple);
					imgStar3.setImageResource(R.drawable.star_empty_white_matte);
					imgStar4.setImageResource(R.drawable.star_empty_white_matte);
					imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				} else if (bid._avgRating <= 3) {
					imgStar1.setImageResource(R.drawable.star_matte_purple);
					imgStar2.setImageResource(R.drawable.star_matte_purple);
					imgStar3.setImageResource(R.drawable.star_matte_purple);
					imgStar4.setImageResource(R.drawable.star_empty_white_matte);
					imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				} else if (bid._avgRating <= 4) {
					imgStar1.setImageResource(R.drawable.star_matte_purple);
					imgStar2.setImageResource(R.drawable.star_matte_purple);
					imgStar3.setImageResource(R.drawable.star_matte_purple);
					imgStar4.setImageResource(R.drawable.star_matte_purple);
					imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				} else {
					imgStar1.setImageResource(R.drawable.star_matte_purple);
					imgStar2.setImageResource(R.drawable.star_matte_purple);
					imgStar3.setImageResource(R.drawable.star_matte_purple);
					imgStar4.setImageResource(R.drawable.star_matte_purple);
					imgStar5.setImageResource(R.drawable.star_matte_purple);
				}
			}
		}

		tvPrice.setText(getString(R.string.poundsign) + df.format(bid._price));
		tvCompanyName.setText(bid._serviceProviderName);

		tvFrom.setText(getString(R.string.from) + ": " + booking._displayName);
		tvTo.setText(getString(R.string.to) + ": " + booking._toDisplayName);

		tvAt.setText(getString(R.string.at)
				+ ": "
				+ getDateString(booking._jobDateTimeYear,
						booking._jobDateTimeMonth, booking._jobDateTimeDay)
				+ " @ "
				+ getTimeString(booking._jobDateTimeHour, booking._jobDateTimeMin));

		if (booking._returnRide) {

			tvReturn.setVisibility(View.VISIBLE);
			tvReturn.setText(getString(R.string.return_word)
					+ ": "
					+ getDateString(booking._returnDateTimeYear,
							booking._returnDateTimeMonth,
							booking._returnDateTimeDay)
					+ " @ "
					+ getTimeString(booking._returnDateTimeHour,
							booking._returnDateTimeMin));

		} else {
			tvReturn.setVisibility(View.GONE);
		}

		// Prefilled from the job so earlier flight details and instructions can be reviewed before
		// booking.
		etFlight_part1.setText(booking._flightPart1);
		etFlight_part2.setText(booking._flightPart2);
		etInstructions.setText(booking._instructions);

		Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// The trimmed edits are written into the job object itself, so the list keeps
					// them in memory whatever the booking outcome.
					booking._instructions = etInstructions.getText().toString()
							.trim();
					booking._flightPart1 = etFlight_part1.getText().toString()
							.trim();
					booking._flightPart2 = etFlight_part2.getText().toString()
							.trim();

				} catch (Exception ex) {
				}

				// Allows one automatic resend if the server rejects this booking.
				_retryBookRide = true;
				bookRide(booking, bid._id);
				dialog.dismiss();

			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}
		});

		dialog.show();

	}

	/**
	 * Stores the job and bid id for a possible retry, then asks User to book. A null job or a bid
	 * id of 0 or less is ignored, and the progress bar stays hidden.
	 */
	private void bookRide(APIJob job, int bidId) {

		_selectedJob = job;
		_selectedBidId = bidId;
		if (_selectedJob == null || _selectedBidId <= 0) {
			return;
		}

		progressBar.setVisibility(View.VISIBLE);

		sendTrackingData("bookIt");

		User user = new User();
		// The reply is handled by onBookRideResultReceived, which reads the selection stored above
		// if it needs to resend.
		user.bookIt(MyRidesTabsActivity.this, _customer, job, bidId);

	}

	/**
	 * Parses the booking reply. It counts as success only when the response exists, has no errors
	 * and has an OK status; success reloads the list.
	 */
	@Override
	public void onBookRideResultReceived(String jsonResponse,
			Customer customer) {

		progressBar.setVisibility(View.INVISIBLE);

		try {

			Log.d(TAG, "onBookRideResultReceived: " + jsonResponse);

			Gson gson = new Gson();
			APIBookRideResponse response = gson.fromJson(jsonResponse,
					APIBookRideResponse.class);

			// On a first failure, the stored booking is resent once. For example: confirm sets the
			// flag; the first failure clears it and resends; a second failure shows the server's
			// first error message, or else the generic server error.
			if (response != null && response.errors == null && response.status == BaseConstants.API_RESULT_OK) {

				Toast.makeText(getApplicationContext(),
						getString(R.string.booking_registered),
						Toast.LENGTH_SHORT).show();

				getMyRides(true);
				return;

			} else if (_retryBookRide) {

				_retryBookRide = false;
				bookRide(_selectedJob, _selectedBidId);
				return;

			} else if (response.errors != null
					&& response.errors.get(0).errorMsg != null) {

				Toast.makeText(getApplicationContext(),
						response.errors.get(0).errorMsg, Toast.LENGTH_SHORT)
						.show();
				return;

			}

		} catch (Exception ex) {

		}

		Toast.makeText(getApplicationContext(),
				getString(R.string.server_error), Toast.LENGTH_SHORT).show();

	}

	/**
	 * Asks for an optional reason before cancelling. Confirming shows the progress bar, sends the
	 * trimmed reason, which is empty if none was given, and closes the dialog.
	 */
	private void showCancellationConfirmationDialog(final APIJob booking) {

		final Dialog dialog = new Dialog(MyRidesTabsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_cancellation_confirmation);

		final EditText etReason = (EditText) dialog.findViewById(R.id.etReason);

		Button btnCancelBooking = (Button) dialog
				.findViewById(R.id.btnCancelBooking);
		btnCancelBooking.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hidden again by onCancelRideResultReceived.
				progressBar.setVisibility(View.VISIBLE);

				String strReason = "";
				if (etReason.getText() != null) {
					strReason = etReason.getText().toString().trim();
				}

				sendTrackingData("cancelBooking");

				User user = new User();
				user.cancelBooking(MyRidesTabsActivity.this, _customer,
						booking, strReason);
				dialog.dismiss();
			}

		});

		Button btnDoNotCancel = (Button) dialog
				.findViewById(R.id.btnDoNotCancel);
		btnDoNotCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

		dialog.show();

	}

	@Override
	public void onCancelBookingSelected(APIJob job) {
		Log.d("MyRidesTabsActivity", "onCancelBookingSelected " + job.toString());
		// The fragment's cancel action goes through this dialog, so nothing is cancelled without a
		// second tap.
		showCancellationConfirmationDialog(job);
	}

	/**
	 * Parses the cancellation reply. A server error message takes precedence over the status; an
	 * OK status reloads the list. Unlike booking, a failed cancellation is not retried.
	 */
	@Override
	public void onCancelRideResultReceived(String jsonResponse,
			Customer customer) {

		progressBar.setVisibility(View.INVISIBLE);

		try {

			Log.d(TAG, "onCancelRideResultReceived: " + jsonResponse);

			Gson gson = new Gson();
			APIBookRideResponse response = gson.fromJson(jsonResponse,
					APIBookRideResponse.class);

			if (response != null) {

				if (response.errors != null
						&& response.errors.get(0).errorMsg != null) {

					Toast.makeText(getApplicationContext(),
							response.errors.get(0).errorMsg,
							Toast.LENGTH_SHORT).show();
					return;

				} else if (response.status == BaseConstants.API_RESULT_OK) {

					Toast.makeText(getApplicationContext(),
							getString(R.string.cancel_booking),
							Toast.LENGTH_SHORT).show();

					getMyRides(true);
					return;

				}

			}

		} catch (Exception ex) {

		}

		// Reached when the reply is missing, cannot be parsed, or has neither an error message nor
		// an OK status.
		Toast.makeText(getApplicationContext(),
				getString(R.string.server_error), Toast.LENGTH_SHORT).show();

	}
}
