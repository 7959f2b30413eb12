/*
 * Keeps a local SQLite copy of saved addresses, open and past jobs, the bids on those jobs,
 * reviews attached to bids and a user record, and converts rows to and from the app's model
 * objects. Each data method gets the database from the helper, runs its inserts, updates, deletes
 * or queries, and closes it before returning. Readers select whole rows with SELECT * and read
 * columns by position, so the column order in the CREATE statements is a contract with every
 * reader. A job read also loads that job's bids, and each bid read loads that bid's reviews, so
 * one job query fans out into further queries. Read methods return null, not an empty list, when
 * nothing matches.
 */
package com.torvora.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torvora.android.object.Customer;
import com.torvora.android.object.json.APIAddress;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APICustomerReview;
import com.torvora.android.object.json.APIJob;

import java.util.ArrayList;

/**
 * As a SQLiteOpenHelper, the framework calls onCreate when the database file does not exist yet
 * and onUpgrade when the file's stored version is lower than DATABASE_VERSION; neither runs until
 * a database is first requested.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Tag for every debug log line written by this class.
     */
    public static final String TAG = "DatabaseHandler";

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 12;

    // Database Name
    private static final String DATABASE_NAME = "torvora.db";

    // Addresses table name
    private static final String TABLE_ADDRESSES = "addresses";

    // Jobs and bids table names
    public static final String TABLE_OPEN_JOBS = "open_jobs";

    /**
     * Past jobs use exactly the same columns as open_jobs, so insertJobs and the shared job reader
     * serve both tables by taking the table name as a parameter.
     */
    public static final String TABLE_HISTORY_JOBS = "history_jobs";

    /**
     * Bids for open jobs; the table is named "bids", not "open_bids", and the name is public so
     * callers can pass it to the table-taking methods.
     */
    public static final String TABLE_BIDS_OPEN_JOBS = "bids";

    /**
     * Bids for past jobs; same columns and order as the open bids table, so one bid reader serves
     * both.
     */
    public static final String TABLE_BIDS_HISTORY = "history_bids";

    /**
     * Reviews are kept in a single table and linked to bids only by bid id, whichever bids table
     * the bid came from.
     */
    private static final String TABLE_REVIEWS = "reviews";

    /**
     * User details table; getCustomer reads only the first row the query returns.
     */
    private static final String TABLE_USER_DETAILS = "userDetails";

    // ADDRESSES Table Columns names
    private static final String KEY_ID = "id";
    /**
     * Favourite name column; every insert and update stores "" here in place of null.
     */
    private static final String KEY_FAVOURITE_NAME = "_favouriteName";
    private static final String KEY_DIAPLAY_NAME = "displayName";
    private static final String KEY_HOUSE = "house";
    private static final String KEY_STREET = "street";
    private static final String KEY_TOWN = "town";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_POSTCODE = "postcode";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LONG = "long";
    /**
     * Holds the search keyword lowercased with spaces removed, e.g. "New York" is stored as
     * "newyork"; getAddressList(String) normalises its argument the same way so the two match.
     */
    private static final String KEY_KEYWORD = "keyword";
    /**
     * Stores 1 for a recent address and 0 otherwise; SQLite has no boolean column type.
     */
    private static final String KEY_RECENT = "recent";

    // JOB Table Columns names
    private static final String JStatus = "_status";
    /**
     * Origin address columns of a job; the destination columns below use the same names with a
     * "_to" prefix.
     */
    private static final String FromAddressDisplayName = "_displayName";
    private static final String FromAddressLat = "_lat";
    private static final String FromAddressLong = "_long";
    private static final String FromAddressHouse = "_house";
    private static final String FromAddressStreet = "_street";
    private static final String FromAddressTown = "_town";
    private static final String FromAddressPostcode = "_postcode";
    private static final String FromAddressCountry = "_country";
    private static final String ToAddressDisplayName = "_toDisplayName";
    private static final String ToAddressLat = "_toLat";
    private static final String ToAddressLong = "_toLong";
    private static final String ToAddressHouse = "_toHouse";
    private static final String ToAddressStreet = "_toStreet";
    private static final String ToAddressTown = "_toTown";
    private static final String ToAddressPostcode = "_toPostcode";
    private static final String ToAddressCountry = "_toCountry";
    /**
     * The job date and time is split into five integer columns rather than one timestamp, and the
     * reader parses each one back separately.
     */
    private static final String JobDateTimeYear = "_jobDateTimeYear";
    private static final String JobDateTimeMonth = "_jobDateTimeMonth";
    private static final String JobDateTimeDay = "_jobDateTimeDay";
    private static final String JobDateTimeHour = "_jobDateTimeHour";
    private static final String JobDateTimeMin = "_jobDateTimeMin";
    /**
     * Return trip date and time, split the same way as the job date; the columns are written
     * whether or not the job has a return ride.
     */
    private static final String ReturnDateTimeYear = "_returnDateTimeYear";
    private static final String ReturnDateTimeMonth = "_returnDateTimeMonth";
    private static final String ReturnDateTimeDay = "_returnDateTimeDay";
    private static final String ReturnDateTimeHour = "_returnDateTimeHour";
    private static final String ReturnDateTimeMin = "_returnDateTimeMin";
    private static final String ReturnRide = "_returnRide";
    private static final String Passengers = "_passengers";
    private static final String Luggage = "_luggage";
    private static final String SpecialServices = "_specialServices";
    private static final String FlightPart1 = "_flightPart1";
    private static final String FlightPart2 = "_flightPart2";
    private static final String Instructions = "_instructions";
    private static final String MyPrice = "_myPrice";
    private static final String SystemBidID = "_systemBidID";

    // BIDS Table Columns names
    private static final String JobID = "_jobID";
    private static final String Price = "_price";
    private static final String Visible = "_visible";
    private static final String Accepted = "_accepted";
    private static final String AutoBid = "_autoBid";
    private static final String ServiceProviderName = "_serviceProviderName";
    private static final String ServiceProviderID = "_serviceProviderID";
    private static final String ServiceProviderEmail = "_serviceProviderEmail";
    private static final String ServiceProviderContactNumber = "_serviceProviderContactNumber";
    private static final String AvgRating = "_avgRating";
    /**
     * Bid expiry date and time, again split into five integer columns that the bid reader parses
     * one by one.
     */
    private static final String ValidUntilYear = "_validUntilYear";
    private static final String ValidUntilMonth = "_validUntilMonth";
    private static final String ValidUntilDay = "_validUntilDay";
    private static final String ValidUntilHour = "_validUntilHour";
    private static final String ValidUntilMin = "_validUntilMin";
    private static final String SystemBid = "_systemBid";

    // REVIEW Table Columns names
    private static final String BidID = "_bidID";
    private static final String Review = "_review";
    private static final String Rate = "_rate";

    // USER DETAILS Table Columns names
    private static final String KEY_FIRST_NAME = "_firstName";
    private static final String KEY_LAST_NAME = "_lastName";
    private static final String KEY_EMAIL = "_email";
    private static final String KEY_PASSWORD = "_passwrod";
    private static final String KEY_PREFIX = "_prefix";
    private static final String KEY_MOBILE = "_mobile";
    private static final String KEY_TOKEN = "_token";
    private static final String KEY_FACEBOOK_ID = "_facebookID";
    private static final String KEY_GOOGLE_ID = "_googleID";
    private static final String KEY_TWITTER_ID = "_twitterID";

    /**
     * Passes a null cursor factory so the default cursor is used; the database file is only
     * opened, created or upgraded when a method first calls getWritableDatabase.
     */
    public DatabaseHandler(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column positions here, id at 0 through recent at 11, are the indexes
        // createGetAddressList reads. The id is INTEGER PRIMARY KEY, so it aliases the rowid and
        // inserts that leave it out get a fresh id from SQLite.
        String CREATE_ADDRESSES_TABLE = "CREATE TABLE " + TABLE_ADDRESSES + " ( "//
             + KEY_ID + " INTEGER PRIMARY KEY,"//
             + KEY_FAVOURITE_NAME + " TEXT, "//
             + KEY_DIAPLAY_NAME + " TEXT, "//
             + KEY_HOUSE + " TEXT, "//
             + KEY_STREET + " TEXT, "//
             + KEY_TOWN + " TEXT, "//
             + KEY_COUNTRY + " TEXT, "//
             + KEY_POSTCODE + " TEXT, "//
             + KEY_LAT + " REAL, "//
             + KEY_LONG + " REAL, "//
             + KEY_KEYWORD + " TEXT, "//
             + KEY_RECENT + " INTEGER)";

        Log.d(TAG, "Creating addresses table: " + CREATE_ADDRESSES_TABLE);
        db.execSQL(CREATE_ADDRESSES_TABLE);

        // Thirty-seven columns at positions 0 to 36, matching the indexes in createGetJobsList,
        // e.g. position 28 is the return-ride flag and 36 is the system bid id. The id is the
        // primary key and insertJobs supplies it, so a job id already in the table cannot be
        // inserted again.
        String CREATE_JOBS_TABLE = "CREATE TABLE " + TABLE_OPEN_JOBS + " ( "//
                + KEY_ID + " INTEGER PRIMARY KEY,"//
                + JStatus + " INTEGER,"//
                + FromAddressDisplayName + " TEXT,"//
                + FromAddressLat + " REAL,"//
                + FromAddressLong + " REAL,"//
                + FromAddressHouse + " TEXT,"//
                + FromAddressStreet + " TEXT,"//
                + FromAddressTown + " TEXT,"//
                + FromAddressPostcode + " TEXT,"//
                + FromAddressCountry + " TEXT,"//
                + ToAddressDisplayName + " TEXT,"//
                + ToAddressLat + " REAL,"//
                + ToAddressLong + " REAL,"//
                + ToAddressHouse + " TEXT,"//
                + ToAddressStreet + " TEXT,"//
                + ToAddressTown + " TEXT,"//
                + ToAddressPostcode + " TEXT,"//
                + ToAddressCountry + " TEXT,"//
                + JobDateTimeYear + " INTEGER,"//
                + JobDateTimeMonth + " INTEGER,"//
                + JobDateTimeDay + " INTEGER,"//
                + JobDateTimeHour + " INTEGER,"//
                + JobDateTimeMin + " INTEGER,"//
                + ReturnDateTimeYear + " INTEGER,"//
                + ReturnDateTimeMonth + " INTEGER,"//
                + ReturnDateTimeDay + " INTEGER,"//
                + ReturnDateTimeHour + " INTEGER,"//
                + ReturnDateTimeMin + " INTEGER,"//
                + ReturnRide + " INTEGER,"//
                + Passengers + " INTEGER,"//
                + Luggage + " INTEGER,"//
                + SpecialServices + " INTEGER,"//
                + FlightPart1 + " INTEGER,"//
                + FlightPart2 + " INTEGER,"//
                + Instructions + " INTEGER, "//
                + MyPrice + " REAL, "//
                + SystemBidID + " INTEGER)";

        Log.d(TAG, "Creating bookings table: " + CREATE_JOBS_TABLE);
        db.execSQL(CREATE_JOBS_TABLE);

        // Same columns in the same order as the open jobs table; the shared reader depends on
        // that, so any column change has to be made in both statements.
        CREATE_JOBS_TABLE = "CREATE TABLE " + TABLE_HISTORY_JOBS + " ( "//
                + KEY_ID + " INTEGER PRIMARY KEY,"//
                + JStatus + " INTEGER,"//
                + FromAddressDisplayName + " TEXT,"//
                + FromAddressLat + " REAL,"//
                + FromAddressLong + " REAL,"//
                + FromAddressHouse + " TEXT,"//
                + FromAddressStreet + " TEXT,"//
                + FromAddressTown + " TEXT,"//
                + FromAddressPostcode + " TEXT,"//
                + FromAddressCountry + " TEXT,"//
                + ToAddressDisplayName + " TEXT,"//
                + ToAddressLat + " REAL,"//
                + ToAddressLong + " REAL,"//
                + ToAddressHouse + " TEXT,"//
                + ToAddressStreet + " TEXT,"//
                + ToAddressTown + " TEXT,"//
                + ToAddressPostcode + " TEXT,"//
                + ToAddressCountry + " TEXT,"//
                + JobDateTimeYear + " INTEGER,"//
                + JobDateTimeMonth + " INTEGER,"//
                + JobDateTimeDay + " INTEGER,"//
                + JobDateTimeHour + " INTEGER,"//
                + JobDateTimeMin + " INTEGER,"//
                + ReturnDateTimeYear + " INTEGER,"//
                + ReturnDateTimeMonth + " INTEGER,"//
                + ReturnDateTimeDay + " INTEGER,"//
                + ReturnDateTimeHour + " INTEGER,"//
                + ReturnDateTimeMin + " INTEGER,"//
                + ReturnRide + " INTEGER,"//
                + Passengers + " INTEGER,"//
                + Luggage + " INTEGER,"//
                + SpecialServices + " INTEGER,"//
                + FlightPart1 + " INTEGER,"//
                + FlightPart2 + " INTEGER,"//
                + Instructions + " INTEGER,"//
                + MyPrice + " REAL, "//
                + SystemBidID + " INTEGER)";

        Log.d(TAG, "Creating history table: " + CREATE_JOBS_TABLE);
        db.execSQL(CREATE_JOBS_TABLE);

        // Seventeen columns at positions 0 to 16, matching createGetBidsList. There is no primary
        // key, so the same bid id can be stored more than once and getBid only returns the first
        // matching row.
        String CREATE_BIDS_TABLE = "CREATE TABLE " + TABLE_BIDS_OPEN_JOBS + " ( "//
             + KEY_ID + " INTEGER, "//
             + JobID + " INTEGER, "//
             + Price + " REAL, "//
             + Visible + " INTEGER, "//
             + Accepted + " INTEGER, "//
             + AutoBid + " INTEGER, "//
             + ServiceProviderName + " TEXT, "//
             + ServiceProviderID + " TEXT, "//
             + ServiceProviderEmail + " TEXT, "//
             + ServiceProviderContactNumber + " TEXT, "//
             + AvgRating + " REAL, "//
             + ValidUntilYear + " INTEGER, "//
             + ValidUntilMonth + " INTEGER, "//
             + ValidUntilDay + " INTEGER, "
             + ValidUntilHour + " INTEGER, "
             + ValidUntilMin + " INTEGER, "
             + SystemBid + " INTEGER)";

        Log.d(TAG, "Creating bids table: " + CREATE_BIDS_TABLE);
        db.execSQL(CREATE_BIDS_TABLE);

        // Same layout as the open bids table; a column change must be made in both for the shared
        // reader to keep working.
        CREATE_BIDS_TABLE = "CREATE TABLE " + TABLE_BIDS_HISTORY + " ( "//
                + KEY_ID + " INTEGER, "//
                + JobID + " INTEGER, "//
                + Price + " REAL, "//
                + Visible + " INTEGER, "//
                + Accepted + " INTEGER, "//
                + AutoBid + " INTEGER, "//
                + ServiceProviderName + " TEXT, "//
                + ServiceProviderID + " TEXT, "//
                + ServiceProviderEmail + " TEXT, "//
                + ServiceProviderContactNumber + " TEXT, "//
                + AvgRating + " REAL, "//
                + ValidUntilYear + " INTEGER, "//
                + ValidUntilMonth + " INTEGER, "//
                + ValidUntilDay + " INTEGER, "
                + ValidUntilHour + " INTEGER, "
                + ValidUntilMin + " INTEGER, "
                + SystemBid + " INTEGER)";

        Log.d(TAG, "Creating history bids table: " + CREATE_BIDS_TABLE);
        db.execSQL(CREATE_BIDS_TABLE);

        // Four columns at positions 0 to 3; insertReviews leaves the id out, so SQLite assigns it
        // and it is not the review id from any other source.
        String CREATE_REVIEWS_TABLE = "CREATE TABLE " + TABLE_REVIEWS + " ( "//
                + KEY_ID + " INTEGER PRIMARY KEY, "//
                + BidID + " INTEGER, "//
                + Review + " TEXT, "//
                + Rate + " INTEGER )";

        Log.d(TAG, "Creating reviews table: " + CREATE_REVIEWS_TABLE);
        db.execSQL(CREATE_REVIEWS_TABLE);

        // Eleven columns at positions 0 to 10, read by createGetCustomer; insertCustomer leaves
        // the id out, so it is assigned on insert.
        String CREATE_USER_DETAILS_TABLE = "CREATE TABLE " + TABLE_USER_DETAILS + " ( "//
            + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_FIRST_NAME + " TEXT, "
            + KEY_LAST_NAME + " TEXT, "
            + KEY_EMAIL + " TEXT, "
            + KEY_PASSWORD + " TEXT, "
            + KEY_PREFIX + " TEXT, "
            + KEY_MOBILE + " TEXT, "
            + KEY_TOKEN + " TEXT, "
            + KEY_FACEBOOK_ID + " TEXT, "
            + KEY_GOOGLE_ID + " TEXT, "
            + KEY_TWITTER_ID + " TEXT "
        + ")";

        Log.d(TAG, "Creating reviews table: " + TABLE_USER_DETAILS);
        db.execSQL(CREATE_USER_DETAILS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESSES);
        // Together with the addresses drop just above, every one of the seven tables is dropped
        // and rebuilt through onCreate, so any increase of DATABASE_VERSION discards all stored
        // addresses, jobs, bids, reviews and user details; nothing is migrated. DROP TABLE IF
        // EXISTS lets this run even if a table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPEN_JOBS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY_JOBS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BIDS_OPEN_JOBS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BIDS_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REVIEWS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_DETAILS);

        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    public ArrayList<APIAddress> getAddressList(String keyword) {
        // Normalises the keyword exactly as the writers do, spaces removed and lowercased, so
        // "Main Street" finds rows stored as "mainstreet"; sqlEscapeString wraps it as a quoted
        // SQL literal. keyword must not be null, since replace is called on it.
        String selectQuery = "SELECT  * FROM " + TABLE_ADDRESSES + " WHERE " + KEY_KEYWORD + " = " + DatabaseUtils.sqlEscapeString(keyword.replace(" ", "").toLowerCase());
        return createGetAddressList(selectQuery);
    }

    /**
     * Unboxes recent in the if below, so a null argument throws; true selects rows stored with 1
     * and false rows stored with 0.
     */
    public ArrayList<APIAddress> getAddressList(Boolean recent) {
        int mRecent = 0;
        if (recent)
            mRecent = 1;
        String selectQuery = "SELECT  * FROM " + TABLE_ADDRESSES + " WHERE " + KEY_RECENT + " = " + Integer.toString(mRecent);
        Log.d(TAG, selectQuery);

        return createGetAddressList(selectQuery);
    }

    /**
     * Shared by both getAddressList overloads: runs the query and maps each row to an APIAddress
     * by column position. Returns null when no row matches, so callers must check for null before
     * using the list.
     */
    private ArrayList<APIAddress> createGetAddressList(String selectQuery) {
        ArrayList<APIAddress> addresses = null;

        // A writable handle is used even for this read; it is closed at the end of the method, so
        // it is not kept open between calls.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst is false for an empty result, which leaves addresses null and skips the loop
        // entirely.
        if (cursor.moveToFirst()) {
            addresses = new ArrayList<APIAddress>();
            do {
                APIAddress address = new APIAddress();
                // Values are read as text and parsed; the id is the rowid alias and cannot be
                // NULL, so this parse always has a number to work on.
                address._id = Integer.parseInt(cursor.getString(0));
                address._favouriteName = cursor.getString(1);
                address._displayName = cursor.getString(2);
                address._house = cursor.getString(3);
                address._street = cursor.getString(4);
                address._town = cursor.getString(5);
                address._country = cursor.getString(6);
                address._postcode = cursor.getString(7);
                // parseDouble throws if lat or long is NULL in the row, so every stored address
                // needs both coordinates to be readable.
                address._lat = Double.parseDouble(cursor.getString(8));
                address._long = Double.parseDouble(cursor.getString(9));
                address._keyword = cursor.getString(10);
                // Only a stored 1 counts as recent; 0 or any other number reads back as false.
                if (Integer.parseInt(cursor.getString(11)) == 1)
                    address._recent = true;
                else
                    address._recent = false;

                addresses.add(address);
            } while (cursor.moveToNext());
        }

        if (addresses != null) {
            Log.d(TAG, "getAddresses items: " + addresses.size());
        }

        // The cursor is closed before the database handle it came from.
        cursor.close();
        if (db != null)
            db.close();

        return addresses;
    }

    /**
     * Inserts every address as a new row without an id, so SQLite assigns one and an address
     * already stored is added again as a duplicate. The keyword comes from each address and must
     * be non-null here, unlike in the update methods.
     */
    public void insertAddressList(ArrayList<APIAddress> addresses) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (int i = 0; i < addresses.size(); i++) {
            // Create a new map of values, where column names are the keys
            APIAddress address = addresses.get(i);
            ContentValues values = new ContentValues();
            // Writes "" into the caller's own object, not only into the stored row, so the change
            // is visible after the call.
            if (address._favouriteName == null)
                address._favouriteName = "";
            values.put(KEY_FAVOURITE_NAME, address._favouriteName);
            values.put(KEY_DIAPLAY_NAME, address._displayName);
            values.put(KEY_HOUSE, address._house);
            values.put(KEY_STREET, address._street);
            values.put(KEY_TOWN, address._town);
            values.put(KEY_COUNTRY, address._country);
            values.put(KEY_POSTCODE, address._postcode);
            values.put(KEY_LAT, address._lat);
            values.put(KEY_LONG, address._long);
            // Stored keyword is normalised, e.g. "Main Street" becomes "mainstreet", to match the
            // lookup in getAddressList(String).
            values.put(KEY_KEYWORD, address._keyword.replace(" ", "").toLowerCase());
            if (address._recent)
                values.put(KEY_RECENT, 1);
            else
                values.put(KEY_RECENT, 0);

            // Insert the new row, returning the primary key value of the new row
            long result = db.insert(TABLE_ADDRESSES, null, values);
            // insert returns the new row id, or -1 if the insert failed; the result is only
            // logged, and the loop goes on with the next address.
            Log.d(TAG, " insertAddressess result = " + result);
        }

        if (db != null)
            db.close();
    }

    /**
     * Same as the other insertAddressList, except every row gets the keyword argument, normalised,
     * instead of the address's own keyword, so the whole list can later be found with
     * getAddressList(keyword).
     */
    public void insertAddressList(ArrayList<APIAddress> addressList, String keyword) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (int i = 0; i < addressList.size(); i++) {
            // Create a new map of values, where column names are the keys
            APIAddress address = addressList.get(i);
            ContentValues values = new ContentValues();
            if (address._favouriteName == null)
                address._favouriteName = "";
            values.put(KEY_FAVOURITE_NAME, address._favouriteName);
            values.put(KEY_DIAPLAY_NAME, address._displayName);
            values.put(KEY_HOUSE, address._house);
            values.put(KEY_STREET, address._street);
            values.put(KEY_TOWN, address._town);
            values.put(KEY_COUNTRY, address._country);
            values.put(KEY_POSTCODE, address._postcode);
            values.put(KEY_LAT, address._lat);
            values.put(KEY_LONG, address._long);
            values.put(KEY_KEYWORD, keyword.replace(" ", "").toLowerCase());

            if (address._recent)
                values.put(KEY_RECENT, 1);
            else
                values.put(KEY_RECENT, 0);

            // Insert the new row, returning the primary key value of the new row
            long result = db.insert(TABLE_ADDRESSES, null, values);
            Log.d(TAG, " insertAddressess result = " + result);
        }

        if (db != null)
            db.close();
    }

    /**
     * Matches rows by display name, not by id: every stored row with that display name is
     * overwritten with this address, and an address whose display name is not stored changes
     * nothing. There is no insert when no row matches.
     */
    public void updateAddressList(ArrayList<APIAddress> addressList) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (int i = 0; i < addressList.size(); i++) {
            // Create a new map of values, where column names are the keys
            APIAddress address = addressList.get(i);
            ContentValues values = new ContentValues();
            if (address._favouriteName == null)
                address._favouriteName = "";
            values.put(KEY_FAVOURITE_NAME, address._favouriteName);
            values.put(KEY_DIAPLAY_NAME, address._displayName);
            values.put(KEY_HOUSE, address._house);
            values.put(KEY_STREET, address._street);
            values.put(KEY_TOWN, address._town);
            values.put(KEY_COUNTRY, address._country);
            values.put(KEY_POSTCODE, address._postcode);
            values.put(KEY_LAT, address._lat);
            values.put(KEY_LONG, address._long);
            // A null keyword leaves the stored keyword unchanged, because the column is simply
            // absent from the update values.
            if (address._keyword != null)
                values.put(KEY_KEYWORD, address._keyword.replace(" ", "").toLowerCase());
            if (address._recent)
                values.put(KEY_RECENT, 1);
            else
                values.put(KEY_RECENT, 0);

            // Update the rows with the same display name
            int result = db.update(TABLE_ADDRESSES, values, KEY_DIAPLAY_NAME + " = ?", new String[]{address._displayName});
            // Logs the number of rows changed; 0 means no stored row had that display name.
            Log.d(TAG, " updateAddressList result = " + result);
        }

        if (db != null)
            db.close();
    }

    /**
     * Single-address form of updateAddressList with the same matching by display name, but the
     * number of rows changed is not returned or logged.
     */
    public void updateAddress(APIAddress address) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        if (address._favouriteName == null)
            address._favouriteName = "";
        values.put(KEY_FAVOURITE_NAME, address._favouriteName);
        values.put(KEY_DIAPLAY_NAME, address._displayName);
        values.put(KEY_HOUSE, address._house);
        values.put(KEY_STREET, address._street);
        values.put(KEY_TOWN, address._town);
        values.put(KEY_COUNTRY, address._country);
        values.put(KEY_POSTCODE, address._postcode);
        values.put(KEY_LAT, address._lat);
        values.put(KEY_LONG, address._long);
        // As in the list update, a null keyword keeps whatever keyword the row already holds.
        if (address._keyword != null)
            values.put(KEY_KEYWORD, address._keyword.replace(" ", "").toLowerCase());
        if (address._recent)
            values.put(KEY_RECENT, 1);
        else
            values.put(KEY_RECENT, 0);

        // Update the rows with the same display name
        db.update(TABLE_ADDRESSES, values, KEY_DIAPLAY_NAME + " = ?", new String[]{address._displayName});

        if (db != null)
            db.close();
    }

    /**
     * Writes each job into the named table, which must have the open jobs column layout, using the
     * job's own id. A job whose id is already present makes that insert fail, and the loop carries
     * on without reporting it; deleteAllJobs can empty the table first.
     */
    public void insertJobs(ArrayList<APIJob> jobs, String table) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (int i = 0; i < jobs.size(); i++) {
            // Create a new map of values, where column names are the keys
            APIJob job = jobs.get(i);
            ContentValues values = new ContentValues();
            values.put(KEY_ID, job._id);
            values.put(JStatus, job._status);
            values.put(FromAddressDisplayName, job._displayName);
            values.put(FromAddressLat, job._lat);
            values.put(FromAddressLong, job._long);
            values.put(FromAddressHouse, job._house);
            values.put(FromAddressStreet, job._street);
            values.put(FromAddressTown, job._town);
            values.put(FromAddressPostcode, job._postcode);
            values.put(FromAddressCountry, job._country);
            values.put(ToAddressDisplayName, job._toDisplayName);
            values.put(ToAddressLat, job._toLat);
            values.put(ToAddressLong, job._toLong);
            values.put(ToAddressHouse, job._toHouse);
            values.put(ToAddressStreet, job._toStreet);
            values.put(ToAddressTown, job._toTown);
            values.put(ToAddressPostcode, job._toPostcode);
            values.put(ToAddressCountry, job._toCountry);
            values.put(JobDateTimeYear, job._jobDateTimeYear);
            values.put(JobDateTimeMonth, job._jobDateTimeMonth);
            values.put(JobDateTimeDay, job._jobDateTimeDay);
            values.put(JobDateTimeHour, job._jobDateTimeHour);
            values.put(JobDateTimeMin, job._jobDateTimeMin);
            values.put(ReturnDateTimeYear, job._returnDateTimeYear);
            values.put(ReturnDateTimeMonth, job._returnDateTimeMonth);
            values.put(ReturnDateTimeDay, job._returnDateTimeDay);
            values.put(ReturnDateTimeHour, job._returnDateTimeHour);
            values.put(ReturnDateTimeMin, job._returnDateTimeMin);
            // The boolean is stored as 1 or 0, and createGetJobsList turns only 1 back into true.
            if (job._returnRide)
                values.put(ReturnRide, 1);
            else
                values.put(ReturnRide, 0);
            values.put(Passengers, job._passengers);
            values.put(Luggage, job._luggage);
            values.put(SpecialServices, job._specialServices);
            values.put(FlightPart1, job._flightPart1);
            values.put(FlightPart2, job._flightPart2);
            values.put(Instructions, job._instructions);
            values.put(MyPrice, job._myPrice);
            values.put(SystemBidID, job._systemBidId);

            // Insert the new row, returning the primary key value of the new row
            db.insert(table, null, values);
        }

        if (db != null)
            db.close();
    }

    /**
     * Reads one job by id from tableJobs and attaches its bids from tableBids, so the chosen pair
     * of tables decides which bids come back. The id is the primary key, so at most one row
     * matches; returns null if none does.
     */
    public APIJob getJob(int jobId, String tableJobs, String tableBids) {
        String selectQuery = "SELECT  * FROM " + tableJobs + " WHERE " + KEY_ID + " = " + Integer.toString(jobId);
        ArrayList<APIJob> jobs = createGetJobsList(selectQuery, tableBids);
        return jobs == null ? null : jobs.get(0);
    }

    /**
     * Returns every job in tableJobs with the given status, each with its bids from tableBids, or
     * null when none has that status.
     */
    public ArrayList<APIJob> getJobs(int status, String tableJobs, String tableBids) {
        String selectQuery = "SELECT  * FROM " + tableJobs + " WHERE " + JStatus + " = " + Integer.toString(status);
        return createGetJobsList(selectQuery, tableBids);
    }

    /**
     * Shared by getJob and getJobs: maps each row by column position and, for each job, runs a
     * further bid query. Returns null when the query yields no rows.
     */
    private ArrayList<APIJob> createGetJobsList(String selectQuery, String tableBids) {
        ArrayList<APIJob> jobs = null;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            jobs = new ArrayList<APIJob>();
            do {
                APIJob job = new APIJob();
                // Every index below follows the CREATE statement order, id at 0 through the system
                // bid id at 36; inserting or moving a column shifts all later indexes.
                job._id = Integer.parseInt(cursor.getString(0));
                job._status = Integer.parseInt(cursor.getString(1));
                job._displayName = cursor.getString(2);
                // Origin coordinates are read as text and parsed, so a NULL value in the row
                // throws here.
                job._lat = Double.parseDouble(cursor.getString(3));
                job._long = Double.parseDouble(cursor.getString(4));
                job._house = cursor.getString(5);
                job._street = cursor.getString(6);
                job._town = cursor.getString(7);
                job._postcode = cursor.getString(8);
                job._country = cursor.getString(9);
                job._toDisplayName = cursor.getString(10);
                job._toLat = Double.parseDouble(cursor.getString(11));
                job._toLong= Double.parseDouble(cursor.getString(12));
                job._toHouse= cursor.getString(13);
                job._toStreet= cursor.getString(14);
                job._toTown= cursor.getString(15);
                job._toPostcode= cursor.getString(16);
                job._toCountry= cursor.getString(17);
                // Each date part is parsed with Integer.parseInt, which throws on NULL, so every
                // job row needs all ten date and time values filled in to be read back.
                job._jobDateTimeYear = Integer.parseInt(cursor.getString(18));
                job._jobDateTimeMonth = Integer.parseInt(cursor.getString(19));
                job._jobDateTimeDay = Integer.parseInt(cursor.getString(20));
                job._jobDateTimeHour = Integer.parseInt(cursor.getString(21));
                job._jobDateTimeMin = Integer.parseInt(cursor.getString(22));
                job._returnDateTimeYear = Integer.parseInt(cursor.getString(23));
                job._returnDateTimeMonth = Integer.parseInt(cursor.getString(24));
                job._returnDateTimeDay = Integer.parseInt(cursor.getString(25));
                job._returnDateTimeHour = Integer.parseInt(cursor.getString(26));
                job._returnDateTimeMin = Integer.parseInt(cursor.getString(27));
                // Only a stored 1 gives a return ride; any other value reads as false.
                if (Integer.parseInt(cursor.getString(28)) == 1)
                    job._returnRide = true;
                else
                    job._returnRide = false;
                job._passengers = Integer.parseInt(cursor.getString(29));
                job._luggage = Integer.parseInt(cursor.getString(30));
                job._specialServices = Integer.parseInt(cursor.getString(31));
                // The flight parts and instructions are read back as plain text, with no parsing.
                job._flightPart1 = cursor.getString(32);
                job._flightPart2 = cursor.getString(33);
                job._instructions = cursor.getString(34);
                // myPrice is parsed as a double, so a row with a NULL price throws while being
                // read.
                job._myPrice = Double.parseDouble(cursor.getString(35));
                job._systemBidId = Integer.parseInt(cursor.getString(36));

                // One more query per job on tableBids, which itself loads reviews per bid, so the
                // number of queries grows with jobs times bids. A job with no bids gets null, not
                // an empty list.
                job.bids = getBids(job._id, tableBids);

                jobs.add(job);
            } while (cursor.moveToNext());
        }

        if (jobs != null) {
            Log.d(TAG, "createGetJobsList items: " + jobs.size());
        }

        cursor.close();
        if (db != null)
            db.close();

        return jobs;
    }

    /**
     * Stores each bid, including its own id, in the named table; bids have no primary key, so
     * inserting the same list twice leaves two rows per bid. deleteAllBids empties a table before
     * a fresh load.
     */
    public void insertBids(ArrayList<APIBid> bids, String table) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (int i = 0; i < bids.size(); i++) {
            // Create a new map of values, where column names are the keys
            APIBid bid = bids.get(i);
            ContentValues values = new ContentValues();
            values.put(KEY_ID, bid._id);
            values.put(JobID, bid._jobID);
            values.put(Price, bid._price);
            if (bid._visible)
                values.put(Visible, 1);
            else
                values.put(Visible, 0);
            // Boolean.TRUE.equals stores 0 when _accepted is null as well as when it is false.
            if (Boolean.TRUE.equals(bid._accepted))
                values.put(Accepted, 1);
            else
                values.put(Accepted, 0);
            if (bid._autoBid)
                values.put(AutoBid, 1);
            else
                values.put(AutoBid, 0);
            values.put(ServiceProviderName, bid._serviceProviderName);
            values.put(ServiceProviderID, bid._serviceProviderID);
            values.put(ServiceProviderEmail, bid._serviceProviderEmail);
            values.put(ServiceProviderContactNumber, bid._serviceProviderContactNumber);
            values.put(AvgRating, bid._avgRating);
            values.put(ValidUntilYear, bid._validUntilYear);
            values.put(ValidUntilMonth, bid._validUntilMonth);
            values.put(ValidUntilDay, bid._validUntilDay);
            values.put(ValidUntilHour, bid._validUntilHour);
            values.put(ValidUntilMin, bid._validUntilMin);
            // The system-bid flag is stored as 1 or 0 like the other booleans in this row.
            if (bid._systemBid)
                values.put(SystemBid, 1);
            else
                values.put(SystemBid, 0);

            // Insert the new row, returning the primary key value of the new row
            long result = db.insert(table, null, values);
            // The result is the new rowid or -1 on failure; it is logged and the loop continues
            // with the next bid.
            Log.d(TAG, " insertBids result = " + result);
        }

        if (db != null)
            db.close();
    }

    /**
     * Returns the first bid with this id in the named table, or null; since ids are not unique in
     * the bids tables, any later rows with the same id are ignored.
     */
    public APIBid getBid(int bidId, String table) {
        String selectQuery = "SELECT  * FROM " + table + " WHERE " + KEY_ID + " = " + Integer.toString(bidId);
        ArrayList<APIBid> bids = createGetBidsList(selectQuery);
        return bids == null ? null : bids.get(0);
    }

    /**
     * Every bid in the named table with reviews attached, or null when the table is empty.
     */
    public ArrayList<APIBid> getBids(String table) {
        String selectQuery = "SELECT  * FROM " + table;
        return createGetBidsList(selectQuery);
    }

    /**
     * Bids of one job, found through the job id column; null when the job has none.
     */
    public ArrayList<APIBid> getBids(int jobId, String table) {
        String selectQuery = "SELECT  * FROM " + table + " WHERE " + JobID + " = " + Integer.toString(jobId);
        return createGetBidsList(selectQuery);
    }

    /**
     * Shared by the bid getters: maps each row by position, 0 to 16 as in the CREATE statement,
     * and loads each bid's reviews with a further query. Returns null when nothing matches.
     */
    private ArrayList<APIBid> createGetBidsList(String selectQuery) {
        ArrayList<APIBid> bids = null;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            bids = new ArrayList<APIBid>();
            do {
                APIBid bid = new APIBid();
                bid._id = Integer.parseInt(cursor.getString(0));
                bid._jobID = Integer.parseInt(cursor.getString(1));
                // The REAL price is read back as a float, so it keeps less precision than the
                // double SQLite stores.
                bid._price = Float.parseFloat(cursor.getString(2));
                if (Integer.parseInt(cursor.getString(3)) == 1)
                    bid._visible = true;
                else
                    bid._visible = false;
                // Each of the flags here is true only when the column holds exactly 1.
                if (Integer.parseInt(cursor.getString(4)) == 1)
                    bid._accepted = true;
                else
                    bid._accepted = false;
                if (Integer.parseInt(cursor.getString(5)) == 1)
                    bid._autoBid = true;
                else
                    bid._autoBid = false;
                bid._serviceProviderName = cursor.getString(6);
                // The provider id column is TEXT but is parsed as an int, so it must hold digits
                // only: "42" gives 42, while a non-numeric value throws NumberFormatException.
                bid._serviceProviderID = Integer.parseInt(cursor.getString(7));
                bid._serviceProviderEmail = cursor.getString(8);
                bid._serviceProviderContactNumber = cursor.getString(9);
                // The rating column is REAL, so it is read back as e.g. "4.0"
                bid._avgRating = (int) Double.parseDouble(cursor.getString(10));
                bid._validUntilYear = Integer.parseInt(cursor.getString(11));
                bid._validUntilMonth = Integer.parseInt(cursor.getString(12));
                bid._validUntilDay = Integer.parseInt(cursor.getString(13));
                bid._validUntilHour = Integer.parseInt(cursor.getString(14));
                bid._validUntilMin = Integer.parseInt(cursor.getString(15));
                if (Integer.parseInt(cursor.getString(16)) == 1)
                    bid._systemBid = true;
                else
                    bid._systemBid = false;

                // Loads reviews by this bid's id from the single reviews table, so bids from the
                // open and history tables with the same id share reviews; null when the bid has
                // none.
                bid._customerReviews = getReviews(bid._id);

                bids.add(bid);
            } while (cursor.moveToNext());
        }

        if (bids != null) {
            Log.d(TAG, "createGetBidsList items: " + bids.size());
        }

        cursor.close();
        if (db != null)
            db.close();

        return bids;
    }

    /**
     * Inserts each review without an id, so SQLite assigns a new one every time and the same
     * review inserted twice is stored twice; deleteAllReviews clears the table.
     */
    public void insertReviews(ArrayList<APICustomerReview> reviews) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (int i = 0; i < reviews.size(); i++) {
            // Create a new map of values, where column names are the keys
            APICustomerReview review = reviews.get(i);
            ContentValues values = new ContentValues();
            values.put(BidID, review._bidID);
            values.put(Review, review._review);
            values.put(Rate, review._rate);

            // Insert the new row, returning the primary key value of the new row
            long result = db.insert(TABLE_REVIEWS, null, values);
            Log.d(TAG, " insertReviews result = " + result);
        }

        if (db != null)
            db.close();
    }

    /**
     * Reads one review by its stored id; the id is the primary key, so at most one row matches,
     * and null is returned when none does.
     */
    public APICustomerReview getReview(int reviewId) {
        String selectQuery = "SELECT  * FROM " + TABLE_REVIEWS + " WHERE " + KEY_ID + " = " + Integer.toString(reviewId);
        ArrayList<APICustomerReview> reviews = createGetReviewsList(selectQuery);
        return reviews == null ? null : reviews.get(0);
    }

    /**
     * Every stored review, or null when the table is empty.
     */
    public ArrayList<APICustomerReview> getReviews() {
        String selectQuery = "SELECT  * FROM " + TABLE_REVIEWS;
        return createGetReviewsList(selectQuery);
    }

    /**
     * Reviews attached to one bid id, or null when that bid has none.
     */
    public ArrayList<APICustomerReview> getReviews(int bidId) {
        String selectQuery = "SELECT  * FROM " + TABLE_REVIEWS + " WHERE " + BidID + " = " + Integer.toString(bidId);
        return createGetReviewsList(selectQuery);
    }

    /**
     * Shared by the review getters: maps columns 0 to 3 to a review object, parsing id, bid id and
     * rate as ints; returns null when nothing matches.
     */
    private ArrayList<APICustomerReview> createGetReviewsList(String selectQuery) {
        ArrayList<APICustomerReview> reviews = null;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            reviews = new ArrayList<APICustomerReview>();
            do {
                APICustomerReview review = new APICustomerReview();
                review._id = Integer.parseInt(cursor.getString(0));
                review._bidID = Integer.parseInt(cursor.getString(1));
                review._review = cursor.getString(2);
                review._rate = Integer.parseInt(cursor.getString(3));

                reviews.add(review);
            } while (cursor.moveToNext());
        }

        if (reviews != null) {
            Log.d(TAG, "createGetBidsList items: " + reviews.size());
        }

        cursor.close();
        if (db != null)
            db.close();

        return reviews;
    }

    /**
     * Adds the user as a new row with an id assigned by SQLite. getCustomer reads only the first
     * row returned, and deleteCustomer empties the table, so the two together control which user
     * row is read back.
     */
    public void insertCustomer(Customer customer) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(KEY_FIRST_NAME, customer._firstname);
        values.put(KEY_LAST_NAME, customer._lastname);
        values.put(KEY_EMAIL, customer._email);
        values.put(KEY_PASSWORD, customer._password);
        values.put(KEY_PREFIX, customer._phone_number_prefix);
        values.put(KEY_MOBILE, customer._phone_number);
        values.put(KEY_TOKEN, customer._token);
        values.put(KEY_FACEBOOK_ID, customer._facebookID);
        values.put(KEY_GOOGLE_ID, customer._googleID);
        values.put(KEY_TWITTER_ID, customer._twitterID);

        // Insert the new row, returning the primary key value of the new row
        long result = db.insert(TABLE_USER_DETAILS, null, values);
        Log.d(TAG, " insertCustomer result = " + result);

        if (db != null)
            db.close();
    }

    /**
     * Matches the row by customer._id, which must be the id read back through getCustomer because
     * insertCustomer never sets it; when no row has that id nothing changes and the logged result
     * is 0.
     */
    public void updateCustomer(Customer customer) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(KEY_FIRST_NAME, customer._firstname);
        values.put(KEY_LAST_NAME, customer._lastname);
        values.put(KEY_EMAIL, customer._email);
        values.put(KEY_PASSWORD, customer._password);
        values.put(KEY_PREFIX, customer._phone_number_prefix);
        values.put(KEY_MOBILE, customer._phone_number);
        values.put(KEY_TOKEN, customer._token);
        values.put(KEY_FACEBOOK_ID, customer._facebookID);
        values.put(KEY_GOOGLE_ID, customer._googleID);
        values.put(KEY_TWITTER_ID, customer._twitterID);

        // Update the row with the customer's id
        int result = db.update(TABLE_USER_DETAILS, values, KEY_ID + " = ?", new String[]{Integer.toString(customer._id)});
        Log.d(TAG, " updateCustomer result = " + result);

        if (db != null)
            db.close();
    }

    /**
     * Returns the stored user, or null when the user details table is empty.
     */
    public Customer getCustomer() {
        String selectQuery = "SELECT  * FROM " + TABLE_USER_DETAILS;
        return createGetCustomer(selectQuery);
    }

    private Customer createGetCustomer(String selectQuery) {
        Customer customer = null;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Only the first row is read; there is no loop, so any further rows are ignored.
        if (cursor.moveToFirst()) {
            customer = new Customer();
            // The id is read so that a later updateCustomer call can match this same row.
            customer._id = Integer.parseInt(cursor.getString(0));
            customer._firstname = cursor.getString(1);
            customer._lastname = cursor.getString(2);
            customer._email = cursor.getString(3);
            customer._password = cursor.getString(4);
            customer._phone_number_prefix = cursor.getString(5);
            customer._phone_number = cursor.getString(6);
            customer._token = cursor.getString(7);
            customer._facebookID = cursor.getString(8);
            customer._googleID = cursor.getString(9);
            customer._twitterID = cursor.getString(10);
        }

        cursor.close();
        if (db != null)
            db.close();

        return customer;
    }

    /**
     * Deletes every row of the named table, because the where clause is null, and returns how many
     * rows were removed; bids in the matching bids table are left in place.
     */
    public int deleteAllJobs(String table){
        SQLiteDatabase db = this.getWritableDatabase();

        int result = db.delete(table, null, null);

        if (db != null)
            db.close();


        return result;
    }

    /**
     * Empties the named bids table and returns the number of rows removed; reviews linked to those
     * bids stay in the reviews table.
     */
    public int deleteAllBids(String table){
        SQLiteDatabase db = this.getWritableDatabase();

        int result = db.delete(table, null, null);

        if (db != null)
            db.close();


        return result;
    }

    /**
     * Empties the single reviews table and returns how many rows were removed.
     */
    public int deleteAllReviews(){
        SQLiteDatabase db = this.getWritableDatabase();

        int result = db.delete(TABLE_REVIEWS, null, null);

        if (db != null)
            db.close();


        return result;
    }

    /**
     * Removes every user details row, not just one, and returns the count; afterwards getCustomer
     * returns null.
     */
    public int deleteCustomer(){
        SQLiteDatabase db = this.getWritableDatabase();

        int result = db.delete(TABLE_USER_DETAILS, null, null);

        if (db != null)
            db.close();


        return result;
    }
}
