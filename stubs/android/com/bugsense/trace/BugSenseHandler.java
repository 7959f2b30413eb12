// Stand-in for BugSense crash reporting: starts nothing and reports nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
	private BugSenseHandler() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
	}
}
