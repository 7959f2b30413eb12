// Stand-in for the Facebook SDK 3 app events logger: logs nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	private AppEventsLogger() {
	}

	public static void activateApp(Context context) {
	}
}
