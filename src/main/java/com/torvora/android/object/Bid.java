/*
 * Gson maps each JSON key named in @SerializedName onto its underscore field; keys missing from
 * the JSON leave numbers at 0 and objects null.
 */
package com.torvora.android.object;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Bid {
	@SerializedName("bidID")
	public int _bidID;
	@SerializedName("rideID")
	public int _rideID;
	@SerializedName("operatorName")
	public String _operatorName;
	@SerializedName("validTo")
	public String _validTo;
	@SerializedName("accepted")
	public float _accepted;
	@SerializedName("operatorRating")
	public float _operatorRating;
	@SerializedName("price")
	public int _price;
	@SerializedName("operatorReviews")
	public ArrayList<OperatorReview> operatorReviews;
	
}
