/*
 * Keeps one media-style player notification built from static state: a cached builder, a reusable
 * play/pause action, and a table of broadcast pending intents keyed by button icon.
 * showNotification must run first. It creates the intents and builder on first use, adds the fixed
 * buttons once, and returns the built Notification for the caller to post. refreshNotification and
 * updateNotificationIcon repost under NOTIFICATION_ID only while visible is true.
 * updateNotification updates the play/pause action in place, along with the ongoing flag and
 * titles, and starts an artwork load only when the episode changes. closeNotification and
 * notificationClosed both clear visible, so refreshes are dropped until showNotification runs
 * again.
 */
package com.garrero.wecast.services;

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
    public static final int NOTIFICATION_ID = 1;
    /**
     * Set once by initialize; its null check is what guards the whole initialization.
     */
    private static NotificationManager mNotificationManager;
    /**
     * Created once and reused, so its actions, style and intents persist across shows and
     * refreshes.
     */
    private static NotificationCompat.Builder mNotificationBuilder;
    /**
     * The single action object added to the builder; it is changed in place rather than replaced.
     */
    private static android.support.v4.app.NotificationCompat.Action mPlayPauseAction;
    /**
     * The episode whose artwork was last requested; null forces the next update to load artwork
     * again.
     */
    private static Episode mLastEpisodeOfIcon;
    /**
     * Kept in a static field so the image load target stays strongly referenced, as Picasso needs
     * for targets, and is reused across loads.
     */
    private static Target mIconTarget;
    private static boolean visible = false;
    /**
     * Keyed by drawable id, so updatePlayPauseAction finds the right intent from the icon it
     * picked.
     */
    private static final SparseArray<PendingIntent> mIntents = new SparseArray<>();

    public static boolean isVisible() {
        return visible;
    }

    /**
     * Runs only once, using the first context it is given. Every pending intent uses request code
     * 0, but each wraps a different action, so each stays a distinct pending intent.
     */
    private static void initialize(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mIntents.put(R.drawable.ic_notification_play,
                    PendingIntent.getBroadcast(context,
                            0,
                            new Intent(
                                    NotificationIntentReceiver.ACTION_PLAY),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(R.drawable.ic_notification_pause,
                    PendingIntent.getBroadcast(context,
                            0,
                            new Intent(
                                    NotificationIntentReceiver.ACTION_PAUSE),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(
                    R.drawable.ic_notification_seconds_backward,
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent(
                                    NotificationIntentReceiver.ACTION_SKIP_BACKWARDS),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(
                    R.drawable.ic_notification_seconds_forward,
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent(
                                    NotificationIntentReceiver.ACTION_SKIP_FORWARD),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(
                    R.drawable.ic_notification_episode_backward,
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent(
                                    NotificationIntentReceiver.ACTION_PRIOR_EPISODE),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(
                    R.drawable.ic_notification_episode_forward,
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent(
                                    NotificationIntentReceiver.ACTION_NEXT_EPISODE),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            mIntents.put(
                    R.drawable.ic_notification_close,
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent(
                                    NotificationIntentReceiver.ACTION_CLOSE_MINI_PLAYER),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    public static Notification showNotification (
            Context context,
            PlayerState playerState,
            Podcast podcast,
            Episode episode) {
        initialize(context);

        // The button list is built only on the first call. The order is back, play/pause, forward,
        // close, so compact indices 0 and 1 show the ten-second back button and play/pause.
        if (mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(context);

            mNotificationBuilder
                    .addAction(R.drawable.ic_notification_seconds_backward,
                            App.state().getResourceString(R.string.ten_seconds),
                            mIntents.get(R.drawable.ic_notification_seconds_backward));

            // Must come before the addAction below, because mPlayPauseAction is still null on the
            // first call until this creates it.
            updatePlayPauseAction(playerState);
            mNotificationBuilder
                    .addAction(mPlayPauseAction);

            mNotificationBuilder
                    .addAction(R.drawable.ic_notification_seconds_forward,
                            App.state().getResourceString(R.string.thirty_seconds),
                            mIntents.get(R.drawable.ic_notification_seconds_forward));

            mNotificationBuilder
                    .addAction(R.drawable.ic_notification_close,
                            App.state().getResourceString(R.string.close),
                            mIntents.get(R.drawable.ic_notification_close));

            mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                    .setShowWhen(false)
                    .setCategory(Notification.CATEGORY_TRANSPORT)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setLargeIcon(
                            BitmapFactory
                                    .decodeResource(
                                            context.getResources(),
                                            R.drawable.ic_launcher_wecast))
                    .setStyle(
                            new NotificationCompat.MediaStyle()
                                    .setShowActionsInCompactView(0, 1));

            // Create an intent that will launch player activity
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("showPlayingNow", true);
            PendingIntent pIntent =
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationBuilder.setContentIntent(pIntent);

            Intent closeIntent =
                    new Intent(
                            NotificationIntentReceiver.ACTION_MINI_PLAYER_CLOSED);
            // Dismissing the notification broadcasts MINI_PLAYER_CLOSED, which the receiver passes
            // on so the visible flag can be cleared.
            PendingIntent deleteNotifications =
                    PendingIntent.getBroadcast(context, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationBuilder.setDeleteIntent(deleteNotifications);
        }

        // Clearing this makes updateNotification always request artwork on a fresh show, even for
        // the same episode as before.
        mLastEpisodeOfIcon = null;
        visible = true;
        updateNotification(context, playerState, podcast, episode);
        return mNotificationBuilder.build();
    }

    /**
     * Needs mNotificationBuilder to exist, since it sets the small icon; only MEDIA_PLAYING shows
     * Pause, and every other state, seeking included, shows Play.
     */
    @SuppressWarnings("deprecation")
    public static void updatePlayPauseAction(PlayerState playerState) {
        int playPauseIcon;
        String text;

        if (playerState == PlayerState.MEDIA_PLAYING) {
            text = App.state().getResourceString(R.string.pause);
            playPauseIcon = R.drawable.ic_notification_pause;
            mNotificationBuilder.setSmallIcon(R.drawable.ic_notification_playing);
        } else {
            text = App.state().getResourceString(R.string.play);
            playPauseIcon = R.drawable.ic_notification_play;
            mNotificationBuilder.setSmallIcon(R.drawable.ic_notification_paused);
        }

        if (mPlayPauseAction == null) {
            mPlayPauseAction =
                    new android.support.v4.app.NotificationCompat.Action(
                            playPauseIcon,
                            text,
                            mIntents.get(playPauseIcon));
        } else {
            // The builder holds this same object from its first addAction, so editing its fields
            // changes what the next build() shows.
            mPlayPauseAction.icon = playPauseIcon;
            mPlayPauseAction.title = text;
            mPlayPauseAction.actionIntent = mIntents.get(playPauseIcon);
        }
    }

    /**
     * Does nothing before the first showNotification or after the notification has been closed.
     */
    public static void refreshNotification(
            Context context,
            PlayerState playerState,
            Podcast podcast,
            Episode episode) {
        if ((mNotificationBuilder != null) && visible) {
            updateNotification(context, playerState, podcast, episode);
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    private static void updateNotification(
            Context context,
            PlayerState playerState,
            Podcast podcast,
            Episode episode) {
        updatePlayPauseAction(playerState);

        // Seeking counts as playing here, so the notification stays ongoing and cannot be swiped
        // away while a seek is in progress.
        boolean isPlaying = (playerState == PlayerState.MEDIA_PLAYING)
                || (playerState == PlayerState.MEDIA_SEEKING);
        mNotificationBuilder.setOngoing(isPlaying)
                .setContentTitle(podcast.title)
                .setContentText(episode.title);

        // Compared through Episode.equals; a null last episode never matches, so artwork is then
        // always requested.
        if (!episode.equals(mLastEpisodeOfIcon)) {
            mLastEpisodeOfIcon = episode;
            refreshNotificationIcon(context, episode);
        }
    }

    /**
     * The artwork arrives later through the target, which reposts on its own; a null URL sets the
     * launcher icon right away, and that takes effect on the next build.
     */
    public static void refreshNotificationIcon(final Context context, final Episode episode) {
        final String url = episode.imageUrl();
        if (url != null) {
            // The Picasso load and into() call are posted to the main thread, so this may be
            // called from any thread.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        RequestCreator imageRequest = App.services().getPicasso().load(url);
                        // Off Wi-Fi, the offline policy limits the load to cached images; a cache
                        // miss goes to onBitmapFailed and shows the fallback icon.
                        if (!App.services().isWifiActive()) {
                            imageRequest.networkPolicy(NetworkPolicy.OFFLINE);
                        }
                        // The target is created once, so it keeps the context from the first call
                        // that created it.
                        if (mIconTarget == null) {
                            mIconTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // A bitmap that arrives after closeNotification cleared the
                                    // episode is ignored.
                                    if (mLastEpisodeOfIcon != null) {
                                        updateNotificationIcon(bitmap);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    // Clearing the episode makes the next update try the same
                                    // artwork again, and the launcher icon stands in until then.
                                    mLastEpisodeOfIcon = null;
                                    updateNotificationIcon(
                                            BitmapFactory.decodeResource(
                                                    context.getResources(),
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
        } else {
            // An episode without artwork shows the launcher icon, not the previous episode's.
            mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_wecast));
        }
    }

    public static void updateNotificationIcon(Bitmap icon) {
        if ((mNotificationBuilder != null) && visible) {
            // Hands the builder its own immutable copy rather than the bitmap Picasso returned;
            // nothing happens while hidden.
            Bitmap bitmap = icon.copy(icon.getConfig(), false);
            mNotificationBuilder.setLargeIcon(bitmap);
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    /**
     * Cancels only if this class believes the notification is showing, and resets the artwork
     * episode so a later show loads artwork again.
     */
    public static void closeNotification() {
        if (visible) {
            mLastEpisodeOfIcon = null;
            mNotificationManager.cancel(PlayerNotification.NOTIFICATION_ID);
            visible = false;
        }
    }

    /**
     * The system has already removed the notification, so this only clears the flag;
     * showNotification resets mLastEpisodeOfIcon itself on the next show.
     */
    public static void notificationClosed() {
        visible = false;
    }
}
