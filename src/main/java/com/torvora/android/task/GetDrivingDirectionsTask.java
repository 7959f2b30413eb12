/*
 * Asks the directions service for a driving route between two LatLngs on an AsyncTask background
 * thread. It turns the reply's first route into a Route of microdegree points and passes it, or
 * null on any failure, to the activity's onGetDrivingDirectionsTaskFinished on the main thread.
 * startTask is the only entry point, and each call runs a new request.
 */
package com.torvora.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.Route;
import com.torvora.android.service.ServiceRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * Fetches a driving route between two points off the main thread and hands it, or null when the
 * request or its reply fails, to onGetDrivingDirectionsTaskFinished.
 */
public class GetDrivingDirectionsTask {
	public static final String TAG = "GetDrivingDirectionsTask";
	/**
	 * The directions host, a setting so that runs and tests can point it elsewhere.
	 */
	public static final String DIRECTIONS_URL = System.getProperty("ridebook.directions_url",
			"https://maps.googleapis.com/maps/api/directions/json");

	/**
	 * The activity that receives the result; the task holds it until onPostExecute runs.
	 */
	private final NewBaseActivity context;
	private final LatLng origin;
	private final LatLng destination;

	public GetDrivingDirectionsTask(NewBaseActivity context, LatLng origin, LatLng destination) {
		this.context = context;
		this.origin = origin;
		this.destination = destination;
	}

	public void startTask() {
		new DirectionsTask().execute();
	}

	private class DirectionsTask extends AsyncTask<Void, Void, Route> {
		@Override
		protected Route doInBackground(Void... params) {
			// Locale.US keeps a point as the decimal mark, and %f prints six decimals, so 53.4774
			// goes out as 53.477400.
			String url = String.format(Locale.US, "%s?origin=%f,%f&destination=%f,%f&mode=driving&sensor=false",
					DIRECTIONS_URL, origin.latitude, origin.longitude, destination.latitude, destination.longitude);
			try {
				// Any failure from here on lands in the catch and yields null, such as a failed
				// request, an empty routes array at get(0) or a missing field.
				JsonObject reply = JsonParser.parseString(ServiceRequest.getWebContentRequest(url)).getAsJsonObject();
				JsonObject first = reply.getAsJsonArray("routes").get(0).getAsJsonObject();
				Route route = new Route(first.has("summary") ? first.get("summary").getAsString() : "");
				// All legs share one point list. The first step's start is added only while the
				// list is empty, then each step adds its end, so three steps in one leg give four
				// points, and a later leg adds only its step ends.
				for (JsonElement leg : first.getAsJsonArray("legs")) {
					JsonArray steps = leg.getAsJsonObject().getAsJsonArray("steps");
					for (int i = 0; i < steps.size(); i++) {
						JsonObject step = steps.get(i).getAsJsonObject();
						if (route.getPoints().isEmpty())
							route.getPoints().add(toGeoPoint(step.getAsJsonObject("start_location")));
						route.getPoints().add(toGeoPoint(step.getAsJsonObject("end_location")));
					}
				}
				return route;
			} catch (Exception e) {
				Log.w(TAG, "No route: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Route route) {
			context.onGetDrivingDirectionsTaskFinished(route);
		}
	}

	/**
	 * Rounds degrees to integer microdegrees: a latitude of 53.4774 becomes 53477400.
	 */
	private static GeoPoint toGeoPoint(JsonObject location) {
		return new GeoPoint((int) Math.round(location.get("lat").getAsDouble() * 1E6),
				(int) Math.round(location.get("lng").getAsDouble() * 1E6));
	}
}
