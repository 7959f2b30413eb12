/*
 * Package-private holder grouping a company name, a Customer and an integer rating.
 */
package com.torvora.android.object;

public class ServiceProvider {
	String companyName;
	Customer customer;
	int rating;

}
