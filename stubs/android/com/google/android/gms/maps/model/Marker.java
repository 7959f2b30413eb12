// Stand-in for Google Play services maps: a marker kept on a GoogleMap; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> shownOn;
	private LatLng position;
	private final boolean draggable;

	/**
	 * Made by GoogleMap.addMarker, which passes the map's own marker list; remove() takes the
	 * marker off it.
	 */
	public Marker(MarkerOptions options, List<Marker> shownOn) {
		this.shownOn = shownOn;
		this.position = options.getPosition();
		this.draggable = options.isDraggable();
	}

	public LatLng getPosition() {
		return position;
	}

	/**
	 * Moves the marker, as the map does while the user drags it.
	 */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void remove() {
		shownOn.remove(this);
	}

	@Override
	public String toString() {
		return "Marker{position=" + position + ", draggable=" + draggable + "}";
	}
}
