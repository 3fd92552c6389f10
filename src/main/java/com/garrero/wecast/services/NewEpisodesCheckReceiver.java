/*
 * onReceive registers one static CheckResultListener on the bus and starts a forced update load.
 * The listener acts on the first Loaded or Failed event, then unregisters itself and clears the
 * static field. A repeat alarm while a check is pending reuses the existing listener but still
 * starts another load.
 */
package com.garrero.wecast.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.events.episodes.PodcastsUpdatesEvent;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.squareup.otto.Subscribe;

/**
 * Fired by the daily alarm that AppState.scheduleNewEpisodesCheck sets. The check is forced,
 * because scheduled checks turn off the automatic ones. When it brings new episodes and new-episode
 * notifications are on, a notification opens them, as a push of new episodes does.
 */
public class NewEpisodesCheckReceiver extends BroadcastReceiver {

    /**
     * Waits for the result of the check; one at a time.
     */
    private static CheckResultListener waitingListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (waitingListener == null) {
            // The application context is kept because the listener outlives this onReceive call
            // and the context it was given.
            waitingListener = new CheckResultListener(context.getApplicationContext());
            App.getBus().register(waitingListener);
        }
        App.services().tryLoadPodcastsUpdates(true);
    }

    public static class CheckResultListener {
        private final Context context;

        CheckResultListener(Context context) {
            this.context = context;
        }

        @Subscribe
        public void loaded(PodcastsUpdatesEvent.Loaded event) {
            // The listener unregisters before anything else, so a later result from another load
            // reaches no listener.
            stopWaiting();
            // A notification needs both new records in the result and the user's notification
            // setting on.
            if (event.isReceivedNewRecords() && App.state().getShowNewEpisodesNotifications()) {
                showNotification();
            }
        }

        @Subscribe
        public void failed(PodcastsUpdatesEvent.Failed event) {
            stopWaiting();
        }

        private void stopWaiting() {
            App.getBus().unregister(this);
            waitingListener = null;
        }

        private void showNotification() {
            // Stores the Episodes row and its first tab so that MainActivity, on seeing
            // pushReceived, reselects that screen.
            App.state().setDrawerPosition(AppState.DRAWER_POSITION_EPISODES);
            App.state().setEpisodesTabPosition(0);

            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP removes any activities stacked above an existing MainActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pushReceived", true);

            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
            // extras. Sharing NOTIFICATION_ID means this replaces a push notification instead of
            // adding a second.
            Notification notification = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification_new_episode)
                    .setContentTitle("WeCast")
                    .setContentText(App.state().getResourceString(R.string.new_episodes_notification))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(CustomPushReceiver.NOTIFICATION_ID, notification);
        }
    }
}
