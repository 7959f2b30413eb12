/*
 * Runs the main taxi booking screen: the user picks pickup and drop-off addresses on a map or from
 * lists, sets an outbound and optional return time, passenger and luggage counts and extra
 * services, then confirms to send the booking. The static _taxiBooking holds every choice;
 * listeners write into it, updateScreen and collectBookingData copy it to and from the widgets,
 * and onPause saves it to preferences for onResume to read back. Address searches try the local
 * cache first and fall back to a server geocode task whose answer arrives in
 * onAddressListResultReceived. Confirming with no signed-in customer opens the login area, and a
 * successful login or registration callback then starts the booking task.
 */
package com.torvora.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.torvora.android.base.BaseConstants;
import com.torvora.android.R;
import com.torvora.android.adapter.AddressAdapter;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.Customer;
import com.torvora.android.object.Route;
import com.torvora.android.object.StringPairSet;
import com.torvora.android.object.json.APIAddress;
import com.torvora.android.object.json.APIAddressSearchResponse;
import com.torvora.android.object.json.APICreateRideResponse;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.object.json.APILoginResponse;
import com.torvora.android.object.json.APIResponseError;
import com.torvora.android.task.CreateBookingTask;
import com.torvora.android.task.GetAddressListTask;
import com.torvora.android.user.User;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Implements both location listener interfaces, the map callbacks, touch and seek bar listeners,
 * so the activity itself receives positions, map events, marker drags and counter changes; of the
 * map callbacks only drag start and drag end do work.
 */
@SuppressLint("ClickableViewAccessibility")
public class CabmaniaMainMapActivity extends NewBaseActivity implements LocationListener,
        android.location.LocationListener, OnMapClickListener, OnInfoWindowClickListener, OnMarkerClickListener, OnMarkerDragListener, OnMapLongClickListener, OnCameraChangeListener, OnTouchListener, OnMyLocationChangeListener, OnSeekBarChangeListener {

    /**
     * Layout groups shown or hidden as a unit: the basic option rows, the return date row, the
     * address list panel, the extra options, the login area and its registration form.
     */
    private View LLBasicOptions1, LLBasicOptions2, LLReturnDateTime, LLlistView, LLoptions, LLLoginArea, LLLoginRegisterFormRegisterArea;
    /**
     * Each address has a read-only label and an edit box; only one of the pair is visible at a
     * time, swapped by the label tap, the Go action, the clear button and a list pick.
     */
    private EditText etFrom, etTo;
    private TextView tvReturnDate, tvFrom, tvTo, tvDate, tvOptions, tvHideShow;
    private ImageButton btnClearFrom, btnClearTo, btnClearDateTime, btnClearReturnDateTime;
    /**
     * Held in static fields; onProgressChanged and onStopTrackingTouch tell the two bars apart by
     * comparing against seekBarPassengers, so any other bar counts as luggage.
     */
    private static SeekBar seekBarPassengers;
    private static SeekBar seekBarLuggage;
    private TextView textViewPassengers;
    private TextView textViewLuggage;
    /**
     * Service check boxes, each standing for one flag of the _specialServices bit mask built in
     * collectBookingData.
     */
    private CheckBox cbAirCon, cbChildSeat, cbWheelChair, cbPetFriendly, cbExecCar;
    private static LocationManager locationManager;
    /**
     * Shared calendar reset in onResume and again in showDateTimeDialog, where it is moved one
     * hour ahead to preset the pickers.
     */
    static Calendar now = Calendar.getInstance();
    public static String TAG = "CabmaniaMainMapActivity";
    private Button btnGetQuotes;
    /**
     * The booking being built, public and static; onCreate starts an empty one, onResume may
     * replace it with the saved copy, and a successful booking swaps in a new empty one.
     */
    public static APIJob _taxiBooking = null;
    private InputMethodManager imm;
    private LoginButton loginButtonFacebook;
    private ProgressBar progressBar;
    /**
     * Pickup and drop-off points drawn on the map; they can differ from the booking's coordinates,
     * since the clear buttons reset only the booking fields.
     */
    private LatLng origin;
    private LatLng destination;
    private ListView listView;
    AddressAdapter _addressListAdapter;
    private GraphUser user;
    private GoogleCloudMessaging gcm;
    /**
     * Sender id passed to gcm.register in registerInBackground; the id that call returns is kept
     * in regId and in preferences.
     */
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private String regId;
    /**
     * Bounds that onProgressChanged clamps both seek bars to, so after any change a count lies
     * between 1 and 9.
     */
    final int MIN_PASSENGERS_LUGGAGE = 1;
    final int MAX_PASSENGERS_LUGGAGE = 9;
    private GoogleMap _map;
    /**
     * Tags for the marker being dragged: onMarkerDragStart sets MARKER_DRAGGED to one of these,
     * onMarkerDragEnd reads it and resets it to 0, the value for no known marker.
     */
    private int MARKER_MY_LOCATION = 100;
    private int MARKER_FROM = 101;
    private int MARKER_TO = 102;
    private int MARKER_DRAGGED = 0;
    /**
     * Set by doLogin and doRegister and cleared by onBackPressed or once acted on; when true, a
     * successful login or registration result goes straight on to getQuotes.
     */
    private boolean _loginToBook = false;
    /**
     * Entries behind the address list, filled from favourites, from the cache or from the server;
     * the item click handler indexes into it, so it must be the list the current adapter was built
     * from.
     */
    private ArrayList<APIAddress> _addressList = null;
    /**
     * Which address field the list serves: the From and To taps set it, the Go action sets it
     * again, and an item click reads it to choose the booking fields to fill, then resets it to
     * FIELD_NONE.
     */
    private int FIELD_FROM = 100;
    private int FIELD_TO = 101;
    private int FIELD_NONE = 200;
    private int SELECTED_FIELD = FIELD_NONE;
    private UiLifecycleHelper uiHelper;
    /**
     * References to the markers drawOnMap last added; onMarkerDragStart compares a dragged marker
     * against them to learn which point moved.
     */
    private Marker _myLocationMarker;
    private Marker _myFromMarker;
    private Marker _myToMarker;

    /**
     * Kinds of deferred action; the current one is saved under PENDING_ACTION_BUNDLE_KEY in
     * onSaveInstanceState and cleared by handlePendingAction or a refused permission.
     */
    private enum PendingAction {
        NONE, POST_PHOTO, POST_STATUS_UPDATE
    }

    private String PENDING_ACTION_BUNDLE_KEY = "com.torvora.android.activity:PendingAction";
    private PendingAction pendingAction = PendingAction.NONE;

    /**
     * Routes every session state change reported by the lifecycle helper to onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Passed to uiHelper.onActivityResult; it only logs whether a dialog call completed or failed.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Log.d(TAG, "HelloFacebook " + String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            Log.d(TAG, "HelloFacebook Success!");
        }
    };

    /**
     * A cancel or authorization error only raises the dialog while an action is pending, and then
     * drops that action; an updated token runs whatever is pending instead, and other states and
     * errors are ignored.
     */
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (pendingAction != PendingAction.NONE
                && (exception instanceof FacebookOperationCanceledException
                || exception instanceof FacebookAuthorizationException)) {
            new AlertDialog.Builder(CabmaniaMainMapActivity.this)
                    .setTitle(R.string.cancelled)
                    .setMessage(R.string.permission_not_granted)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            pendingAction = PendingAction.NONE;
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            handlePendingAction();
        }
    }

    /**
     * Resets the pending action to NONE before switching on the old value, so a second callback
     * for the same state finds nothing left to run.
     */
    private void handlePendingAction() {

        PendingAction previouslyPendingAction = pendingAction;
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case POST_PHOTO:
                break;
            case POST_STATUS_UPDATE:
                break;
        }
    }

    /**
     * Builds the screen: starts the Facebook helper, restores the pending action, creates an empty
     * booking, hooks the map callbacks and looks up the widgets, hiding the edit boxes, list and
     * options until needed. Apart from the seek bars and the Facebook button, click listeners are
     * attached in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_fragment_container);
        checkPlayServices();
        CabmaniaMainMapActivity.this.cancelNotification(this, BaseConstants.NOTIFICATION_ID);
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        // onSaveInstanceState writes pendingAction.name() under this key, which valueOf turns back
        // into the enum.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            pendingAction = PendingAction.valueOf(name);
        }
        // This empty booking is replaced in onResume when a saved one parses.
        _taxiBooking = new APIJob();
        // getMap can return null, so the map calls in this class sit behind null checks or inside
        // try blocks.
        _map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        if (_map != null) {
            _map.setOnMyLocationChangeListener(this);
            _map.setOnInfoWindowClickListener(this);
            _map.setOnMapClickListener(this);
            _map.setOnMapLongClickListener(this);
            _map.setOnMarkerClickListener(this);
            _map.setOnMarkerDragListener(this);
        }

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        LLBasicOptions1 = findViewById(R.id.LLBasicOptions1);
        LLBasicOptions2 = findViewById(R.id.LLBasicOptions2);
        LLoptions = findViewById(R.id.LLoptions);
        LLlistView = findViewById(R.id.LLlistView);
        LLReturnDateTime = findViewById(R.id.LLReturnDateTime);
        // The return row stays hidden until an outbound time is set; onDateTimeSet and
        // updateScreen show it.
        LLReturnDateTime.setVisibility(View.GONE);
        LLLoginRegisterFormRegisterArea = findViewById(R.id.LLLoginRegisterFormRegisterArea);
        LLLoginArea = findViewById(R.id.LLLoginArea);

        btnGetQuotes = (Button) findViewById(R.id.btnGetQuotes);
        progressBar = (ProgressBar) findViewById(R.id.progressBarDownload);
        // INVISIBLE rather than GONE keeps the bar's layout space, so the screen does not shift
        // when searches, routing or login show it.
        progressBar.setVisibility(View.INVISIBLE);

        etFrom = (EditText) findViewById(R.id.etFrom);
        etTo = (EditText) findViewById(R.id.etTo);
        tvFrom = (TextView) findViewById(R.id.tvFrom);
        tvTo = (TextView) findViewById(R.id.tvTo);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvReturnDate = (TextView) findViewById(R.id.tvReturnDate);
        btnClearDateTime = (ImageButton) findViewById(R.id.btnClearDateTime);
        btnClearReturnDateTime = (ImageButton) findViewById(R.id.btnClearReturnDateTime);
        tvOptions = (TextView) findViewById(R.id.tvOptions);
        tvHideShow = (TextView) findViewById(R.id.tvHideShow);
        btnClearFrom = (ImageButton) findViewById(R.id.btnClearFrom);
        btnClearTo = (ImageButton) findViewById(R.id.btnClearTo);
        seekBarPassengers = (SeekBar) findViewById(R.id.seekBarPassengers);
        seekBarLuggage = (SeekBar) findViewById(R.id.seekBarLuggage);
        seekBarPassengers.setOnSeekBarChangeListener(this);
        seekBarLuggage.setOnSeekBarChangeListener(this);
        textViewPassengers = (TextView) findViewById(R.id.textViewPassengers);
        textViewLuggage = (TextView) findViewById(R.id.textViewLuggage);
        cbAirCon = (CheckBox) findViewById(R.id.cbAirCon);
        cbChildSeat = (CheckBox) findViewById(R.id.cbChildSeat);
        cbWheelChair = (CheckBox) findViewById(R.id.cbWheelChair);
        cbPetFriendly = (CheckBox) findViewById(R.id.cbPetFriendly);
        cbExecCar = (CheckBox) findViewById(R.id.cbExecCar);
        // Both addresses start as labels; tapping one swaps in its edit box and clear button.
        etFrom.setVisibility(View.GONE);
        etTo.setVisibility(View.GONE);
        btnClearFrom.setVisibility(View.GONE);
        btnClearTo.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.listView1);
        LLlistView.setVisibility(View.GONE);
        LLoptions.setVisibility(View.GONE);
        loginButtonFacebook = (LoginButton) findViewById(R.id.facebookAuthButton);
        if (loginButtonFacebook != null) {
            // Asks for the profile and email, because the callback below builds the customer from
            // the email entry.
            loginButtonFacebook.setReadPermissions(Arrays.asList("basic_info", "email"));
            loginButtonFacebook.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
                @Override
                public void onUserInfoFetched(GraphUser user) {
                    // Stores the fetched user and, when one is present, builds a customer from
                    // first name, last name and the email in the profile map, saves it and logs in
                    // through the backend. If the map has no email, toString throws and the empty
                    // catch skips both the save and the login. handlePendingAction runs whether or
                    // not a user came back.
                    CabmaniaMainMapActivity.this.user = user;
                    if (user != null) {
                        try {
                            _customer = new Customer(user.getFirstName(), user.getLastName(), "", "", user.asMap().get("email").toString());
                            _customer._facebookID = user.getId();

                            updateCustomerInDB(_customer);
                            doLoginUsingFacebook(_customer);

                        } catch (Exception e) {
                        }
                    }
                    handlePendingAction();
                }
            });
        }
    }

    /**
     * Returns the stored push id, or an empty string when none is stored or when it was saved
     * under a different versionCode, so an app update forces a fresh registration; a missing
     * appVersion reads as Integer.MIN_VALUE and fails the comparison.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads the installed versionCode; a lookup failure is rethrown as a RuntimeException carrying
     * the cause text.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Private preferences file named after this class's simple name; storeRegistrationId writes
     * and getRegistrationId reads the same two keys there.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(CabmaniaMainMapActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Registers with the push service on a background thread, since register makes a blocking
     * network call that must stay off the UI thread. On success it reports the id to the backend
     * and saves it with the current versionCode; an IOException is caught and leaves the stored id
     * as it was.
     */
    private void registerInBackground(final Context context) {
        new AsyncTask() {
            @Override
            protected String doInBackground(Object... params) {
                String msg = "";
                try {
                    // Created here when gcm is still null, so the task works even if onResume has
                    // not set it.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regId = gcm.register(SENDER_ID);
                    if (regId != null) {
                        msg = "Device registered";
                        Log.i(TAG, msg);
                        sendRegistrationIdToBackend(regId);
                        storeRegistrationId(context, regId);
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

        }.execute(null, null, null);
    }

    /**
     * Reports the id only while a customer is signed in; the server answer comes back in
     * onCustomerRegisterGCMRegIdResultReceived, which just logs it.
     */
    private void sendRegistrationIdToBackend(String regId) {
        Log.i(TAG, "sendRegistrationIdToBackend");
        if (_customer != null) {
            User user = new User();
            user.registerGCMRegId(this, _customer, regId);
        }
    }

    @Override
    public void onCustomerRegisterGCMRegIdResultReceived(String jsonResponse,
                                                         Customer customer) {
        if (jsonResponse != null) {
            Log.i(TAG, "onCustomerRegisterGCMRegIdResultReceived " + jsonResponse);
        }
    }

    /**
     * commit writes synchronously, which suits its caller here, the background thread of
     * registerInBackground.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Not cancelable, so only the two buttons close it; confirm finishes the activity and the null
     * cancel listener just dismisses the dialog.
     */
    private void showExitConfirmationMessage()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.close_app));
        builder.setMessage(getString(R.string.close_confirmation));
        builder.setCancelable(false);
        builder.setPositiveButton(
                getString(R.string.CONFIRM_BUTTON),
                getExitPositiveButtonListener()
        );

        builder.setNegativeButton(
                getString(R.string.CANCEL_BUTTON),
                null
        );

        AlertDialog alert = builder.create();
        alert.show();
    }

    private DialogInterface.OnClickListener getExitPositiveButtonListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        };
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Tags every tracking event from this screen with the fixed category MainMapActivity.
     */
    private void sendTrackingData(String labelId) {
        super.sendTrackingData("MainMapActivity", labelId);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reloads the signed-in customer, refreshes push registration when Play Services are present,
     * restores and draws the saved booking, syncs the widgets, asks for a position and attaches
     * the click listeners. Listeners are set on every resume, replacing the earlier ones.
     */
    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
        _customer = getCustomerFromDB();
        sendTrackingData("onResume");
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(CabmaniaMainMapActivity.this);
            regId = getRegistrationId(CabmaniaMainMapActivity.this);
            try {
                // regId keeps the stored value read just above until the background registration
                // overwrites it.
                registerInBackground(this); // store in SharedPreferences
            } catch (Exception e) {
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
        // The booking saved by onPause; an empty string means nothing was saved. A string Gson
        // cannot parse falls back to a fresh booking, and a parsed one has its origin and
        // destination redrawn from the stored coordinates.
        String bookingString = sharedPreferences.getString("TAXI_BOOKING", "");
        if (!bookingString.equals("")) {
            Gson gson = new Gson();
            try {
                _taxiBooking = gson.fromJson(bookingString, APIJob.class);
                origin = new LatLng(_taxiBooking._lat, _taxiBooking._long);
                destination = new LatLng(_taxiBooking._toLat, _taxiBooking._toLong);
                drawOnMap();
            } catch (JsonSyntaxException e) {
                _taxiBooking = new APIJob();
            }
        }
        // Runs after the restore so the widgets show the restored booking rather than the empty
        // one from onCreate.
        updateScreen();
        now = Calendar.getInstance();
        // Asks for one position; onLocationChanged stops updates after the first one arrives.
        getCurrentLocation();
        findViewById(R.id.btnRegistrationArea).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LLLoginRegisterFormRegisterArea.getVisibility() == View.GONE)
                    LLLoginRegisterFormRegisterArea.setVisibility(View.VISIBLE);
                else
                    LLLoginRegisterFormRegisterArea.setVisibility(View.GONE);
            }
        });

        // Clearing From empties the pickup half of the booking, coordinates set to 0, and returns
        // the field to its label; the origin point on the map is left where it was.
        btnClearFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etFrom.setText("");
                _taxiBooking._displayName = "";
                _taxiBooking._house = "";
                _taxiBooking._street = "";
                _taxiBooking._town = "";
                _taxiBooking._country = "";
                _taxiBooking._postcode = "";
                _taxiBooking._lat = 0;
                _taxiBooking._long = 0;
                tvFrom.setVisibility(View.VISIBLE);
                etFrom.setVisibility(View.GONE);
                btnClearFrom.setVisibility(View.GONE);
                LLlistView.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(etFrom.getWindowToken(), 0);
            }
        });

        // Same as the From clear, for the drop-off half of the booking.
        btnClearTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etTo.setText("");
                _taxiBooking._toDisplayName = "";
                _taxiBooking._toHouse = "";
                _taxiBooking._toStreet = "";
                _taxiBooking._toTown = "";
                _taxiBooking._toCountry = "";
                _taxiBooking._toPostcode = "";
                _taxiBooking._toLat = 0;
                _taxiBooking._toLong = 0;
                tvTo.setVisibility(View.VISIBLE);
                etTo.setVisibility(View.GONE);
                btnClearTo.setVisibility(View.GONE);
                LLlistView.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(etTo.getWindowToken(), 0);
            }
        });

        // Toggles the basic option rows and the quotes button together; either way the extra
        // options and the address list are closed.
        tvHideShow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LLBasicOptions1.getVisibility() == View.GONE) {
                    tvHideShow.setText(R.string.hide);
                    LLBasicOptions1.setVisibility(View.VISIBLE);
                    LLBasicOptions2.setVisibility(View.VISIBLE);
                    LLoptions.setVisibility(View.GONE);
                    btnGetQuotes.setVisibility(View.VISIBLE);
                    LLlistView.setVisibility(View.GONE);
                } else {
                    tvHideShow.setText(R.string.show);
                    LLBasicOptions1.setVisibility(View.GONE);
                    LLBasicOptions2.setVisibility(View.GONE);
                    LLoptions.setVisibility(View.GONE);
                    btnGetQuotes.setVisibility(View.GONE);
                    LLlistView.setVisibility(View.GONE);
                }
            }
        });

        tvOptions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LLoptions.getVisibility() == View.GONE) {
                    LLoptions.setVisibility(View.VISIBLE);
                } else {
                    LLoptions.setVisibility(View.GONE);
                }
            }
        });

        // Opens the From editor, marks From as the list's target and shows favourites, with the
        // current location first when one is known.
        tvFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvFrom.setVisibility(View.GONE);
                etFrom.setVisibility(View.VISIBLE);
                btnClearFrom.setVisibility(View.VISIBLE);
                etFrom.requestFocus();
                imm.showSoftInput(etFrom, 0);
                SELECTED_FIELD = FIELD_FROM;
                showFavourites();
            }
        });

        tvTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTo.setVisibility(View.GONE);
                etTo.setVisibility(View.VISIBLE);
                btnClearTo.setVisibility(View.VISIBLE);
                etTo.requestFocus();
                imm.showSoftInput(etTo, 0);
                SELECTED_FIELD = FIELD_TO;
                showFavourites();
            }
        });

        etFrom.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the Go action starts a search. The listener returns false in every
                // case, so default IME handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    tvFrom.setVisibility(View.VISIBLE);
                    etFrom.setVisibility(View.GONE);
                    btnClearFrom.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(etFrom.getWindowToken(), 0);
                    try {
                        // The trimmed text becomes the label before any result is picked;
                        // SELECTED_FIELD is set again because a list pick or getCurrentLocation
                        // may have reset it to FIELD_NONE since the field was opened.
                        String searchTerm = etFrom.getText().toString().trim();
                        tvFrom.setText(searchTerm);
                        SELECTED_FIELD = FIELD_FROM;
                        runSearch(searchTerm);
                    } catch (Exception e) {
                    }
                }
                return false;
            }
        });

        etTo.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Same flow as the From editor, for the drop-off field.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    tvTo.setVisibility(View.VISIBLE);
                    etTo.setVisibility(View.GONE);
                    btnClearTo.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(etTo.getWindowToken(), 0);
                    try {
                        String searchTerm = etTo.getText().toString().trim();
                        tvTo.setText(searchTerm);
                        SELECTED_FIELD = FIELD_TO;
                        runSearch(searchTerm);
                    } catch (Exception e) {
                    }
                }
                return false;
            }
        });

        btnClearDateTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAllDateTimeFields();
            }
        });

        btnClearReturnDateTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetReturnDateTimeFields();
            }
        });

        tvDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimeDialog(false);
            }
        });

        tvReturnDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimeDialog(true);
            }
        });

        // Forgets any earlier return time before opening the picker; _returnRide is not changed
        // here and becomes true only when onDateTimeSet accepts a return time.
        findViewById(R.id.btnReturn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvReturnDate.setText("");
                _taxiBooking._returnDateTimeMin = 0;
                _taxiBooking._returnDateTimeHour = 0;
                _taxiBooking._returnDateTimeDay = 0;
                _taxiBooking._returnDateTimeMonth = 0;
                _taxiBooking._returnDateTimeYear = 0;
                showDateTimeDialog(true);
            }
        });

        // Reads the widgets into the booking first so the check sees the current counts and
        // services; checkBookingDetails returns null for an acceptable booking, otherwise the
        // message to show.
        btnGetQuotes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collectBookingData();
                String strError = checkBookingDetails(_taxiBooking);
                if (strError != null) {
                    Toast.makeText(getApplicationContext(), strError, Toast.LENGTH_SHORT).show();
                } else {
                    showBookingConfirmationDialog(_taxiBooking);
                }
            }
        });

        findViewById(R.id.login_button_twitter).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final Customer customer = new Customer();
                doTwitterLogin(customer);
            }
        });

        // Login goes ahead only when the trimmed email and password are non-empty and pass
        // checkEmail and checkPassword; every failed check shows the same check_email message.
        findViewById(R.id.btnLogin).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etEmail = (EditText) findViewById(R.id.etEmail);
                EditText etPassword = (EditText) findViewById(R.id.etPassword);
                if (etEmail != null && etPassword != null && etEmail.getText() != null && etPassword.getText() != null) {
                    imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                    String email = etEmail.getText().toString().trim();
                    String password = etPassword.getText().toString().trim();
                    if (!email.equals("") && !password.equals("") && checkEmail(email) && checkPassword(password)) {
                        _customer = new Customer(email, password);
                        doLogin(_customer);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.check_email), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        findViewById(R.id.tvForgotPassword).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String url = getString(R.string.forgot_password_url);
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.btnRegister).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    EditText etFirstName = (EditText) findViewById(R.id.etFirstName);
                    EditText etLastName = (EditText) findViewById(R.id.etLastName);
                    EditText etMobile = (EditText) findViewById(R.id.etMobile);
                    EditText etNewEmail = (EditText) findViewById(R.id.etNewEmail);
                    EditText etNewPassword = (EditText) findViewById(R.id.etNewPassword);
                    String strFirstName = etFirstName.getText().toString().trim();
                    String strLastName = etLastName.getText().toString().trim();
                    String strMobile = etMobile.getText().toString().trim();
                    String strEmail = etNewEmail.getText().toString().trim();
                    String strPassword = etNewPassword.getText().toString().trim();
                    // Registration rules: first and last names of at least 3 characters, a
                    // non-empty mobile number, a valid email and a password of at least 6
                    // characters with no space, as the login asks. The first rule that fails shows
                    // its own message.
                    if (strFirstName == null || strFirstName.equals("") || strFirstName.length() < 3) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_first_name), Toast.LENGTH_SHORT).show();
                    } else if (strLastName == null || strLastName.equals("") || strLastName.length() < 3) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_last_name), Toast.LENGTH_SHORT).show();
                    } else if (strMobile == null || strMobile.equals("")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_mobile), Toast.LENGTH_SHORT).show();
                    } else if (strEmail == null || strEmail.equals("") || !checkEmail(strEmail)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_email), Toast.LENGTH_SHORT).show();
                    } else if (!isPasswordAccepted(strPassword)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_password), Toast.LENGTH_SHORT).show();
                    } else {
                        // The country prefix comes from GetCountryZipCode, falling back to the
                        // default_phone_prefix resource when that gives null or nothing.
                        String countrycode = GetCountryZipCode();
                        if (countrycode == null || countrycode.equals("")) {
                            countrycode = getString(R.string.default_phone_prefix);
                        }
                        _customer = new Customer(strFirstName, strLastName, countrycode, strMobile, strEmail, strPassword);
                        doRegister(_customer);
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_registration_details), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        // A list pick marks the address as recent and saves it, then fills the pickup or drop-off
        // half of the booking depending on SELECTED_FIELD, moves the camera to it at zoom 15 and
        // redraws.
        if (listView != null) {
            OnItemClickListener listListener = new OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                    if (_addressList != null && _addressList.get(index) != null) {
                        _addressList.get(index)._recent = true;
                        // only the picked entry is written back, so other favourites in the list stay
                        updateAddressListInDB(new ArrayList<APIAddress>(Arrays.asList(_addressList.get(index))));
                        if (SELECTED_FIELD == FIELD_FROM) {
                            tvFrom.setVisibility(View.VISIBLE);
                            etFrom.setVisibility(View.GONE);
                            btnClearFrom.setVisibility(View.GONE);
                            tvFrom.setText(_addressList.get(index)._displayName);
                            _taxiBooking._displayName = _addressList.get(index)._displayName;
                            _taxiBooking._house = _addressList.get(index)._house;
                            _taxiBooking._street = _addressList.get(index)._street;
                            _taxiBooking._town = _addressList.get(index)._town;
                            _taxiBooking._country = _addressList.get(index)._country;
                            _taxiBooking._postcode = _addressList.get(index)._postcode;
                            origin = new LatLng(_addressList.get(index)._lat, _addressList.get(index)._long);
                            // Cached or favourite entries may lack coordinates, held as 0,0; those
                            // are geocoded from the postcode when present, else from the display
                            // name. This branch geocodes only when the map exists, and if it finds
                            // nothing the origin keeps 0,0.
                            if (_map != null && origin.latitude == 0 && origin.longitude == 0) {
                                LatLng point;
                                if (_addressList.get(index)._postcode != null && !_addressList.get(index)._postcode.equals("")) {
                                    point = getCoordinatesByAddress(_addressList.get(index)._postcode);
                                } else {
                                    point = getCoordinatesByAddress(_addressList.get(index)._displayName);
                                }
                                if (point != null && point.latitude != 0 && point.longitude != 0) {
                                    origin = point;
                                    _map.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, 15));
                                    _map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                                    drawOnMap();
                                }
                            } else if (_map != null) {
                                _map.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, 15));
                                _map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                                drawOnMap();
                            }
                            _taxiBooking._lat = origin.latitude;
                            _taxiBooking._long = origin.longitude;
                        } else if (SELECTED_FIELD == FIELD_TO) {
                            tvTo.setVisibility(View.VISIBLE);
                            etTo.setVisibility(View.GONE);
                            btnClearTo.setVisibility(View.GONE);
                            tvTo.setText(_addressList.get(index)._displayName);
                            _taxiBooking._toDisplayName = _addressList.get(index)._displayName;
                            _taxiBooking._toHouse = _addressList.get(index)._house;
                            _taxiBooking._toStreet = _addressList.get(index)._street;
                            _taxiBooking._toTown = _addressList.get(index)._town;
                            _taxiBooking._toCountry = _addressList.get(index)._country;
                            _taxiBooking._toPostcode = _addressList.get(index)._postcode;
                            destination = new LatLng(_addressList.get(index)._lat, _addressList.get(index)._long);
                            // Unlike the pickup branch, the drop-off is geocoded whether or not
                            // the map exists; only the camera move and redraw need the map.
                            if (destination.latitude == 0 && destination.longitude == 0) {
                                LatLng point;
                                if (_addressList.get(index)._postcode != null && !_addressList.get(index)._postcode.equals("")) {
                                    point = getCoordinatesByAddress(_addressList.get(index)._postcode);
                                } else {
                                    point = getCoordinatesByAddress(_addressList.get(index)._displayName);
                                }
                                if (point != null && point.latitude != 0 && point.longitude != 0) {
                                    destination = point;
                                    if (_map != null) {
                                        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, 15));
                                        _map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                                        drawOnMap();
                                    }
                                }
                            } else if (_map != null) {
                                _map.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, 15));
                                _map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                                drawOnMap();
                            }
                            // Written after any geocode, so the booking gets the resolved point,
                            // or 0,0 when none was found.
                            _taxiBooking._toLat = destination.latitude;
                            _taxiBooking._toLong = destination.longitude;
                        }
                        // Resetting the target and closing the list and keyboard ends the pick.
                        SELECTED_FIELD = FIELD_NONE;
                        LLlistView.setVisibility(View.GONE);
                        imm.hideSoftInputFromWindow(etFrom.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(etTo.getWindowToken(), 0);
                    }
                }
            };
            listView.setOnItemClickListener(listListener);
        }
    }

    /**
     * When the activity receives a configuration change, the widgets are refilled from the
     * booking.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreen();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * Copies the booking into the widgets. An outbound date that renders as an empty string resets
     * both date rows, and a return time is shown only when _returnRide is set and the outbound
     * date is present, so a return leg never shows without an outbound one.
     */
    private void updateScreen() {
        tvFrom.setText(_taxiBooking._displayName);
        tvTo.setText(_taxiBooking._toDisplayName);
        String strDate = getDateString(_taxiBooking._jobDateTimeYear, _taxiBooking._jobDateTimeMonth, _taxiBooking._jobDateTimeDay);
        String strTime = getTimeString(_taxiBooking._jobDateTimeHour, _taxiBooking._jobDateTimeMin);
        String strReturnDate = getDateString(_taxiBooking._returnDateTimeYear, _taxiBooking._returnDateTimeMonth, _taxiBooking._returnDateTimeDay);
        String strReturnTime = getTimeString(_taxiBooking._returnDateTimeHour, _taxiBooking._returnDateTimeMin);
        if (strDate.equals("")) {
            resetAllDateTimeFields();
        } else {
            tvDate.setText(strDate + " @ " + strTime);
            LLReturnDateTime.setVisibility(View.VISIBLE);
        }
        if (_taxiBooking._returnRide == true) {
            if (strDate.equals("")) {
                resetReturnDateTimeFields();
            } else {
                tvReturnDate.setText(strReturnDate + " @ " + strReturnTime);
            }
        } else {
            resetReturnDateTimeFields();
        }
        seekBarPassengers.setProgress(_taxiBooking._passengers);
        seekBarLuggage.setProgress(_taxiBooking._luggage);
        // The labels take the booking's counts as stored, while the bars go through setProgress.
        textViewPassengers.setText(Integer.toString(_taxiBooking._passengers));
        textViewLuggage.setText(Integer.toString(_taxiBooking._luggage));
        // Decodes the services bit mask by subtracting flags from the largest down: 16 executive
        // car, 8 pet friendly, 4 wheelchair, 2 child seat, 1 air conditioning. For example 13
        // checks pet friendly (13-8=5), wheelchair (5-4=1) and air conditioning, leaving child
        // seat and executive car clear. collectBookingData only produces 0 to 31.
        int sp = _taxiBooking._specialServices;
        if (sp >= 16) {
            cbExecCar.setChecked(true);
            sp = sp - 16;
        } else {
            cbExecCar.setChecked(false);
        }
        if (sp >= 8) {
            cbPetFriendly.setChecked(true);
            sp = sp - 8;
        } else {
            cbPetFriendly.setChecked(false);
        }
        if (sp >= 4) {
            cbWheelChair.setChecked(true);
            sp = sp - 4;
        } else {
            cbWheelChair.setChecked(false);
        }
        if (sp >= 2) {
            cbChildSeat.setChecked(true);
            sp = sp - 2;
        } else {
            cbChildSeat.setChecked(false);
        }
        if (sp == 1) {
            cbAirCon.setChecked(true);
        } else {
            cbAirCon.setChecked(false);
        }
    }

    /**
     * Reads the seek bars and check boxes into the booking, rebuilding _specialServices from zero
     * as the sum of the checked flags; air conditioning plus wheelchair gives 1+4=5. onPause and
     * the Get Quotes button call it before the booking is saved or checked.
     */
    private void collectBookingData() {
        _taxiBooking._passengers = seekBarPassengers.getProgress();
        _taxiBooking._luggage = seekBarLuggage.getProgress();
        _taxiBooking._specialServices = 0;
        if (cbAirCon.isChecked())
            _taxiBooking._specialServices++;
        if (cbChildSeat.isChecked())
            _taxiBooking._specialServices += 2;
        if (cbWheelChair.isChecked())
            _taxiBooking._specialServices += 4;
        if (cbPetFriendly.isChecked())
            _taxiBooking._specialServices += 8;
        if (cbExecCar.isChecked())
            _taxiBooking._specialServices += 16;
    }

    /**
     * Shows the addresses getAddressListFromDB(true) returns, with a current-location entry
     * inserted first when a position exists; that entry's name carries the current_location prefix
     * that getQuotes strips before sending. With no stored list and no position the list stays
     * hidden.
     */
    private void showFavourites() {
        _addressList = getAddressListFromDB(true);
        if (_myLocation != null) {
            if (_addressList == null) {
                _addressList = new ArrayList<APIAddress>();
            }
            APIAddress currentLocation = new APIAddress();
            currentLocation._displayName = getString(R.string.current_location) + ": " + getLocationAddress(_myLocation);
            currentLocation._lat = _myLocation.latitude;
            currentLocation._long = _myLocation.longitude;
            _addressList.add(0, currentLocation);
        }
        if (_addressList != null) {
            setListAdapter();
            LLlistView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new adapter over _addressList each time, so the rows match the indexes the click handler
     * uses.
     */
    private void setListAdapter() {
        _addressListAdapter = new AddressAdapter(this, _addressList);
        listView.setAdapter(_addressListAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Back closes the top layer first: the address list, then the login area, where the waiting
     * booking is dropped and the booking panel shown again; only with both closed does it ask to
     * exit.
     */
    @Override
    public void onBackPressed() {
        if (LLlistView.getVisibility() == View.VISIBLE) {
            LLlistView.setVisibility(View.GONE);
        } else if (LLLoginArea.getVisibility() == View.VISIBLE) {
            _loginToBook = false;
            findViewById(R.id.fragment_container_single_pane).setVisibility(View.VISIBLE);
            LLLoginArea.setVisibility(View.GONE);
        } else
            showExitConfirmationMessage();
    }

    /**
     * Home asks before exiting; My Rides needs a signed-in customer and otherwise sends the user
     * to settings with a please-login message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
        	showExitConfirmationMessage();
            returnValue = true;
        } else if (itemId == R.id.action_my_rides) {
            if (_customer != null) {
                startMyRidesActivity(this);
                returnValue = true;
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_SHORT).show();
                startSettingsActivity(this);
                returnValue = true;
            }
        } else if (itemId == R.id.action_settings) {
            startSettingsActivity(this);
            returnValue = true;
        } else if (itemId == R.id.action_about) {
            startAboutActivity(this);
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Stops location updates and clears the map, then saves the booking under TAXI_BOOKING so
     * onResume can rebuild it; collectBookingData runs first so the saved copy has the current
     * counts and services.
     */
    @Override
    public void onPause() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (_map != null) {
            _map.clear();
        }
        collectBookingData();
        SaveStringPreferences("TAXI_BOOKING", _taxiBooking.toString());
        uiHelper.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    /**
     * Stores the pending action name for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }

    /**
     * Hands results to the Facebook helper so login activity results reach the session and the
     * dialog callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    /**
     * Like getCurrentLocation but fixed to GPS and showing the progress bar while it waits.
     */
    private void getCurrentGPSLocation() {
        progressBar.setVisibility(View.VISIBLE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = LocationManager.GPS_PROVIDER;
        locationManager.getLastKnownLocation(provider);
        long minTime = 400; // milliseconds
        float minDistance = 1;
        locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
    }

    /**
     * Prefers the network provider when it is enabled, else GPS, asking for updates at most every
     * 400 ms or 1 m; since onLocationChanged removes the listener after the first position, each
     * call yields one position. It also clears the list target.
     */
    private void getCurrentLocation() {
        SELECTED_FIELD = FIELD_NONE;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = LocationManager.GPS_PROVIDER;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        locationManager.getLastKnownLocation(provider);
        long minTime = 400; // milliseconds
        float minDistance = 1;
        locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
    }

    /**
     * Sends map location changes through the same handler as provider positions.
     */
    @Override
    public void onMyLocationChange(Location location) {
        onLocationChanged(location);
    }

    /**
     * Keeps the position as _myLocation, centres the map on it at zoom 15, redraws all markers and
     * stops further provider updates.
     */
    @Override
    public void onLocationChanged(Location location) {
        progressBar.setVisibility(View.INVISIBLE);
        _myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        if (_map != null && _myLocation != null) {
            _map.moveCamera(CameraUpdateFactory.newLatLngZoom(_myLocation, 15));
            _map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            drawOnMap();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Clears the map and re-adds the current-location, pickup and drop-off markers that exist, all
     * draggable, keeping each in its field for the drag handlers. Only with both ends set does it
     * request a route; getDirections answers in onGetDrivingDirectionsTaskFinished, and an
     * exception here hides the progress bar.
     */
    private void drawOnMap() {
        if (_map != null) {
            _map.clear();
        }
        if (_myLocation != null) {
            try {
                _myLocationMarker = _map.addMarker(new MarkerOptions()
                        .position(_myLocation)
                        .draggable(true)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_action_pointerman)));
            } catch (Exception e) {
            }
        }
        if (_map != null && origin != null) {
            try {
                _myFromMarker = _map.addMarker(new MarkerOptions()
                        .position(origin)
                        .draggable(true)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_action_start)));
            } catch (Exception e) {
            }
        }
        if (_map != null && destination != null) {
            try {
                _myToMarker = _map.addMarker(new MarkerOptions()
                        .position(destination)
                        .draggable(true)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_action_finish)));
            } catch (Exception e) {
            }
        }
        if (_map != null && origin != null && destination != null) {
            try {
                getDirections(origin, destination);
            } catch (Exception e) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides the progress bar and draws the route; drawing errors are ignored, leaving just the
     * markers.
     */
    @Override
    public void onGetDrivingDirectionsTaskFinished(Route route) {
        progressBar.setVisibility(View.INVISIBLE);
        try {
            if (_map != null) {
                drawRoute(_map, route);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks the term up with getAddressListFromDB using a key lower-cased in the UK locale and
     * stripped of spaces, so "High Street " becomes "highstreet". A hit shows the cached list; a
     * miss hides the list and asks the server. An empty term does nothing.
     */
    private void runSearch(String searchTerm) {
        if (!searchTerm.equals("")) {
            LLoptions.setVisibility(View.GONE);
            _addressList = getAddressListFromDB(searchTerm.toLowerCase(Locale.UK).trim().replace(" ", ""));
            if (_addressList != null && _addressList.size() > 0) {
                setListAdapter();
                LLlistView.setVisibility(View.VISIBLE);
            } else {
                LLlistView.setVisibility(View.GONE);
                runAddressSearch(searchTerm);
            }
        }
    }

    /**
     * Clamps the value into 1..9 and writes it back to the bar and its label, so dragging to 0
     * shows 1 and anything above 9 shows 9.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress < MIN_PASSENGERS_LUGGAGE)
            progress = MIN_PASSENGERS_LUGGAGE;
        if (progress > MAX_PASSENGERS_LUGGAGE)
            progress = MAX_PASSENGERS_LUGGAGE;
        String strProgress = Integer.toString(progress);
        // Any bar other than the passenger bar is treated as luggage.
        if (seekBar == seekBarPassengers) {
            seekBarPassengers.setProgress(progress);
            textViewPassengers.setText(strProgress);
        } else {
            seekBarLuggage.setProgress(progress);
            textViewLuggage.setText(strProgress);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Stores the final value once a drag ends, creating a booking first if none exists.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_taxiBooking == null) {
            _taxiBooking = new APIJob();
        }
        if (seekBar == seekBarPassengers) {
            _taxiBooking._passengers = seekBar.getProgress();
        } else {
            _taxiBooking._luggage = seekBar.getProgress();
        }
    }

    /**
     * Opens the date and time picker for the outbound leg (false) or the return leg (true). It is
     * preset to the next full hour, e.g. 14:37 gives 15:00 today and 23:20 gives 00:00 tomorrow.
     * Past picks are allowed here and rejected in onDateTimeSet.
     */
    private void showDateTimeDialog(final Boolean isReturn) {
        // Calendar months are 0-based, hence the +1 for the date label below; DatePicker.init
        // takes the 0-based month as is.
        now = Calendar.getInstance();
        now.add(Calendar.HOUR_OF_DAY, 1);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_date_time);
        final TextView tvDate = (TextView) dialog.findViewById(R.id.tvDatePickerDate);
        final TextView tvTime = (TextView) dialog.findViewById(R.id.tvDatePickerTime);
        final TimePicker tp = (TimePicker) dialog.findViewById(R.id.timePicker1);
        tvTime.setText(getTimeString(now.get(Calendar.HOUR_OF_DAY), 0));
        tvDate.setText(getDateString(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE)));

        // widen the picker spinners through their private fields
        try {
            // Both the Picker and Spinner field names are tried; the hour column gets weight 2 and
            // the minute column 1. If no field matches, the picker keeps its default layout, and
            // access errors are only logged.
            Field[] f = tp.getClass().getDeclaredFields();
            for (Field field : f) {
                if (field.getName().equals("mHourPicker") || field.getName().equals("mHourSpinner")) {
                    field.setAccessible(true);
                    Object numberPicker = field.get(tp);
                    ((View) numberPicker).setVisibility(View.VISIBLE);
                    ((View) numberPicker).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
                } else if (field.getName().equals("mMinutePicker") || field.getName().equals("mMinuteSpinner")) {
                    field.setAccessible(true);
                    Object numberPicker = field.get(tp);
                    ((View) numberPicker).setVisibility(View.VISIBLE);
                    ((View) numberPicker).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                }
            }
        } catch (SecurityException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage());
        }

        // 24-hour view preset to the next hour with minute 0; each change rewrites the time label.
        tp.setIs24HourView(true);
        tp.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        tp.setCurrentMinute(0);

        tp.setOnTimeChangedListener(new OnTimeChangedListener() {

            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                tvTime.setText(getTimeString(hourOfDay, minute));
            }
        });

        final DatePicker dp = (DatePicker) dialog.findViewById(R.id.datePicker1);
        // Only the spinners are shown, not the calendar grid.
        dp.setCalendarViewShown(false);

        try {
            // Same weighting for the date picker: year 2, month 1, day 1.
            Field[] f = dp.getClass().getDeclaredFields();
            for (Field field : f) {
                if (field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner")) {
                    field.setAccessible(true);
                    Object numberPicker = field.get(dp);
                    ((View) numberPicker).setVisibility(View.VISIBLE);
                    ((View) numberPicker).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
                } else if (field.getName().equals("mMonthPicker") || field.getName().equals("mMonthSpinner")) {
                    field.setAccessible(true);
                    Object numberPicker = field.get(dp);
                    ((View) numberPicker).setVisibility(View.VISIBLE);
                    ((View) numberPicker).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                } else if (field.getName().equals("mDayPicker") || field.getName().equals("mDaySpinner")) {
                    field.setAccessible(true);
                    Object numberPicker = field.get(dp);
                    ((View) numberPicker).setVisibility(View.VISIBLE);
                    ((View) numberPicker).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                }
            }
        } catch (SecurityException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage());
        }

        // Starts on the preset date, which the added hour may have moved to the next day; each
        // change rewrites the date label.
        dp.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
            public void onDateChanged(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
                tvDate.setText(getDateString(year, monthOfYear + 1, dayOfMonth));
            }
        });

        Button btnDatePickerSet = (Button) dialog.findViewById(R.id.btnDatePickerSet);

        btnDatePickerSet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMonth is 0-based, so 1 is added before onDateTimeSet, whose DateTime takes
                // months 1 to 12.
                onDateTimeSet(isReturn, dp.getYear(), dp.getMonth() + 1, dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute());
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Checks and stores a picked time. The outbound time must lie in the future and, when a return
     * is set, strictly before it; the return must lie in the future and strictly after any
     * outbound time. An outbound 10:00 with a return 10:00 the same day is refused. A refused
     * outbound pick clears both legs, a refused return clears only the return.
     */
    private void onDateTimeSet(Boolean isReturn, int year, int month, int day, int hourOfDay, int minute) {
        String strDate = getDateString(year, month, day);
        String strTime = getTimeString(hourOfDay, minute);
        if (!isReturn) {
            try {
                DateTime dateAt = new DateTime(year, month, day, hourOfDay, minute);
                if (dateAt.isBeforeNow()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_date_time), Toast.LENGTH_SHORT).show();
                    resetAllDateTimeFields();
                    return;
                }
                // an unset return date fails to build and is not checked
                try {
                    DateTime dateReturn = new DateTime(_taxiBooking._returnDateTimeYear, _taxiBooking._returnDateTimeMonth, _taxiBooking._returnDateTimeDay, _taxiBooking._returnDateTimeHour, _taxiBooking._returnDateTimeMin);
                    // Equal times are refused too, so the return must be at least a minute later.
                    if (dateReturn.isBefore(dateAt) || dateReturn.equals(dateAt)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_date_time_return), Toast.LENGTH_SHORT).show();
                        resetAllDateTimeFields();
                        return;
                    }
                } catch (Exception e) {
                }
                try {
                    tvDate.setText(strDate + " @ " + strTime);
                    _taxiBooking._jobDateTimeMin = minute;
                    _taxiBooking._jobDateTimeHour = hourOfDay;
                    _taxiBooking._jobDateTimeDay = day;
                    _taxiBooking._jobDateTimeMonth = month;
                    _taxiBooking._jobDateTimeYear = year;
                    // Once an outbound time exists, the return row and the clear button are
                    // offered.
                    LLReturnDateTime.setVisibility(View.VISIBLE);
                    btnClearDateTime.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    resetAllDateTimeFields();
                }
            } catch (Exception e) {
                resetAllDateTimeFields();
            }
        } else {
            try {
                DateTime dateReturn = new DateTime(year, month, day, hourOfDay, minute);
                if (dateReturn.isBeforeNow()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_date_time_return), Toast.LENGTH_SHORT).show();
                    resetReturnDateTimeFields();
                    return;
                }
                try {
                    // With no outbound time stored the month is 0, the constructor throws and this
                    // order check is skipped.
                    DateTime dateAt = new DateTime(_taxiBooking._jobDateTimeYear, _taxiBooking._jobDateTimeMonth, _taxiBooking._jobDateTimeDay, _taxiBooking._jobDateTimeHour, _taxiBooking._jobDateTimeMin);
                    if (dateReturn.isBefore(dateAt) || dateReturn.equals(dateAt)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_date_time_return), Toast.LENGTH_SHORT).show();
                        resetReturnDateTimeFields();
                        return;
                    }
                } catch (Exception e) {
                }
                try {
                    tvReturnDate.setText(strDate + " @ " + strTime);
                    _taxiBooking._returnDateTimeMin = minute;
                    _taxiBooking._returnDateTimeHour = hourOfDay;
                    _taxiBooking._returnDateTimeDay = day;
                    _taxiBooking._returnDateTimeMonth = month;
                    _taxiBooking._returnDateTimeYear = year;
                    // Only an accepted return pick sets _returnRide, which updateScreen and the
                    // confirmation dialog read to show the return leg.
                    _taxiBooking._returnRide = true;
                    btnClearReturnDateTime.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    resetReturnDateTimeFields();
                }
            } catch (Exception e) {
                resetReturnDateTimeFields();
            }
        }
    }

    /**
     * Zeroes the outbound time and hides the return row; the return fields are left alone, which
     * is why resetAllDateTimeFields also calls resetReturnDateTimeFields.
     */
    private void resetJobDateTimeFields() {
        tvDate.setText("");
        _taxiBooking._jobDateTimeMin = 0;
        _taxiBooking._jobDateTimeHour = 0;
        _taxiBooking._jobDateTimeDay = 0;
        _taxiBooking._jobDateTimeMonth = 0;
        _taxiBooking._jobDateTimeYear = 0;
        LLReturnDateTime.setVisibility(View.GONE);
        btnClearDateTime.setVisibility(View.INVISIBLE);
    }

    /**
     * Drops _returnRide and shows the no_return text rather than an empty label.
     */
    private void resetReturnDateTimeFields() {
        _taxiBooking._returnRide = false;
        tvReturnDate.setText(getString(R.string.no_return));
        _taxiBooking._returnDateTimeMin = 0;
        _taxiBooking._returnDateTimeHour = 0;
        _taxiBooking._returnDateTimeDay = 0;
        _taxiBooking._returnDateTimeMonth = 0;
        _taxiBooking._returnDateTimeYear = 0;
        btnClearReturnDateTime.setVisibility(View.INVISIBLE);
    }

    private void resetAllDateTimeFields() {
        resetJobDateTimeFields();
        resetReturnDateTimeFields();
    }

    /**
     * Shows the route, times and chosen services for a last check, prefilled with any earlier
     * flight and instruction text. Confirm copies the edited text into the booking, then opens the
     * login area when no customer is signed in or sends the booking otherwise; both buttons
     * dismiss the dialog.
     */
    private void showBookingConfirmationDialog(final APIJob booking) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_job_confirmation);
        TextView tvFrom = (TextView) dialog.findViewById(R.id.tvFrom);
        TextView tvTo = (TextView) dialog.findViewById(R.id.tvTo);
        TextView tvAt = (TextView) dialog.findViewById(R.id.tvAt);
        TextView tvReturn = (TextView) dialog.findViewById(R.id.tvReturn);
        final EditText etFlight_part1 = (EditText) dialog.findViewById(R.id.etFlight_part1);
        final EditText etFlight_part2 = (EditText) dialog.findViewById(R.id.etFlight_part2);
        final EditText etInstructions = (EditText) dialog.findViewById(R.id.etInstructions);
        tvFrom.setText(getString(R.string.from) + ": " + booking._displayName);
        tvTo.setText(getString(R.string.to) + ": " + booking._toDisplayName);
        tvAt.setText(getString(R.string.at) + ": "
                + getDateString(booking._jobDateTimeYear, booking._jobDateTimeMonth, booking._jobDateTimeDay)
                + " @ " + getTimeString(booking._jobDateTimeHour, booking._jobDateTimeMin));
        if (booking._returnRide) {
            tvReturn.setVisibility(View.VISIBLE);
            tvReturn.setText(getString(R.string.return_word) + ": "
                    + getDateString(booking._returnDateTimeYear, booking._returnDateTimeMonth, booking._returnDateTimeDay)
                    + " @ " + getTimeString(booking._returnDateTimeHour, booking._returnDateTimeMin));
        } else {
            tvReturn.setVisibility(View.GONE);
        }
        etFlight_part1.setText(booking._flightPart1);
        etFlight_part2.setText(booking._flightPart2);
        etInstructions.setText(booking._instructions);
        ImageView image_airconditioning = (ImageView) dialog.findViewById(R.id.image_airconditioning);
        ImageView image_childseat = (ImageView) dialog.findViewById(R.id.image_childseat);
        ImageView image_wheelchair = (ImageView) dialog.findViewById(R.id.image_wheelchair);
        ImageView image_pet = (ImageView) dialog.findViewById(R.id.image_pet);
        ImageView image_executivecar = (ImageView) dialog.findViewById(R.id.image_executivecar);
        // Same bit mask decoding as updateScreen, here driving the service icons.
        int sp = booking._specialServices;
        if (sp >= 16) {
            image_executivecar.setVisibility(View.VISIBLE);
            sp = sp - 16;
        } else {
            image_executivecar.setVisibility(View.GONE);
        }
        if (sp >= 8) {
            image_pet.setVisibility(View.VISIBLE);
            sp = sp - 8;
        } else {
            image_pet.setVisibility(View.GONE);
        }
        if (sp >= 4) {
            image_wheelchair.setVisibility(View.VISIBLE);
            sp = sp - 4;
        } else {
            image_wheelchair.setVisibility(View.GONE);
        }
        if (sp >= 2) {
            image_childseat.setVisibility(View.VISIBLE);
            sp = sp - 2;
        } else {
            image_childseat.setVisibility(View.GONE);
        }
        if (sp == 1) {
            image_airconditioning.setVisibility(View.VISIBLE);
        } else {
            image_airconditioning.setVisibility(View.GONE);
        }
        Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    _taxiBooking._instructions = etInstructions.getText().toString().trim();
                    _taxiBooking._flightPart1 = etFlight_part1.getText().toString().trim();
                    _taxiBooking._flightPart2 = etFlight_part2.getText().toString().trim();
                } catch (Exception e) {
                }
                // With no customer the booking waits; doLogin or doRegister then sets _loginToBook
                // so the result callback sends it.
                if (_customer == null) {
                    showLoginRegisterOptions();
                } else {
                    if (_taxiBooking != null) {
                        getQuotes();
                    }
                }
                dialog.dismiss();
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Strips the current-location prefix from both names so the server gets only the address, then
     * starts the booking task with the app credentials from resources; the answer arrives in
     * onCreateBookingResultReceived.
     */
    private void getQuotes() {
        sendTrackingData("getQuotes");
        progressBar.setVisibility(View.VISIBLE);
        _taxiBooking._displayName = _taxiBooking._displayName.replace(getString(R.string.current_location) + ": ", "");
        _taxiBooking._toDisplayName = _taxiBooking._toDisplayName.replace(getString(R.string.current_location) + ": ", "");
        CreateBookingTask task = new CreateBookingTask(this, getString(R.string.cabmania_app_name), getString(R.string.cabmania_app_password), BaseConstants.BASE_URL, _customer, _taxiBooking);
        task.startTask();
    }

    /**
     * On success opens the rides list and starts a new empty booking; on a server error shows the
     * first message, and with no response a general failure.
     */
    @Override
    public void onCreateBookingResultReceived(APICreateRideResponse response) {
        progressBar.setVisibility(View.INVISIBLE);
        if (response != null) {
            if (response.status == BaseConstants.API_RESULT_OK) {
                Toast.makeText(getApplicationContext(), getString(R.string.job_registered_successfully), Toast.LENGTH_SHORT).show();
                startMyRidesActivity(this);
                _taxiBooking = new APIJob();
            } else {
                List<APIResponseError> errors = response.errors;
                Log.e(TAG, "onCreateBookingResultReceived - Error");
                if (errors != null) {
                    Toast.makeText(getApplicationContext(), errors.get(0).errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Log.e(TAG, "onCreateBookingResultReceived - No results");
            Toast.makeText(getApplicationContext(), getString(R.string.job_not_registered_successfully), Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoginRegisterOptions() {
        // show login register options to user and prefill the mobile number
        // from the SIM, with the country code replaced by a leading 0
        findViewById(R.id.fragment_container_single_pane).setVisibility(View.INVISIBLE);
        LLLoginArea.setVisibility(View.VISIBLE);
        try {
            EditText etMobile = (EditText) findViewById(R.id.etMobile);
            TelephonyManager tm = (TelephonyManager) super.getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNumber, countrycode = GetCountryZipCode();
            // With country code 44, a SIM number +4412345 becomes 4412345 and then 012345. If
            // getLine1Number gives null, the call throws and the field is left as it was.
            phoneNumber = tm.getLine1Number().replace("+", "");
            if (phoneNumber.startsWith(countrycode)) {
                phoneNumber = "0" + phoneNumber.substring(countrycode.length(), phoneNumber.length());
            }
            etMobile.setText(phoneNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the booking panel and the progress bar and marks a booking as waiting, so a successful
     * onRegisterResultReceived sends it.
     */
    private void doRegister(Customer customer) {
        findViewById(R.id.fragment_container_single_pane).setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        _loginToBook = true;
        sendTrackingData("doRegister");
        User user = new User();
        user.registerCustomer(this, customer);
    }


    /**
     * Same as doRegister but for an existing account; the answer arrives in onLoginResultReceived.
     */
    private void doLogin(Customer customer) {
        findViewById(R.id.fragment_container_single_pane).setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        _loginToBook = true;
        sendTrackingData("doLogin");
        User user = new User();
        user.loginCustomer(this, customer);
    }

    /**
     * Unlike doLogin it does not set _loginToBook, so a Facebook login sends a waiting booking
     * only when the flag is already set from an earlier attempt.
     */
    private void doLoginUsingFacebook(Customer customer) {
        Log.d(TAG, "doLoginUsingFacebook");
        findViewById(R.id.fragment_container_single_pane).setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        sendTrackingData("doLoginUsingFacebook");
        User user = new User();
        user.loginCustomerUsingFacebook(this, customer);
    }

    /**
     * Facebook login answers share the normal login handling.
     */
    @Override
    public void onFaceBookLoginResultReceived(String jsonResponse, Customer customer) {
        Log.d(TAG, "onFaceBookLoginResultReceived");
        onLoginResultReceived(jsonResponse, customer);
    }

    private void doTwitterLogin(Customer customer) {
    }

    @SuppressWarnings("unused")
	private void doGoogleLogin(Customer customer) {
    }

    /**
     * A response with no errors signs the customer in: the passed customer replaces _customer, the
     * ticket becomes its token, names and phone come from the server, and the stored customer is
     * replaced. A waiting booking is sent and the flag cleared. Otherwise _customer is dropped and
     * the first server error, or a generic failure, is shown.
     */
    @Override
    public void onRegisterResultReceived(String jsonResponse, Customer customer) {
        if (jsonResponse != null) {
            Log.d(TAG, "onRegisterResultReceived");
        }
        progressBar.setVisibility(View.INVISIBLE);
        APILoginResponse response = parseLoginResponse(jsonResponse);
        if (response != null && response.errors == null) {
            findViewById(R.id.LLLoginArea).setVisibility(View.INVISIBLE);
            if (customer != null)
                _customer = customer;
            if (response.ticket != null)
                _customer._token = response.ticket;
            _customer._firstname = response._firstName;
            _customer._lastname = response._lastName;
            _customer._phone_number = response._mobileNumber;
            _customer._phone_number_prefix = response._primaryDial;
            removeCustomerFromDatabase();
            addCustomerToDB(_customer);
            Toast.makeText(getApplicationContext(), getString(R.string.register_success), Toast.LENGTH_SHORT).show();
            if (_loginToBook == true) {
                getQuotes();
                _loginToBook = false;
            }
        } else {
            _customer = null;
            try {
                // When response itself is null this line throws, and the catch shows
                // register_failed instead.
                Toast.makeText(getApplicationContext(), response.errors.get(0).errorMsg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.register_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same handling as registration, without the success message; on success the login area is
     * hidden.
     */
    @Override
    public void onLoginResultReceived(String jsonResponse, Customer customer) {
        progressBar.setVisibility(View.INVISIBLE);
        if (jsonResponse != null) {
            Log.d(TAG, "onLoginResultReceived");
        }
        APILoginResponse response = parseLoginResponse(jsonResponse);
        if (response != null && response.errors == null) {
            LLLoginArea.setVisibility(View.INVISIBLE);
            if (customer != null)
                _customer = customer;
            if (response.ticket != null)
                _customer._token = response.ticket;
            _customer._firstname = response._firstName;
            _customer._lastname = response._lastName;
            _customer._phone_number = response._mobileNumber;
            _customer._phone_number_prefix = response._primaryDial;
            removeCustomerFromDatabase();
            addCustomerToDB(_customer);
            if (_loginToBook == true) {
                getQuotes();
                _loginToBook = false;
            }
        } else {
            _customer = null;
            try {
                // A null response or empty error list throws here, and the catch shows
                // login_failed instead.
                Toast.makeText(getApplicationContext(), response.errors.get(0).errorMsg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Toast.makeText(getApplicationContext(), getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Returning false lets touch events go on to the view's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onMapLongClick(LatLng point) {
    }

    @Override
    public void onMapClick(LatLng point) {
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    /**
     * Returning false keeps the map's default marker click behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Records which of the three markers is being dragged by comparing against the stored
     * references; any other marker gives 0.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        if (marker != null) {
            if (_myLocationMarker != null && marker.equals(_myLocationMarker)) {
                MARKER_DRAGGED = MARKER_MY_LOCATION;
            } else if (_myFromMarker != null && marker.equals(_myFromMarker)) {
                MARKER_DRAGGED = MARKER_FROM;
            } else if (_myToMarker != null && marker.equals(_myToMarker)) {
                MARKER_DRAGGED = MARKER_TO;
            } else {
                MARKER_DRAGGED = 0;
            }
        }
    }

    /**
     * Moves the dragged point to the drop position and redraws; a moved pickup or drop-off is also
     * reverse-geocoded into the booking. MARKER_DRAGGED returns to 0 at the end in every case.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (marker != null) {
            if (_myLocationMarker != null && MARKER_DRAGGED == MARKER_MY_LOCATION) {
                _myLocationMarker.remove();
                _myLocation = marker.getPosition();
                drawOnMap();
            } else if (_myFromMarker != null && MARKER_DRAGGED == MARKER_FROM) {
                _myFromMarker.remove();
                origin = marker.getPosition();
                updateAddress(true, origin);
                drawOnMap();
            } else if (_myToMarker != null && MARKER_DRAGGED == MARKER_TO) {
                _myToMarker.remove();
                destination = marker.getPosition();
                updateAddress(false, destination);
                drawOnMap();
            } else {
                Log.d(TAG, "unknown marker");
            }
        }
        MARKER_DRAGGED = 0;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Writes a reverse-geocoded address into the pickup half (isOrigin true) or the drop-off half
     * of the booking, clearing the structured parts because only a single line is known. With no
     * address found the booking is left as it was, even though the marker moved.
     */
    private void updateAddress(Boolean isOrigin, LatLng location) {
        if (location != null) {
            String address = getLocationAddress(location);
            if (isOrigin && address != null) {
                _taxiBooking._displayName = address;
                _taxiBooking._house = "";
                _taxiBooking._street = "";
                _taxiBooking._town = "";
                _taxiBooking._country = "";
                _taxiBooking._postcode = "";
                _taxiBooking._lat = location.latitude;
                _taxiBooking._long = location.longitude;
            } else if (address != null) {
                _taxiBooking._toDisplayName = address;
                _taxiBooking._toHouse = "";
                _taxiBooking._toStreet = "";
                _taxiBooking._toTown = "";
                _taxiBooking._toCountry = "";
                _taxiBooking._toPostcode = "";
                _taxiBooking._toLat = location.latitude;
                _taxiBooking._toLong = location.longitude;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * A non-empty OK result replaces the list, is cached under the term and shown; an empty or
     * failed result shows a search error, and a missing response a server error.
     */
    @Override
    public void onAddressListResultReceived(APIAddressSearchResponse response, String searchTerm) {
        progressBar.setVisibility(View.INVISIBLE);
        if (response != null) {
            if ((response.status == BaseConstants.API_RESULT_OK) && (response.results != null) && (response.results.size() > 0)) {
                _addressList = response.results;
                // The list keeps the term it is cached under, so updateAddressListInDB keeps it.
                for (APIAddress address : _addressList)
                    address._keyword = searchTerm;
                addAddressListToDB(_addressList, searchTerm);
                setListAdapter();
                LLlistView.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_searching_address), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing while offline; otherwise sends the term as the q parameter to the geocode
     * endpoint and passes the term along so the answer can be cached under it.
     */
    public void runAddressSearch(String searchTerm) {
        if (isOnline()) {
            sendTrackingData("runAddressSearch");
            progressBar.setVisibility(View.VISIBLE);
            StringPairSet[] stringPairSet = {new StringPairSet()};
            stringPairSet[0].setString1("q");
            stringPairSet[0].setString2(searchTerm);
            GetAddressListTask task = new GetAddressListTask(this, getString(R.string.cabmania_app_name), getString(R.string.cabmania_app_password), BaseConstants.BASE_URL, "/api/general/geocode", stringPairSet);
            task.startTask(searchTerm);
        }
    }
}
