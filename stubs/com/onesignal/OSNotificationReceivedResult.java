// Stand-in for com.onesignal.OSNotificationReceivedResult (OneSignal SDK 3.x). NotificationExtender
// reads result.payload.groupKey.
package com.onesignal;

/**
 * A received push, as handed to NotificationExtenderService.onNotificationProcessing.
 */
public class OSNotificationReceivedResult {

    /**
     * Only payload, without OneSignal's restoring, isAppInFocus, androidNotificationId.
     */
    public final OSNotificationPayload payload;

    public OSNotificationReceivedResult(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
