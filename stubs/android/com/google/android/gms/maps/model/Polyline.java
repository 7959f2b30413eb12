// Stand-in for Google Play services maps: a line kept on a GoogleMap; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
	private final List<LatLng> points;
	private final int color;

	/**
	 * Made by GoogleMap.addPolyline; copies the points, so later changes to the options do not
	 * reach the line.
	 */
	public Polyline(PolylineOptions options) {
		this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
		this.color = options.getColor();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	@Override
	public String toString() {
		return "Polyline{points=" + points + ", color=#" + Integer.toHexString(color) + "}";
	}
}
