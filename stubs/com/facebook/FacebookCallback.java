// Stand-in for com.facebook.FacebookCallback (Facebook Android SDK 4.x), implemented by
// SyncOptionsFragment for the LoginButton's sign-in result.
package com.facebook;

/**
 * Result of a sign-in.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
