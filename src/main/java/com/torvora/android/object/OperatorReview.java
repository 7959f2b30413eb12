/*
 * Gson maps the JSON keys score and reviewText onto these two fields.
 */
package com.torvora.android.object;

import com.google.gson.annotations.SerializedName;

public class OperatorReview {

	@SerializedName("score")
	public int _score;
	@SerializedName("reviewText")
	public String _reviewText;
}
