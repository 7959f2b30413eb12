/*
 * Carries the reply to booking a ride: the job and bid ids plus the list of open jobs, alongside
 * the inherited status fields.
 */
package com.torvora.android.object.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class APIBookRideResponse extends APIResponse {
	@SerializedName("JobID")
	public int _jobID;
	
	@SerializedName("BidID")
	public long _bidID;
	
	@SerializedName("OpenJobs")
	public ArrayList<APIJob> jobs;
}
