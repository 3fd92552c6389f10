// Stand-in for com.facebook.FacebookSdk (Facebook Android SDK 4.x, whose sign-in service is not
// rebuilt here). Called by AppServices.initialize as FacebookSdk.sdkInitialize(Context), before it
// creates its trackers and reads AccessToken.getCurrentAccessToken(). It keeps the application
// context and restores the signed-in local user saved by AccessToken and Profile, the way the SDK
// restores its cached token at start.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Entry point of the stand-in SDK. Must run before a sign-in is stored.
 */
public final class FacebookSdk {

    /**
     * SharedPreferences file holding the current token and profile of the local user.
     */
    static final String PREFERENCES_NAME = "com.facebook.local";

    private static Context sApplicationContext;

    /**
     * The current token and profile are those saved last. A new application (a new process, or a
     * new test application) also drops the trackers of the previous one.
     */
    public static synchronized void sdkInitialize(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != sApplicationContext) {
            // The SDK has no such reset of its trackers; it is this stub's own.
            AccessTokenTracker.TRACKERS.clear();
            ProfileTracker.TRACKERS.clear();
        }
        sApplicationContext = applicationContext;
        SharedPreferences preferences = getPreferences();
        String token = preferences.getString("token", null);
        AccessToken.current = token == null ? null : new AccessToken(token,
                preferences.getString("token_user_id", null), new Date(preferences.getLong("token_expires", 0)));
        String profileId = preferences.getString("profile_id", null);
        Profile.current = profileId == null ? null : new Profile(profileId, preferences.getString("profile_name", null));
    }

    public static Context getApplicationContext() {
        // Before sdkInitialize this is null, whereas the SDK throws because it is not initialized.
        return sApplicationContext;
    }

    static SharedPreferences getPreferences() {
        return sApplicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
