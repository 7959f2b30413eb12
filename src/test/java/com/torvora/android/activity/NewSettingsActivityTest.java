/*
 * Robolectric tests for NewSettingsActivity, the account screen: login with email and password,
 * registration, updating names and phone, changing the password, logging off, password recovery
 * and Facebook sign-in. Tests create accounts on the server through TestSupport.post, type into
 * the screen's fields with type(), click its buttons, and then check both the customer stored in
 * the phone's database and, where it matters, what the server now holds by logging in again.
 * Checks that fail before anything is sent show their toast at once, so the toastAfter helpers
 * read it right after the click; results that need the server are awaited with
 * TestSupport.waitFor. The database handler and the Facebook session are the state shared between
 * the screen and the tests.
 */
package com.torvora.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUserStub;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvora.android.R;
import com.torvora.android.TestSupport;
import com.torvora.android.database.DatabaseHandler;
import com.torvora.android.manchester.SplashActivity;
import com.torvora.android.object.Customer;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APICustomerReview;
import com.torvora.android.object.json.APIJob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NewSettingsActivityTest {

	/**
	 * The application context; it gives the database and the telephony service whose SIM country
	 * registration reads.
	 */
	private Context context;
	/**
	 * One handler for the whole test; the screen writes the customer and the tests read it back
	 * through this handler.
	 */
	private DatabaseHandler db;

	@Before
	public void setUp() {
		TestSupport.server();
		// The Facebook session is static, so it is cleared before each test to stop one test's
		// sign-in or log-off reaching the next.
		Session.setActiveSession(null);
		context = RuntimeEnvironment.getApplication();
		db = new DatabaseHandler(context);
	}

	@Test
	public void loginWithEmailAndPasswordStoresTheServersDetailsAndShowsThem() throws Exception {
		String email = uniqueEmail();
		// Ticket is the server's login token; the stored customer must carry the same value.
		String token = serverCustomer(email, "secret1").get("Ticket").getAsString();
		NewSettingsActivity act = settings();

		type(act, R.id.etEmail, email);
		type(act, R.id.etPassword, "secret1");
		act.findViewById(R.id.btnLogin).performClick();
		// Login answers asynchronously, so the test waits for the customer to appear before
		// reading it.
		TestSupport.waitFor(() -> db.getCustomer() != null);

		Customer stored = db.getCustomer();
		assertEquals(email, stored._email);
		assertEquals("secret1", stored._password);
		assertEquals(token, stored._token);
		// The names and phone are the ones serverCustomer gave the account, so they must come from
		// the server's reply, not from the form.
		assertEquals("Anna", stored._firstname);
		assertEquals("Lowe", stored._lastname);
		assertEquals("44", stored._phone_number_prefix);
		assertEquals("7700900000", stored._phone_number);
		// A logged-in customer sees the update-details area instead of the login area.
		assertEquals(View.VISIBLE, act.findViewById(R.id.LLUpdateDetailsArea).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.LLLoginArea).getVisibility());
		assertEquals(email, text(act, R.id.tvEmail));
		assertEquals("Anna", text(act, R.id.etFirstName));
	}

	@Test
	public void loginRefusesABadEmailAShortPasswordAndWrongCredentials() throws Exception {
		String email = uniqueEmail();
		serverCustomer(email, "secret1");
		NewSettingsActivity act = settings();
		String checkEmail = act.getString(R.string.check_email);

		// A bad address and a five-character password are refused before anything is sent, both
		// with the check_email toast.
		assertEquals(checkEmail, toastAfterLogin(act, "not-an-email", "secret1"));
		assertEquals(checkEmail, toastAfterLogin(act, email, "short"));

		// Wrong credentials pass the local checks; the refusal comes from the server and its own
		// message is awaited.
		toastAfterLogin(act, email, "wrong-password");
		TestSupport.waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(db.getCustomer());
		assertEquals(View.VISIBLE, act.findViewById(R.id.LLLoginArea).getVisibility());
	}

	@Test
	public void registrationRegistersWithTheSimCountrysPrefixAndLogsIn() {
		// The SIM's country decides the phone prefix stored on registration: "fr" gives 33.
		simCountry("fr");
		String email = uniqueEmail();
		NewSettingsActivity act = settings();

		act.findViewById(R.id.btnRegistrationArea).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.LLLoginRegisterFormRegisterArea).getVisibility());
		register(act, "Marie", "Curie", "612345678", email, "radium1");
		TestSupport.waitFor(() -> db.getCustomer() != null);

		Customer stored = db.getCustomer();
		assertEquals(email, stored._email);
		assertEquals("radium1", stored._password);
		assertEquals("Marie", stored._firstname);
		assertEquals("Curie", stored._lastname);
		assertEquals("33", stored._phone_number_prefix);
		assertEquals("612345678", stored._phone_number);
		assertFalse(stored._token.isEmpty());
		assertEquals(View.VISIBLE, act.findViewById(R.id.LLUpdateDetailsArea).getVisibility());
	}

	@Test
	public void registrationWithAnUnlistedSimCountryUsesTheDefaultPrefix() {
		// A country with no listed prefix falls back to the default_phone_prefix resource.
		simCountry("jp");
		NewSettingsActivity act = settings();

		register(act, "Kenji", "Sato", "9012345678", uniqueEmail(), "sakura1");
		TestSupport.waitFor(() -> db.getCustomer() != null);

		assertEquals(act.getString(R.string.default_phone_prefix), db.getCustomer()._phone_number_prefix);
	}

	@Test
	public void registrationShowsEachFailedCheckAndTheServersRefusal() throws Exception {
		String taken = uniqueEmail();
		serverCustomer(taken, "secret1");
		NewSettingsActivity act = settings();

		// Each refused entry is the only bad field: two-letter first name "Al", two-letter last
		// name "Li", address without a dot after the at sign, five-character password "abc12".
		assertEquals(act.getString(R.string.error_first_name), toastAfterRegister(act, "Al", "Smith", "new@ridebook.test", "secret1"));
		assertEquals(act.getString(R.string.error_last_name), toastAfterRegister(act, "Alan", "Li", "new@ridebook.test", "secret1"));
		assertEquals(act.getString(R.string.error_email), toastAfterRegister(act, "Alan", "Smith", "new@ridebook", "secret1"));
		assertEquals(act.getString(R.string.error_password), toastAfterRegister(act, "Alan", "Smith", "new@ridebook.test", "abc12"));
		// a password that the login would refuse can't be registered either
		assertEquals(act.getString(R.string.error_password), toastAfterRegister(act, "Alan", "Smith", "new@ridebook.test", "my pass1"));

		// A valid form with an address already on the server is refused by the server, and no
		// customer is stored.
		toastAfterRegister(act, "Alan", "Smith", taken, "secret1");
		TestSupport.waitFor(() -> "This email address is already registered".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(db.getCustomer());

		// a reply that is not JSON, such as a proxy's error page, is a failed registration
		act.onRegisterResultReceived("<html>Bad gateway</html>", new Customer("Alan", "Smith", "44", "", uniqueEmail(), "secret1"));
		assertEquals(act.getString(R.string.register_failed), ShadowToast.getTextOfLatestToast());
		assertNull(db.getCustomer());
	}

	@Test
	public void updateDetailsSendsNamesPrefixAndMobileWithoutTheLeadingZero() throws Exception {
		String email = storedCustomer("secret1");
		NewSettingsActivity act = settings();

		type(act, R.id.etFirstName, "Annabel");
		type(act, R.id.etLastName, "Lowell");
		type(act, R.id.etPrefix, "353");
		// The mobile number is typed with a leading zero; both the phone and the server must keep
		// it without, "0871234567" becoming "871234567".
		type(act, R.id.etMobile, "0871234567");
		act.findViewById(R.id.btnSave).performClick();
		TestSupport.waitFor(() -> act.getString(R.string.success_updating_data).equals(ShadowToast.getTextOfLatestToast()));

		Customer stored = db.getCustomer();
		assertEquals("Annabel", stored._firstname);
		assertEquals("Lowell", stored._lastname);
		assertEquals("353", stored._phone_number_prefix);
		assertEquals("871234567", stored._phone_number);
		// Logging in again fetches the account as the server now holds it.
		JsonObject onServer = login(email, "secret1");
		assertEquals("Annabel", onServer.get("FirstName").getAsString());
		assertEquals("871234567", onServer.get("MobileNumber").getAsString());
	}

	@Test
	public void updateDetailsWithAnEmptyMobileIsRefused() throws Exception {
		storedCustomer("secret1");
		NewSettingsActivity act = settings();

		type(act, R.id.etMobile, "");
		// Reset right before the click so the toast read is this click's, shown at once without
		// any server exchange.
		ShadowToast.reset();
		act.findViewById(R.id.btnSave).performClick();

		assertEquals(act.getString(R.string.check_your_details), ShadowToast.getTextOfLatestToast());
		// The refused update leaves the stored number as it was.
		assertEquals("7700900000", db.getCustomer()._phone_number);
	}

	@Test
	public void changePasswordStoresThePasswordTheServerReturns() throws Exception {
		String email = storedCustomer("secret1");
		NewSettingsActivity act = settings();

		type(act, R.id.etPassword1, "newSecret2");
		type(act, R.id.etPassword2, "newSecret2");
		act.findViewById(R.id.btnChangePassword).performClick();
		// Waits for the password in the database, which is written from the server's reply.
		TestSupport.waitFor(() -> "newSecret2".equals(db.getCustomer()._password));

		assertEquals(act.getString(R.string.success_updating_data), ShadowToast.getTextOfLatestToast());
		// The server must accept the new password, replying with Status 200.
		assertEquals(200, login(email, "newSecret2").get("Status").getAsInt());
	}

	@Test
	public void changePasswordNeedsTwoEqualEntriesThatTheLoginAccepts() throws Exception {
		storedCustomer("secret1");
		NewSettingsActivity act = settings();
		String check = act.getString(R.string.check_your_details);

		// Refused cases in turn: blank entries, an empty second entry, two different entries, and
		// a five-character password.
		assertEquals(check, toastAfterPasswordChange(act, "  ", "  "));
		assertEquals(check, toastAfterPasswordChange(act, "newSecret2", ""));
		assertEquals(check, toastAfterPasswordChange(act, "newSecret2", "newSecret3"));
		assertEquals(check, toastAfterPasswordChange(act, "abc12", "abc12"));
		// None of the refused attempts touches the stored password.
		assertEquals("secret1", db.getCustomer()._password);
	}

	@Test
	public void logOffAfterConfirmingClearsEverythingAndTheNextLaunchFindsNoCustomer() throws Exception {
		storedCustomer("secret1");
		// Fills the job, bid and review tables so the log-off can be seen to empty them.
		storeRideWithBidAndReview();
		NewSettingsActivity act = settings();

		// Cancelling the confirmation keeps the customer and the screen open.
		logOffAnswering(act, DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(db.getCustomer());
		assertFalse(act.isFinishing());

		logOffAnswering(act, DialogInterface.BUTTON_POSITIVE);

		assertTrue(Session.getActiveSession().isClosed());
		assertNull(db.getCustomer());
		// Each table read returns null once it is empty.
		assertNull(db.getJobs(1, DatabaseHandler.TABLE_OPEN_JOBS, DatabaseHandler.TABLE_BIDS_OPEN_JOBS));
		assertNull(db.getBids(DatabaseHandler.TABLE_BIDS_OPEN_JOBS));
		assertNull(db.getReviews());
		assertEquals(act.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper's clock by 1500 ms so the splash runs its scheduled work and
		// starts its next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// With no stored customer the splash must go on to the main map screen.
		assertEquals(CabmaniaMainMapActivity.class.getName(), next.getComponent().getClassName());
		assertNull(db.getCustomer());
	}

	@Test
	public void forgotPasswordOpensTheRecoveryPageInTheBrowser() {
		NewSettingsActivity act = settings();

		act.findViewById(R.id.tvForgotPassword).performClick();

		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(act.getString(R.string.forgot_password_url)), browser.getData());
	}

	@Test
	public void facebookSignInLogsInThroughFacebookAndStoresTheFacebookId() {
		String email = uniqueEmail();
		String facebookId = "fb-" + UUID.randomUUID();
		NewSettingsActivity act = settings();

		// The stub user carries a Facebook id, first and last name and an email; signing in must
		// log the customer in through the server.
		Session.signIn(GraphUserStub.of(facebookId, "Fiona", "Banks", email));
		TestSupport.waitFor(() -> db.getCustomer() != null);

		Customer stored = db.getCustomer();
		// The Facebook id is stored alongside the server's details, and a token is stored too.
		assertEquals(facebookId, stored._facebookID);
		assertEquals(email, stored._email);
		assertEquals("Fiona", stored._firstname);
		assertEquals("Banks", stored._lastname);
		assertFalse(stored._token.isEmpty());
		assertEquals(View.VISIBLE, act.findViewById(R.id.LLUpdateDetailsArea).getVisibility());
	}

	@Test
	public void aFacebookUserWithoutAnEmailIsNotLoggedIn() {
		NewSettingsActivity act = settings();

		// A stub user with a null email must not reach the server login.
		Session.signIn(GraphUserStub.of("fb-" + UUID.randomUUID(), "Nomail", "User", null));
		// Idles the main looper so the screen has handled the sign-in before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// The progress bar ends INVISIBLE, no customer is stored and the login area stays visible.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.progressBar).getVisibility());
		assertNull(db.getCustomer());
		assertEquals(View.VISIBLE, act.findViewById(R.id.LLLoginArea).getVisibility());
	}

	private NewSettingsActivity settings() {
		return Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
	}

	private static String uniqueEmail() {
		// A random address per call, so accounts from different tests never collide on the server.
		return "settings-" + UUID.randomUUID() + "@ridebook.test";
	}

	private static JsonObject serverCustomer(String email, String password) throws Exception {
		// Creates the account with fixed names and phone, which the login test expects back; the
		// reply holds the Ticket.
		return JsonParser.parseString(TestSupport.post("/api/customer/create", "email", email, "password", password,
				"firstName", "Anna", "lastName", "Lowe", "phonePrefix", "44", "phone", "7700900000")).getAsJsonObject();
	}

	private static JsonObject login(String email, String password) throws Exception {
		// Returns the server's login reply, whose fields FirstName, MobileNumber and Status the
		// tests read.
		return JsonParser.parseString(TestSupport.post("/api/customer/login", "email", email, "password", password))
				.getAsJsonObject();
	}

	/** A customer known to the server and stored on the phone, as after a login; returns the email. */
	private String storedCustomer(String password) throws Exception {
		String email = uniqueEmail();
		JsonObject reply = serverCustomer(email, password);
		Customer c = new Customer("Anna", "Lowe", "44", "7700900000", email, password);
		// The server's Ticket goes into _token, as a login through the screen would store it.
		c._token = reply.get("Ticket").getAsString();
		db.insertCustomer(c);
		return email;
	}

	private void storeRideWithBidAndReview() {
		APIJob job = new APIJob();
		// One job 71 with one bid 72, and a review for bid 72, each written to its own table.
		job._id = 71;
		job._status = 1;
		job._displayName = "Piccadilly";
		job._toDisplayName = "Airport";
		ArrayList<APIJob> jobs = new ArrayList<>();
		jobs.add(job);
		db.insertJobs(jobs, DatabaseHandler.TABLE_OPEN_JOBS);
		APIBid bid = new APIBid();
		bid._id = 72;
		bid._jobID = 71;
		// All four flags of the bid are set to false in one chained assignment.
		bid._visible = bid._accepted = bid._autoBid = bid._systemBid = false;
		ArrayList<APIBid> bids = new ArrayList<>();
		bids.add(bid);
		db.insertBids(bids, DatabaseHandler.TABLE_BIDS_OPEN_JOBS);
		APICustomerReview review = new APICustomerReview();
		review._bidID = 72;
		review._review = "Prompt";
		ArrayList<APICustomerReview> reviews = new ArrayList<>();
		reviews.add(review);
		db.insertReviews(reviews);
	}

	private static void logOffAnswering(NewSettingsActivity act, int button) {
		act.findViewById(R.id.btnLogOff).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idles the main looper so the click's follow-up work runs before the caller checks its
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void simCountry(String iso) {
		// Robolectric's telephony shadow reports this ISO code as the SIM's country.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
	}

	private static void type(NewSettingsActivity act, int id, String value) {
		((TextView) act.findViewById(id)).setText(value);
	}

	private static String text(NewSettingsActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/**
	 * Fills the five registration fields in turn and then clicks register.
	 */
	private static void register(NewSettingsActivity act, String first, String last, String mobile, String email, String password) {
		type(act, R.id.etNewFirstName, first);
		type(act, R.id.etNewLastName, last);
		type(act, R.id.etNewMobile, mobile);
		type(act, R.id.etNewEmail, email);
		type(act, R.id.etNewPassword, password);
		act.findViewById(R.id.btnRegister).performClick();
	}

	private static String toastAfterRegister(NewSettingsActivity act, String first, String last, String email, String password) {
		ShadowToast.reset();
		// The mobile is always left empty here: the checks these calls test are on names, email
		// and password.
		register(act, first, last, "", email, password);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Reset first, so the returned text can only come from this attempt; a check that fails
	 * locally has shown its toast by the time the click returns.
	 */
	private static String toastAfterLogin(NewSettingsActivity act, String email, String password) {
		ShadowToast.reset();
		type(act, R.id.etEmail, email);
		type(act, R.id.etPassword, password);
		act.findViewById(R.id.btnLogin).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String toastAfterPasswordChange(NewSettingsActivity act, String first, String second) {
		// Reset first, so a refused entry's toast is the one returned and an earlier toast can't
		// be mistaken for it.
		ShadowToast.reset();
		type(act, R.id.etPassword1, first);
		type(act, R.id.etPassword2, second);
		act.findViewById(R.id.btnChangePassword).performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
