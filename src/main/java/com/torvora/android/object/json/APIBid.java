/*
 * Holds one bid on a job as Gson reads it from the server, including price, validity time split
 * into year, month, day, hour and minute fields, flags, provider contact details and that
 * provider's reviews. APIJob keeps a list of these, and APIJob.getAcceptedBid picks the accepted
 * one.
 */
package com.torvora.android.object.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class APIBid {

	@SerializedName("Id")
	public int _id;
	
	@SerializedName("Price")
	public float _price;
		
	@SerializedName("JobID")
	public float _jobID;

	@SerializedName("ValidUntilYear")
	public int _validUntilYear;

	@SerializedName("ValidUntilMonth")
	public int _validUntilMonth;

	@SerializedName("ValidUntilDay")
	public int _validUntilDay;

	@SerializedName("ValidUntilHour")
	public int _validUntilHour;

	@SerializedName("ValidUntilMin")
	public int _validUntilMin;
	
	/**
	 * The flags here are Boolean wrappers, so a key absent from the JSON leaves null rather than
	 * false. Callers must not unbox them directly, which is why getAcceptedBid compares with
	 * Boolean.TRUE.equals.
	 */
	@SerializedName("Accepted")
	public Boolean _accepted;
	
	@SerializedName("AvgRating")
	public int _avgRating;
	
	@SerializedName("AutoBid")
	public Boolean _autoBid;

	@SerializedName("Visible")
	public Boolean _visible;

	@SerializedName("SystemBid")
	public Boolean _systemBid;
	
	/**
	 * Unlike the other flags, this one starts false, because the field initializer runs in the
	 * implicit constructor Gson calls.
	 */
	@SerializedName("LowestBid")
	public Boolean _lowestBid = false;
	
	@SerializedName("ServiceProviderContactNumber")
	public String _serviceProviderContactNumber;
	
	@SerializedName("ServiceProviderEmail")
	public String _serviceProviderEmail;
	
	@SerializedName("ServiceProviderID")
	public int _serviceProviderID;
	
	@SerializedName("ServiceProviderName")
	public String _serviceProviderName;
	
	@SerializedName("CustomerReviews")
	public ArrayList<APICustomerReview> _customerReviews;
}
