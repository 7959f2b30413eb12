/*
 * Wraps an address search reply: the inherited Ticket, Status and Errors plus a Results list of
 * APIAddress.
 */
package com.torvora.android.object.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class APIAddressSearchResponse extends APIResponse {
	@SerializedName("Results")
	public ArrayList<APIAddress> results;
}
