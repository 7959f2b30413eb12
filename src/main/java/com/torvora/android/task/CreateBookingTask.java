/*
 * Builds the form fields for a ride booking from a customer and a job, then either only checks
 * them or posts them to the booking endpoint, and reports the parsed reply to the activity.
 * checkBookingDetails fills stringPairSet and requestID, and GetTask reads both on its background
 * thread, so the method must run before the HTTP call. Each request also schedules a network
 * timeout on its own executor, and a result from the AsyncTask shuts that executor down through
 * sendResult. _checkAndBook, set by startTask or chechData, decides whether the request is sent or
 * only the local check result is returned.
 */
package com.torvora.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torvora.android.R;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.Customer;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APICreateRideResponse;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.object.json.APIResponse;
import com.torvora.android.object.json.APIResponseError;
import com.torvora.android.service.ServiceRequest;
import com.torvora.android.base.BaseConstants;
import com.google.gson.Gson;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CreateBookingTask {
	/**
	 * Path appended to baseURL; null until checkBookingDetails chooses the public or the private
	 * booking path.
	 */
	String requestID;
	/**
	 * Key/value request parameters, null after construction and built again from scratch on every
	 * checkBookingDetails call.
	 */
	StringPairSet[] stringPairSet;
	String baseURL;
	String appName;
	String appPassword;
	Customer customer;
	private NewBaseActivity context;
	/**
	 * True posts the booking; false makes GetTask return only the local check result without any
	 * network call.
	 */
	boolean _checkAndBook;
	GetTask contentTask;
	/**
	 * Replaced on each doRequest; sendResult shuts down whichever executor is held at that moment.
	 */
	private ScheduledExecutorService timerNetwork;
	APIJob _taxiBooking;
	String baseTag;
	public static final String TAG = "CreateBookingTask";
	
	/**
	 * Starts in booking mode; the parameters are read from the customer and job only at request
	 * time, not here.
	 */
	public CreateBookingTask (NewBaseActivity Context, String appName, String appPassword, String keyURL, Customer customer, APIJob taxiBooking){
		 this.context = Context;
		 _checkAndBook = true;
		 baseURL = keyURL;
		 _taxiBooking = taxiBooking;
		 this.customer = customer;
		 this.appName = appName;
		 this.appPassword = appPassword;
		 stringPairSet = null;
	}
	
	/**
	 * Returns null when the customer has neither a password nor a token, a code 999 response when
	 * customer or job is null or any step throws, and otherwise a response from the no-argument
	 * constructor; GetTask sends the request only if that result's errors list is null.
	 */
	public APICreateRideResponse checkBookingDetails (){
		APICreateRideResponse ride = null;
		
		if (customer != null && _taxiBooking != null){
			try {
				// The size must match the pairs written below: 38 shared fields (indices 0 to 37),
				// plus privateBooking and spId at 38 and 39 in the private app; an overrun would
				// throw ArrayIndexOutOfBoundsException and end up as a 999 error.
				if (context.getString(R.string.private_booking_app).equals("true"))
					stringPairSet = new StringPairSet[40];
				else
					stringPairSet = new StringPairSet[38];
				//Init String Pair Set
				for (int i = 0; i < stringPairSet.length; i++){
					// Every slot needs an object up front because the code below only calls
					// setters on existing entries.
					stringPairSet[i] = new StringPairSet();
				}
				int index = 0;
				//Customer
				stringPairSet[index].setString1("cususername");
				stringPairSet[index].setString2(customer.get_email());

				// A password takes priority; with an empty password a token is sent as custoken at
				// index 1, and with neither the method returns null, which GetTask passes to the
				// activity unchanged.
				if (customer.get_password() == null || customer.get_password().equals("")){
					if (customer.get_token() != null && !customer.get_token().equals("")){
						index++;
						stringPairSet[index].setString1("custoken");
						stringPairSet[index].setString2(customer.get_token());
					}
					else
						return null;
				}
				else {
					index++;
					stringPairSet[index].setString1("cuspassword");
					stringPairSet[index].setString2(customer.get_password());
				}
				//AddressFrom
				index++;
				stringPairSet[index].setString1("fromAddressDisplayName");
				stringPairSet[index].setString2(_taxiBooking._displayName);
				index++;
				stringPairSet[index].setString1("fromAddressLat");
				stringPairSet[index].setString2(Double.toString(_taxiBooking._lat));
				index++;
				stringPairSet[index].setString1("fromAddressLong");
				stringPairSet[index].setString2(Double.toString(_taxiBooking._long));
				index++;
				stringPairSet[index].setString1("fromAddressHouse");
				stringPairSet[index].setString2(_taxiBooking._house);
				index++;
				stringPairSet[index].setString1("fromAddressStreet");
				stringPairSet[index].setString2(_taxiBooking._street);
				index++;
				stringPairSet[index].setString1("fromAddressTown");
				stringPairSet[index].setString2(_taxiBooking._town);
				index++;
				stringPairSet[index].setString1("fromAddressPostcode");
				stringPairSet[index].setString2(_taxiBooking._postcode);
				index++;
				stringPairSet[index].setString1("fromAddressCountry");
				stringPairSet[index].setString2(_taxiBooking._country);
				//AddressTo
				index++;
				stringPairSet[index].setString1("toAddressDisplayName");
				stringPairSet[index].setString2(_taxiBooking._toDisplayName);
				index++;
				stringPairSet[index].setString1("toAddressLat");
				stringPairSet[index].setString2(Double.toString(_taxiBooking._toLat));
				index++;
				stringPairSet[index].setString1("toAddressLong");
				stringPairSet[index].setString2(Double.toString(_taxiBooking._toLong));
				index++;
				stringPairSet[index].setString1("toAddressHouse");
				stringPairSet[index].setString2(_taxiBooking._toHouse);
				index++;
				stringPairSet[index].setString1("toAddressStreet");
				stringPairSet[index].setString2(_taxiBooking._toStreet);
				index++;
				stringPairSet[index].setString1("toAddressTown");
				stringPairSet[index].setString2(_taxiBooking._toTown);
				index++;
				stringPairSet[index].setString1("toAddressPostcode");
				stringPairSet[index].setString2(_taxiBooking._toPostcode);
				index++;
				stringPairSet[index].setString1("toAddressCountry");
				stringPairSet[index].setString2(_taxiBooking._toCountry);
				//Date
				index++;
				stringPairSet[index].setString1("dateTimeYear");
				stringPairSet[index].setString2(Integer.toString(_taxiBooking._jobDateTimeYear));
				index++;
				stringPairSet[index].setString1("dateTimeMonth");
				stringPairSet[index].setString2(Integer.toString(_taxiBooking._jobDateTimeMonth));
				index++;
				stringPairSet[index].setString1("dateTimeDay");
				stringPairSet[index].setString2(Integer.toString(_taxiBooking._jobDateTimeDay));
				index++;
				stringPairSet[index].setString1("dateTimeHour");
				stringPairSet[index].setString2(Integer.toString(_taxiBooking._jobDateTimeHour));
				index++;
				stringPairSet[index].setString1("dateTimeMin");
				stringPairSet[index].setString2(Integer.toString(_taxiBooking._jobDateTimeMin));
				index++;
				stringPairSet[index].setString1("dateTimeSec");
				// Seconds are always sent as 0, so the booking time is given to the minute.
				stringPairSet[index].setString2(Integer.toString(0));
				//Return Date
				index++;
				stringPairSet[index].setString1("returnRide");
				stringPairSet[index].setString2(Boolean.toString(_taxiBooking._returnRide));
				index++;
				stringPairSet[index].setString1("dateTimeReturnYear");
				index++;
				stringPairSet[index].setString1("dateTimeReturnMonth");
				index++;
				stringPairSet[index].setString1("dateTimeReturnDay");
				index++;
				stringPairSet[index].setString1("dateTimeReturnHour");
				index++;
				stringPairSet[index].setString1("dateTimeReturnMin");
				index++;
				stringPairSet[index].setString1("dateTimeReturnSec");
				// After the six return keys index is 30, so index - 5 to index address slots 25 to
				// 30, year through seconds.
				if (_taxiBooking._returnRide){
					stringPairSet[index - 5].setString2(Integer.toString(_taxiBooking._returnDateTimeYear));
					stringPairSet[index - 4].setString2(Integer.toString(_taxiBooking._returnDateTimeMonth));
					stringPairSet[index - 3].setString2(Integer.toString(_taxiBooking._returnDateTimeDay));
					stringPairSet[index - 2].setString2(Integer.toString(_taxiBooking._returnDateTimeHour));
					stringPairSet[index - 1].setString2(Integer.toString(_taxiBooking._returnDateTimeMin));
					stringPairSet[index].setString2(Integer.toString(0));
				}
				else {
					// Without a return ride all six return fields still get the placeholder "1",
					// so none is left unset.
					stringPairSet[index - 5].setString2("1");
					stringPairSet[index - 4].setString2("1");
					stringPairSet[index - 3].setString2("1");
					stringPairSet[index - 2].setString2("1");
					stringPairSet[index - 1].setString2("1");
					stringPairSet[index].setString2("1");
				}
				//Others
				index++;
				stringPairSet[index].setString1("pax");
				stringPairSet[index].setString2(Integer.toString(_taxiBooking._passengers));
				index++;
				stringPairSet[index].setString1("lug");
				stringPairSet[index].setString2(Integer.toString(_taxiBooking._luggage));
				index++;
				stringPairSet[index].setString1("driverInstructions");
				stringPairSet[index].setString2(_taxiBooking._instructions);
				index++;
				stringPairSet[index].setString1("flightAirLine");
				stringPairSet[index].setString2(_taxiBooking._flightPart1);
				index++;
				stringPairSet[index].setString1("flightNumber");
				stringPairSet[index].setString2(_taxiBooking._flightPart2);
				index++;
				stringPairSet[index].setString1("myPrice");
				stringPairSet[index].setString2(Double.toString(_taxiBooking._myPrice));
				index++;
				stringPairSet[index].setString1("specialRequests");
				stringPairSet[index].setString2(Integer.toString(_taxiBooking._specialServices));
				// The public path is the default; the private app switches path and fills indices
				// 38 and 39 of its 40-slot array.
				requestID = "/api/customer/create-ride";
				if (context.getString(R.string.private_booking_app).equals("true")){
					requestID = "/api/customer/create-private-booking";
					//Private booking flag
					index++;
					stringPairSet[index].setString1("privateBooking");
					stringPairSet[index].setString2("true");
					//spID
					index++;
					stringPairSet[index].setString1("spId");
					stringPairSet[index].setString2(context.getString(R.string.cab_company_id));
				}
				
				ride = new APICreateRideResponse ();
			}catch (Exception ex){
				// Any exception becomes code 999 with its message appended, instead of escaping to
				// GetTask's background thread.
				ride = new APICreateRideResponse (999, "General Error " + ex.getMessage());
			}
		}
		else
			ride = new APICreateRideResponse (999, "General Error");
        return ride;
	}

	public void startTask (){
		// Full path: check the details, then post the booking.
		_checkAndBook = true;
		doRequest();
	}
	
	public void chechData (){
		// Check only: the activity receives the checkBookingDetails result and nothing is sent.
		_checkAndBook = false;
		doRequest();
	}
	
	private void doRequest() {
		// Each request gets a new executor, so every call has its own one-second timeout. It is
		// cancelled by a result that comes first; when it runs, the cast below throws on the
		// executor's thread, so no timeout result is delivered.
		timerNetwork = Executors.newSingleThreadScheduledExecutor();
		
	      // Task to checking network timeout
	      timerNetwork.schedule(new Callable<Void>() {
	         // Runs on the executor thread, not the UI thread, after BaseConstants.networkTimer
	         // seconds unless sendResult shut the executor down first.
	         public Void call() {
	        	APIResponse ride = new APIResponse();
 				ride.status = BaseConstants.API_RESULT_ERROR;
 				ride.errors.add(new APIResponseError (9999, "Network error"));
 				sendResult((APICreateRideResponse) ride);
	            return null;
	         }
	      }, BaseConstants.networkTimer, TimeUnit.SECONDS);

		// A new AsyncTask every time, because an AsyncTask instance can be executed only once.
		contentTask = new GetTask();
		contentTask.execute();
	}

    private class GetTask extends AsyncTask<String, Integer, APICreateRideResponse> {
        @Override
        protected APICreateRideResponse doInBackground(String... args) {
        	// Called on the background thread, so the resource lookups and parameter building also
        	// happen off the UI thread.
        	APICreateRideResponse ride = checkBookingDetails();
        	
        	if (ride != null && _checkAndBook && ride.errors == null){
        		// Cleared before the request so that a failed call or an unparsable body reaches
        		// the activity as null, not as the local check result.
        		ride = null;
	            String strBuff = null;
	            try {
	            	// Blocking network call to baseURL plus the path chosen in
	            	// checkBookingDetails.
	            	strBuff = ServiceRequest.HTTPRequests(appName, appPassword, baseURL + requestID, stringPairSet);
		            Gson gson = new Gson ();
		            // Gson returns null for a null body, so a request that yields no text also
		            // ends as null.
		            ride = gson.fromJson(strBuff, APICreateRideResponse.class);
	            } catch (Exception ex) {
	                Log.w (TAG, "Error getting content: " + ex.toString ());
	            }
        	}
            return ride;
        }

        @Override
        protected void onPostExecute (APICreateRideResponse ride){
        	if (ride != null)
        		Log.i (TAG, "onPostExecute response = " + ride);
        	// Called for null results too, so the activity's callback sees null for missing
        	// credentials, a failed request or an unparsable reply.
        	sendResult(ride);
        }
    }
    
    /**
     * Used by both the timeout and the normal path. It stops the timeout executor and its pending
     * timeout, then calls the activity.
     */
    private void sendResult (APICreateRideResponse ride){
    	if (timerNetwork != null)
    		timerNetwork.shutdownNow();
    	
    	context.onCreateBookingResultReceived(ride);
    }


}
