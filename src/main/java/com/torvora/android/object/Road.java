/*
 * Holds rows of route coordinates and an array of points; the constructor starts both arrays
 * empty, not null.
 */
package com.torvora.android.object;

public class Road {
		public double[][] mRoute;
		public String mName;
		public String mDescription;
		public int mColor;
		public int mWidth;
		public Point[] mPoints;
		
		public Road(){
			mRoute = new double[0][];
			mPoints = new Point[0];
		}
}
