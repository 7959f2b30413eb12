/*
 * Wraps a Throwable as a RukException, keeping the cause's message, logging its stack trace at
 * info level, and adding an XML-parsing prefix to the message.
 */
package com.torvora.android.exception;

import android.util.Log;

public class MalformedXMLException extends RukException {

	private static final long serialVersionUID = 1L;

	public MalformedXMLException(Throwable e) {
		message = e.getMessage();
		Log.i("MalformedXMLException", getStackTrace(e));
	}

	@Override
	public String getMessage() {
		return "XML not parsed correctly, check for errors: " + message;
	}

}
