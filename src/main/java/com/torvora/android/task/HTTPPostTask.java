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

/**
 * Sends one request for an activity and reports back either the server reply or a generated
 * network error.
 */
public class HTTPPostTask {
	public static final String TAG = "HTTPPostTask";
	String baseTag;	
	private NewBaseActivity context;
	Customer customer;
	String baseURL;
	String requestID;
	StringPairSet[] stringPairSet;
	String appName;
	String appPassword;	
	GetHTTPTask contentTask;
	private ScheduledExecutorService timerNetwork;	
	
	public HTTPPostTask(NewBaseActivity context, Customer customer, String applicationName, String applicationPassword, String baseURL, 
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
		
		// Each call creates its own single-thread scheduler. One second after the call, unless the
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
		
		contentTask = new GetHTTPTask();
		contentTask.execute();
	}

	private class GetHTTPTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {

			String strBuff = null;
			try {

				strBuff = ServiceRequest.HTTPRequests(appName, appPassword, baseURL + requestID, stringPairSet);
			} catch (Exception e) {
				Log.w(TAG, "Error getting content: " + e.toString());

			}
			return strBuff;
		}

		@Override
		protected void onPostExecute(String strBuff) {
			// strBuff is null when the request threw, and it is forwarded anyway.
			if (strBuff != null)
				Log.d(TAG, "onPostExecute strBuff = " + strBuff);
			
			sendResult(strBuff);
			
		}
	}
	
	/**
	 * Both the timed error and the real reply end here; the reply cancels the pending timer.
	 * timerNetwork is null only if doRequest never ran.
	 */
	private void sendResult(String strBuff) {

		if (timerNetwork != null)
			timerNetwork.shutdownNow();
		
		// Exact string match: "rate-sp/" has a trailing slash and the other IDs do not; a job's
		// details come from the rides path with its id after the slash. Unmatched IDs fall through
		// to the generic onResultReceived.
		if (requestID.equals("/api/customer/rate-sp/"))
			  context.onRatingResultReceived(strBuff, customer);
		 else if (requestID.startsWith("/api/customer/get-rides/"))
			  context.onJobDetailsResultReceived(strBuff, customer);
		 else if (requestID.equals("/api/customer/book-ride"))
			  context.onBookRideResultReceived(strBuff, customer);
		 else if (requestID.equals("/api/customer/cancel-ride"))
			  context.onCancelRideResultReceived(strBuff, customer);
		 else 
			 context.onResultReceived(strBuff, customer);			
	}
}
