/*
 * Base of the server replies: Gson fills Ticket, Status and Errors, and subclasses add their own
 * keys. The constructor starts with an empty ticket, status 0 and an empty error list, so a reply
 * lacking those keys has no null fields here.
 */
package com.torvora.android.object.json;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class APIResponse {
	
	@SerializedName("Ticket")
	public String ticket;
	
	@SerializedName("Status")
	public int status;
	
	@SerializedName("Errors")
	public List<APIResponseError> errors;

	public APIResponse() {
		super();
		
		ticket = "";
		status = 0;
		errors = new ArrayList<APIResponseError>();
	}
	
	/**
	 * toJson(this) uses the runtime class, so a subclass's own fields are included. Any failure is
	 * swallowed and null is returned.
	 */
	public String toString() {
		String result = null;
		
		Gson gson = new Gson();
		try {
			result = gson.toJson(this);
		} catch (Exception e) {
		}

		return result;
	}
}
