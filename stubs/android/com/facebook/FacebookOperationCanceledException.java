// Stand-in for the Facebook SDK 3 exception for a sign-in the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
