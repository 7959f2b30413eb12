/*
 * A base Android service that subclasses build on. Each database helper opens a new
 * DatabaseHandler, runs a single customer, job, bid or review read or write, and closes the
 * handler again. Failures are printed to standard error and not rethrown. The service also
 * provides empty result callbacks for subclasses to override and a small store for string
 * preferences. A static field holds an activity that is shared by every instance.
 */
package com.torvora.android.base;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.object.Customer;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APICustomerReview;
import com.torvora.android.object.json.APIJob;

import java.util.ArrayList;

public class BaseService extends Service {

	public static String TAG = "BaseService";

	/**
	 * This static field holds the last activity passed to setMainActivity until another replaces
	 * it, and every instance of the service sees the same value.
	 */
	public static BaseActivity MAIN_ACTIVITY;

	public static void setMainActivity(BaseActivity mainActivity) {
		MAIN_ACTIVITY = mainActivity;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns null when opening the handler or reading the customer throws, because the exception
	 * is printed rather than rethrown.
	 */
	public Customer getCustomerFromDB() {
		DatabaseHandler db = null;
		Customer customer = null;

		try {
			// Open the database.
			db = new DatabaseHandler(BaseService.this);
			customer = db.getCustomer();
		} catch (Exception e) {
			System.err.println("getCustomerFromDB Caught Exception: "
					+ e.getMessage());
		}

		// The close runs whether or not the read threw, as long as the constructor succeeded. If
		// the constructor itself threw, db is still null and nothing is closed.
		if (db != null) {
			db.close();
		}
		return customer;
	}

	/**
	 * The category is passed straight to the handler, and any failure is only printed, so the
	 * caller cannot tell whether the rows were removed.
	 */
	public void removeAllJobsFromDatabase(String category) {
		Log.d(TAG, "Calling removeAllJobsFromDatabase");
		DatabaseHandler db = null;
		try {
			// Open the database.
			db = new DatabaseHandler(BaseService.this);
			db.deleteAllJobs(category);
		} catch (Exception e) {
			System.err.println("removeAllJobsFromDatabase Caught  IOException: "
					+ e.getMessage());
		}

		if (db != null) {
			db.close();
		}
	}
	
	public void removeAllBidsFromDatabase(String category) {
		Log.d(TAG, "Calling removeAllBidsFromDatabase");
		DatabaseHandler db = null;
		try {
			// Open the database.
			db = new DatabaseHandler(BaseService.this);
			db.deleteAllBids(category);
		} catch (Exception e) {
			System.err.println("removeAllBidsFromDatabase Caught  IOException: "
					+ e.getMessage());
		}

		if (db != null) {
			db.close();
		}
	}
	
	public void removeAllReviewsFromDatabase() {
		Log.d(TAG, "Calling removeAllReviewsFromDatabase");
		DatabaseHandler db = null;
		try {
			// Open the database.
			db = new DatabaseHandler(BaseService.this);
			db.deleteAllReviews();
		} catch (Exception e) {
			System.err.println("removeAllReviewsFromDatabase Caught  IOException: "
					+ e.getMessage());
		}

		if (db != null) {
			db.close();
		}
	}
	

	/**
	 * Same open, run, close pattern as the removals: the list and category go straight to the
	 * handler, and an exception is printed instead of being returned.
	 */
	public void addJobListToDB(ArrayList<APIJob> jobList, String category) {
		DatabaseHandler db = null;
		try {
			// Open the database.
			db = new DatabaseHandler(BaseService.this);
			db.insertJobs(jobList, category);
		} catch (Exception e) {
			System.err.println("addJobListToDB Caught Exception: "
					+ e.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}
	
	public void addBidListToDB(ArrayList<APIBid> bidList, String category) {
		DatabaseHandler db = null;
		try {
			// Open the database.
			db = new DatabaseHandler(BaseService.this);
			db.insertBids(bidList, category);
		} catch (Exception e) {
			System.err.println("addBidListToDB Caught Exception: "
					+ e.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}
	
	public void addReviewListToDB(ArrayList<APICustomerReview> reviewList) {
		DatabaseHandler db = null;
		try {
			// Open the database.
			db = new DatabaseHandler(BaseService.this);
			db.insertReviews(reviewList);
		} catch (Exception e) {
			System.err.println("addReviewListToDB Caught Exception: "
					+ e.getMessage());
		}
		if (db != null) {
			db.close();
		}
	}

	/**
	 * These three callbacks do nothing here; subclasses override whichever ones they need.
	 */
	public void onResultReceived(String data) {
		// override if needed
	}
	
	public void onGetMyRidesResultReceived(ArrayList<APIJob> jobList, Boolean newBids) {
		
		// override if needed
	}
	
	public void onHistoryResultReceived(String data) {
		// override if needed
	}
	
	/**
	 * Both preference methods use the same private file, "MY_SHARED_PREF", so a value saved by
	 * SaveStringPreferences is what this method reads back. When the key is absent, this method
	 * returns defaultValue.
	 */
	public String getStringPreferences(String key, String defaultValue) {
		SharedPreferences sp = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}

	public void SaveStringPreferences(String key, String changeValue) {
		SharedPreferences.Editor sp = getSharedPreferences(
				"MY_SHARED_PREF", Context.MODE_PRIVATE).edit();
		sp.putString(key, changeValue);
		// commit writes synchronously, so the call blocks until the value has been stored.
		sp.commit();
	}

}
