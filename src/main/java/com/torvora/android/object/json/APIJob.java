/*
 * Models one ride job with pickup and destination address parts, job and return times each split
 * into five integer fields, passenger and luggage counts, flight and instruction text, and the
 * bids received. The constructor sets defaults for anything Gson leaves unset. getAcceptedBid
 * scans the bids list, and toString renders the job back to JSON for display or logging.
 */
package com.torvora.android.object.json;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class APIJob {
	
	@SerializedName("Id")
	public int _id;

	@SerializedName("JStatus")
	public int _status;

	@SerializedName("FromAddressDisplayName")
	public String _displayName;
	
	@SerializedName("FromAddressLat")
	public double _lat;
	
	@SerializedName("FromAddressLong")
	public double _long;
	
	@SerializedName("FromAddressHouse")
	public String _house;
	
	@SerializedName("FromAddressStreet")
	public String _street;
	
	@SerializedName("FromAddressTown")
	public String _town;
	
	@SerializedName("FromAddressPostcode")
	public String _postcode;
	
	@SerializedName("FromAddressCountry")
	public String _country;
	
	@SerializedName("ToAddressDisplayName")
	public String _toDisplayName;
	
	@SerializedName("ToAddressLat")
	public double _toLat;
	
	@SerializedName("ToAddressLong")
	public double _toLong;
	
	@SerializedName("ToAddressHouse")
	public String _toHouse;
	
	@SerializedName("ToAddressStreet")
	public String _toStreet;
	
	@SerializedName("ToAddressTown")
	public String _toTown;
	
	@SerializedName("ToAddressPostcode")
	public String _toPostcode;
	
	@SerializedName("ToAddressCountry")
	public String _toCountry;
	
	@SerializedName("JobDateTimeYear")
	public int _jobDateTimeYear;
	
	@SerializedName("JobDateTimeMonth")
	public int _jobDateTimeMonth;
	
	@SerializedName("JobDateTimeDay")
	public int _jobDateTimeDay;
	
	@SerializedName("JobDateTimeHour")
	public int _jobDateTimeHour;
	
	@SerializedName("JobDateTimeMin")
	public int _jobDateTimeMin;
	
	@SerializedName("ReturnDateTimeYear")
	public int _returnDateTimeYear;
	
	@SerializedName("ReturnDateTimeMonth")
	public int _returnDateTimeMonth;
	
	@SerializedName("ReturnDateTimeDay")
	public int _returnDateTimeDay;
	
	@SerializedName("ReturnDateTimeHour")
	public int _returnDateTimeHour;
	
	@SerializedName("ReturnDateTimeMin")
	public int _returnDateTimeMin;
	
	/**
	 * A Boolean wrapper. The constructor sets it to false, so it only becomes null if the JSON
	 * carries an explicit null.
	 */
	@SerializedName("ReturnRide")
	public Boolean _returnRide;
	
	@SerializedName("Passengers")
	public int _passengers;
	
	@SerializedName("Luggage")
	public int _luggage;
	
	@SerializedName("SpecialServices")
	public int _specialServices;
	
	@SerializedName("FlightPart1")
	public String _flightPart1;
	
	@SerializedName("FlightPart2")
	public String _flightPart2;
	
	@SerializedName("Instructions")
	public String _instructions;
	
	/**
	 * The constructor does not set this, so it stays null when the "Bids" key is absent.
	 * getAcceptedBid checks for that case.
	 */
	@SerializedName("Bids")
	public ArrayList<APIBid> bids;
	
	@SerializedName("MyPrice")
	public double _myPrice;
	
	@SerializedName("SystemBidId")
	public int _systemBidId;


	/**
	 * Gson runs this before filling fields. Strings therefore start as "", times as 0 and the
	 * return flag as false. Passengers and luggage start at 1, not 0, so a reply lacking those
	 * keys reads as one passenger with one bag. _id and _status are left at 0.
	 */
	public APIJob() {
		super();
		_lat = 0; 
		_long = 0;
		_house = "";
		_displayName = "";
		_street = "";
		_town = "";
		_postcode = "";
		_country = "";
		_toLat = 0; 
		_toLong = 0;
		_toHouse = "";
		_toDisplayName = "";
		_toStreet = "";
		_toTown = "";
		_toPostcode = "";
		_toCountry = "";
		_jobDateTimeYear = 0;
		_jobDateTimeMonth = 0;
		_jobDateTimeDay = 0;
		_jobDateTimeHour = 0;
		_jobDateTimeMin = 0;
		_returnDateTimeYear = 0;
		_returnDateTimeMonth = 0;
		_returnDateTimeDay = 0;
		_returnDateTimeHour = 0;
		_returnDateTimeMin = 0;
		_returnRide = false;
		_passengers = 1;
		_luggage = 1;
		_specialServices = 0;
		_flightPart1 = "";
		_flightPart2 = "";
		_instructions = "";
		_myPrice = 0.00;
		_systemBidId = 0;
	}

	
	
	// get aceepted bid
	public APIBid getAcceptedBid() {
		// Returns the first bid whose _accepted is true, or null when bids is null, empty or has
		// none accepted. A bid without the flag counts as not accepted.
		if (bids != null)
		if (bids.size() > 0) {
			for (int i = 0; i < bids.size(); i++) {
				// Boolean.TRUE.equals avoids unboxing a null _accepted, which would throw
				// NullPointerException.
				if (Boolean.TRUE.equals(bids.get(i)._accepted)) {
					return bids.get(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Serializes by the declared type APIJob, so only APIJob's fields are written. If Gson throws,
	 * the stack trace is printed and "" is returned.
	 */
	public String toString() {
		String result = "";
		
		Gson gson = new Gson();
		try {
			result = gson.toJson(this, APIJob.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
}
