/*
 * Sends one HTTP request for a background service. startTask runs ServiceRequest.HTTPRequests off
 * the UI thread with the stored credentials, the pairs and a URL made from baseURL plus requestID.
 * onPostExecute then passes the reply text to the BaseService callback chosen by requestID. Any
 * exception is logged and delivered as a null reply.
 */
package com.torvora.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torvora.android.base.BaseService;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.service.ServiceRequest;

public class HTTPPostServiceTask {
	public static final String TAG = "HTTPPostServiceTask";
	String baseTag;	
	private BaseService context;
	String baseURL;
	String requestID;
	StringPairSet[] stringPairSet;
	String appName;
	String appPassword;	
	GetHTTPTask contentTask;
	
	public HTTPPostServiceTask(BaseService context, String applicationName, String applicationPassword, String baseURL, 
			String requestID, StringPairSet[] stringPairSet) {

		this.context = context;
		this.appName = applicationName;
		this.appPassword = applicationPassword;
		this.baseURL = baseURL;
		this.requestID = requestID;
		this.stringPairSet = stringPairSet;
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
			
			// Exact match including the trailing slash; any other requestID, such as a rides path
			// with an id appended, reaches neither callback and the reply is dropped.
			if (requestID.equals("/api/customer/get-rides/"))
				context.onResultReceived(strBuff);
			else if (requestID.equals("/api/customer/get-history/"))
				context.onHistoryResultReceived(strBuff);
			
		}
	}
}
