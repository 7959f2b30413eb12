/*
 * Holds a map marker's coordinates, texts, parent link and ten free-form attribute strings. Each
 * instance draws a random UUID string as its id when created, so every new marker gets its own id
 * without any caller input.
 */
package com.torvora.android.object;

import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;

public class ExtendedMarker {
	public String _id = UUID.randomUUID().toString();
	public String _parentId = "";
	public boolean _orphan = true;
	public int _parentType = 0;
	public String _title;
	public String _snippet;
	public double _latitude;
	public double _longitude;
	
	// additional fields
	public String[] _attributes = new String[10];
	public int _index;
	public boolean _sentToServer;
	
	public ExtendedMarker(){
		// initialize attributes array
		for (int i = 0; i < _attributes.length; i ++)
			_attributes[i] = "";
		_sentToServer = false;
	}
	
	/**
	 * Copies the LatLng's coordinates; a null point throws a NullPointerException.
	 */
	public ExtendedMarker(LatLng point){
		// initialize attributes array
		for (int i = 0; i < _attributes.length; i ++)
			_attributes[i] = "";
		_sentToServer = false;
		_latitude = point.latitude;
		_longitude = point.longitude;
	}
}
