/*
 * Intercepts each incoming OneSignal push before it is shown; a push grouped under new_episodes
 * resets the updates flag and reloads podcast updates.
 */
package com.garrero.wecast.singletons;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class NotificationExtender extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult osNotificationReceivedResult) {
        boolean isCanceled = false;

        if ("new_episodes".equals(osNotificationReceivedResult.payload.groupKey)) {
            App.services().setPodcastsUpdatesAlreadyCalled(false);
            App.services().tryLoadPodcastsUpdates(false);
            if (!App.state().getShowNewEpisodesNotifications()) {
                isCanceled = true;
            }
        }

        // Returning true tells OneSignal to drop the notification unshown, which happens only for
        // new_episodes pushes while the user has new-episode notifications turned off.
        return isCanceled;
    }
}
