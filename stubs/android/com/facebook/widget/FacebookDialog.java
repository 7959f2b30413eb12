// Stand-in for the Facebook SDK 3 share dialog: only the result callback types; no dialog is shown.
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {
	private FacebookDialog() {
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		PendingCall() {
		}
	}
}
