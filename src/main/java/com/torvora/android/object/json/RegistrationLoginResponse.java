/*
 * Carries a registration or login reply: name, dial prefix, mobile number, the customer's numeric
 * Id and a Password field, on top of the inherited status fields.
 */
package com.torvora.android.object.json;

import com.google.gson.annotations.SerializedName;

public class RegistrationLoginResponse extends APIResponse {
	
	@SerializedName("FirstName")
	public String _firstName;
	
	@SerializedName("LastName")
	public String _lastName;
	
	@SerializedName("PrimaryDial")
	public String _primaryDial;
	
	@SerializedName("MobileNumber")
	public String _mobileNumber;
	
	/**
	 * The JSON key "Id" lands in customerId, the only field here without a leading underscore.
	 */
	@SerializedName("Id")
	public int customerId;
	
	@SerializedName("Password")
	public String _password;
}
