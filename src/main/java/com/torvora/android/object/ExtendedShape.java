/*
 * Groups markers into a shape with a random UUID id, a title, a snippet and ten attribute strings;
 * all start empty rather than null, including the marker list.
 */
package com.torvora.android.object;

import java.util.ArrayList;
import java.util.UUID;

public class ExtendedShape {
	public String _id = UUID.randomUUID().toString();
	public int _shapeType = 0;
	public String _title = "";
	public String _snippet = "";
	public String[] _attributes = new String[10];
	public ArrayList<ExtendedMarker> _markers;
	public boolean _sentToServer = false;
	public ExtendedShape(){
		// initialize attributes array
		for (int i = 0; i < _attributes.length; i ++)
			_attributes[i] = "";
		_markers = new ArrayList<ExtendedMarker>();
	}
}
