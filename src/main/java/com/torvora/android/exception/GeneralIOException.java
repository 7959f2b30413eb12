/*
 * Wraps any Throwable as a RukException: it keeps the cause's message, logs the cause's stack
 * trace at info level, and adds an IO prefix to the message.
 */
package com.torvora.android.exception;

import android.util.Log;

public class GeneralIOException extends RukException {

	private static final long serialVersionUID = 1L;

	public GeneralIOException(Throwable e) {
		message = e.getMessage();
		Log.i("GeneralIOException", getStackTrace(e));
	}

	@Override
	public String getMessage() {
		return "General IO Exception: " + message;
	}

}
