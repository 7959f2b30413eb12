/*
 * Shared base for the app's activities. On create it sets up the action bar, loads the stored
 * customer into a static field, opens the private preferences file and starts crash reporting; on
 * start it builds the analytics tracker that sendTrackingData needs. Subclasses reuse its helpers
 * for preferences, input checks, date and time text, geocoding, route drawing, screen switches and
 * database access, where each database helper opens its own handler, runs one call and closes it.
 * The empty result and selection callbacks are hooks that subclasses override; here they do
 * nothing.
 */
package com.torvora.android.base;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.torvora.android.R;
import com.torvora.android.activity.AboutActivity;
import com.torvora.android.activity.CabmaniaMainMapActivity;
import com.torvora.android.activity.MyRidesTabsActivity;
import com.torvora.android.activity.NewSettingsActivity;
import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.object.Customer;
import com.torvora.android.object.Route;
import com.torvora.android.object.json.APIAddress;
import com.torvora.android.object.json.APIAddressSearchResponse;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APICreateRideResponse;
import com.torvora.android.object.json.APICustomerReview;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.object.json.APILoginResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.torvora.android.task.GetDrivingDirectionsTask;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewBaseActivity extends FragmentActivity {
	public static String			TAG							= NewBaseActivity.class.getSimpleName();

	public static final String		EXTRA_MESSAGE				= "message";
	public static final String		PROPERTY_REG_ID				= "registration_id";
	public static final String		PROPERTY_APP_VERSION		= "appVersion";
	/**
	 * Request code passed to the Play services error dialog in checkPlayServices, so the dialog's
	 * outcome can be told apart in onActivityResult.
	 */
	public static final int			PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Static, so every activity shares it; each onCreate reassigns it to the same private file
	 * that the Save and get helpers below open for themselves.
	 */
	public static SharedPreferences sharedPreferences			= null;

	/**
	 * Not assigned in this class; it stays null until a subclass sets it, and being static it is
	 * shared across activities.
	 */
	protected static LatLng			_myLocation					= null;
	/**
	 * Reloaded from the database in every onCreate; null when no customer is stored or the read
	 * fails.
	 */
	protected static Customer		_customer					= null;
	protected static ActionBar		actionBar;

	protected Boolean				_isTablet					= false;

	protected InputMethodManager	imm							= null;

	
	// GA
	protected Tracker easyTracker;
	private static final String GA_PROPERTY_ID = "UA-00000000-0";
	/**
	 * Created in onStart, so sendTrackingData may run only after onStart; before that this field
	 * is null.
	 */
	Tracker gaTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The up arrow and launcher icon set here apply to every subclass that does not change
		// them later.
		actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		
		super.onCreate(savedInstanceState);
		

		// Every activity start rereads the customer, so changes saved with addCustomerToDB or
		// updateCustomerInDB show up in the next activity created.
		_customer = getCustomerFromDB();

		sharedPreferences = this.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Starts crash reporting with the key from string resources each time an activity is
		// created.
		BugSenseHandler.initAndStartSession(this, getString(R.string.bugsense_key));
	}

	
	/**
	 * Returns true only when Google Play services report success. Otherwise a recoverable error
	 * shows the platform's fix dialog with request code 9000, and an unrecoverable one finishes
	 * this activity; both cases return false, so callers should stop their Play services setup.
	 */
	public boolean checkPlayServices() {
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// A new tracker is built on every start; sendTrackingData sends through it.
		gaTracker = GoogleAnalytics.getInstance(this).newTracker(GA_PROPERTY_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports an app activation to the Facebook SDK each time the activity resumes.
		AppEventsLogger.activateApp(this);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	
	/**
	 * Returns a new, empty list on every call; the drawer menu gets entries only from a subclass
	 * override.
	 */
	public ArrayList<String> createDrawerMenuItems() {
		ArrayList<String> drawerMenuItems = new ArrayList<String>();

		return drawerMenuItems;
	}

	
	public static void cancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
		nMgr.cancel(notifyId);
	}

	/**
	 * Each Save helper opens the same private file as the static field and uses commit, which
	 * writes synchronously before returning, so a read right after sees the new value.
	 */
	public void SaveStringPreferences(String key, String value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns defValue when the key is missing; a key stored with another type makes the platform
	 * throw ClassCastException.
	 */
	public String getStringPreferences(String key, String defValue) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, defValue);
	}

	public void SaveBooleanPreferences(String key, Boolean value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void SaveLongPreferences(String key, long value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public void SaveIntPreferences(String key, int value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * The double is narrowed to float, so it must be read back as a float and keeps only about
	 * seven significant digits: 12.3456789 comes back near 12.345679.
	 */
	public void SaveDoublePreferences(String key, double value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putFloat(key, (float) value);
		editor.commit();
	}

	public void SaveFloatPreferences(String key, float value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	
	
	/**
	 * Clears the stored TAXI_BOOKING value to an empty string before leaving for the rides screen.
	 * Like the other start helpers below, it starts the target with the enter and fade animations
	 * and then finishes this activity, so back does not return here.
	 */
	protected void startMyRidesActivity(NewBaseActivity ownActivity) {
		SaveStringPreferences("TAXI_BOOKING", "");

		Intent i = new Intent(ownActivity, MyRidesTabsActivity.class);
		startActivity(i);
		this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_fade_out);
		finish();
	}
	
	protected void startHomeActivity(NewBaseActivity ownActivity) {
		Intent i = new Intent(ownActivity, CabmaniaMainMapActivity.class);
		startActivity(i);
		this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_fade_out);
		finish();
	}

	protected void startSettingsActivity(NewBaseActivity ownActivity) {
		Intent i = new Intent(ownActivity, NewSettingsActivity.class);
		startActivity(i);
		this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_fade_out);
		finish();
	}

	protected void startAboutActivity(NewBaseActivity ownActivity) {
		Intent i = new Intent(ownActivity, AboutActivity.class);
		startActivity(i);
		this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_fade_out);
		finish();
	}

	

	/**
	 * Returns false and shows a short toast when there is no active network, or when it is neither
	 * connected nor connecting. The flag starts true, so an exception from the connectivity
	 * service leaves the result true.
	 */
	protected boolean isOnline() {
		boolean connected = true;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
				Toast.makeText(getApplicationContext(), getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
				connected = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connected;
	}

	/**
	 * The rule the login holds a password to: after trimming, 6 characters or more and no space.
	 */
	protected static boolean isPasswordAccepted(String password) {
		return password != null && !password.trim().contains(" ") && password.trim().length() >= 6;
	}

	/**
	 * Wraps isPasswordAccepted with a long toast on failure, so callers only need the boolean. Six
	 * letters with padding around them pass after trimming, while text with a space inside fails.
	 */
	protected boolean checkPassword(String password) {
		boolean passIsValid = true;

		if (!isPasswordAccepted(password)) {
			Toast.makeText(getApplicationContext(), getString(R.string.password_too_short), Toast.LENGTH_LONG).show();
			Log.d(TAG, "checkPassword Fail");
			passIsValid = false;
		}

		return passIsValid;
	}

	protected boolean checkEmail(String email) {
		boolean emailIsValid = true;

		// Matched case-insensitively: a local part of word characters, dots and hyphens, an at
		// sign, one or more labels each ending in a dot, then a final run of at least two letters.
		// A domain with no dot, or ending in a digit, fails.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (!matcher.matches()) {
			Toast.makeText(getApplicationContext(), getString(R.string.check_email), Toast.LENGTH_LONG).show();
			Log.d(TAG, "checkEmailValid Fail");
			emailIsValid = false;
		} else {
			Log.d(TAG, "checkEmailValid OK");
		}

		return emailIsValid;
	}

	/**
	 * Builds day/month/year with day and month padded to two digits: day 7 and month 3 give 07/03/
	 * followed by the year. If any part is zero or negative the result is an empty string.
	 */
	protected String getDateString(int year, int month, int day) {
		String strDate = "";
		if (year > 0 && month > 0 && day > 0) {
			if (day < 10) {
				strDate = "0" + Integer.toString(day);
			} else {
				strDate = Integer.toString(day);
			}

			if (month < 10) {
				strDate += "/0" + Integer.toString(month) + "/" + Integer.toString(year);
			} else {
				strDate += "/" + Integer.toString(month) + "/" + Integer.toString(year);
			}
		}

		Log.d(TAG, "getDateString: " + strDate);

		return strDate;
	}

	/**
	 * Pads each part to two digits, so 9 and 5 give 09:05 and 14 and 30 give 14:30; no range check
	 * is made on either value.
	 */
	protected String getTimeString(int hourOfDay, int minute) {
		String strTime = "";

		if (hourOfDay < 10)
			strTime = "0" + Integer.toString(hourOfDay) + ":";
		else
			strTime = Integer.toString(hourOfDay) + ":";

		if (minute < 10)
			strTime += "0" + Integer.toString(minute);
		else
			strTime += Integer.toString(minute);

		return strTime;
	}

	/**
	 * Returns the message for the first failed check, in the order origin, destination, date,
	 * return date, passengers, luggage, or null when all pass. An address counts as missing only
	 * if its display name is empty and one of its coordinates is zero; a date counts as missing
	 * only when day, month and year are all zero, and the return date is checked only for a return
	 * ride.
	 */
	protected String checkBookingDetails(APIJob booking) {
		String invalidDataWarning = null;

		if (booking._displayName.equals("") && (booking._lat == 0 || booking._long == 0))
			invalidDataWarning = getString(R.string.error_origin_address);

		else if (booking._toDisplayName.equals("") && (booking._toLat == 0 || booking._toLong == 0))
			invalidDataWarning = getString(R.string.error_dest_address);

		else if (booking._jobDateTimeDay == 0 && booking._jobDateTimeMonth == 0 && booking._jobDateTimeYear == 0)
			invalidDataWarning = getString(R.string.error_time);

		else if (booking._returnRide && booking._returnDateTimeDay == 0 && booking._returnDateTimeMonth == 0 && booking._returnDateTimeYear == 0)
			invalidDataWarning = getString(R.string.error_return_time);

		else if (booking._passengers == 0)
			invalidDataWarning = getString(R.string.error_pax);

		else if (booking._luggage == 0)
			invalidDataWarning = getString(R.string.error_luggage);

		return invalidDataWarning;
	}

	protected void removeNotification(int notificationID) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(notificationID);
	}
	
	/**
	 * Starts a GetDrivingDirectionsTask for the two points with this activity passed in; any
	 * exception while building or starting it is printed and otherwise ignored.
	 */
	protected void getDirections(LatLng origin, LatLng destination)
	{
		Log.d(TAG, "getDirections");
		try {
			GetDrivingDirectionsTask getDrivingDirectionsTask = new GetDrivingDirectionsTask(this, origin, destination);
			getDrivingDirectionsTask.startTask();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing for a null route or one with no points; otherwise draws a blue line through
	 * every point and fits the camera to them.
	 */
	protected void drawRoute(GoogleMap map, Route route) {
		
		PolylineOptions _rectOptions = new PolylineOptions();

		
		
		if ( (route != null) && (route.getPoints() != null) && (route.getPoints().size() > 0)) {
			route.getName();
			
			List<LatLng> points = new ArrayList<LatLng>();
			for (GeoPoint p : route.getPoints())
			{
				// GeoPoint holds microdegrees, so dividing by 1E6 gives degrees: 52370216 becomes
				// 52.370216.
				LatLng point = new LatLng(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6);
				_rectOptions = _rectOptions.add(point);
				_rectOptions.color(Color.BLUE);
				points.add(point);
			}

				try {
					map.addPolyline(_rectOptions);
					
					LatLngBounds.Builder bc = new LatLngBounds.Builder();

					for (LatLng item : points) {
						bc.include(item);
					}

					// Fits the camera to every route point with 50 pixels of padding; the platform
					// throws if the map has not been laid out yet, and that is printed here.
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 50));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Geocodes the text with the device locale and takes the first match. No match, an empty
	 * result list or a geocoder failure ends in the catch and returns null.
	 */
	protected LatLng getCoordinatesByAddress(String strAddress) {
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		LatLng point = null;
		Log.i(TAG, "getCoordinatesByAddress " + strAddress);
		try {
			Address address = geocoder.getFromLocationName(strAddress, 1).get(0);
			point = new LatLng(address.getLatitude(), address.getLongitude());
		} catch (Exception e) {
			Log.e(TAG, "Address not found " + strAddress + ": " + e.getMessage());
		}
		if (point != null) {
			Log.i(TAG, "getCoordinatesByAddress " + point.toString());
		} else {
			Log.e(TAG, "getCoordinatesByAddress Address not found ");
		}

		return point;
	}

	/**
	 * Reverse-geocodes up to two results but uses only the first, joining its address lines with
	 * commas. A geocoder error or a null location returns the unknown-address string.
	 */
	public String getLocationAddress(LatLng currentLocation) {
		String _address = getString(R.string.addrss_unknown);
		try {
			Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(currentLocation.latitude, currentLocation.longitude, 2);
			if (addresses != null) {
				// get(0) on an empty list throws and lands in the catch, which keeps the
				// unknown-address text.
				Address currentLocationAddress = addresses.get(0);
				StringBuilder strReturnedAddress = new StringBuilder("");
				strReturnedAddress.append(currentLocationAddress.getAddressLine(0));
				for (int i = 1; i <= currentLocationAddress.getMaxAddressLineIndex(); i++)
					strReturnedAddress.append(", " + currentLocationAddress.getAddressLine(i));

				_address = strReturnedAddress.toString();

				Log.d(TAG, "getLocationAddress - address = " + _address);
			}
		} catch (Exception ex) {

		}
		return _address;
	}

	/**
	 * Reads a bundled asset line by line and joins the lines with no separator, so line breaks are
	 * dropped. On a missing asset or a read error it returns whatever was read so far, possibly an
	 * empty string.
	 */
	public String ReadFromfile(String fileName, Context context) {
		StringBuilder ReturnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			fIn = context.getResources().getAssets().open(fileName);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				ReturnString.append(line);
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		return ReturnString.toString();
	}

	@SuppressLint("DefaultLocale")
	protected String GetCountryZipCode() {
		String CountryZipCode = "";
		try {
			TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			String CountryID = manager.getSimCountryIso().toUpperCase();
			String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
			for (int i = 0; i < rl.length; i++) {
				String[] g = rl[i].split(",");
				// Both sides are trimmed, and the SIM code was upper-cased above, so array entries
				// must use upper-case ISO codes to match.
				if (g[1].trim().equals(CountryID.trim())) {
					CountryZipCode = g[0];
					break;
				}
			}
		} catch (Exception e) {
		}
		return CountryZipCode;
	}

	/*
	 * Database operations
	 */
	protected Customer getCustomerFromDB() {
		// Each database helper follows one pattern: open a new DatabaseHandler, make one call,
		// print any exception to standard error and close the handler if it was created. Readers
		// return null, not an empty list, when the call fails.
		Customer customer = null;
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			customer = db.getCustomer();
		} catch (Exception e) {
			System.err.println("getCustomerFromDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();

		return customer;
	}

	/**
	 * The customer is logged only when it is non-null, but it is passed to insertCustomer either
	 * way.
	 */
	public void addCustomerToDB(Customer customer) {
		if (customer != null)
			Log.d(TAG, "addCustomerToDB " + customer.toString());

		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.insertCustomer(customer);
		} catch (Exception e) {
			System.err.println("addCustomerToDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	public void removeCustomerFromDatabase() {
		Log.d(TAG, "removeCustomerFromDatabase");
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			db.deleteCustomer();
		} catch (Exception e) {
			System.err.println("removeCustomerFromDatabase Caught  IOException: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	public void updateCustomerInDB(Customer customer) {
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			db.updateCustomer(customer);
		} catch (Exception e) {
			System.err.println("updateCustomerInDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	protected ArrayList<APIAddress> getAddressListFromDB(Boolean recent) {
		ArrayList<APIAddress> adrs = null;
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			adrs = db.getAddressList(recent);
		} catch (Exception e) {
			System.err.println("getAddressListFromDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();

		return adrs;
	}

	protected ArrayList<APIAddress> getAddressListFromDB(String keyword) {
		ArrayList<APIAddress> adrs = null;
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			adrs = db.getAddressList(keyword);
		} catch (Exception e) {
			System.err.println("getAddressListFromDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();

		return adrs;
	}

	protected void addAddressListToDB(ArrayList<APIAddress> addresses, String searchTerm) {
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			db.insertAddressList(addresses, searchTerm);
		} catch (Exception e) {
			System.err.println("addAddressesToDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	protected void updateAddressListInDB(ArrayList<APIAddress> addressList) {
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			db.updateAddressList(addressList);
		} catch (Exception e) {
			System.err.println("updateAddressListInDB Caught  IOException: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	/**
	 * Passes the status and both table names straight through to DatabaseHandler; a failure gives
	 * null.
	 */
	protected ArrayList<APIJob> getJobsFromDB(int status, String tableJobs, String tableBids) {
		ArrayList<APIJob> jobs = null;
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			jobs = db.getJobs(status, tableJobs, tableBids);
		} catch (Exception e) {
			System.err.println("getJobsFromDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();

		return jobs;
	}

	protected ArrayList<APIBid> getBidsFromDB(String table) {
		ArrayList<APIBid> bids = null;
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			bids = db.getBids(table);
		} catch (Exception e) {
			System.err.println("getBidsFromDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();

		return bids;
	}

	protected ArrayList<APIBid> getBidsFromDB(int jobId, String table) {
		ArrayList<APIBid> bids = null;
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			bids = db.getBids(jobId, table);
		} catch (Exception e) {
			System.err.println("getBidsFromDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();

		return bids;
	}

	

	protected ArrayList<APICustomerReview> getReviewsFromDB() {
		ArrayList<APICustomerReview> reviews = null;
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			reviews = db.getReviews();
		} catch (Exception e) {
			System.err.println("getReviewsFromDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();

		return reviews;
	}

	protected ArrayList<APICustomerReview> getReviewsFromDB(int bidId) {
		ArrayList<APICustomerReview> reviews = null;
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			reviews = db.getReviews(bidId);
		} catch (Exception e) {
			System.err.println("getReviewsFromDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();

		return reviews;
	}

	
	
	
	
	/**
	 * Deletes every job in the named table; errors are printed and swallowed, so callers cannot
	 * tell whether it worked.
	 */
	public void removeAllJobsFromDatabase(String table) {
		Log.d(TAG, "Calling removeAllJobsFromDatabase");
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			db.deleteAllJobs(table);
		} catch (Exception e) {
			System.err.println("removeAllJobsFromDatabase Caught  IOException: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	public void removeAllBidsFromDatabase(String table) {
		Log.d(TAG, "Calling removeAllBidsFromDatabase");
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			db.deleteAllBids(table);
		} catch (Exception e) {
			System.err.println("removeAllBidsFromDatabase Caught  IOException: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	public void removeAllReviewsFromDatabase() {
		Log.d(TAG, "Calling removeAllReviewsFromDatabase");
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			db.deleteAllReviews();
		} catch (Exception e) {
			System.err.println("removeAllReviewsFromDatabase Caught  IOException: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	
	
	
	
	
	/**
	 * Inserts the jobs into the named table; errors are printed and not rethrown.
	 */
	public void addJobListToDB(ArrayList<APIJob> jobs, String tableJobs) {
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			db.insertJobs(jobs, tableJobs);
		} catch (Exception e) {
			System.err.println("addJobListToDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	public void addBidListToDB(ArrayList<APIBid> bids, String table) {
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			db.insertBids(bids, table);
		} catch (Exception e) {
			System.err.println("addBidListToDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	
	public void addReviewListToDB(ArrayList<APICustomerReview> reviews) {
		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(this);
			db.insertReviews(reviews);
		} catch (Exception e) {
			System.err.println("addReviewListToDB Caught Exception: " + e.getMessage());
		}

		if (db != null)
			db.close();
	}

	/*
	 * Observers
	 */
	public void onGetMyRidesResultReceived(ArrayList<APIJob> jobs, Boolean newBids) {

	}

	/**
	 * These callbacks have empty bodies here; a subclass that does not override one simply drops
	 * that result or event.
	 */
	public void getMyRides(Boolean isProgressBarShown) {

	}

	public void onGetDrivingDirectionsTaskFinished(Route route) {

	}

	public void onSendRatingResultReceived(String response) {

	}

	public void onRatingResultReceived(String response, Customer customer) {

	}

	/**
	 * Parses a login or registration reply. A reply that is not JSON gives null, which the
	 * handlers treat as a failure.
	 */
	protected static APILoginResponse parseLoginResponse(String json) {
		try {
			return new Gson().fromJson(json, APILoginResponse.class);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	public void onAddressListResultReceived(APIAddressSearchResponse response, String _searchTerm) {

	}

	public void onCreateBookingResultReceived(APICreateRideResponse createBookingResult) {

	}

	public void onLoginResultReceived(String response, Customer customer) {

	}

	public void onFaceBookLoginResultReceived(String response, Customer customer) {

	}

	public void onCustomerUpdateResultReceived(String response, Customer customer) {

	}

	public void onCustomerRegisterGCMRegIdResultReceived(String response, Customer customer) {

	}

	public void onCustomerChangePasswordResultReceived(String response, Customer customer) {

	}

	public void onRegisterResultReceived(String response, Customer customer) {

	}

	public void onRateRideResultReceived(String response, Customer customer) {

	}

	public void onBookRideResultReceived(String response, Customer customer) {

	}

	public void onCancelRideResultReceived(String response, Customer customer) {

	}

	public void onJobDetailsResultReceived(String response, Customer customer) {
	}

	public void onJobSelected(APIJob jobSelected) {

	}

	public void onDetailsSelected(APIJob _job, int _status) {
	}

	public void onBookItSelected(APIJob _job, APIBid _bid) {
	}

	public void onCancelBookingSelected(APIJob _job) {
	}

	public void onResultReceived(String response, Customer customer) {
	}

	/**
	 * Empty here; subclasses decide how to call or email a service provider.
	 */
	public void callSP(String _phone) {

	}

	public void emailSP(String _email) {

	}
	
	/**
	 * With an active session that is still open, closes it and clears its token. With no active
	 * session, creates one for the context, makes it active and closes it, which clears any token
	 * the SDK has cached.
	 */
	public static void callFacebookLogout(Context context) {
		Session session = Session.getActiveSession();
	    if (session != null) {
	        if (!session.isClosed()) {
	            session.closeAndClearTokenInformation();
	        }
	    } else {
	        session = new Session(context);
	        Session.setActiveSession(session);

	        session.closeAndClearTokenInformation();
	    }
	}
	
	/**
	 * Sends one event with the app name as category and the given action and label, then sets the
	 * screen name to the action and sends a screen view. It needs gaTracker from onStart; before
	 * onStart that field is null.
	 */
	protected void sendTrackingData(String actionId, String labelId ){
		
		final String categoryId = this.getString(R.string.app_name);
		
			gaTracker.send(new HitBuilders.EventBuilder()
							.setCategory(categoryId)
							.setAction(actionId)
							.setLabel(labelId)
							.build());

			gaTracker.setScreenName(actionId);
			gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}


	
}
