/*
 * Fetches the customer's rides and, on an OK reply with at least one job, replaces the locally
 * stored open jobs, bids and reviews with the fetched ones. Afterwards it compares each fetched
 * bid id with the semicolon-separated list saved under the BIDS_STRING preference to decide
 * whether any bid is new, saves the current ids and reports the jobs with that flag. The owner is
 * an activity or a service, chosen by constructor; context is checked first at each step, and with
 * neither set the database and preference work is skipped.
 */
package com.torvora.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torvora.android.base.BaseService;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.object.json.APIMyRidesResponse;
import com.torvora.android.object.json.APIResponseError;
import com.torvora.android.service.ServiceRequest;
import com.torvora.android.base.BaseConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetMyRidesTask {
	private String requestID;
	private StringPairSet[] stringPairSet;
	private String baseURL;
	private String appName;
	private String appPassword;
	private NewBaseActivity context;
	private BaseService service;
	private MyRidesTask contentTask;
	public static final String TAG = "GetMyRidesTask";
	
	
	/**
	 * Activity owner; service stays null, so every branch below goes to the activity.
	 */
	public GetMyRidesTask (NewBaseActivity Context, String appName, String appPassword, String keyURL, String requestID, StringPairSet[] stringPairSet){
		 this.context = Context;
		 this.service = null;
		 baseURL = keyURL;
		 this.requestID = requestID;
		 this.stringPairSet = stringPairSet;
		 this.appName = appName;
		 this.appPassword = appPassword;
	}
	
	/**
	 * Service owner; context stays null, so the service branches are taken.
	 */
	public GetMyRidesTask (BaseService Context, String appName, String appPassword, String keyURL, String requestID, StringPairSet[] stringPairSet){
		 this.context = null;
		 this.service = Context;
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
		contentTask = new MyRidesTask();
		contentTask.execute();
	}

    private class MyRidesTask extends AsyncTask<String, Integer, ArrayList <APIJob>> {
        @Override
        protected ArrayList < APIJob > doInBackground(String... args) {
            APIMyRidesResponse ride = null;
            ArrayList<APIJob> jobs = null;
            String strBuff = null;
            
            try {
            	strBuff = ServiceRequest.HTTPRequests(appName, appPassword, baseURL + requestID, stringPairSet);
	            if (strBuff != null) {
	            	Log.i (TAG, "jsonResponse = " + strBuff);
	            	try{
		                Gson gson = new Gson ();
		                ride = gson.fromJson(strBuff, APIMyRidesResponse.class);
		                if (ride != null){
			                List <APIResponseError> errorList = ride.errors;
			                Log.i (TAG, "APIResponse status = " + ride.status);
			                Log.i (TAG, "APIResponse ticket = " + ride.ticket);
			                if (errorList != null){
			                	for (APIResponseError error : errorList){
			    	                Log.e (TAG, "APIResponseError = " + error.errorCode + ", " + error.errorMsg);
			    	            }
			                }
			                // jobs is assigned only on an OK status, so an error status or a
			                // failed parse returns null, which onPostExecute treats as keeping the
			                // previous bid ids.
			                if (ride.status == BaseConstants.API_RESULT_OK) {
			        	        //Success
			                	Log.d (TAG, "GetRides - OK");
			                	jobs = ride.jobs;
			                	// An OK reply without jobs leaves the database as it was and
			                	// returns the empty list, or null when the reply has no jobs
			                	// field.
			                	if (jobs != null && jobs.size() > 0){
			                		//Delete previous data
			    	            	if (context != null){
			    	                	// Clearing before inserting leaves the tables with only
			    	                	// this fetch; each job's bids and each bid's reviews are
			    	                	// then inserted in the loop below.
			    	                	context.removeAllJobsFromDatabase("open_jobs");
			    	                	context.removeAllBidsFromDatabase("bids");
			    	                	context.removeAllReviewsFromDatabase();
			    	                	context.addJobListToDB (ride.jobs, "open_jobs");
			    	            	}
			    	            	else if (service != null){
			    	            		service.removeAllJobsFromDatabase("open_jobs");
			    	            		service.removeAllBidsFromDatabase("bids");
			    	            		service.removeAllReviewsFromDatabase();
			    	            		service.addJobListToDB (ride.jobs, "open_jobs");
			    	            	}
			                		Iterator<APIJob> iterator_jobs = jobs.iterator();
			  			      		int jobsCounter = 0;
			  			      		//Jobs
						      		while(iterator_jobs.hasNext() && jobsCounter < jobs.size()) {
						      			APIJob job = iterator_jobs.next();
						      			//Bids
				                    	if (job.bids != null && job.bids.size() > 0){
				                        	//Insert new data
				                        	if (context != null){
					                        	// All bids of one job are inserted together, then
					                        	// the reviews of each bid one list at a time.
					                        	context.addBidListToDB (job.bids, "bids");
					                    	}
					                    	else if (service != null){
					                    		service.addBidListToDB (job.bids, "bids");
					                    	}
					                    	Iterator<APIBid> iterator_bids = job.bids.iterator();
					  			      		int bidsCounter = 0;
				                      		while(iterator_bids.hasNext() && bidsCounter < job.bids.size()) {
				                      			APIBid bid = iterator_bids.next();
				                      			//Reviews
				                      			if (bid._customerReviews != null && bid._customerReviews.size() > 0){
				                      				//Insert new reviews
							                    	if (context != null){
								                    	context.addReviewListToDB (bid._customerReviews);
								                	}
								                	else if (service != null){
								                		service.addReviewListToDB (bid._customerReviews);
								                	}
							                	
					                    		}
				                      			bidsCounter++;
				                      		}
				                    	}
				                    	jobsCounter++;
				                	}
			                    
			                	}
			        	    }
			                else{
			        	        //Error
			                	Log.e (TAG, "GetRides - Error");
			                }
			            }
				    }catch (Exception ex){
						// If a database call throws after jobs was assigned, jobs still holds the
						// fetched list, so the owner is told about the jobs even though storage
						// stopped part way.
						ex.printStackTrace();
		            }
	            }
            } catch (Exception ex) {
                Log.w (TAG, "Error getting content: " + ex.getMessage ());
            }
            return jobs;
        }

        @Override
        protected void onPostExecute (ArrayList <APIJob> jobs){
        	// Set when at least one fetched bid id is missing from the stored list.
        	Boolean newBids = false;

        	// Ids saved by the previous call, in the form "12;7;"; empty on first use or when
        	// there is no owner.
        	String currentBidsString = "";
        	if (context != null)
        		currentBidsString = context.getStringPreferences ("BIDS_STRING", "");
        	else if (service != null)
        		currentBidsString = service.getStringPreferences ("BIDS_STRING", "");

        	// A failed fetch (null jobs) keeps the stored ids; an empty list saves "".
        	String newBidsString = jobs == null ? currentBidsString : "";
        	if (jobs != null && jobs.size() > 0){
            	Iterator<APIJob> iterator_jobs = jobs.iterator();
  			      	int jobsCounter = 0;
  			      	//Jobs
			      	while(iterator_jobs.hasNext() && jobsCounter < jobs.size()) {
			      		APIJob job = iterator_jobs.next();
			      		//Bids
	                    if (job != null && job.bids != null && job.bids.size() > 0){
		                    Iterator<APIBid> iterator_bids = job.bids.iterator();
		  			      	int bidsCounter = 0;
	                      	while(iterator_bids.hasNext() && bidsCounter < job.bids.size()) {
	                      		// Example: stored "12;" is searched as ";12;", so bid 12 finds
	                      		// ";12;" and is not new, while bid 7 finds no ";7;" and sets
	                      		// newBids; the leading ";" lets the first stored id match as well,
	                      		// and the saved string becomes "12;7;".
	                      		APIBid bid = iterator_bids.next();
	                      		//Bid Database ID
	                      		newBidsString += Integer.toString(bid._id) + ";" ;
	                      		// A bid counts as new when its id is not one of the ids stored
	                      		// by the previous fetch.
	                      		if (!(";" + currentBidsString).contains(";" + bid._id + ";"))
	                      			newBids = true;
	                      	}
	                    }
			      	}
        	}
        	Log.d (TAG, "BIDS_STRING = " + newBidsString);
        	// The ids are saved before the callback, so a fetch started from the callback compares
        	// against this fetch's ids.
        	if (context != null){
        		context.SaveStringPreferences ("BIDS_STRING", newBidsString);
        		context.onGetMyRidesResultReceived(jobs, newBids);
    		}
        	else if (service != null){
        		service.SaveStringPreferences ("BIDS_STRING", newBidsString);
        		service.onGetMyRidesResultReceived(jobs, newBids);
        	}
        }
    }
}
