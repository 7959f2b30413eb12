/*
 * Posts a caller-built parameter set to baseURL plus requestID on an AsyncTask and hands the raw
 * response text to the activity's onCreateRideResultReceived on the UI thread; the parameters are
 * sent as given and the reply is not parsed.
 */
package com.torvora.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torvora.android.base.BaseActivity;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.service.ServiceRequest;

public class CreateRideTask {
	String requestID;
	StringPairSet[] stringPairSet;
	String baseURL;
	String appName;
	String appPassword;
	private BaseActivity context;
	GetHTTPTask contentTask;
	String baseTag;
	public static final String TAG = "CreateRideTask";
	
	public CreateRideTask (BaseActivity Context, String appName, String appPassword, String keyURL, String requestID, StringPairSet[] stringPairSet){
		 this.context = Context;
		 baseURL = keyURL;
		 this.requestID = requestID;
		 this.stringPairSet = stringPairSet;
		 this.appName = appName;
		 this.appPassword = appPassword;
	}

	public void startTask (){
		doRequest();
	}
	
	private void doRequest() {
		contentTask = new GetHTTPTask();
		contentTask.execute();
	}

    private class GetHTTPTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... args) {
            String strBuff = null;
            try {
            	strBuff = ServiceRequest.HTTPRequests(appName, appPassword, baseURL + requestID, stringPairSet);
            } catch (Exception ex) {
                // Failures are only logged; strBuff stays null and the activity receives null.
                Log.w (TAG, "Error getting content: " + ex.toString ());
            }
            return strBuff;
        }
        @Override
        protected void onPostExecute (String result) {
        	Log.d (TAG, "onPostExecute strBuff = " + result);
        	context.onCreateRideResultReceived(result);
        }
    }


}
