// Stand-in for com.onesignal.OSNotificationPayload (OneSignal SDK 3.x, whose Google dependencies no
// registry serves). NotificationExtender reads only its groupKey.
package com.onesignal;

/**
 * Contents of a received push.
 */
public class OSNotificationPayload {

    /**
     * Group the push belongs to (e.g. "new_episodes"); null when it has none.
     */
    public final String groupKey;

    /**
     * Only groupKey; OneSignal's payload carries many more fields.
     */
    public OSNotificationPayload(String groupKey) {
        this.groupKey = groupKey;
    }
}
