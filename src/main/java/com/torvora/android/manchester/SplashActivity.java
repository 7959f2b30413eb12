/*
 * Shows the splash screen, starts the sync service when it is enabled, and 1500 ms later logs the
 * stored customer in before opening the next screen. onCreate reads the GCM_MSG_ID extra that
 * GcmIntentService's notification attaches, then posts runAPILogin on the handler. runAPILogin
 * picks a login route from the stored customer. onLoginResultReceived, reached directly or through
 * the Facebook callback, then updates or clears that customer. It and the offline path both end in
 * startMainActivity, which seeds default addresses when none are stored and sends bid-related
 * notifications to the rides tabs.
 */
package com.torvora.android.manchester;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.torvora.android.base.BaseConstants;
import com.torvora.android.activity.CabmaniaMainMapActivity;
import com.torvora.android.activity.CabmaniaSyncService;
import com.torvora.android.base.BaseActivity;
import com.torvora.android.activity.MyRidesTabsActivity;
import com.torvora.android.object.Customer;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APIAddress;
import com.torvora.android.object.json.APIAddressSearchResponse;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.object.json.APILoginResponse;
import com.torvora.android.task.GetMyRidesTask;
import com.torvora.android.user.User;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class SplashActivity extends LocalBaseActivity {
	public static String TAG = "SplashActivity";
	
	ProgressBar progressBar = null;
	Customer customer;
	/**
	 * Notification message id taken from the launching intent; it stays null when the activity
	 * starts without extras, and then the map screen opens.
	 */
	String gcm_msg_id = null;

	/** Runs the delayed login; what it still holds is dropped when the splash is destroyed. */
	private final Handler handler = new Handler();
	
 	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		try{
			// getExtras() returns null for a plain launcher start; the exception that follows is
			// swallowed, so gcm_msg_id stays null.
			Bundle extras = getIntent().getExtras();
			gcm_msg_id = extras.getString("GCM_MSG_ID");
		}catch(Exception e){}
		Log.d(TAG, "gcm_msg_id: " + gcm_msg_id);
		
		// disable rotation for phone devices
		if (findViewById(R.id.llNormalScreen) != null) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
			
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// The started service's intent is kept in a static field of BaseActivity, where other
		// activities can reach it.
		if (BaseConstants.SYNC_SERVICE_ENABLED) {
			BaseActivity.intentCabmaniaService = new Intent(this, CabmaniaSyncService.class);
			startService(BaseActivity.intentCabmaniaService);
		}
		
		// log in after a short splash delay
		  handler.postDelayed(new Runnable() {
			// Runs on the main thread 1500 ms after onCreate; onDestroy cancels it if the splash
			// closes sooner.
			public void run() {
				overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
				runAPILogin();
			}
		}, 1500);
	}
    
    @Override  
    public void onStart() {  
        super.onStart();  
    }
    
    @Override
    public void onResume() {
		super.onResume();
		sendTrackingData("SplashActivity", "onResume");
    }
    
    @Override  
    public void onStop() {  
            super.onStop();  
    }  

    @Override
    public void onDestroy() {
    	// Passing null removes every pending callback and message on this handler, not only the
    	// login runnable.
    	handler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }

    /**
     * Chooses one login route by fixed priority: Facebook id, then Google id, then Twitter id,
     * then an email with a non-empty password. A stored customer with none of these goes straight
     * to the failure path of onLoginResultReceived. For example, a customer with both a Facebook
     * id and an email logs in through Facebook only.
     */
    private void runAPILogin(){
    	customer = getCustomerFromDB();
    	if (isOnline() && customer != null){
    		if (customer.get_facebookID() != null && !customer.get_facebookID().equals(""))
    			doLoginWithFacebook(customer);
    		else if (customer.get_googleID() != null && !customer.get_googleID().equals(""))
    			doLoginWithGoogle(customer);
    		else if (customer.get_twitterID() != null && !customer.get_twitterID().equals(""))
    			doLoginWithTwitter(customer);
    		else if (customer.get_email() != null && !customer.get_email().equals("") 
    				&& customer.get_password() != null && !customer.get_password().equals(""))
    			doLogin(customer);
    		else{
    			// a customer is in the db but is unable to login
    			onLoginResultReceived(null, customer);
    		}
    	}
    	else {
    		// in case we don't have access to the internet, revert to original page
    		callFacebookLogout(this);
    		// With no connection or no stored customer, no login is attempted and the stored
    		// customer record is left untouched.
    		startMainActivity();
    	}
    }
    
    private void doLoginWithFacebook(Customer customer){
    	Log.d(TAG, "doLoginWithFacebook");
		progressBar.setVisibility(View.VISIBLE);
    	User user = new User();
		user.loginCustomerUsingFacebook(this, customer);
    }
    
	@Override
	public void onFaceBookLoginResultReceived(String result, Customer customer) {
		// Facebook results share the generic handler, so both routes parse the same login response
		// format.
		Log.d(TAG, "onFaceBookLoginResultReceived");
		onLoginResultReceived(result, customer);
	}

    private void doLoginWithGoogle(Customer customer){
    	Log.d(TAG, "doLoginWithGoogle");
    	// TODO: implement
    	onLoginResultReceived(null, customer);
    }
    
    private void doLoginWithTwitter(Customer customer){
    	Log.d(TAG, "doLoginWithTwitter");
    	// TODO: implement
    	onLoginResultReceived(null, customer);
    }

    /**
     * Email-and-password route; like the Facebook route, it shows the spinner and leaves hiding it
     * to onLoginResultReceived.
     */
    private void doLogin(Customer customer){
    	Log.d(TAG, "doLogin");
		progressBar.setVisibility(View.VISIBLE);
    	User user = new User();
		user.loginCustomer(this, customer);
    }
    
	@Override
	public void onLoginResultReceived(String result, Customer customer) {
		// Hidden on every outcome, including direct calls that pass a null result.
		progressBar.setVisibility(View.INVISIBLE);
		if (result != null){
			Log.d(TAG, "onLoginResultReceived" + result);
			APILoginResponse loginResponse = parseLoginResponse(result);
			if (loginResponse != null){
				// Only a parsed response with null errors counts as success; a null result, an
				// empty parse or reported errors all clear _customer; reported errors (a refused
				// login) also remove the stored customer, whom the next screen would reload.
				if (loginResponse.errors == null){
					// query was successfull
					if (customer != null)
						_customer = customer;
					// When customer is null, this relies on the inherited _customer already being
					// set; otherwise the setter throws a NullPointerException.
					_customer.set_firstname(loginResponse._firstName);
					_customer.set_lastname(loginResponse._lastName);
					_customer.set_phone_number(loginResponse._mobileNumber);
					_customer.set_phone_number_prefix(loginResponse._primaryDial);
					_customer.set_token(loginResponse.ticket);
					// delete customer from db and insert new one with updated ticket
					removeCustomerFromDatabase();
					addCustomerToDB(_customer);
				}
				else{
					// error was found. Logout in case user was using facebook last time
					_customer = null;
					removeCustomerFromDatabase();
					callFacebookLogout(this);
				}
			}else{
				// error was found. Logout in case user was using facebook last time
				_customer = null;
				callFacebookLogout(this);
			}
		}else{
			// error was found. Logout in case user was using facebook last time
			_customer = null;
			callFacebookLogout(this);
		}
		// Reached on success and on each failure branch, so the splash moves on once any result
		// arrives.
		startMainActivity();
	}
    
    
    private void getMyRides(){
		progressBar.setVisibility(View.VISIBLE);
		StringPairSet[] loginValues = new StringPairSet[2];
		for (int i = 0; i < loginValues.length; i ++)
			loginValues[i] = new StringPairSet();
		try {		
			loginValues[0].setString1("cususername");
			loginValues[0].setString2(_customer.get_email());
			loginValues[1].setString1("cuspassword");
			loginValues[1].setString2(_customer.get_password());
		
			GetMyRidesTask getMyRidesTask = new GetMyRidesTask(this, getString(R.string.cabmania_app_name), 
					getString(R.string.cabmania_app_password), BaseConstants.BASE_URL, "/api/customer/get-rides/", loginValues);
			getMyRidesTask.startTask();	
		} catch (Exception e){
			e.printStackTrace();
			// in case of error call onresult received procedure so that activities can call the task again or exit
			onGetMyRidesResultReceived(null, false);
		}
    }
    
	@Override
	public void onGetMyRidesResultReceived(ArrayList<APIJob> jobList,
			Boolean new_bids) {
		// Only hides the spinner and moves on; the ride list and bid flag are not read here.
		progressBar.setVisibility(View.INVISIBLE);
		startMainActivity();
	}
    
    private void startMainActivity(){
    	// load any default addresses into db
    	if (!getString(R.string.APP_KEYWORD).equals("")){
    		// Defaults load only when nothing is stored yet under the app keyword, so later
    		// launches add no second copy; an empty APP_KEYWORD skips seeding entirely.
    		if (getAddressListFromDB(getString(R.string.APP_KEYWORD)) == null ||
    				getAddressListFromDB(getString(R.string.APP_KEYWORD)).size() == 0){
    			try {
    				// Any exception here is printed and startup continues to the next screen. That
    				// includes one thrown inside processJsonDefaultAddressList that is not a JSON
    				// syntax error.
    				String json_address_list = ReadFromfile("default_json_address_list.txt", this);
    				if (!json_address_list.equals(""))
    					processJsonDefaultAddressList(json_address_list);
    			}catch (Exception e){
    				e.printStackTrace();
    			}
    		}

    	}
    	
		Intent i = new Intent(SplashActivity.this, CabmaniaMainMapActivity.class);
    	// NEW_SYSTEM_BID, NEW_BID and OFFER_ACCEPTED open the rides tabs; any other id, including
    	// RATING_REMINDER or null, opens the map.
    	if (gcm_msg_id != null && 
    			(gcm_msg_id.equals("NEW_SYSTEM_BID") || gcm_msg_id.equals("NEW_BID") || gcm_msg_id.equals("OFFER_ACCEPTED")))
    		i = new Intent(SplashActivity.this, MyRidesTabsActivity.class);

		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		
		startActivity(i);
		// Finishing removes the splash from the back stack, so Back from the next screen does not
		// return here.
		finish();
    }
    

    /**
     * Parses the bundled address JSON with Gson and, only when status equals API_RESULT_OK, stores
     * the results under APP_KEYWORD with each one flagged as recent; any other status stores
     * nothing.
     */
    private void processJsonDefaultAddressList(String result){
		try {
	    		  Gson gson = new Gson();
	    	      APIAddressSearchResponse searchResponse = gson.fromJson(result, APIAddressSearchResponse.class);	
	    	      if (searchResponse != null){
	    	    	  if (searchResponse.status == BaseConstants.API_RESULT_OK){
	    	    		  ArrayList<APIAddress> apiAddressList = searchResponse.results;
	    	    		  // A missing results array makes this throw a NullPointerException, which
	    	    		  // startMainActivity's catch absorbs.
	    	    		  for (int i = 0; i < apiAddressList.size(); i ++){
	    	    			  apiAddressList.get(i).set_recent(true);
	    	    			  Log.d(TAG, apiAddressList.get(i)._house + " " + apiAddressList.get(i)._street + "," + 
	    	    					  apiAddressList.get(i)._town + "," + apiAddressList.get(i)._postcode + "," + apiAddressList.get(i)._country);
	    	    		  }
	    	    		  addAddressListToDB(apiAddressList, getString(R.string.APP_KEYWORD));
	    	    	  }
	    	      }
          }catch (JsonSyntaxException e) {
  	        // Malformed JSON is logged and nothing is stored, so the next launch tries the
  	        // defaults again.
  	        e.printStackTrace();
  	        Log.e(TAG, "Error parsing json result: " + e.toString());
          }
		}
	    
}
