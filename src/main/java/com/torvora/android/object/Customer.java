/*
 * Holds one customer's profile, credentials, login ticket and social-network ids as public string
 * fields with matching accessors. Every constructor sets each string it does not receive to an
 * empty string, so only values passed in or set later can be null. SplashActivity reads the ids
 * and credentials to choose a login route. After a successful login it writes the returned name,
 * phone fields and ticket back and stores the customer again.
 */
package com.torvora.android.object;

public class Customer {
	/**
	 * Stays 0 unless an id-taking constructor or set_id supplies it.
	 */
	public int _id;
	public String _firstname;
	public String _lastname;
	public String _phone_number_prefix;
	public String _phone_number;
	public String _email;
	public String _password;
	public String _existing;
	/**
	 * Empty until a successful login, when SplashActivity stores the response ticket here.
	 */
	public String _token;
	/**
	 * SplashActivity checks this before _googleID and _twitterID, so a non-empty value here
	 * decides the login route.
	 */
	public String _facebookID;
	public String _googleID;
	public String _twitterID;
	
	
	/**
	 * All strings start empty, so this customer has no usable login route until fields are set.
	 */
	public Customer(){
		this._firstname = "";
		this._lastname = "";
		this._phone_number_prefix = "";
		this._phone_number = "";
		this._email = "";
		this._password = "";
		this._existing = "";
		this._token = "";
		this._facebookID = "";
		this._googleID = "";
		this._twitterID = "";
	}
	
	/**
	 * The id is left at 0; fields not passed, including the social ids and the token, start empty.
	 */
	public Customer(String firstname, String lastname, String phone_number_prefix, String phone_number, String email, String password) {
		this._firstname = firstname;
		this._lastname = lastname;
		this._phone_number_prefix = phone_number_prefix;
		this._phone_number = phone_number;
		this._email = email;
		this._password = password;
		this._existing = "";
		this._token = "";
		this._facebookID = "";
		this._googleID = "";
		this._twitterID = "";
	}
	
	/**
	 * Same as the six-string constructor, but also sets the id.
	 */
	public Customer(int id, String firstname, String lastname, String phone_number_prefix, String phone_number, String email, String password) {
		this._id = id;
		this._firstname = firstname;
		this._lastname = lastname;
		this._phone_number_prefix = phone_number_prefix;
		this._phone_number = phone_number;
		this._email = email;
		this._password = password;
		this._existing = "";
		this._token = "";
		this._facebookID = "";
		this._googleID = "";
		this._twitterID = "";
	}
	
	/**
	 * The password is set to empty. SplashActivity's email route needs a non-empty password, so it
	 * will not pick a customer built this way until one is set.
	 */
	public Customer(String firstname, String lastname, String phone_number_prefix, String phone_number, String email) {
		this._firstname = firstname;
		this._lastname = lastname;
		this._phone_number_prefix = phone_number_prefix;
		this._phone_number = phone_number;
		this._email = email;
		this._password = "";
		this._existing = "";
		this._token = "";
		this._facebookID = "";
		this._googleID = "";
		this._twitterID = "";
	}
	
	public Customer(int id, String firstname, String lastname, String phone_number_prefix, String phone_number, String email) {
		this._id = id;
		this._firstname = firstname;
		this._lastname = lastname;
		this._phone_number_prefix = phone_number_prefix;
		this._phone_number = phone_number;
		this._email = email;
		this._password = "";
		this._existing = "";
		this._token = "";
		this._facebookID = "";
		this._googleID = "";
		this._twitterID = "";
	}
	
	/**
	 * Only the credentials are filled and the rest start empty. That is enough for
	 * SplashActivity's email-and-password route when both values are non-empty.
	 */
	public Customer(String email, String password) {
		this._firstname = "";
		this._lastname = "";
		this._phone_number_prefix = "";
		this._phone_number = "";
		this._email = email;
		this._password = password;
		this._existing = "";
		this._token = "";
		this._facebookID = "";
		this._googleID = "";
		this._twitterID = "";
	}
	
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String get_firstname() {
		return _firstname;
	}
	public void set_firstname(String _firstname) {
		this._firstname = _firstname;
	}
	
	public String get_lastname() {
		return _lastname;
	}

	public void set_lastname(String _lastname) {
		this._lastname = _lastname;
	}

	public String get_phone_number_prefix() {
		return _phone_number_prefix;
	}
	public void set_phone_number_prefix(String _phone_number_prefix) {
		this._phone_number_prefix = _phone_number_prefix;
	}
	public String get_phone_number() {
		return _phone_number;
	}
	public void set_phone_number(String _phone_number) {
		this._phone_number = _phone_number;
	}
	public String get_email() {
		return _email;
	}
	public void set_email(String _email) {
		this._email = _email;
	}
	public String get_password() {
		return _password;
	}
	public void set_password(String _password) {
		this._password = _password;
	}
	public String get_existing() {
		return _existing;
	}
	public void set_existing(String _existing) {
		this._existing = _existing;
	}
	public String get_token() {
		return _token;
	}
	public void set_token(String _token) {
		this._token = _token;
	}
	public String get_facebookID() {
		return _facebookID;
	}
	public void set_facebookID(String _facebookID) {
		this._facebookID = _facebookID;
	}
	public String get_googleID() {
		return _googleID;
	}
	public void set_googleID(String _googleID) {
		this._googleID = _googleID;
	}
	public String get_twitterID() {
		return _twitterID;
	}
	public void set_twitterID(String _twitterID) {
		this._twitterID = _twitterID;
	}
	
}
