// Stand-in for the Facebook SDK 3 graph user: the signed-in user's details.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
	String getId();

	String getFirstName();

	String getLastName();

	/**
	 * The user's properties by graph name: "id", "first_name", "last_name", "email".
	 */
	Map<String, Object> asMap();
}
