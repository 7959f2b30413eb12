/*
 * Holds an address with coordinates, address parts, a keyword and a recent flag as public fields,
 * each with an underscore-named accessor. There is no constructor, so strings start null,
 * coordinates start at 0.0 and _recent starts false until set.
 */
package com.torvora.android.object;

public class Address {
	public int _id;
	public String _displayName;
	/**
	 * Primitive double, unlike JobAddress's boxed Double, so it can never be null.
	 */
	public double _lat;
	public double _long;
	public String _house;
	public String _street;
	public String _town;
	public String _postcode;
	public String _country;
	public String _keyword;
	public boolean _recent;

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
