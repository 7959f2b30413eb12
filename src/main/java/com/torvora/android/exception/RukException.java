package com.torvora.android.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the app's checked exceptions. Subclasses keep the cause's text in message and log the
 * cause's stack trace as a string.
 */
public class RukException extends Exception {

	private static final long serialVersionUID = 1L;

	protected String message;

	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
