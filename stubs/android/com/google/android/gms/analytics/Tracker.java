// Stand-in for Google Analytics in Play services: takes hits and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	Tracker() {
	}

	public void send(Map<String, String> params) {
	}

	public void setScreenName(String screenName) {
	}
}
