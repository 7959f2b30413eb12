/*
 * Carries the login reply: the user's first and last name, dial prefix, mobile number and a Token,
 * on top of the inherited Ticket, Status and Errors.
 */
package com.torvora.android.object.json;

import com.google.gson.annotations.SerializedName;

public class APILoginResponse extends APIResponse {
	
	@SerializedName("FirstName")
	public String _firstName;
	
	@SerializedName("LastName")
	public String _lastName;
	
	@SerializedName("PrimaryDial")
	public String _primaryDial;
	
	@SerializedName("MobileNumber")
	public String _mobileNumber;
	
	@SerializedName("Token")
	public String _token;
}
