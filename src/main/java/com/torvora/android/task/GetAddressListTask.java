/*
 * Runs an address search request in the background, parses the JSON reply into an
 * APIAddressSearchResponse with Gson and passes it to the activity together with the search term
 * given to startTask. The term itself is not sent by this class; the request uses the parameter
 * array passed to the constructor.
 */
package com.torvora.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APIAddressSearchResponse;
import com.torvora.android.service.ServiceRequest;
import com.google.gson.Gson;

public class GetAddressListTask {
	public static final String TAG = "GetAddressListTask";
	String requestID;
	StringPairSet[] stringPairSet;
	String baseURL;
	String appName;
	String appPassword;
	String _searchTerm;
	private NewBaseActivity context;
	GetHTTPTask contentTask;
	String baseTag;
	
	public GetAddressListTask (NewBaseActivity Context, String appName, String appPassword, String keyURL, String requestID, StringPairSet[] stringPairSet){
		this.context = Context;
		baseURL = keyURL;
		this.requestID = requestID;
		this.stringPairSet = stringPairSet;
		this.appName = appName;
		this.appPassword = appPassword;
	}

	public void startTask (String searchTerm){
		// Held in a field that onPostExecute reads, so when calls overlap each result is reported
		// with the term from the latest startTask.
		this._searchTerm = searchTerm;
		doRequest();
	}
	
	private void doRequest() {
		contentTask = new GetHTTPTask();
		contentTask.execute();
	}

    private class GetHTTPTask extends AsyncTask<String, Integer, APIAddressSearchResponse> {
        @Override
        protected APIAddressSearchResponse doInBackground(String... args) {
            APIAddressSearchResponse resultList = null;
            String strBuff = null;
            try {
            	strBuff = ServiceRequest.HTTPRequests(appName, appPassword, baseURL + requestID, stringPairSet);
	            if (strBuff != null) {
					try{
		                Gson gson = new Gson ();
		                // If parsing throws, the empty catch leaves resultList null with nothing
		                // logged, the same outcome as a failed request.
		                resultList = gson.fromJson(strBuff, APIAddressSearchResponse.class);
					}catch (Exception ex2){
						
					}
	            }
            } catch (Exception ex) {
                Log.w (TAG, "Error getting content: " + ex.toString ());
            }
            return resultList;
        }

        @Override
        protected void onPostExecute (APIAddressSearchResponse addressList){
        	context.onAddressListResultReceived(addressList, _searchTerm);
        }
    }
}
