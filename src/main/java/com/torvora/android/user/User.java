/*
 * Builds name/value form fields from a Customer and hands them to background tasks that post them
 * to customer API paths under BaseConstants.BASE_URL. Each public method allocates a StringPairSet
 * array and puts the email at index 0. Index 1 gets the password, or the token when the password
 * is null or empty. The method then adds its own fields and starts a RegisterTask, LoginTask or
 * HTTPPostTask, passing the app name and app password string resources. If the customer has
 * neither a password nor a token, the Facebook login still sends, but every other method returns
 * without starting a task; getJobDetails and rateBooking get the credential step from
 * credentials() instead of repeating it inline.
 */
package com.torvora.android.user;

import android.util.Log;

import com.torvora.android.base.BaseConstants;
import com.torvora.android.R;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.Customer;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.task.HTTPPostTask;
import com.torvora.android.task.LoginTask;
import com.torvora.android.task.RegisterTask;

//Hold all the User Calls
public class User {

	/**
	 * Log tag shared by every method; it is public and not final, so reassigning it changes the
	 * tag for all instances.
	 */
	public static String TAG = "User";

	/**
	 * Holds no instance state, so one instance can serve any number of calls.
	 */
	public User() {

	}

	// Register Customer by using Email
	public void registerCustomer(NewBaseActivity context, Customer customer) {
		Log.d(TAG, "RegisterCustomer");

		// Slots are filled by fixed index, so the array length must match the highest index used.
		// Each slot also needs its own StringPairSet before the setters run, or they hit a null
		// element.
		StringPairSet[] data = new StringPairSet[6];
		for (int i = 0; i < data.length; i++) {
			data[i] = new StringPairSet();
		}

		data[0].setString1("email");
		data[0].setString2(customer.get_email());

		// The password wins over the token. For example, password "" with token "abc" sends
		// custoken=abc, while password "x" sends password=x whatever the token holds. This method
		// uses the keys "email"/"password", whereas most other methods use
		// "cususername"/"cuspassword".
		if (customer.get_password() != null && !customer.get_password().equals(""))
		{
			data[1].setString1("password");
			data[1].setString2(customer.get_password());
		} else
		{
			if (customer.get_token() != null && !customer.get_token().equals(""))
			{
				data[1].setString1("custoken");
				data[1].setString2(customer.get_token());
			} else
			{
				// With no usable credential, nothing is sent and the caller gets a normal return
				// with no sign that the call was skipped.
				return;
			}
		}

		data[2].setString1("firstName");
		data[2].setString2(customer.get_firstname());
		data[3].setString1("lastName");
		data[3].setString2(customer.get_lastname());
		data[4].setString1("phonePrefix");
		data[4].setString2(customer.get_phone_number_prefix());
		data[5].setString1("phone");
		data[5].setString2(customer.get_phone_number());

		// Registration goes through RegisterTask, the only call here that uses it.
		RegisterTask registerTask = new RegisterTask(context, customer,
				context.getString(R.string.cabmania_app_name),
				context.getString(R.string.cabmania_app_password),
				BaseConstants.BASE_URL,
				"/api/customer/create", data);
		registerTask.startTask();

	}

	// Log in Customer with a registered email account
	public void loginCustomer(NewBaseActivity context, Customer customer) {
		Log.d(TAG, "LoginCustomer");

		StringPairSet[] data = new StringPairSet[2];
		for (int i = 0; i < data.length; i++) {
			data[i] = new StringPairSet();
		}

		// Any exception thrown while building the pairs or starting the task is printed and
		// swallowed, so the caller always sees a normal return.
		try {
			data[0].setString1("email");
			data[0].setString2(customer.get_email());

			if (customer.get_password() != null && !customer.get_password().equals(""))
			{
				data[1].setString1("password");
				data[1].setString2(customer.get_password());
			} else
			{
				if (customer.get_token() != null && !customer.get_token().equals(""))
				{
					data[1].setString1("custoken");
					data[1].setString2(customer.get_token());
				} else
				{
					return;
				}
			}

			// Same credential rules as registration, posted to the login path through LoginTask.
			LoginTask loginTask = new LoginTask(context, customer,
					context.getString(R.string.cabmania_app_name),
					context.getString(R.string.cabmania_app_password),
					BaseConstants.BASE_URL,
					"/api/customer/login", data);
			loginTask.startTask();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Log in Customer with a Facebook ID
	public void loginCustomerUsingFacebook(NewBaseActivity context, Customer customer) 
	{
		Log.d(TAG, "loginCustomerUsingFacebook");

		// No password or token check is made here, so the four Facebook fields are always sent,
		// even when some getters return null.
		StringPairSet[] data = new StringPairSet[4];
		for (int i = 0; i < data.length; i++) 
		{
			data[i] = new StringPairSet();
		}

		try {
			data[0].setString1("facebookId");
			data[0].setString2(customer.get_facebookID());
			data[1].setString1("email");
			data[1].setString2(customer._email);
			data[2].setString1("firstName");
			data[2].setString2(customer.get_firstname());
			data[3].setString1("lastName");
			data[3].setString2(customer.get_lastname());

			LoginTask loginTask = new LoginTask(context, customer,
					context.getString(R.string.cabmania_app_name),
					context.getString(R.string.cabmania_app_password),
					BaseConstants.BASE_URL,
					"/api/customer/loginWithFB", data);
			
			loginTask.startTask();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the same profile fields as registerCustomer, but the credential keys are
	 * "cususername"/"cuspassword". The credential step sits outside the try, so exceptions there
	 * reach the caller.
	 */
	public void updateCustomer(NewBaseActivity context, Customer customer) {
		Log.d(TAG, "updateCustomer");

		StringPairSet[] data = new StringPairSet[6];
		for (int i = 0; i < data.length; i++) {
			data[i] = new StringPairSet();
		}
		data[0].setString1("cususername");
		data[0].setString2(customer.get_email());

		if (customer.get_password() != null && !customer.get_password().equals(""))
		{
			data[1].setString1("cuspassword");
			data[1].setString2(customer.get_password());
		} else
		{
			if (customer.get_token() != null && !customer.get_token().equals(""))
			{
				data[1].setString1("custoken");
				data[1].setString2(customer.get_token());
			} else
			{
				return;
			}
		}
		data[2].setString1("firstName");
		data[2].setString2(customer.get_firstname());
		data[3].setString1("lastName");
		data[3].setString2(customer.get_lastname());
		data[4].setString1("phonePrefix");
		data[4].setString2(customer.get_phone_number_prefix());
		data[5].setString1("phone");
		data[5].setString2(customer.get_phone_number());

		try {
			
			// The update goes through LoginTask rather than HTTPPostTask, as do updatePassword and
			// registerGCMRegId.
			LoginTask loginTask = new LoginTask(context, customer,
					context.getString(R.string.cabmania_app_name),
					context.getString(R.string.cabmania_app_password),
					BaseConstants.BASE_URL,
					"/api/customer/update-customer", data);
			loginTask.startTask();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * password1 and password2 are forwarded as given; this method never compares them or checks
	 * that they are empty.
	 */
	public void updatePassword(NewBaseActivity context, Customer customer, String password1,
			String password2) {
		Log.d(TAG, "updatePassword");

		StringPairSet[] data = new StringPairSet[4];
		for (int i = 0; i < data.length; i++) {
			data[i] = new StringPairSet();
		}

		try {
			data[0].setString1("cususername");
			// If get_email() returns null, toString() throws here; the catch below prints it and
			// no request is made.
			data[0].setString2(customer.get_email().toString());

			if (customer.get_password() != null && !customer.get_password().equals(""))
			{
				data[1].setString1("cuspassword");
				data[1].setString2(customer.get_password());
			} else
			{
				if (customer.get_token() != null && !customer.get_token().equals(""))
				{
					data[1].setString1("custoken");
					data[1].setString2(customer.get_token());
				} else
				{
					return;
				}
			}

			data[2].setString1("password1");
			data[2].setString2(password1);
			data[3].setString1("password2");
			data[3].setString2(password2);
			
			LoginTask loginTask = new LoginTask(context, customer,
					context.getString(R.string.cabmania_app_name),
					context.getString(R.string.cabmania_app_password),
					BaseConstants.BASE_URL,
					"/api/customer/change-password", data);
			loginTask.startTask();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * bookIt has no try block, so exceptions from building the fields or starting the task reach
	 * the caller.
	 */
	public void bookIt(NewBaseActivity context, Customer customer, APIJob jobData, int bidId) {
		Log.d(TAG, "bookIt");

		StringPairSet[] data = new StringPairSet[5];
		for (int i = 0; i < data.length; i++) {
			data[i] = new StringPairSet();
		}

		data[0].setString1("cususername");
		data[0].setString2(customer.get_email());

		if (customer.get_password() != null && !customer.get_password().equals(""))
		{
			data[1].setString1("cuspassword");
			data[1].setString2(customer.get_password());
		} else
		{
			if (customer.get_token() != null && !customer.get_token().equals(""))
			{
				data[1].setString1("custoken");
				data[1].setString2(customer.get_token());
			} else
			{
				return;
			}
		}
		data[2].setString1("jobId");
		// The job id is sent as decimal text; for example, _id 42 becomes "42", and bidId is
		// converted the same way.
		data[2].setString2(Integer.toString(jobData._id));
		data[3].setString1("bidId");
		data[3].setString2(Integer.toString(bidId));
		data[4].setString1("driverInstructions");
		// The instructions are passed exactly as held in the job, with no null or empty check.
		data[4].setString2(jobData._instructions);

		HTTPPostTask bookItTask = new HTTPPostTask(context, customer,
				context.getString(R.string.cabmania_app_name),
				context.getString(R.string.cabmania_app_password),
				BaseConstants.BASE_URL,
				"/api/customer/book-ride", data);
		bookItTask.startTask();
	}

	/**
	 * Structured like bookIt: credentials in slots 0–1, then the job id and the free-text reason,
	 * with no try block.
	 */
	public void cancelBooking(NewBaseActivity context, Customer customer, APIJob jobData,
			String strReason) {
		Log.d(TAG, "cancelBooking");

		StringPairSet[] data = new StringPairSet[4];
		for (int i = 0; i < data.length; i++) {
			data[i] = new StringPairSet();
		}

		data[0].setString1("cususername");
		data[0].setString2(customer.get_email());

		if (customer.get_password() != null && !customer.get_password().equals(""))
		{
			data[1].setString1("cuspassword");
			data[1].setString2(customer.get_password());
		} else
		{
			if (customer.get_token() != null && !customer.get_token().equals(""))
			{
				data[1].setString1("custoken");
				data[1].setString2(customer.get_token());
			} else
			{
				return;
			}
		}

		// Only jobData._id is read from the job; the other fields of jobData are not sent.
		data[2].setString1("jobId");
		data[2].setString2(Integer.toString(jobData._id));
		data[3].setString1("reason");
		data[3].setString2(strReason);

		HTTPPostTask cancelBookingTask = new HTTPPostTask(context, customer,
				context.getString(R.string.cabmania_app_name),
				context.getString(R.string.cabmania_app_password),
				BaseConstants.BASE_URL,
				"/api/customer/cancel-ride", data);
		cancelBookingTask.startTask();
	}

	/**
	 * The registration id is sent as given, under the key "GCMRegId".
	 */
	public void registerGCMRegId(NewBaseActivity context, Customer customer, String strRegId) {
		Log.d(TAG, "registerGCMRegId");

		StringPairSet[] data = new StringPairSet[3];
		for (int i = 0; i < data.length; i++) {
			data[i] = new StringPairSet();
		}

		try {
			data[0].setString1("cususername");
			data[0].setString2(customer.get_email());

			if (customer.get_password() != null && !customer.get_password().equals(""))
			{
				data[1].setString1("cuspassword");
				data[1].setString2(customer.get_password());
			} else
			{
				if (customer.get_token() != null && !customer.get_token().equals(""))
				{
					data[1].setString1("custoken");
					data[1].setString2(customer.get_token());
				} else
				{
					return;
				}
			}
			// strRegId is not checked, so a null or empty id is still posted.
			data[2].setString1("GCMRegId");
			data[2].setString2(strRegId);

			LoginTask loginTask = new LoginTask(context, customer,
					context.getString(R.string.cabmania_app_name),
					context.getString(R.string.cabmania_app_password),
					BaseConstants.BASE_URL,
					"/api/customer/registerGCMRegId", data);
			loginTask.startTask();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void getJobDetails(NewBaseActivity context, Customer customer, int jobId) {
		Log.d(TAG, "getJobDetails");

		// A size of 2 holds only the credentials; the job is identified by the path instead.
		StringPairSet[] data = credentials(customer, 2);
		if (data == null)
			return;

		// The int is appended by string concatenation; for example, jobId 17 adds "17" directly
		// after the CUSTOMER_GET_RIDES constant.
		new HTTPPostTask(context, customer,
				context.getString(R.string.cabmania_app_name),
				context.getString(R.string.cabmania_app_password),
				BaseConstants.BASE_URL,
				BaseConstants.CUSTOMER_GET_RIDES + jobId, data).startTask();
	}

	public void rateBooking(NewBaseActivity context, Customer customer, int bidId, int rating,
			String strReview) {
		Log.d(TAG, "sendRating");

		// Size 5 leaves slots 2–4 free for the bid, rating and review; a null result means no
		// credential, so nothing is sent.
		StringPairSet[] data = credentials(customer, 5);
		if (data == null)
			return;
		data[2].setString1(BaseConstants.API_BID_ID);
		data[2].setString2(Integer.toString(bidId));
		data[3].setString1(BaseConstants.API_RATING);
		// The rating is sent as its decimal text with no range check; for example, 4 becomes "4".
		data[3].setString2(Integer.toString(rating));
		data[4].setString1(BaseConstants.API_REVIEW);
		data[4].setString2(strReview);

		new HTTPPostTask(context, customer,
				context.getString(R.string.cabmania_app_name),
				context.getString(R.string.cabmania_app_password),
				BaseConstants.BASE_URL,
				BaseConstants.CUSTOMER_RATE_SERVICE_PROVIDER, data).startTask();
	}

	/**
	 * The customer's user name and password (or, without one, its token) in the first two of size
	 * pairs; null when the customer has neither.
	 */
	private StringPairSet[] credentials(Customer customer, int size) {
		// Every slot is created here, including those past index 1, so callers can set fields at
		// indices 2 and up directly. Size must be at least 2, or the writes to slots 0 and 1 fail.
		StringPairSet[] data = new StringPairSet[size];
		for (int i = 0; i < data.length; i++) {
			data[i] = new StringPairSet();
		}
		// Key names come from BaseConstants, unlike the literal keys written inline in the older
		// methods.
		data[0].setString1(BaseConstants.API_CUSTOMER_USERNAME);
		data[0].setString2(customer.get_email());
		// Same precedence as the inline versions: a non-empty password is used first, then a
		// non-empty token.
		if (customer.get_password() != null && !customer.get_password().equals("")) {
			data[1].setString1(BaseConstants.API_CUSTOMER_PASSWORD);
			data[1].setString2(customer.get_password());
		} else if (customer.get_token() != null && !customer.get_token().equals("")) {
			data[1].setString1(BaseConstants.API_CUSTOMER_TOKEN);
			data[1].setString2(customer.get_token());
		} else {
			// Returning null rather than a partly filled array makes each caller check the result
			// and skip the request.
			return null;
		}
		return data;
	}
}
