/*
 * Represents a journey's pickup point under the FromAddress-prefixed JSON keys, which match the
 * pickup half of APIJob. It is built by copying every field except _favouriteName from an
 * APIAddress or an APIToAddress. For example, an address whose display name is "X" serializes here
 * as "FromAddressDisplayName": "X". Its getters let APIToAddress copy it back, so a round trip
 * keeps all fields.
 */
package com.torvora.android.object.json;

import com.google.gson.annotations.SerializedName;

public class APIFromAddress {
	
	@SerializedName("Id")
	public int _id;
	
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
	
	/**
	 * Like _recent, this has no annotation, so it is written under its own field name and not with
	 * the FromAddress prefix.
	 */
	public String _keyword;
	
	public boolean _recent;
		
		
	/**
	 * Copies field by field through the source's getters, so a null addr throws
	 * NullPointerException. The strings are shared with the source, not duplicated.
	 */
	public APIFromAddress(APIAddress addr) {
		super();
		_id = addr.get_id();
		_displayName = addr.get_displayName();
		_lat = addr.get_lat();
		_long = addr.get_long();
		_house = addr.get_house();
		_street = addr.get_street();
		_town = addr.get_town();
		_postcode = addr.get_postcode();
		_country = addr.get_country();
		_keyword = addr.get_keyword();
		_recent = addr.is_recent();
	}
	
	
	/**
	 * Converts a destination into a pickup point, for example to build a return leg. Id stays
	 * under the unprefixed "Id" key in both classes.
	 */
	public APIFromAddress(APIToAddress addr) {
		super();
		_id = addr.get_id();
		_displayName = addr.get_displayName();
		_lat = addr.get_lat();
		_long = addr.get_long();
		_house = addr.get_house();
		_street = addr.get_street();
		_town = addr.get_town();
		_postcode = addr.get_postcode();
		_country = addr.get_country();
		_keyword = addr.get_keyword();
		_recent = addr.is_recent();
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
