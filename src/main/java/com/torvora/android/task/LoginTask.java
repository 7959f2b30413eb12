/*
 * Sends one request to the customer endpoints and routes its reply by requestID. startTask first
 * schedules a timeout on a fresh scheduler, then runs ServiceRequest.HTTPRequests on an AsyncTask.
 * The reply comes back to sendResult on the UI thread, which stops the scheduler and passes the
 * reply text, with the stored Customer, to the NewBaseActivity callback for that requestID. A
 * request that threw arrives as null.
 */
package com.torvora.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.Customer;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APICreateRideResponse;
import com.torvora.android.object.json.APIResponse;
import com.torvora.android.object.json.APIResponseError;
import com.torvora.android.service.ServiceRequest;
import com.torvora.android.base.BaseConstants;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LoginTask {
	public static final String TAG = "LoginTask";
	String baseTag;	
	NewBaseActivity context;
	Customer customer;
	String baseURL;
	String requestID;
	StringPairSet[] stringPairSet;
	String appName;
	String appPassword;	
	GetHTTPTask contentTask;
	/**
	 * Recreated by each doRequest, so a second startTask on the same instance replaces this
	 * reference and sendResult shuts down only the newest scheduler.
	 */
	private ScheduledExecutorService timerNetwork;	
	
	public LoginTask(NewBaseActivity context, Customer customer, String applicationName, String applicationPassword, String baseURL, 
			String requestID, StringPairSet[] stringPairSet) {

		this.context = context;
		this.customer = customer;
		this.baseURL = baseURL;
		this.requestID = requestID;
		this.stringPairSet = stringPairSet;
		
		this.appName = applicationName;
		this.appPassword = applicationPassword;
	}
	
	public void startTask() { 
		doRequest();
	}

	// access http ressource
	private void doRequest() {
		
		// Each call creates a new single-thread scheduler. One second after the call, unless the
		// real reply came first, it builds a status-500 "Network error" reply for sendResult on the
		// scheduler thread; the cast to APICreateRideResponse throws there, so none is delivered.
		timerNetwork = Executors.newSingleThreadScheduledExecutor();		
		timerNetwork.schedule(new Callable<Void>(){

			@Override
			public Void call() {
				APIResponse response = new APIResponse();
				response.status = BaseConstants.API_RESULT_ERROR;
				response.errors.add(new APIResponseError(9999, "Network error"));
				sendResult(((APICreateRideResponse) response).toString());
				return null;
			}}, 	
			BaseConstants.networkTimer, TimeUnit.SECONDS);
		
		// The AsyncTask starts only after the timer is scheduled, so the timer is in place before
		// the request can complete.
		contentTask = new GetHTTPTask();
		contentTask.execute();
	}

	private class GetHTTPTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {

			String strBuff = null;
			try {

				// Exceptions from the request are swallowed here, so a failure reaches sendResult
				// as null rather than as an error reply.
				strBuff = ServiceRequest.HTTPRequests(appName, appPassword, baseURL + requestID, stringPairSet);
			} catch (Exception e) {
				Log.w(TAG, "Error getting content: " + e.toString());

			}
			return strBuff;
		}

		@Override
		protected void onPostExecute(String strBuff) {
			
			// Only a non-null reply is logged, but a null one still goes to sendResult, so the
			// callback for a matched requestID fires either way.
			if (strBuff != null)
				Log.d(TAG, "onPostExecute strBuff = " + strBuff);
			sendResult(strBuff);
			
		}
	}
	
	/**
	 * Reached by both the timed error and the real reply. The scheduler and its pending timer are
	 * stopped before the reply is routed.
	 */
	private void sendResult(String strBuff) {

		if (timerNetwork != null)
			timerNetwork.shutdownNow();

		// Exact string matches; an unmatched requestID gets no callback, unlike HTTPPostTask,
		// which falls back to onResultReceived.
		if (requestID.equals("/api/customer/login"))
			 context.onLoginResultReceived(strBuff, customer);
		else if (requestID.equals("/api/customer/loginWithFB"))
			 context.onFaceBookLoginResultReceived(strBuff, customer);
		else if (requestID.equals("/api/customer/update-customer"))
			 context.onCustomerUpdateResultReceived(strBuff, customer);
		else if (requestID.equals("/api/customer/change-password"))
			 context.onCustomerChangePasswordResultReceived(strBuff, customer);
		else if (requestID.equals("/api/customer/registerGCMRegId"))
			 context.onCustomerRegisterGCMRegIdResultReceived(strBuff, customer);	
	}
}
