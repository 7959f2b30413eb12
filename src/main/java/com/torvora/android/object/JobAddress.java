/*
 * Holds an address as a display name, boxed coordinates and address parts. The default constructor
 * fills every field with zero or empty values. The other constructors store their arguments as
 * given, nulls included.
 */
package com.torvora.android.object;

public class JobAddress {
	public int _id;
	public String _displayName;
	/**
	 * Boxed Double, so a null passed to a constructor or setter is kept, and unboxing it to double
	 * throws a NullPointerException.
	 */
	public Double _lat;
	public Double _long;
	public String _house;
	public String _street;
	public String _town;
	public String _postcode;
	public String _country;
	
	/**
	 * Coordinates start at 0.0 rather than null, so unboxing the getters' results on a default
	 * instance does not throw.
	 */
	public JobAddress(){
		this._id = 0;
		this._displayName = "";
		this._lat = 0.0;
		this._long = 0.0;
		this._house = "";
		this._street = "";
		this._town = "";
		this._postcode = "";
		this._country = "";
	}
	
	/**
	 * Leaves _id at 0 because the id is not a parameter.
	 */
	public JobAddress(	String display_name, 
						Double lat, 
						Double lon, 
						String house, 
						String street, 
						String town, 
						String postcode,
						String country){
		this._displayName = display_name;
		this._lat = lat;
		this._long = lon;
		this._house = house;
		this._street = street;
		this._town = town;
		this._postcode = postcode;
		this._country = country;
	}
	
	public JobAddress(	int id, 
						String display_name, 
						Double lat, 
						Double lon, 
						String house, 
						String street, 
						String town, 
						String postcode,
						String country){
		this._id = id;
		this._displayName = display_name;
		this._lat = lat;
		this._long = lon;
		this._house = house;
		this._street = street;
		this._town = town;
		this._postcode = postcode;
		this._country = country;
	}
	
	public int getID() {
		return _id;
	}

	public void setID(int id) {
		this._id = id;
	}
	
	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String name) {
		this._displayName = name;
	}
	
	public Double getLat() {
		return _lat;
	}

	public void setLat(Double l) {
		this._lat = l;
	}

	public Double getLong() {
		return _long;
	}

	public void setLong(Double l) {
		this._long = l;
	}

	public String getHouse() {
		return _house;
	}

	public void setHouse(String name) {
		this._house = name;
	}			

	public String getStreet() {
		return _street;
	}

	public void setStreet(String name) {
		this._street = name;
	}

	public String getTown() {
		return _town;
	}

	public void setTown(String name) {
		this._town = name;
	}

	public String getPostcode() {
		return _postcode;
	}

	public void setPostcode(String name) {
		this._postcode = name;
	}

	public String getCountry() {
		return _country;
	}

	public void setCountry(String name) {
		this._country = name;
	}
}
