/*
 * Base activity for the app's screens. It starts a crash-reporting session when created and
 * declares empty result callbacks that subclasses override. It also offers helpers for checking
 * connectivity, writing preferences, reading asset files and reverse-geocoding a location. The
 * database helpers each open a fresh DatabaseHandler, make one call, print any Exception to
 * System.err, then close the handler. The readers among them return null when the call throws.
 * Single-item adders wrap the item in a one-element list and delegate to the list version.
 */
package com.torvora.android.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.torvora.android.R;
import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.object.Customer;
import com.torvora.android.object.json.APIAddress;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APICustomerReview;
import com.torvora.android.object.json.APIJob;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends Activity {

	/**
	 * Tag used by the Log.d calls below. It is static and non-final, so subclasses share it and
	 * reassigning it changes the tag for every instance.
	 */
	public static String TAG = "BaseActivity";

	public static Intent intentCabmaniaService = null;
	public static SharedPreferences sharedPreferences = null;

	/**
	 * Static field, so one value is shared by every instance of this class and its subclasses for
	 * the life of the process.
	 */
	public static Location _myLocation = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The session key comes from string resources. Any failure is printed and swallowed, so
		// onCreate finishes and the activity still starts without crash reporting.
		try {
			BugSenseHandler.initAndStartSession(this,
					getString(R.string.bugsense_key));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Empty hooks for raw response strings. A subclass that does not override the matching method
	 * silently drops that result, because the base bodies do nothing.
	 */
	public void onResultReceived(String strBuff) {

	}

	public void doRequest() {

	}

	public void onRegisterResultReceived(String strBuff) {

	}

	public void onLoginResultReceived(String strBuff) {

	}

	public void onCreateRideResultReceived(String strBuff) {

	}

	public void onBookRideResultReceived(String strBuff) {

	}

	public void onCancelRideResultReceived(String strBuff) {

	}

	public void on1stBookRideResultReceived(String strBuff) {

	}

	public void onCustomerUpdateResultReceived(String strBuff) {

	}

	public void onCustomerChangePasswordResultReceived(String strBuff) {

	}

	public void onRateRideResultReceived(String strBuff) {

	}

	public void onFaceBookLoginResultReceived(String strBuff) {

	}
	
	public void onSaveShapesToDatabaseCompleted(){
		
	}

	/**
	 * Returns true when an active network exists and is connected or connecting, and false when
	 * there is none.
	 */
	public boolean isOnline() {
		boolean b = true;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no default network is active, which is
			// treated as offline.
			if (netInfo != null && netInfo.isConnectedOrConnecting())
				return b;
			else
				return !b;
		} catch (Exception e) {
			e.printStackTrace();
			// If the lookup throws, the method reports online, so callers go ahead as if a network
			// were available.
			return b;
		}

	}

	/**
	 * All preference helpers write to the same private file "MY_SHARED_PREF" (MODE_PRIVATE). commit()
	 * writes synchronously, so the value is stored before the method returns.
	 */
	public void SaveStringPreferences(String key, String value) {
		SharedPreferences MyPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void SaveBooleanPreferences(String key, Boolean value) {
		SharedPreferences MyPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void SaveLongPreferences(String key, long value) {
		SharedPreferences MyPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public void SaveIntPreferences(String key, int value) {
		SharedPreferences MyPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void SaveDoublePreferences(String key, double value) {
		SharedPreferences MyPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		// The double is narrowed to float before storing, so precision is lost and the value must
		// be read back as a float. For example, 123456789.0 is stored as 123456792.0.
		editor.putFloat(key, (float) value);
		editor.commit();
	}

	public void SaveFloatPreferences(String key, float value) {
		SharedPreferences MyPreferences = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * Opens the named file from the app's assets and joins its lines with no separators. readLine
	 * strips line terminators, so lines "a" and "b" come back as "ab". On any exception the text
	 * read so far is returned, which may be empty.
	 */
	public String ReadFromfile(String fileName, Context context) {
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			fIn = context.getResources().getAssets()
					.open(fileName);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				returnString.append(line);
			}
		} catch (Exception e) {
			// The exception is discarded without logging, so a missing asset looks the same as an
			// empty one.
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
		return returnString.toString();
	}

	public String getLocationAddress(Location l) {
		String _address = "";
		try {
			// get address from lattitude and longitude

			Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
			// getFromLocation does blocking network I/O, so calling this on the main thread stalls
			// the UI until it returns.
			List<Address> addresses = geocoder.getFromLocation(l.getLatitude(),
					l.getLongitude(), 1);
			if (addresses != null) {

				// An empty result list makes get(0) throw IndexOutOfBoundsException. The catch
				// below handles it and the method returns "". A null Location is handled the same
				// way.
				Address currentLocationAddress = addresses.get(0);
				StringBuilder strReturnedAddress = new StringBuilder("");
				strReturnedAddress
						.append(currentLocationAddress.getAddressLine(0));
				for (int i = 1; i <= currentLocationAddress
						.getMaxAddressLineIndex(); i++) {
					strReturnedAddress.append(", "
							+ currentLocationAddress.getAddressLine(i));
				}
				_address = strReturnedAddress.toString();
				Log.d(TAG, "getLocationAddress - address = " + _address);
				return _address;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return _address;

	}

	/**
	 * close sits after the catch rather than in a finally. It runs whenever the failure is an
	 * Exception, but not if an Error escapes. The same shape repeats in every database helper
	 * below.
	 */
	public void addCustomerToDB(Customer customer) {
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.insertCustomer(customer);

		} catch (Exception ioe) {
			System.err.println("addCustomerToDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null)
			db.close();
	}

	public void removeCustomerFromDatabase() {

		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.deleteCustomer();

		} catch (Exception ioe) {
			System.err
					.println("removeCustomerFromDatabase Caught  IOException: "
							+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	public void updateCustomerInDB(Customer customer) {
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.updateCustomer(customer);

		} catch (Exception ioe) {
			System.err.println("updateCustomerInDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null)
			db.close();
	}

	/**
	 * Returns null if opening the handler or the query throws. Otherwise it returns whatever
	 * getCustomer yields, so callers must handle null either way.
	 */
	public Customer getCustomerFromDB() {
		DatabaseHandler db = null;
		Customer customer = null;
		try {
			db = new DatabaseHandler(this);
			customer = db.getCustomer();
		} catch (Exception ioe) {
			System.err.println("getCustomerFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null)
			db.close();
		return customer;
	}

	public void addAddressListToDB(ArrayList<APIAddress> addressList) {
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.insertAddressList(addressList);

		} catch (Exception e) {
			System.err.println("addAddressesToDB Caught Exception: "
					+ e.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Same as the overload above, except the search term is passed through with the list so
	 * insertAddressList can store the entries against it.
	 */
	public void addAddressListToDB(ArrayList<APIAddress> addressList,
			String searchTerm) {
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.insertAddressList(addressList, searchTerm);

		} catch (Exception e) {
			System.err.println("addAddressesToDB Caught Exception: "
					+ e.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Overloaded with the Boolean version below. A literal null argument is ambiguous between
	 * String and Boolean and will not compile, so callers must pass a typed value.
	 */
	public ArrayList<APIAddress> getAddressListFromDB(String keyword) {
		DatabaseHandler db = null;
		ArrayList<APIAddress> adrs = null;
		try {
			db = new DatabaseHandler(this);
			adrs = db.getAddressList(keyword);
		} catch (Exception ioe) {
			System.err.println("getAddressListFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
		return adrs;
	}

	/**
	 * Takes a boxed Boolean and passes it on to getAddressList unchanged.
	 */
	public ArrayList<APIAddress> getAddressListFromDB(Boolean recent) {
		DatabaseHandler db = null;
		ArrayList<APIAddress> adrs = null;
		try {
			db = new DatabaseHandler(this);
			adrs = db.getAddressList(recent);
		} catch (Exception ioe) {
			System.err.println("getAddressListFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
		return adrs;
	}

	public void updateAddressListInDB(ArrayList<APIAddress> addressList) {
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.updateAddressList(addressList);

		} catch (Exception e) {
			System.err.println("updateAddressListInDB Caught Exception: "
					+ e.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	public void updateAddresInDB(APIAddress address) {
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.updateAddress(address);

		} catch (Exception e) {
			System.err.println("updateAddresInDB Caught Exception: "
					+ e.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	/**
	 * The job and bid table names are passed straight through, so the same lookup works against
	 * whichever pair of tables the caller names. Returns null on any exception.
	 */
	public APIJob getJobFromDB(int jobId, String tableJobs, String tableBids) {
		DatabaseHandler db = null;
		APIJob job = null;
		try {
			db = new DatabaseHandler(this);
			job = db.getJob(jobId, tableJobs, tableBids);
		} catch (Exception ioe) {
			System.err.println("getAddressListFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
		return job;
	}

	/**
	 * Reads one bid by id from the named table. Returns null if the handler or the query throws.
	 */
	public APIBid getBidFromDB(int bidId, String table) {
		DatabaseHandler db = null;
		APIBid bid = null;
		try {
			db = new DatabaseHandler(this);
			bid = db.getBid(bidId, table);
		} catch (Exception ioe) {
			System.err.println("getAddressListFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
		return bid;
	}

	public APICustomerReview getReviewFromDB(int reviewId) {
		DatabaseHandler db = null;
		APICustomerReview review = null;
		try {
			db = new DatabaseHandler(this);
			review = db.getReview(reviewId);
		} catch (Exception ioe) {
			System.err.println("getReviewFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
		return review;
	}

	/**
	 * Protected, for subclasses. The status value and both table names go straight to getJobs. A
	 * null result means the call threw, or that getJobs itself returned null.
	 */
	protected ArrayList<APIJob> getJobsFromDB(int status, String tableJobs,
			String tableBids) {
		DatabaseHandler db = null;
		ArrayList<APIJob> jobs = null;
		try {
			db = new DatabaseHandler(this);
			jobs = db.getJobs(status, tableJobs, tableBids);
		} catch (Exception ioe) {
			System.err.println("getJobsFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
		return jobs;
	}

	protected ArrayList<APIBid> getBidsFromDB(String table) {
		DatabaseHandler db = null;
		ArrayList<APIBid> bids = null;
		try {
			db = new DatabaseHandler(this);
			bids = db.getBids(table);
		} catch (Exception ioe) {
			System.err.println("getBidsFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
		return bids;
	}

	/**
	 * Narrows the bid lookup to one job in the given table. Returns null on failure, like the
	 * other readers.
	 */
	protected ArrayList<APIBid> getBidsFromDB(int jobId, String table) {
		DatabaseHandler db = null;
		ArrayList<APIBid> bids = null;
		try {
			db = new DatabaseHandler(this);
			bids = db.getBids(jobId, table);
		} catch (Exception ioe) {
			System.err.println("getBidsFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
		return bids;
	}

	protected ArrayList<APICustomerReview> getReviewsFromDB() {
		DatabaseHandler db = null;
		ArrayList<APICustomerReview> reviews = null;
		try {
			db = new DatabaseHandler(this);
			reviews = db.getReviews();
		} catch (Exception ioe) {
			System.err.println("getReviewsFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
		return reviews;
	}

	/**
	 * Filters reviews by bid id. A null result means failure.
	 */
	protected ArrayList<APICustomerReview> getReviewsFromDB(int bidId) {
		DatabaseHandler db = null;
		ArrayList<APICustomerReview> reviews = null;
		try {
			db = new DatabaseHandler(this);
			reviews = db.getReviews(bidId);
		} catch (Exception ioe) {
			System.err.println("getReviewsFromDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
		return reviews;
	}

	/**
	 * Wraps the job in a one-element list so insertion and error handling live only in
	 * addJobListToDB.
	 */
	public void addJobToDB(APIJob job, String table) {
		ArrayList<APIJob> jobs = new ArrayList<APIJob>();
		jobs.add(job);
		addJobListToDB(jobs, table);
	}

	/**
	 * Same delegation as addJobToDB, going through addBidListToDB with the same table.
	 */
	public void addBidToDB(APIBid bid, String table) {
		ArrayList<APIBid> bids = new ArrayList<APIBid>();
		bids.add(bid);
		addBidListToDB(bids, table);
	}

	/**
	 * Same delegation, through addReviewListToDB.
	 */
	public void addReviewToDB(APICustomerReview review) {
		ArrayList<APICustomerReview> reviews = new ArrayList<APICustomerReview>();
		reviews.add(review);
		addReviewListToDB(reviews);
	}

	// Jobs

	public void addJobListToDB(ArrayList<APIJob> jobList, String tableJobs) {
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.insertJobs(jobList, tableJobs);

		} catch (Exception ioe) {
			System.err.println("addJobListToDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	// Bids

	public void addBidListToDB(ArrayList<APIBid> bidList, String table) {
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.insertBids(bidList, table);
		} catch (Exception ioe) {
			System.err.println("addBidListToDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	public void addReviewListToDB(ArrayList<APICustomerReview> reviewList) {
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.insertReviews(reviewList);

		} catch (Exception ioe) {
			System.err.println("addReviewListToDB Caught Exception: "
					+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Logs the call, then clears the table named by the caller. The table name is not checked
	 * here, so whatever string is passed goes to deleteAllJobs.
	 */
	public void removeAllJobsFromDatabase(String tableJobs) {
		Log.d(TAG, "Calling removeAllJobsFromDatabase");
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.deleteAllJobs(tableJobs);

		} catch (Exception ioe) {
			System.err
					.println("removeAllJobsFromDatabase Caught  IOException: "
							+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Clears every bid in the named table. Failures are printed and swallowed, so the caller
	 * cannot tell whether the delete ran.
	 */
	public void removeAllBidsFromDatabase(String table) {

		Log.d(TAG, "Calling removeAllBidsFromDatabase");
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.deleteAllBids(table);
		} catch (Exception ioe) {
			System.err
					.println("removeAllBidsFromDatabase Caught  IOException: "
							+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Clears all reviews. It takes no table name, unlike the job and bid variants.
	 */
	public void removeAllReviewsFromDatabase() {

		Log.d(TAG, "Calling removeAllReviewsFromDatabase");
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(this);
			db.deleteAllReviews();

		} catch (Exception ioe) {
			System.err
					.println("removeAllReviewsFromDatabase Caught  IOException: "
							+ ioe.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

}
