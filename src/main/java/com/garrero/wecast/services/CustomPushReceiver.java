/*
 * Turns incoming Parse pushes into one of two notifications: payloads with a content-available key
 * feed a growing new-episodes notification, and all others produce a single simple notification.
 * onPushReceive parses the payload and picks the path. showNewEpisodeNotification adds to the
 * static counter and message buffer, then reposts under the same id, so each push replaces the
 * previous notification with combined text. The static state is shared by every receiver instance.
 * It is cleared when onReceive sees ACTION_NOTIFICATION_CLOSED, which is the action the
 * notification's delete intent broadcasts, or when closeNotification is called.
 */
package com.garrero.wecast.services;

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
    private static final String TAG = CustomPushReceiver.class.getName();
    public static final String ACTION_NOTIFICATION_CLOSED =
            "com.garrero.wecast.NOTIFICATIONCLOSED";
    /**
     * The two kinds use different ids, so a simple push never replaces the accumulated
     * new-episodes notification, and the reverse also holds.
     */
    public static final int NOTIFICATION_ID = 2;
    public static final int SIMPLE_NOTIFICATION_ID = 3;

    /**
     * Counts the new-episode pushes shown since the last clear; it lives only as long as the
     * process.
     */
    private static int newEpisodesCount = 0;
    /**
     * Holds every new-episode message since the last clear, newest first, one per line.
     */
    private static StringBuilder allMessages = new StringBuilder();

    public static int getNewEpisodesCount() {
        return newEpisodesCount;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles Parse's own actions first; the close action is then checked
        // separately, because it is this app's own broadcast.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (CustomPushReceiver.ACTION_NOTIFICATION_CLOSED.equals(action)) {
            newEpisodesCount = 0;
            allMessages.setLength(0);
        }
    }

    @Override
    protected void onPushReceive(final Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String message = null;
        boolean hasNewEpisode = false;
        try {
            // A null extras bundle, a missing or malformed payload, or a missing alert all land in
            // the catch, leave message null, and show nothing.
            JSONObject json = new JSONObject(extras.getString("com.parse.Data"));
            message = json.getString("alert");
            hasNewEpisode = json.has("content-available");
        } catch (Exception e) {
            Crashlytics.getInstance().core.log(
                    Log.ERROR,
                    TAG,
                    "error parsing notification json data!");
        }

        if (message != null) {
            if (hasNewEpisode) {
                showNewEpisodeNotification(context, message);
            } else {
                showSimpleNotification(context, message);
            }
        }
    }

    private void showNewEpisodeNotification(final Context context, String message) {
        // When the setting is off, no counter, buffer or navigation state changes, but the update
        // load below still runs.
        if (App.state().getShowNewEpisodesNotifications()) {
            newEpisodesCount++;

            // Prepending keeps the newest first: pushes "A" then "B" give the text "B\nA\n".
            allMessages.insert(0, message + "\n");
            App.services().setPodcastsUpdatesAlreadyCalled(false);
            App.state().setDrawerPosition(AppState.DRAWER_POSITION_EPISODES);
            App.state().setEpisodesTabPosition(0);

            NotificationManager notifManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context);

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.setBigContentTitle("WeCast");
            bigText.bigText(allMessages.toString());

            if (newEpisodesCount > 1) {
                // The subtext appears only from the second push on, for example "3 " followed by
                // the lowercased resource string.
                builder.setSubText(newEpisodesCount + " " + App.state().getResourceString(R.string.new_episodes_notification).toLowerCase());
            }
            builder
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setStyle(bigText)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification_new_episode)
                    .setContentTitle("WeCast")
                    .setContentText(allMessages.toString())
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setGroup("wecast_new_episodes");

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pushReceived", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras. The simple path uses request code 3, so the two keep separate pushReceived
            // values.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pIntent);
            Intent closeIntent = new Intent(CustomPushReceiver.ACTION_NOTIFICATION_CLOSED);
            PendingIntent deleteNotifications =
                    PendingIntent.getBroadcast(App.getApplicationContext(),
                            0, closeIntent, 0);
            builder.setDeleteIntent(deleteNotifications);
            // Add as notification
            notifManager.notify(NOTIFICATION_ID, builder.build());
        }
        // Asks the services to load podcast updates on every new-episode push, whatever the
        // notification setting.
        App.services().tryLoadPodcastsUpdates(false);
    }

    private void showSimpleNotification(final Context context, String message) {
        NotificationManager notifManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle("WeCast");
        bigText.bigText(message);
        builder.setDefaults(Notification.DEFAULT_LIGHTS)
                .setStyle(bigText)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_new_episode)
                .setContentTitle("WeCast")
                .setContentText(message)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setGroup("wecast_simple_notifications");

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("pushReceived", false);
        PendingIntent pIntent = PendingIntent.getActivity(context, SIMPLE_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);
        // Add as notification
        notifManager.notify(SIMPLE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Resets the accumulated state and cancels only the new-episodes notification; a simple
     * notification under SIMPLE_NOTIFICATION_ID stays.
     */
    public static void closeNotification() {
        newEpisodesCount = 0;
        allMessages.setLength(0);
        NotificationManager notifManager =
                (NotificationManager) App.getApplicationContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);
        notifManager.cancel(CustomPushReceiver.NOTIFICATION_ID);
    }
}
