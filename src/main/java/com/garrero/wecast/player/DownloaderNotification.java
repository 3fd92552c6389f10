/*
 * Drives one download notification through static state shared by all callers. showNotification
 * must run first: it creates the manager and builder and marks the notification visible.
 * updateProgress and updateTitle then rebuild it and repost it under the same id, and
 * closeNotification cancels it. The builder is reused across shows, so any field set on it stays
 * until overwritten.
 */
package com.garrero.wecast.player;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.garrero.wecast.R;
import com.garrero.wecast.app.player.PlayerActivity;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;

import java.util.Date;

public class DownloaderNotification {

    public static final int NOTIFICATION_ID = 4;

    private static boolean visible = false;
    private static NotificationCompat.Builder mNotificationBuilder;
    private static NotificationManager mNotificationManager;
    /**
     * Holds the time of the last throttled title change in updateProgress; null lets the next
     * non-zero progress set the title at once.
     */
    private static Date mLastTitleChangeTime = null;

    public static boolean isVisible() {
        return visible;
    }

    public static void showNotification(Context context) {
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if(mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(context);
        }
        
        mNotificationBuilder
            .setContentTitle(App.state().getResourceString(R.string.starting_download))
            .setContentText("")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setWhen(0)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(0x00000000);

        // Tapping the notification opens PlayerActivity and clears the activities above it;
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier matching intent.
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotificationBuilder.setContentIntent(pintent);
        visible = true;

        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    public static void updateProgress(String title, int newDownloads, int max, int progress) {
        if(mNotificationBuilder != null && visible) {
            // A progress of 0 makes the bar spin and brings back the starting message as the
            // title.
            boolean indeterminate = progress == 0;

            if(indeterminate) {
                mNotificationBuilder.setContentTitle(
                        App.state().getResourceString(R.string.starting_download));
                mLastTitleChangeTime = null;
            }
            else if(mLastTitleChangeTime == null ||
                    Utils.milliSecondsBetween(new Date(), mLastTitleChangeTime) >= 1789L) {
                mNotificationBuilder.setContentTitle(title);
                mLastTitleChangeTime = new Date();
            }

            // Only counts above 1 use the plural string, so 0 and 1 both use the singular.
            String episodes = App.state().getResourceString(
                    newDownloads > 1 ? R.string.episodes : R.string.episode).toLowerCase();

            mNotificationBuilder
                .setContentText(newDownloads + " " + episodes)
                .setProgress(max, progress, indeterminate);

            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    /**
     * Unlike updateProgress, this sets the title with no throttling and leaves the throttle timer
     * as it is.
     */
    public static void updateTitle(String title) {
        if(mNotificationBuilder != null && visible) {
            mNotificationBuilder.setContentTitle(title);
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }
    public static void closeNotification() {
        // The visible guard makes a call before showNotification do nothing instead of using a
        // null manager.
        if(visible) {
            mNotificationManager.cancel(NOTIFICATION_ID);
            visible = false;
        }
    }
}
