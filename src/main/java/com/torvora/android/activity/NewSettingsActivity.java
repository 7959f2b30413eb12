/*
 * Runs the account settings screen, which covers email or Facebook login, registration of a new
 * customer, editing of stored details, password change and log off. Each server action shows the
 * progress bar and passes a Customer to a new User object, with this activity as the receiver. The
 * matching on...ResultReceived override then parses the JSON reply with Gson, updates the
 * _customer field and rewrites the local database record. _customer is the shared state: onResume
 * reloads it from the database, and updateUI uses it to choose between the login panel and the
 * details panel. The Facebook UiLifecycleHelper is forwarded each lifecycle call so that session
 * changes reach onSessionStateChange.
 */
package com.torvora.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvora.android.R;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.Customer;
import com.torvora.android.object.json.APILoginResponse;
import com.torvora.android.object.json.RegistrationLoginResponse;
import com.torvora.android.user.User;
import com.torvora.android.base.BaseConstants;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;
import com.google.gson.Gson;

import java.util.Arrays;

public class NewSettingsActivity extends NewBaseActivity {

	public static String TAG = "NewSettingsActivity";
	private Customer _customer = null;
	/**
	 * Bundle key under which onSaveInstanceState stores the pending action's enum name; onCreate
	 * reads it back with valueOf.
	 */
	private static final String PENDING_ACTION_BUNDLE_KEY = "com.torvora.android.activity:PendingAction";
	private UiLifecycleHelper uiHelper;
	private GraphUser user;
	private ProfilePictureView profilePictureView;
	private TextView greeting;
	private LoginButton loginButtonFacebook;
	/**
	 * Set back to NONE whenever a pending action is handled or refused, so the same action is
	 * never processed twice.
	 */
	private PendingAction pendingAction = PendingAction.NONE;
	/**
	 * Collapsible registration form; it starts GONE and btnRegistrationArea toggles it.
	 */
	private View LLLoginRegisterFormRegisterArea;
	private View LLUpdateDetailsArea;
	private View LLLoginArea;
	private ProgressBar progressBar=null;
	private Button btnLogin;
	private Button btnChangePassword;
	private Button btnLogOff;
	private Button btnSave;
	private Button btnRegistrationArea;
	private EditText etFirstName;
	private EditText etLastName;
	private EditText etPrefix;
	private EditText etMobile;
	private TextView tvEmail;
	private EditText etPassword1;
	private EditText etPassword2;
	private EditText etEmail;
	private EditText etPassword;
	private TextView tvForgotPassword;
	private String strEmail;
	private InputMethodManager imm;
	

	private enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}

	/**
	 * Passed to UiLifecycleHelper, so every Facebook session state change is routed into
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Given to uiHelper.onActivityResult so that results of Facebook dialogs are logged as error
	 * or success.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall,Exception error, Bundle data) {
			Log.d(TAG, "HelloFacebook "+ String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.d(TAG, "HelloFacebook Success!");
		}
	};

	protected void onSessionStateChange(Session session, SessionState state,Exception exception) {
		// A refused or cancelled permission request only matters while an action is waiting on it:
		// the user is told and the action is dropped. A refreshed token instead lets the waiting
		// action run.
		if (pendingAction != PendingAction.NONE&& (exception instanceof FacebookOperationCanceledException|| exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(this).setTitle(R.string.cancelled).setMessage(R.string.permission_not_granted)
					.setPositiveButton(R.string.ok, null).show();
			pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			handlePendingAction();
		}
	}

	private void handlePendingAction() {
		// The field is cleared before the switch so that a session callback arriving during
		// handling cannot run the same action again.
		PendingAction previouslyPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
			case NONE:
				break;
			case POST_PHOTO:
				break;
			case POST_STATUS_UPDATE:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		uiHelper = new UiLifecycleHelper(this, callback);
		// Must follow the helper's construction and come before any other session use, because the
		// helper restores the Facebook session from the saved state.
		uiHelper.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			pendingAction = PendingAction.valueOf(name);
		}
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only layouts that contain llNormalScreen are locked to portrait; other layouts may
		// rotate.
		if (findViewById(R.id.llNormalScreen) != null) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// TORVORA, Define Screen items
		profilePictureView 			= (ProfilePictureView) findViewById(R.id.profilePicture);
		greeting 					= (TextView) findViewById(R.id.greeting);
		progressBar					= (ProgressBar)findViewById(R.id.progressBar);
		LLUpdateDetailsArea			= findViewById(R.id.LLUpdateDetailsArea);
		LLLoginArea					= findViewById(R.id.LLLoginArea);
		LLLoginRegisterFormRegisterArea	= findViewById(R.id.LLLoginRegisterFormRegisterArea);
		btnLogin					= (Button)findViewById(R.id.btnLogin);
		btnSave						= (Button)findViewById(R.id.btnSave);
		btnChangePassword			= (Button)findViewById(R.id.btnChangePassword);
		btnLogOff					= (Button)findViewById(R.id.btnLogOff);
		btnRegistrationArea			= (Button)findViewById(R.id.btnRegistrationArea);
		etFirstName					= (EditText)findViewById(R.id.etFirstName);
		etLastName					= (EditText)findViewById(R.id.etLastName);
		etPrefix					= (EditText)findViewById(R.id.etPrefix);
		etMobile					= (EditText)findViewById(R.id.etMobile);
		tvEmail						= (TextView)findViewById(R.id.tvEmail);
		etPassword1					= (EditText)findViewById(R.id.etPassword1);
		etPassword2					= (EditText)findViewById(R.id.etPassword2);
		etEmail						= (EditText)findViewById(R.id.etEmail);
		etPassword					= (EditText)findViewById(R.id.etPassword);
		tvForgotPassword			= (TextView)findViewById(R.id.tvForgotPassword);
		
		// Fields start hidden and blank; onResume calls updateUI afterwards, and that fills them
		// from the stored customer.
		progressBar.setVisibility(View.INVISIBLE);
		LLUpdateDetailsArea.setVisibility(View.INVISIBLE);
		LLLoginRegisterFormRegisterArea.setVisibility(View.GONE); 
		
		etEmail.setText("");
		etPassword.setText("");
		
		etFirstName.setText("");
		etLastName.setText("");
		etPrefix.setText("");
		etMobile.setText("");
		tvEmail.setText("");
		etPassword1.setText("");
		etPassword2.setText("");

		// TORVORA, FACEBOOK LOGIN
		// Facebook initializing
		loginButtonFacebook = (LoginButton) findViewById(R.id.facebookAuthButton);
		// Asks Facebook for basic profile data plus the email address, because the email is the
		// key used for the server login below.
		loginButtonFacebook.setReadPermissions(Arrays.asList("basic_info", "email"));
		loginButtonFacebook.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
				NewSettingsActivity.this.user = user;
				if (user != null) {
					try{
						// A profile without an email makes get return null, so toString throws;
						// the catch only prints the trace and no server login is attempted.
						strEmail = user.asMap().get("email").toString();
						if(!strEmail.equals("")){
							Customer cust = new Customer(user.getFirstName(), user.getLastName(), "", "", strEmail);
							cust._facebookID = user.getId();
							doLoginUsingFacebook(cust);
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				// Runs whether or not a user was fetched, which also clears any pending action.
				handlePendingAction();
			}
		});
		
		btnRegistrationArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the registration form between VISIBLE and GONE; GONE also frees its
				// space in the layout.
				if(LLLoginRegisterFormRegisterArea.getVisibility()==View.GONE){
					LLLoginRegisterFormRegisterArea.setVisibility(View.VISIBLE);
				}else{
					LLLoginRegisterFormRegisterArea.setVisibility(View.GONE);
				}
			}
		});
		
		// Try to display the current number already
		try{
			EditText etMobile = (EditText)findViewById(R.id.etNewMobile);
			TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String countrycode = GetCountryZipCode();
			// Example: with GetCountryZipCode returning "44" and a line number of "+447123", the
			// plus is dropped, giving "447123", which is rewritten as "07123". A null line number
			// or prefix throws, and the empty catch leaves the field as it was.
			String mPhoneNumber = tMgr.getLine1Number().replace("+", "");  
			if(mPhoneNumber.startsWith(countrycode)){
				mPhoneNumber = "0"+mPhoneNumber.substring(countrycode.length(),mPhoneNumber.length());
			}
			etMobile.setText(mPhoneNumber);
		}catch(Exception ex){}
		
		findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// TORVORA, Get more details from user, and register
					EditText etFirstName = (EditText)findViewById(R.id.etNewFirstName);
					EditText etLastName = (EditText)findViewById(R.id.etNewLastName);
					EditText etMobile = (EditText)findViewById(R.id.etNewMobile);
					EditText etEmail = (EditText)findViewById(R.id.etNewEmail);
					EditText etPassword = (EditText)findViewById(R.id.etNewPassword);
					
					String strFirstName = etFirstName.getText().toString().trim();
					String strLastName = etLastName.getText().toString().trim();
					String strMobile = etMobile.getText().toString().trim();
					String strEmail = etEmail.getText().toString().trim();
					String strPassword = etPassword.getText().toString().trim();
					// The values are already trimmed, so they are never null. First and last name
					// need at least 3 characters, and the password at least 6 with no space, as the
					// login asks.
					if(strFirstName==null || strFirstName.equals("") || strFirstName.length()<3){
						Toast.makeText(getApplicationContext(), getString(R.string.error_first_name), Toast.LENGTH_SHORT).show();
					}else{
						if(strLastName==null || strLastName.equals("") || strLastName.length()<3){
							Toast.makeText(getApplicationContext(), getString(R.string.error_last_name), Toast.LENGTH_SHORT).show();
						}else{
							if(strEmail==null || strEmail.equals("") || !checkEmail(strEmail)){
								Toast.makeText(getApplicationContext(), getString(R.string.error_email), Toast.LENGTH_SHORT).show();
							}else{
								if(!isPasswordAccepted(strPassword)){
									Toast.makeText(getApplicationContext(), getString(R.string.error_password), Toast.LENGTH_SHORT).show();
								}else{
									// Register Now!
									String strPrefix = GetCountryZipCode();
									// The phone prefix is not typed in the form: it comes from
									// GetCountryZipCode, and the default_phone_prefix string is
									// used when that returns nothing.
									if(strPrefix==null || strPrefix.equals("")){
										strPrefix = getString(R.string.default_phone_prefix);
									}
									if(strMobile==null || strMobile.equals("")){
										// Placeholder number when none was entered
										strMobile = "000";
									}
									_customer = new Customer(strFirstName, strLastName, strPrefix, strMobile, strEmail, strPassword);
									// Keeps _customer pointing at this new customer, because
									// onRegisterResultReceived may read its email and password to
									// log in.
									doRegister(_customer);
								}
							}
						}
					}
				}catch(Exception ex){
					Toast.makeText(getApplicationContext(), getString(R.string.error_registration_details), Toast.LENGTH_SHORT).show();
					ex.printStackTrace();
				}
			}
		});
		
		// TORVORA, next is the login panel
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EditText etEmail = (EditText)findViewById(R.id.etEmail);
				EditText etPassword = (EditText)findViewById(R.id.etPassword);
				// Both keyboards are hidden before the request so that the toast or the refreshed
				// panels are not covered.
				if(etEmail!=null && etPassword!=null && etEmail.getText()!=null && etPassword.getText()!=null){
					imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
					String strEmail = etEmail.getText().toString().trim(); 
					String strPassword = etPassword.getText().toString().trim();
					// The login is sent only when both values are non-blank and pass checkEmail
					// and checkPassword; any other case shows check_email.
					if(!strEmail.equals("") && !strPassword.equals("") && checkEmail(strEmail) && checkPassword(strPassword)){
						doLogin(strEmail, strPassword);
					}else{
						Toast.makeText(getApplicationContext(), getString(R.string.check_email), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		// TORVORA, Link to password recovery
		tvForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String url = getString(R.string.forgot_password_url);
				if (!url.startsWith("http://") && !url.startsWith("https://"))
				   url = "http://" + url;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Starts the browser in a task of its own, separate from this activity's back
				// stack.
				browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(browserIntent);					
			}
		});		
		
		btnChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both fields must be non-blank and identical after trimming, and the new password
				// one that the login accepts (6 characters or more, no space); otherwise nothing is
				// sent.
				if((etPassword1.getText()==null || etPassword1.getText().toString().trim().equals(""))
						|| (etPassword2.getText()==null || etPassword2.getText().toString().trim().equals(""))
						|| (!etPassword1.getText().toString().trim().equals(etPassword2.getText().toString().trim()))
						|| !isPasswordAccepted(etPassword1.getText().toString()))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.check_your_details), Toast.LENGTH_SHORT).show();
					
				}else{
					// Initiate change password routine
					updatePassword(etPassword1.getText().toString().trim(), etPassword2.getText().toString().trim());
				}
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// TORVORA, Use objects and check for changes
					_customer._firstname 	= etFirstName.getText().toString().trim(); 
					_customer._lastname 	= etLastName.getText().toString().trim(); 
					_customer._email 		= tvEmail.getText().toString().trim();
					_customer._phone_number_prefix 		= etPrefix.getText().toString().trim();
					String pno = etMobile.getText().toString().trim();
					// One leading zero is dropped, e.g. "0712345" becomes "712345". An empty field
					// makes substring throw, which ends in the same check_your_details toast.
					String pno1 = pno.substring(0, 1);
					if(pno1.equals("0")){
						pno=pno.substring(1);
					}
					_customer._phone_number 	= pno;
					updateCustomer(_customer);
					
				}catch(Exception ex){
					Toast.makeText(getApplicationContext(), getString(R.string.check_your_details), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btnLogOff.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					// The dialog must be confirmed before anything is cleared; cancelling leaves
					// the stored data untouched.
					showLogOutWarning();
				}catch(Exception ex){
					ex.printStackTrace();
					Toast.makeText(getApplicationContext(), "Please check all your details", Toast.LENGTH_SHORT).show();
				}
			}
		});		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean returnVal = true;
		// The up arrow and the menu's home entry both go to the home activity. Either one returns
		// true, and other items are handled by the base class.
		switch (item.getItemId()) {
		case android.R.id.home:
			startHomeActivity(this);
			break;
		case R.id.action_home:
			startHomeActivity(this);
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the event under the screen name "SettingsActivity" through the base class's
		// two-argument sendTrackingData.
		sendTrackingData("onResume");
		uiHelper.onResume();
		// Reloads the customer from the database on every resume. Edits typed into the fields but
		// not saved are replaced by the stored values when updateUI runs.
		_customer = getCustomerFromDB();
		updateUI();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void sendTrackingData(String stringEventType) {
		super.sendTrackingData("SettingsActivity", stringEventType);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		// Saves only the enum name; onCreate restores it with PendingAction.valueOf.
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}

	// TORVORA, FACEBOOK LOGIN
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both calls are needed: the helper finishes a Facebook login that returns through an
		// activity result, and it reports dialog results to dialogCallback.
		uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}

	// TORVORA, FACEBOOK LOGIN
	// setup the UI
	private void updateUI() {
		Session session = Session.getActiveSession();
		// The Facebook block below sets only the picture and greeting for good. The _customer
		// block that follows sets the login area, details area and log off button again, so the
		// stored customer decides which panel is shown.
		boolean enableButtons = (session != null && session.isOpened());

		if (enableButtons && user != null) {
			// Fetching Facebook Data
	    	profilePictureView.setProfileId(user.getId());
			greeting.setText(getString(R.string.hello_user, user.getFirstName()));
			LLLoginArea.setVisibility(View.GONE);
			LLUpdateDetailsArea.setVisibility(View.VISIBLE);
			btnLogOff.setVisibility(View.VISIBLE);
		} else {
			profilePictureView.setProfileId(null);
			greeting.setText(null);
			LLLoginArea.setVisibility(View.VISIBLE);
			LLUpdateDetailsArea.setVisibility(View.GONE);
			btnLogOff.setVisibility(View.GONE);
		}
		
		if(_customer==null){
			LLLoginArea.setVisibility(View.VISIBLE);
			LLUpdateDetailsArea.setVisibility(View.GONE);
			btnLogOff.setVisibility(View.GONE);
			btnRegistrationArea.setVisibility(View.VISIBLE);
		}else{
			// Fetching Internal Data for Customer
			LLLoginArea.setVisibility(View.GONE);
			LLUpdateDetailsArea.setVisibility(View.VISIBLE);
			btnLogOff.setVisibility(View.VISIBLE);
			btnRegistrationArea.setVisibility(View.GONE);
			
			// Update the UI
		    if(_customer._firstname!=null)
				etFirstName.setText(_customer._firstname);
		    if(_customer._lastname!=null)
		    	etLastName.setText(_customer._lastname);
		    if(_customer._phone_number_prefix!=null)
		    	etPrefix.setText(_customer._phone_number_prefix);
		    if(_customer._phone_number!=null)
				etMobile.setText(_customer._phone_number);
		    if(_customer._email!=null)
		    	tvEmail.setText(_customer._email);
		}
	}

	// TORVORA, Login/register ----->
	
	private void doLoginUsingFacebook(Customer customer) {
		Log.d(TAG, "doLoginUsingFacebook");
		progressBar.setVisibility(View.VISIBLE);
		sendTrackingData("loginCustomerUsingFacebook");
			// Create the object and use it
			User user = new User();
			// The Facebook customer is not stored in _customer here; it comes back as the customer
			// argument of onFaceBookLoginResultReceived.
			user.loginCustomerUsingFacebook(this,customer);
	}
	
	@Override
	public void onFaceBookLoginResultReceived(String jsonResult,Customer customer) {
		Log.d(TAG,"onFaceBookLoginResultReceived");
		// A Facebook login reply goes through the same handling as an email login reply.
		onLoginResultReceived(jsonResult,customer);
	}
		
	private void doLogin(String email, String password) {
		progressBar.setVisibility(View.VISIBLE);
		// The customer is built from only the email and password; onLoginResultReceived adds the
		// token, names and phone from the reply.
		_customer = new Customer(email, password);
		sendTrackingData("loginCustomer");
			// Create the object and use it
			User user = new User();
			user.loginCustomer(this,_customer);
	}
	
	@Override
	public void onLoginResultReceived(String jsonResult, Customer customer) {
		progressBar.setVisibility(View.INVISIBLE);
		try {
			Log.d(TAG,"onLoginResultReceived");
			Gson gson = new Gson();
			APILoginResponse response = gson.fromJson(jsonResult,APILoginResponse.class);
			// A reply counts as a success only when it parses and carries no errors list.
			// Malformed JSON or an empty errors list throws, and the catch shows server_error.
			if (response != null&& response.errors == null) {
				LLLoginArea.setVisibility(View.INVISIBLE);
				if(customer!=null){
					// A customer passed back by the request replaces the one set by doLogin;
					// otherwise the one from doLogin is kept and filled in.
					_customer = customer;
				}
				// Save the token so that future calls can be made and the user know that he can accept or quote
				if( _customer == null) _customer = new Customer();
				// The token is kept only when the reply has one, but first and last name are
				// copied even when null. A missing phone or prefix becomes an empty string.
				if(response.ticket!=null)
					_customer._token = response.ticket;
				_customer._firstname= response._firstName;
				_customer._lastname= response._lastName;
				if(response._mobileNumber!=null)
					_customer._phone_number = response._mobileNumber;	
				else
					_customer._phone_number = "";
				if(response._primaryDial!=null)
					_customer._phone_number_prefix = response._primaryDial;
				else
					_customer._phone_number_prefix = "";
				// Remove the current customer from the local Database
				removeCustomerFromDatabase();
				addCustomerToDB(_customer);
				// Show details for this user, email stays the same
				updateUI();
				return;
			} else {
				_customer = null;
				// A null reply also reaches this branch; reading its errors then throws, and the
				// outer catch shows server_error.
				if(response.errors!=null && response.errors.get(0).errorMsg!=null)
					Toast.makeText(getApplicationContext(), response.errors.get(0).errorMsg, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
		    	return;
			}
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
		}
	}

	// ------------------------------------------
	
	private void doRegister(Customer cust) {
		progressBar.setVisibility(View.VISIBLE);
		sendTrackingData("registerCustomer");
			// Create the object and use it
			User user = new User();
			user.registerCustomer(this,cust);
	}
	
	@Override
	public void onRegisterResultReceived(String  jsonResult,Customer customer) {
		// A reply that is not JSON is handled as a failed registration.
		if (jsonResult != null)
			Log.d(TAG, "onRegisterResultReceived");
		progressBar.setVisibility(View.INVISIBLE);
		APILoginResponse response = parseLoginResponse(jsonResult);
		// On success the form is closed and the customer is logged in at once with the email and
		// password just registered, so the chain ends in onLoginResultReceived.
		if (response != null && response.errors == null) {
			if(customer!=null){
				_customer = customer;
			}
			LLLoginArea.setVisibility(View.INVISIBLE);
			LLLoginRegisterFormRegisterArea.setVisibility(View.GONE);
			// Log in the user now!
			doLogin(_customer._email, _customer._password);
		}else{
			_customer = null;
			try{
				// When the reply or its errors list is missing, this line throws, and the catch
				// shows the general register_failed message instead.
				Toast.makeText(getApplicationContext(), response.errors.get(0).errorMsg, Toast.LENGTH_SHORT).show();
		    }catch(Exception ex){
		    	Toast.makeText(getApplicationContext(), getString(R.string.register_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void showLogOutWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.logoff_title));
		builder.setMessage(getString(R.string.logoff_text));
		// The dialog can't be dismissed by touching outside it or by the back key, so one of the
		// two buttons must be pressed.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.CONFIRM_BUTTON), getLogOutButtonListener());
		builder.setNegativeButton(getString(R.string.CANCEL_BUTTON), null);
		AlertDialog alert = builder.create();
		alert.show();
	}
		
	private DialogInterface.OnClickListener getLogOutButtonListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Logout from Facebook
				callFacebookLogout(NewSettingsActivity.this);
				// Clear details from phone
				removeCustomerFromDatabase();
				// Remove all jobs from stage
				removeAllJobsFromDatabase("open_jobs");
				// Remove all bids from stage
				removeAllBidsFromDatabase("bids");
				// Remove all reviews from stage
				removeAllReviewsFromDatabase();
				_customer = null;
				// Show notification
				Toast.makeText(getApplicationContext(),getString(R.string.logged_out), Toast.LENGTH_SHORT).show();
				finish();
			}
		};
	}

	// Update Customer ------------------------>
	
	private void updateCustomer(Customer customer) {
		progressBar.setVisibility(View.VISIBLE);
		sendTrackingData("updateCustomer");
		// Create the object and use it
		User user = new User();
		user.updateCustomer(this, customer);
	}

	@Override
	public void onCustomerUpdateResultReceived(String jsonResult,Customer c) {
		progressBar.setVisibility(View.INVISIBLE);
		try {
			Log.d(TAG, "onCustomerUpdateResultReceived");
			Gson gson = new Gson();
			RegistrationLoginResponse response = gson.fromJson(jsonResult,RegistrationLoginResponse.class);
			if (response != null) {
				// A server error message is shown first. If the first error has no message, the
				// status decides instead, and any status other than API_RESULT_OK shows nothing.
				if (response.errors != null&& response.errors.get(0).errorMsg != null) {
					Toast.makeText(getApplicationContext(),response.errors.get(0).errorMsg, Toast.LENGTH_SHORT).show();
				} else if (response.status == BaseConstants.API_RESULT_OK) {
					// The server's copy is taken as the truth, including the password, and is then
					// saved as the only stored customer.
					_customer._firstname= response._firstName;
					_customer._lastname= response._lastName;
					_customer._phone_number_prefix = response._primaryDial;
					_customer._phone_number = response._mobileNumber;
					_customer._password = response._password;
					// Remove the current customer from the local Database
					removeCustomerFromDatabase();
					addCustomerToDB(_customer);
					Toast.makeText(getApplicationContext(), getString(R.string.success_updating_data), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	// Update Password ------------------------>
	
	private void updatePassword(String oldValue, String newValue) {
		progressBar.setVisibility(View.VISIBLE);
		sendTrackingData("updatePassword");
		// Create the object and use it
		User user = new User();
		user.updatePassword(this, _customer, oldValue, newValue);
	}

	@Override
	public void onCustomerChangePasswordResultReceived(String jsonResult,Customer c) {
		// Handles a password change reply the same way as a details update: the server's values
		// replace _customer and are stored. Failures show error_updating_data instead of
		// server_error.
		progressBar.setVisibility(View.INVISIBLE);
		try {
			Log.d(TAG, "onCustomerChangePasswordResultReceived");
			Gson gson = new Gson();
			RegistrationLoginResponse response = gson.fromJson(jsonResult,RegistrationLoginResponse.class);
			if (response != null) {
				if (response.errors != null&& response.errors.get(0).errorMsg != null) {
					Toast.makeText(getApplicationContext(),response.errors.get(0).errorMsg, Toast.LENGTH_SHORT).show();
				} else if (response.status == BaseConstants.API_RESULT_OK) {
					_customer._firstname= response._firstName;
					_customer._lastname= response._lastName;
					_customer._phone_number_prefix = response._primaryDial;
					_customer._phone_number = response._mobileNumber;
					_customer._password = response._password;
					// Remove the current customer from the local Database
					removeCustomerFromDatabase();
					addCustomerToDB(_customer);
					Toast.makeText(getApplicationContext(), getString(R.string.success_updating_data), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.error_updating_data), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_updating_data), Toast.LENGTH_SHORT).show();
		}
	}
	
}
