// Stand-in for com.onesignal.NotificationExtenderService (OneSignal SDK 3.x, whose Google
// dependencies no registry serves). Its subclass singletons/NotificationExtender overrides
// onNotificationProcessing(OSNotificationReceivedResult) and reads payload.groupKey.
//
// The service is started with the push as intent extras: EXTRA_GROUP_KEY ("groupKey"), and for the
// notification shown EXTRA_TITLE ("title") and EXTRA_BODY ("body"). On a worker thread it builds the
// result, calls onNotificationProcessing, and shows the notification unless that returned true.
package com.onesignal;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Lets a subclass see each push first and keep it from being shown.
 */
public abstract class NotificationExtenderService extends IntentService {

    public static final String EXTRA_GROUP_KEY = "groupKey";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    /**
     * Returns true when the push is handled and must not be shown.
     */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    protected void onHandleIntent(Intent intent) {
        // OneSignal passes the whole push as a JSON extra; this stub reads only these plain
        // extras.
        String groupKey = intent.getStringExtra(EXTRA_GROUP_KEY);
        OSNotificationReceivedResult result = new OSNotificationReceivedResult(new OSNotificationPayload(groupKey));
        if (!onNotificationProcessing(result)) {
            // One notification per group: a newer push of the same group replaces the older one.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(intent.getStringExtra(EXTRA_BODY))
                    .setGroup(groupKey)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // OneSignal stacks grouped pushes under a summary notification instead of reusing one
            // id per group.
            manager.notify(String.valueOf(groupKey).hashCode(), builder.build());
        }
    }
}
