/*
 * Describes the result of creating a ride: a job id and a list of Bid objects read from the
 * lowercase "bids" key. Its two constructors build either a success or a single-error response by
 * hand.
 */
package com.torvora.android.object.json;

import com.torvora.android.object.Bid;
import com.torvora.android.base.BaseConstants;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class APICreateRideResponse extends APIResponse {
	@SerializedName("JobID")
	public int jobID;
	
	@SerializedName("bids")
	public ArrayList<Bid> bids;
	
	/**
	 * The parent constructor runs first and sets an empty errors list, which this replaces with
	 * null to mark success.
	 */
	public APICreateRideResponse() {
		status = BaseConstants.API_RESULT_OK;
		errors = null;
	}
	
	/**
	 * Builds a failed response whose errors list holds exactly one APIResponseError with the given
	 * code and message.
	 */
	public APICreateRideResponse(int erroCode, String errorMsg) {
		status = BaseConstants.API_RESULT_ERROR;
		errors = new ArrayList<APIResponseError>();
		errors.add(new APIResponseError(erroCode, errorMsg));
	}
}
