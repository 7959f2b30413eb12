/*
 * Plain holder of two coordinates and three strings for a named map point.
 */
package com.torvora.android.object;

public class Point {
		public double mLatitude;
		public double mLongitude;
		public String mName;
		public String mDescription;
		public String mIconUrl;
}
