/*
 * Holds the server address, API endpoint paths, request parameter names, job status codes and
 * assorted limits that the app shares as constants. BASE_URL is read from the system property
 * once, when the class is loaded, so setting the property later has no effect. Every other field
 * is a compile-time constant, which Java copies into each class that uses it, so a changed value
 * only takes effect once those classes are rebuilt. The endpoint paths are relative and are joined
 * to BASE_URL.
 */
package com.torvora.android.base;

public class BaseConstants {

	/**
	 * A setting: the system property ridebook.base_url points the app at another host.
	 */
  public static final String BASE_URL = System.getProperty("ridebook.base_url", "https://www.ridebook.example");
	
	/**
	 * Every path starts with a slash and BASE_URL's default has no trailing slash, so plain
	 * concatenation gives a well-formed address, for example BASE_URL + CUSTOMER_LOGIN_URL.
	 */
	public static final String CUSTOMER_CREATE_URL = "/api/customer/create";
	public static final String CUSTOMER_UPDATE_URL = "/api/customer/update-customer";
	public static final String CUSTOMER_LOGIN_URL = "/api/customer/login";
	public static final String CUSTOMER_FACEBOOK_LOGIN_URL = "/api/customer/loginWithFB";
	public static final String DRIVER_LOGIN_URL = "/api/driver/driverlogin";
	public static final String CUSTOMER_CHANGE_PASSWORD_URL = "/api/customer/change-password";
	public static final String ADDRESS_LOOKUP_URL = "/api/general/geocode";
	public static final String API_LOGIN_URL = "/api/general/api-login";
	
	public static final String CUSTOMER_REGISTER_GCM_REG_ID = "/api/customer/registerGCMRegId";
	
	public static final String CUSTOMER_CREATE_RIDE = "/api/customer/create-ride";
	public static final String CUSTOMER_BOOK_RIDE = "/api/customer/book-ride";
	public static final String CUSTOMER_CANCEL_RIDE = "/api/customer/cancel-ride";
	/**
	 * This path and the rate and history paths end in a slash, so a value appended to them forms
	 * the last path segment with no separator needed.
	 */
	public static final String CUSTOMER_GET_RIDES = "/api/customer/get-rides/";
	public static final String CUSTOMER_CREATE_PRIVATE_BOOKING = "/api/customer/create-private-booking";
	public static final String CUSTOMER_RATE_SERVICE_PROVIDER = "/api/customer/rate-sp/";
	public static final String CUSTOMER_GET_HISTORY = "/api/customer/get-history/";
	
	/**
	 * The five job states are distinct values from 1 to 5 and are compared by value, so
	 * renumbering any of them changes what existing stored or received numbers mean.
	 */
	public static final int JOB_STATUS_OPEN = 1;
	public static final int JOB_STATUS_ACCEPTED = 2;
	public static final int JOB_STATUS_CANCELLED = 3;
	public static final int JOB_STATUS_COMPLETED = 4;
	public static final int JOB_STATUS_EXPIRED = 5;
	
	
	
	/**
	 * These match the HTTP status codes for success and server error.
	 */
	public static final int API_RESULT_OK = 200;
	public static final int API_RESULT_ERROR = 500;

	// addRide parameters
	public static final String API_CUSTOMER_TOKEN = "custoken";
	/**
	 * The pickup fields and the drop-off fields mirror each other, differing only in the "from" or
	 * "to" prefix, and the latitude, longitude and display-name keys further down follow the same
	 * scheme.
	 */
	public static final String API_FROM_ADDRESS_HOUSE = "fromAddressHouse";
	public static final String API_FROM_ADDRESS_STREET = "fromAddressStreet";
	public static final String API_FROM_ADDRESS_TOWN = "fromAddressTown";
	public static final String API_FROM_ADDRESS_POSTCODE = "fromAddressPostcode";
	public static final String API_FROM_ADDRESS_COUNTRY = "fromAddressCountry";
	public static final String API_TO_ADDRESS_HOUSE = "toAddressHouse";
	public static final String API_TO_ADDRESS_STREET = "toAddressStreet";
	public static final String API_TO_ADDRESS_TOWN = "toAddressTown";
	public static final String API_TO_ADDRESS_POSTCODE = "toAddressPostcode";
	public static final String API_TO_ADDRESS_COUNTRY = "toAddressCountry";
	/**
	 * A date and time is sent as six separate fields, and the return trip's set inserts "Return"
	 * after "dateTime" so that both trips can go in one request.
	 */
	public static final String API_DATE_TIME_YEAR = "dateTimeYear";
	public static final String API_DATE_TIME_MONTH = "dateTimeMonth";
	public static final String API_DATE_TIME_DAY = "dateTimeDay";
	public static final String API_DATE_TIME_HOUR = "dateTimeHour";
	public static final String API_DATE_TIME_MIN = "dateTimeMin";
	public static final String API_DATE_TIME_SEC = "dateTimeSec";
	public static final String API_RETURN_DATE_TIME_YEAR = "dateTimeReturnYear";
	public static final String API_RETURN_DATE_TIME_MONTH = "dateTimeReturnMonth";
	public static final String API_RETURN_DATE_TIME_DAY = "dateTimeReturnDay";
	public static final String API_RETURN_DATE_TIME_HOUR = "dateTimeReturnHour";
	public static final String API_RETURN_DATE_TIME_MIN = "dateTimeReturnMin";
	public static final String API_RETURN_DATE_TIME_SEC = "dateTimeReturnSec";
	public static final String API_LUGGAGE = "lug";
	public static final String API_PASSENGERS = "pax";
	public static final String API_FLIGHT_AIRLINE = "flightAirLine";
	public static final String API_FLIGHT_NUMBER = "flightNumber";
	public static final String API_DRIVERS_INSTRUCTIONS = "driverInstructions";

	public static final String API_JOB_ID = "jobId";
	public static final String API_MY_PRICE = "myPrice";

	public static final String API_APP_NAME_TITLE = "apiusername";
	public static final String API_APP_PASSWORD_TITLE = "apipassword";
	/**
	 * Two pairs of constants share a key: this one and API_EMAIL are both "email", and
	 * API_CUSTOMER_PASSWORD_TITLE and API_PASSWORD are both "password". Changing only one of a
	 * pair makes the two sets of callers send different keys.
	 */
	public static final String API_CUSTOMER_USER_NAME_TITLE = "email";
	public static final String API_CUSTOMER_PASSWORD_TITLE  = "password";
	
	public static final String API_EMAIL = "email";
	public static final String API_PASSWORD = "password";
	public static final String API_PASSWORD1 = "password1";
	public static final String API_PASSWORD2 = "password2";
	public static final String API_GCM_REG_ID = "GCMRegId";
	public static final String API_FIRSTNAME = "firstName";
	public static final String API_LASTNAME = "lastName";
	public static final String API_MOBILE_NUMBER = "primaryPhone";
	public static final String API_COUNTRY_CODE = "primaryDial";
	public static final String API_REVIEW = "review";
	public static final String API_RATING = "rating";
	public static final String API_BID_ID = "bidId";
	public static final String API_REASON = "reason";

	public static final String API_PHONE = "phone";
	public static final String API_PHONE_PREFIX = "phonePrefix";

	public static final String API_QUERY = "q";

	public static final String API_FROM_ADDRESS_LAT = "fromAddressLat";
	public static final String API_FROM_ADDRESS_LONG = "fromAddressLong";
	public static final String API_TO_ADDRESS_LAT = "toAddressLat";
	public static final String API_TO_ADDRESS_LONG = "toAddressLong";

	public static final String API_FROM_ADDRESS_DISPLAY_NAME = "fromAddressDisplayName";
	public static final String API_TO_ADDRESS_DISPLAY_NAME = "toAddressDisplayName";

	/**
	 * These keys differ from the "email" and "password" keys above, so requests built with them
	 * carry the customer credentials under other names.
	 */
	public static final String API_CUSTOMER_USERNAME = "cususername";
	public static final String API_CUSTOMER_PASSWORD = "cuspassword";

	public static final String API_SPECIAL_REQUESTS = "specialRequests";
	
	
	public static final String API_PRIVATE_BOOKING = "privateBooking";
	
	public static final String API_SP_ID = "spId";
		public static final String API_RETURN_RIDE = "returnRide";
	
	
	public static final String API_GOOGLE_ID = "googleId";
	public static final String API_FACEBOOK_ID = "facebookId";
	public static final String API_TWITTER_ID = "twitterId";
	
    public static final int TIME_TO_FIND_GPS = 20;
	
	public static final long networkTimer = 1;

	/**
	 * The three image sizes are in ascending order: 70, then 100, then 240.
	 */
	public static final int IMAGE_SIZE_SMALL = 70;
	public static final int IMAGE_SIZE_MEDIUM = 100;
	public static final int IMAGE_SIZE_LARGE = 240;
	public static final int JPEG_COMPRESSION_RATIO = 25;

	public static final int NOTIFICATION_ID=1555889;
	
	public static final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
	
	/**
	 * These two are used as a pair, describing HTML text encoded as UTF-8.
	 */
	public static final String MIME_TYPE = "text/html";
	public static final String CHARSET = "utf-8";
	
	/**
	 * The dialling code is held as digits only, with no plus sign.
	 */
	public static final String DEFAULT_COUNTRY_CODE = "44"; 
	
	/**
	 * This address is absolute and is not built from BASE_URL, so overriding ridebook.base_url
	 * does not change it.
	 */
	public static final String CUSTOMER_TERMS_AND_CONDITIONS = "http://www.ridebook.example/general/terms";
	
	/**
	 * 40000 milliseconds is 40 seconds.
	 */
	public static final int NETWORK_TIMEOUT_MILLIS = 40000;


	/**
	 * Because this is a compile-time constant, a branch that tests it is fixed when the code is
	 * compiled.
	 */
	public static final boolean SYNC_SERVICE_ENABLED = true;
	
	/**
	 * This is a SimpleDateFormat pattern giving a four-digit year and a two-digit month and day;
	 * the uppercase MM means month, whereas a lowercase mm would mean minutes.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

}
