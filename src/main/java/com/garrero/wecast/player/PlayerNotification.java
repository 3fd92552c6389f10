/*
 * Keeps a single media notification for the player service in static fields and rebuilds it
 * whenever playback or the episode changes. showNotification must run first: it stores the service
 * and creates the notification manager, the broadcast intents keyed by drawable id and a builder
 * that later calls reuse. refreshNotification and updateNotificationIcon change that builder and
 * rebuild only while the visible flag is set, and each rebuild also decides whether the service
 * stays in the foreground. Episode artwork is loaded through Picasso on the main thread and
 * replaces the large icon when it arrives. closeNotification cancels the notification and drops
 * the service reference, while notificationClosed only clears the flag.
 */
package com.garrero.wecast.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.NotificationCompat;
import android.util.SparseArray;

import com.garrero.wecast.R;
import com.garrero.wecast.app.player.PlayerActivity;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.singletons.App;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class PlayerNotification {

    /**
     * Used by notify, cancel and startForeground alike, so the foreground notification and the
     * shown one are the same.
     */
    public static final int NOTIFICATION_ID = 1;

    private static PlayerService mPlayerService;
    /**
     * Episode whose artwork was last requested; compared with equals so the artwork is reloaded
     * only on a change, and null makes the next refresh reload it.
     */
    private static Episode mLastEpisodeOfIcon;
    /**
     * Gate for refreshNotification and updateNotificationIcon; only showNotification sets it to
     * true.
     */
    private static boolean visible = false;
    private static NotificationCompat.Builder mNotificationBuilder;
    private static NotificationManager mNotificationManager;
    private static Notification mNotification;

    /**
     * Broadcast intents keyed by the drawable id of the action that fires them, so an action's
     * icon selects its intent.
     */
    private static final SparseArray<PendingIntent> mIntents = new SparseArray<>();
    /**
     * The single play/pause action given to the builder; updatePlayPauseAction later changes it in
     * place.
     */
    private static android.support.v4.app.NotificationCompat.Action mPlayPauseAction;

    /**
     * Held in a static field because Picasso keeps only a weak reference to a Target, which could
     * otherwise be collected before the image arrives.
     */
    private static Target mIconTarget;

    public static boolean isVisible() {
        return visible;
    }

    /**
     * Runs its body once per process, while the manager is still null, and needs mPlayerService to
     * be set first.
     */
    private static void initializeIfNeeded() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mPlayerService.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every entry uses request code 0 with FLAG_UPDATE_CURRENT; they remain distinct
            // PendingIntents because their intent actions differ.
            mIntents.put(
                R.drawable.ic_notification_play,
                PendingIntent.getBroadcast(
                    mPlayerService,
                    0,
                    new Intent("com.garrero.wecast.playerservice.PLAY_PAUSE"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            // Play and pause share the PLAY_PAUSE broadcast; two keys let updatePlayPauseAction
            // look the intent up by whichever icon it shows.
            mIntents.put(
                R.drawable.ic_notification_pause,
                PendingIntent.getBroadcast(
                    mPlayerService,
                    0,
                    new Intent("com.garrero.wecast.playerservice.PLAY_PAUSE"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(
                R.drawable.ic_notification_seconds_backward,
                PendingIntent.getBroadcast(
                    mPlayerService,
                    0,
                    new Intent("com.garrero.wecast.playerservice.SKIPBACKWARDS"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(
                R.drawable.ic_notification_seconds_forward,
                PendingIntent.getBroadcast(
                    mPlayerService,
                    0,
                    new Intent("com.garrero.wecast.playerservice.SKIPFORWARD"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(
                R.drawable.ic_notification_episode_backward,
                PendingIntent.getBroadcast(
                    mPlayerService,
                    0,
                    new Intent("com.garrero.wecast.playerservice.PRIOREPISODE"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(
                R.drawable.ic_notification_episode_forward,
                PendingIntent.getBroadcast(
                    mPlayerService,
                    0,
                    new Intent("com.garrero.wecast.playerservice.NEXTEPISODE"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(
                R.drawable.ic_notification_close,
                PendingIntent.getBroadcast(
                    mPlayerService,
                    0,
                    new Intent("com.garrero.wecast.playerservice.CLOSEMINIPLAYER"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    public static void showNotification(PlayerService playerService, Podcast podcast, Episode episode) {

        // Replaced on every call, so the latest service is the one asked for its state and moved
        // in and out of the foreground.
        mPlayerService = playerService;

        initializeIfNeeded();

        // The builder and its actions are made once and reused by later calls, including after
        // closeNotification; those later calls only reset the titles before rebuilding.
        if (mNotificationBuilder == null) {
            //Initialize the notification data
            mNotificationBuilder = new NotificationCompat.Builder(mPlayerService);

            mNotificationBuilder.addAction(
                R.drawable.ic_notification_seconds_backward,
                App.state().getResourceString(R.string.ten_seconds), 
                mIntents.get(R.drawable.ic_notification_seconds_backward));
            // Must run before the addAction below, which needs mPlayPauseAction to exist.
            updatePlayPauseAction();
            mNotificationBuilder.addAction(mPlayPauseAction);
            mNotificationBuilder.addAction(
                R.drawable.ic_notification_seconds_forward,
                App.state().getResourceString(R.string.thirty_seconds),
                mIntents.get(R.drawable.ic_notification_seconds_forward));
            mNotificationBuilder.addAction(
                R.drawable.ic_notification_episode_forward, 
                App.state().getResourceString(R.string.skip_forward),
                mIntents.get(R.drawable.ic_notification_episode_forward));

            // setShowActionsInCompactView(0, 1) refers to the order of the addAction calls above:
            // 0 is the ten-second-back action and 1 is play/pause.
            mNotificationBuilder
                .setPriority(Notification.PRIORITY_MAX)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        mPlayerService.getResources(),
                        R.drawable.ic_launcher_wecast))
                .setStyle(
                    new NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(mIntents.get(R.drawable.ic_notification_close)));

            //Configure the action to perform when the notification is pressed
            Intent notificationIntent = new Intent(mPlayerService, PlayerActivity.class);
            notificationIntent.putExtra("showPlayingNow", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    mPlayerService,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            mNotificationBuilder.setContentIntent(pendingIntent);

            // Broadcast sent as the delete intent, when the notification is dismissed.
            Intent closeIntent = new Intent("com.garrero.wecast.playerservice.MINIPLAYERCLOSED");
            PendingIntent deleteIntent = PendingIntent.getBroadcast(
                    mPlayerService,
                    0,
                    closeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            mNotificationBuilder.setDeleteIntent(deleteIntent);
        }

        //Show the notification
        visible = true;
        updateEpisodeTitle(podcast, episode);
        buildNotification();
        // Must follow buildNotification, since startForeground uses the mNotification it produces.
        updateServiceStatus();
    }

    private static void buildNotification() {
        mNotification = mNotificationBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Needs showNotification to have set the service and builder. Picks label, icon and broadcast
     * from the current state and also swaps the small status-bar icon; the existing action is
     * changed in place, because calling addAction again would append another action to the
     * builder.
     */
    public static void updatePlayPauseAction() {
        String label;
        int icon;

        if (mPlayerService.getState() == PlayerState.MEDIA_PLAYING) {
            label = App.state().getResourceString(R.string.pause);
            icon = R.drawable.ic_notification_pause;
            mNotificationBuilder.setSmallIcon(R.drawable.ic_notification_playing);
        } else {
            label = App.state().getResourceString(R.string.play);
            icon = R.drawable.ic_notification_play;
            mNotificationBuilder.setSmallIcon(R.drawable.ic_notification_paused);
        }
        if (mPlayPauseAction == null) {
            mPlayPauseAction = new android.support.v4.app.NotificationCompat.Action(
                icon,
                label,
                mIntents.get(icon));
        } else {
            mPlayPauseAction.icon = icon;
            mPlayPauseAction.title = label;
            mPlayPauseAction.actionIntent = mIntents.get(icon);
        }
    }

    private static void updateServiceStatus() {
        //Ensure that the player service will survive losing context if the player is currently playing
        mPlayerService.startForeground(NOTIFICATION_ID, mNotification);
        //if the player is paused, release service focus, but continue to show the notification
        if (mPlayerService.getState() != PlayerState.MEDIA_PLAYING) {
            mPlayerService.stopForeground(false);
        }
    }

    /**
     * Does nothing before the first showNotification or after either close method; otherwise
     * updates, rebuilds and re-checks foreground status in that order.
     */
    public static void refreshNotification(Podcast podcast, Episode episode) {
        if (mNotificationBuilder != null && visible) {
            updateNotification(podcast, episode);
            buildNotification();
            updateServiceStatus();
        }
    }

    private static void updateEpisodeTitle(Podcast podcast, Episode episode) {
        mNotificationBuilder
            .setContentTitle(podcast.title)
            .setContentText(episode.title);
    }

    private static void updateNotification(Podcast podcast, Episode episode) {
        updatePlayPauseAction();
        // Playing or seeking makes the notification ongoing so it cannot be swiped away; any other
        // state leaves it dismissible.
        boolean isOngoing = mPlayerService.getState() == PlayerState.MEDIA_PLAYING || mPlayerService.getState() == PlayerState.MEDIA_SEEKING;
        mNotificationBuilder.setOngoing(isOngoing);
        updateEpisodeTitle(podcast, episode);
        // equals against a null mLastEpisodeOfIcon is false for a real episode, so the first
        // refresh after closeNotification or a failed load starts a new artwork request.
        if (!episode.equals(mLastEpisodeOfIcon)) {
            mLastEpisodeOfIcon = episode;
            refreshNotificationIcon(episode);
        }
    }

    public static void refreshNotificationIcon(final Episode episode) {
        // When the episode has no image URL nothing is loaded and the current large icon stays.
        final String iconUrl = episode.imageUrl();

        if (iconUrl != null) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            // Posted to the main looper because Picasso's into(Target) must be called on the main
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RequestCreator imageRequest = App.services().getPicasso().load(iconUrl);
                    // Off Wi-Fi only Picasso's cache is used; an image that is not cached ends in
                    // onBitmapFailed and the launcher icon.
                    if (!App.services().isWifiActive()) {
                        imageRequest.networkPolicy(NetworkPolicy.OFFLINE);
                    }
                    // Created once and reused for every load, so Picasso replaces any request
                    // still pending for this target with the new one.
                    if (mIconTarget == null) {
                        mIconTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // mLastEpisodeOfIcon is null after closeNotification, so a bitmap
                                // that arrives after a close is dropped.
                                if (mLastEpisodeOfIcon != null) {
                                    updateNotificationIcon(bitmap);
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // Clearing it makes the next refresh request the artwork again.
                                mLastEpisodeOfIcon = null;
                                // The application's resources: a close during the load has
                                // dropped the service.
                                updateNotificationIcon(
                                    BitmapFactory.decodeResource(
                                        App.getApplicationContext().getResources(),
                                        R.drawable.ic_launcher_wecast));
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };
                    }

                    imageRequest.into(mIconTarget);
                }
            });
        }
    }

    public static void updateNotificationIcon(Bitmap bitmap) {
        // Ignored when no notification is showing; the builder gets an immutable copy rather than
        // the bitmap passed in.
        if (mNotificationBuilder != null && visible) {
            Bitmap iconCopy = bitmap.copy(bitmap.getConfig(), false);
            mNotificationBuilder.setLargeIcon(iconCopy);
            buildNotification();
            updateServiceStatus();
        }
    }

    /**
     * Does nothing if already hidden. Clearing mPlayerService means showNotification has to run
     * again before updatePlayPauseAction is used, while the builder is kept for reuse.
     */
    public static void closeNotification() {
        if (visible) {
            mPlayerService = null;
            mLastEpisodeOfIcon = null;
            mNotificationManager.cancel(NOTIFICATION_ID);
            visible = false;
        }
    }

    /**
     * Only clears the flag: the service, manager and builder stay set, and refreshes are skipped
     * until showNotification runs again.
     */
    public static void notificationClosed() {
        visible = false;
    }
}
