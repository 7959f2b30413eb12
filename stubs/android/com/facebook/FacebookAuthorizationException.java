// Stand-in for the Facebook SDK 3 exception for a refused sign-in or permission.
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
}
