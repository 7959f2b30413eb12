package com.torvora.android.object;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A driving route: its name and its points in microdegrees, in driving order.
 */
public class Route {
	private final String name;
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();

	public Route(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<GeoPoint> getPoints() {
		return points;
	}
}
