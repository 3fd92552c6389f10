// Stand-in for com.facebook.ProfileTracker (Facebook Android SDK 4.x). AppServices.initialize
// subclasses it and overrides onCurrentProfileChanged(Profile, Profile). A tracker starts tracking
// when it is created and is told of every Profile.setCurrentProfile.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the changes of the current profile.
 */
public abstract class ProfileTracker {

    static final List<ProfileTracker> TRACKERS = new CopyOnWriteArrayList<>();

    public ProfileTracker() {
        // Unlike the SDK's tracker, this one has no stopTracking and cannot be stopped.
        TRACKERS.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    static void dispatch(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : TRACKERS) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
