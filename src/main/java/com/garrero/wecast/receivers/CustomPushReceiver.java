/*
 * Turns Parse push messages into notifications: a push whose data has a content-available key
 * counts as a new episode and is merged into one growing notification, while any other push gets a
 * separate simple notification. The merged notification's count and text live in static fields
 * shared by every receiver instance. They are reset either when the user dismisses it, through the
 * delete intent broadcast back to onReceive, or by closeNotification. New-episode pushes also
 * point the app at the episodes screen and trigger a podcast update load.
 */
package com.garrero.wecast.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

public class CustomPushReceiver extends ParsePushBroadcastReceiver {
    /**
     * Number of new-episode pushes merged into the current notification; back to 0 when it is
     * closed.
     */
    private static int newEpisodesCount = 0;
    /**
     * Texts of those pushes, newest first, one per line.
     */
    private static StringBuilder allMessages = new StringBuilder();
    /**
     * The two ids differ, so a simple notification never replaces the new-episode one.
     */
    public static final int NOTIFICATION_ID = 2;
    public static final int SIMPLE_NOTIFICATION_ID = 3;
    public static final String ACTION_NOTIFICATION_CLOSED = "com.garrero.wecast.NOTIFICATIONCLOSED";

    private static final String TAG = CustomPushReceiver.class.getName();

    public static int getNewEpisodesCount() {
        return newEpisodesCount;
    }

    /**
     * The superclass handles the Parse actions such as push receipt first; the dismissal broadcast
     * then clears the merged state so the next push starts a fresh notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_NOTIFICATION_CLOSED.equals(action)) {
            newEpisodesCount = 0;
            allMessages.setLength(0);
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // The payload is JSON under com.parse.Data; a missing or malformed payload, or one without
        // alert, is logged and shows no notification.
        Bundle extras = intent.getExtras();
        String message = null;
        boolean isNewEpisode = false;
        try {
            JSONObject jsonObject = new JSONObject(extras.getString("com.parse.Data"));
            message = jsonObject.getString("alert");
            // Only the presence of content-available matters, not its value.
            isNewEpisode = jsonObject.has("content-available");
        } catch (Exception ex) {
            Crashlytics.getInstance().core.log(Log.ERROR, TAG, "error parsing notification json data!");
        }

        if (message != null) {
            if (isNewEpisode)
                showNewEpisodeNotification(context, message);
            else
                showSimpleNotification(context, message);
        }
    }

    /**
     * Counting and showing happen only when the user enables these notifications; the podcast
     * update load at the end runs either way.
     */
    private void showNewEpisodeNotification(Context context, String message) {
        if (App.state().getShowNewEpisodesNotifications()) {
            //update episodes count
            newEpisodesCount++;
            // Prepending keeps the newest message on top: pushes A then B give the text B then A,
            // each on its own line.
            allMessages.insert(0, message + "\n");
            // Resets the services' already-called flag before the update load below, and sets the
            // drawer and episodes tab position 0 so the app opens there.
            App.services().setPodcastsUpdatesAlreadyCalled(false);
            App.state().setDrawerPosition(AppState.DRAWER_POSITION_EPISODES);
            App.state().setEpisodesTabPosition(0);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle("WeCast");
            style.bigText(allMessages.toString());
            // The sub text appears only for two or more, e.g. a count of 3 gives "3 " followed by
            // the lowercased new_episodes_notification string.
            if (newEpisodesCount > 1)
                notificationBuilder.setSubText(newEpisodesCount + " " + App.state().getResourceString(R.string.new_episodes_notification).toLowerCase());
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS).setStyle(style).setAutoCancel(true).setSmallIcon(R.drawable.ic_notification_new_episode)
                    .setContentTitle("WeCast").setContentText(allMessages.toString())
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setGroup("wecast_new_episodes");
            Intent activityIntent = new Intent(context, MainActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("pushReceived", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            // Dismissing the notification broadcasts ACTION_NOTIFICATION_CLOSED, which onReceive
            // uses to reset the count and messages.
            Intent notificationClosedIntent = new Intent(ACTION_NOTIFICATION_CLOSED);
            PendingIntent deleteIntent = PendingIntent.getBroadcast(App.getApplicationContext(), 0, notificationClosedIntent, 0);
            notificationBuilder.setDeleteIntent(deleteIntent);
            // The same id every time, so the notification is updated in place rather than
            // duplicated.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
        App.services().tryLoadPodcastsUpdates(false);
    }

    /**
     * Each simple push replaces the previous simple notification, since they share one id, so only
     * the latest message is shown.
     */
    private void showSimpleNotification(Context context, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle("WeCast");
        style.bigText(message);
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS).setStyle(style).setAutoCancel(true).setSmallIcon(R.drawable.ic_notification_new_episode)
                .setContentTitle("WeCast").setContentText(message)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setGroup("wecast_simple_notifications");
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("pushReceived", false);
        // A request code of its own, so this intent doesn't replace the new-episode one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, SIMPLE_NOTIFICATION_ID, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(SIMPLE_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Clears the merged state and removes the new-episode notification; a simple notification is
     * left as it is.
     */
    public static void closeNotification() {
        newEpisodesCount = 0;
        allMessages.setLength(0);
        NotificationManager notificationManager = (NotificationManager)App.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
