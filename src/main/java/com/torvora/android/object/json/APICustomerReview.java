/*
 * Holds one customer review of a bid. BidId ties it to an APIBid Id, and Rate is an integer score.
 */
package com.torvora.android.object.json;

import com.google.gson.annotations.SerializedName;

public class APICustomerReview {
	
	@SerializedName("Id")
	public int _id;

	@SerializedName("Review")
	public String _review;

	@SerializedName("Rate")
	public int _rate;

	@SerializedName("BidId")
	public int _bidID;
	
	/**
	 * No annotation, so default Gson naming maps it to a key spelled "_serviceProviderID".
	 */
	public int _serviceProviderID;
}
