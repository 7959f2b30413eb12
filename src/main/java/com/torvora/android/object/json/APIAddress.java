/*
 * Holds one address as exchanged with the server: Gson fills the annotated fields from the JSON
 * keys Id, DisplayName, Lat, Long and the address-part keys. The constructor gives every field a
 * non-null starting value. The getters are what the APIFromAddress and APIToAddress copy
 * constructors read when an address is turned into a journey endpoint.
 */
package com.torvora.android.object.json;

import com.google.gson.annotations.SerializedName;

public class APIAddress {
	
	@SerializedName("Id")
	public int _id;
	
	/**
	 * No annotation, so with default Gson naming this maps to a key spelled exactly
	 * "_favouriteName". It has no getter, and neither copy constructor carries it over.
	 */
	public String _favouriteName;
	
	@SerializedName("DisplayName")
	public String _displayName;
	
	@SerializedName("Lat")
	public double _lat;
	
	@SerializedName("Long")
	public double _long;
	
	@SerializedName("House")
	public String _house;
	
	@SerializedName("Street")
	public String _street;
	
	@SerializedName("Town")
	public String _town;
	
	@SerializedName("Postcode")
	public String _postcode;
	
	@SerializedName("Country")
	public String _country;
	
	/**
	 * Like _recent below, this has no annotation and is copied into APIFromAddress and
	 * APIToAddress through its getter.
	 */
	public String _keyword;
	
	public boolean _recent;
	
	/**
	 * Gson uses this no-arg constructor before filling fields, so any key missing from the JSON
	 * keeps "" or 0 here rather than null. Lat and Long then read 0.0 if absent.
	 */
	public APIAddress() {
		super();
		_id = 0;
		_favouriteName = "";
		_displayName = "";
		_lat = 0;
		_long = 0;
		_house = "";
		_street = "";
		_town = "";
		_postcode = "";
		_country = "";
		_keyword = "";
		_recent = false;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String get_displayName() {
		return _displayName;
	}

	public void set_displayName(String _displayName) {
		this._displayName = _displayName;
	}

	public double get_lat() {
		return _lat;
	}

	public void set_lat(double _lat) {
		this._lat = _lat;
	}

	public double get_long() {
		return _long;
	}

	public void set_long(double _long) {
		this._long = _long;
	}

	public String get_house() {
		return _house;
	}

	public void set_house(String _house) {
		this._house = _house;
	}

	public String get_street() {
		return _street;
	}

	public void set_street(String _street) {
		this._street = _street;
	}

	public String get_town() {
		return _town;
	}

	public void set_town(String _town) {
		this._town = _town;
	}

	public String get_postcode() {
		return _postcode;
	}

	public void set_postcode(String _postcode) {
		this._postcode = _postcode;
	}

	public String get_country() {
		return _country;
	}

	public void set_country(String _country) {
		this._country = _country;
	}

	public String get_keyword() {
		return _keyword;
	}

	public void set_keyword(String _keyword) {
		this._keyword = _keyword;
	}

	public boolean is_recent() {
		return _recent;
	}

	public void set_recent(boolean _recent) {
		this._recent = _recent;
	}
}
