/*
 * Copies the marker and shape values from two maps into local lists on a background thread. It
 * then drops its references to both maps and requests garbage collection. Finally it reports
 * completion to the activity on the UI thread through onSaveShapesToDatabaseCompleted.
 */
package com.torvora.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torvora.android.base.BaseActivity;
import com.torvora.android.object.ExtendedMarker;
import com.torvora.android.object.ExtendedShape;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SaveShapesToDatabaseTask extends AsyncTask <Void, Void, Void> { 	
	private static final String TAG = "SaveShapesToDatabaseTask";
	Map <Integer, ExtendedMarker> _markersMap;
	Map <String, ExtendedShape> _shapesMap;	
	private BaseActivity context;
	
	public SaveShapesToDatabaseTask(BaseActivity context, Map<Integer, ExtendedMarker> markersMap, Map<String, ExtendedShape> shapesMap) {

		Log.d(TAG, "SaveShapesToDatabase constructor");
		_markersMap = markersMap;
		_shapesMap = shapesMap;
		this.context = context;

	}

	@Override
	protected Void doInBackground(Void... params) {

		Log.d(TAG, "SaveImageToSDTask doInBackground");
		
		try {
			// Collect markers into a list
			if (_markersMap != null && _markersMap.size() > 0)
			{
				ArrayList <ExtendedMarker> markers = new ArrayList<ExtendedMarker>();
				
				Iterator<Map.Entry<Integer, ExtendedMarker>> iterMarkers = _markersMap.entrySet().iterator();
				while (iterMarkers.hasNext()) 
				{
					Map.Entry<Integer, ExtendedMarker> m = iterMarkers.next();
					ExtendedMarker marker = m.getValue();
					markers.add(marker);

				}	
			}

			// Collect shapes into a list
			if (_shapesMap != null && _shapesMap.size() > 0) 
			{
				ArrayList <ExtendedShape> shapes = new ArrayList<ExtendedShape>();
				
				Iterator<Map.Entry<String, ExtendedShape>> iterShapes = _shapesMap.entrySet().iterator();
				while (iterShapes.hasNext())  
				{
					Map.Entry<String, ExtendedShape> s = iterShapes.next();
					ExtendedShape shape = s.getValue();
					shapes.add(shape);			
				}
			}
		}
		 catch (Exception e) { 
			e.printStackTrace();
		 }
		// Cleared after the try, so the references are released on success and on failure alike;
		// the caller's maps themselves are not modified here.
		_markersMap = null;
		_shapesMap = null;
		System.gc();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Log.d(TAG, "onPostExecute");
		context.onSaveShapesToDatabaseCompleted();
    }
	
}
