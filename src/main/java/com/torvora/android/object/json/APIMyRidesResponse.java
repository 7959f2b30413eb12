/*
 * Splits a user's rides into open jobs and history jobs. Either list stays null if its key is
 * missing.
 */
package com.torvora.android.object.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class APIMyRidesResponse extends APIResponse {
	@SerializedName("OpenJobs")
	public ArrayList<APIJob> jobs;
	
	@SerializedName("HistoryJobs")
	public ArrayList<APIJob> historyJobs;
}
