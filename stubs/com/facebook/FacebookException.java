// Stand-in for com.facebook.FacebookException (Facebook Android SDK 4.x): the error type of
// FacebookCallback.onError, as SyncOptionsFragment declares it. The local sign-in of the
// LoginButton stand-in never fails, so nothing raises it.
package com.facebook;

/**
 * An error of the sign-in flow.
 */
public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
