/*
 * Sends one registration request off the UI thread through ServiceRequest.HTTPRequests. The reply
 * text, with the stored Customer, goes to the activity's onRegisterResultReceived. There is no
 * timeout, and requestID is not checked, so every reply goes to that one callback.
 */
package com.torvora.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.Customer;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.service.ServiceRequest;

public class RegisterTask {
	/**
	 * The tag matches HTTPPostTask's, so this class's log lines appear under that name.
	 */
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
	
	public RegisterTask(NewBaseActivity context, Customer customer, String applicationName, String applicationPassword, String baseURL, 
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
			// Logs even a null reply, which is what the callback receives when the request threw.
			Log.d(TAG, "onPostExecute strBuff = " + strBuff);
			
			context.onRegisterResultReceived(strBuff, customer);
			
		}
	}
	
}
