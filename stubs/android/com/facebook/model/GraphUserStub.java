// Stand-in helper for the Facebook SDK 3: builds a GraphUser for runs and tests to sign in with.
package com.facebook.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class GraphUserStub implements GraphUser {
	private final Map<String, Object> properties;

	private GraphUserStub(Map<String, Object> properties) {
		this.properties = Collections.unmodifiableMap(properties);
	}

	/**
	 * A null email leaves "email" out of asMap(), like a user who did not share it.
	 */
	public static GraphUser of(String id, String firstName, String lastName, String email) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("id", id);
		properties.put("first_name", firstName);
		properties.put("last_name", lastName);
		if (email != null)
			properties.put("email", email);
		return new GraphUserStub(properties);
	}

	@Override
	public String getId() {
		return (String) properties.get("id");
	}

	@Override
	public String getFirstName() {
		return (String) properties.get("first_name");
	}

	@Override
	public String getLastName() {
		return (String) properties.get("last_name");
	}

	@Override
	public Map<String, Object> asMap() {
		return properties;
	}

	@Override
	public String toString() {
		return "GraphUser" + properties;
	}
}
