// Stand-in for com.facebook.AccessToken (Facebook Android SDK 4.x). The project calls
// getCurrentAccessToken(), refreshCurrentAccessTokenAsync(), getToken() and getExpires()
// (AppServices, WeCastingFragment). Tokens here belong to the local user signed in by the
// LoginButton stand-in; the current one is kept in memory and saved through FacebookSdk, and every
// change is passed to the started AccessTokenTrackers.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

/**
 * A sign-in token, its user and its expiry date.
 */
public final class AccessToken {

    /**
     * Lifetime given to a token by a sign-in or a refresh: 60 days.
     */
    static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    static AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Replaces the current token (null signs out), saves it and notifies the trackers.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = current;
        current = accessToken;
        if (accessToken != null) {
            FacebookSdk.getPreferences().edit()
                    .putString("token", accessToken.token)
                    .putString("token_user_id", accessToken.userId)
                    .putLong("token_expires", accessToken.expires.getTime())
                    .apply();
        } else {
            FacebookSdk.getPreferences().edit()
                    .remove("token").remove("token_user_id").remove("token_expires").apply();
        }
        // Trackers are called at once, on this thread, even for an unchanged token; the SDK
        // broadcasts only a changed one.
        AccessTokenTracker.dispatch(oldAccessToken, accessToken);
    }

    /**
     * On the main thread, later: gives the current token a new expiry, LIFETIME_MILLIS from now.
     */
    public static void refreshCurrentAccessTokenAsync() {
        // The SDK asks Facebook's servers for a fresh token; this stub sends nothing and only
        // moves the expiry.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    setCurrentAccessToken(new AccessToken(current.token, current.userId,
                            new Date(System.currentTimeMillis() + LIFETIME_MILLIS)));
                }
            }
        });
    }
}
