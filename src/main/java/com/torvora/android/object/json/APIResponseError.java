/*
 * Pairs a numeric error code with a message under the ErrorCode and ErrorMsg keys. APIResponse
 * collects these in its errors list.
 */
package com.torvora.android.object.json;

import com.google.gson.annotations.SerializedName;

public class APIResponseError {
	
	/**
	 * Gson builds instances through this no-arg constructor. The two-argument one is for code that
	 * creates an error itself.
	 */
	public APIResponseError() {
	}
	
	public APIResponseError(int errCode, String errMsg) {
		errorCode = errCode;
		errorMsg = errMsg;
	}
	
	@SerializedName("ErrorCode")
	public int errorCode;
	
	@SerializedName("ErrorMsg")
	public String errorMsg;
}
