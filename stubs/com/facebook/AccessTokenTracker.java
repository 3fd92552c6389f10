// Stand-in for com.facebook.AccessTokenTracker (Facebook Android SDK 4.x). AppServices.initialize
// subclasses it and overrides onCurrentAccessTokenChanged(AccessToken, AccessToken). A tracker
// starts tracking when it is created and is told of every AccessToken.setCurrentAccessToken.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the changes of the current access token.
 */
public abstract class AccessTokenTracker {

    static final List<AccessTokenTracker> TRACKERS = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        // There is no stopTracking here, so a tracker stays registered until sdkInitialize sees a
        // new application context.
        TRACKERS.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void dispatch(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : TRACKERS) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
