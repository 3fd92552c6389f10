/*
 * Keeps the home-screen player widgets in step with the playlist: refreshWidget shows playback
 * controls for the current episode, clearWidget hides them and shows a default icon, and the
 * episode artwork is loaded through Picasso and pushed in a separate update. Every update builds a
 * fresh RemoteViews and merges it into all placed widgets. The static mLastEpisodeOfIcon records
 * which episode's artwork was last requested, so refreshWidget starts a new image load only when
 * the episode changes. onUpdate, clearWidget, a failed load and the absence of any placed widget
 * each reset it to force a reload.
 */
package com.garrero.wecast.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.ItemStatus;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.receivers.NotificationIntentReceiver;
import com.garrero.wecast.singletons.App;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class PlayerWidgetProvider extends AppWidgetProvider {
    /**
     * One Picasso target, created lazily and reused by every icon load; its callbacks push the
     * bitmap to all widgets rather than returning it to a caller.
     */
    private static Target mIconTarget;
    /**
     * Episode whose artwork was last requested; null means the next refreshWidget will load the
     * icon again.
     */
    private static Episode mLastEpisodeOfIcon = null;


    /**
     * Called by the system when widgets need redrawing; shows controls only when the playlist
     * reports a playable current item, otherwise the empty state.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // forget the last icon so it gets reloaded
        mLastEpisodeOfIcon = null;
        if (App.playlist().isCurrentItemPlayable()) {
            refreshWidget(context, App.playlist().currentEpisode(), App.playlist().currentItem(), App.playlist().getPlayerState());
        } else
            clearWidget(context);
    }

    /**
     * Looks up the ids of all placed instances of this widget; when none are placed it forgets the
     * icon episode, so a widget added later gets its artwork loaded instead of waiting for an
     * episode change.
     */
    private static int[] allWidgetIds(Context context) {
        ComponentName widget = new ComponentName(context, PlayerWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgetIds = manager.getAppWidgetIds(widget);
        if (widgetIds.length == 0)
            mLastEpisodeOfIcon = null;
        return widgetIds;
    }

    /**
     * The same views are pushed to every placed widget. Each update sets only part of the widget
     * (the controls, or the icon), so it is merged into what the widget already has.
     */
    private static void updateWidgetControls(Context context, int[] allWidgetIds, RemoteViews updateViews) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int widgetId : allWidgetIds) {
            manager.partiallyUpdateAppWidget(widgetId, updateViews);
        }
    }

    /**
     * Tapping the artwork opens MainActivity; CLEAR_TOP brings an existing instance forward by
     * removing activities above it rather than stacking another.
     */
    private static void setMainActivityIntent(Context context, RemoteViews updateViews) {
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        updateViews.setOnClickPendingIntent(R.id.icon,
                PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Rebuilds the controls for the given playback state and pushes them to every widget, doing
     * nothing when no widget is placed; episode must be non-null, since equals is called on it
     * below.
     */
    public static void refreshWidget(final Context context, Episode episode, PlayerItem item, PlayerState mediaPlayerState) {
        int[] widgetIds = allWidgetIds(context);

        if (widgetIds.length > 0) {
            RemoteViews updateViews;
            updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.player_widget);

            setMainActivityIntent(context, updateViews);
            updateViews.setViewVisibility(R.id.buttons_layout, View.VISIBLE);
            // ItemStatus decides from the episode, item and player state whether loading is in
            // progress and which play/pause image to show.
            ItemStatus status = new ItemStatus(episode, item, mediaPlayerState, true);
            // While loading, the spinner replaces the play/pause button; the two visibilities are
            // always opposite.
            updateViews.setViewVisibility(R.id.progress_bar, status.isShowLoadingProgress() ? View.VISIBLE : View.GONE);
            updateViews.setViewVisibility(R.id.play_pause, !status.isShowLoadingProgress() ? View.VISIBLE : View.GONE);

            // All broadcasts use request code 0 but differ by action, so each button gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes any existing one;
            // NotificationIntentReceiver handles them.
            updateViews.setOnClickPendingIntent(R.id.seconds_backward,
                    PendingIntent.getBroadcast(context, 0,
                            new Intent(NotificationIntentReceiver.ACTION_SKIP_BACKWARDS), PendingIntent.FLAG_UPDATE_CURRENT));
            updateViews.setImageViewResource(R.id.play_pause, status.getPlayButtonBackgroundResource());

            updateViews.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getBroadcast(context, 0,
                    new Intent(NotificationIntentReceiver.ACTION_PLAY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT));
            updateViews.setOnClickPendingIntent(R.id.seconds_forward, PendingIntent.getBroadcast(context, 0,
                    new Intent(NotificationIntentReceiver.ACTION_SKIP_FORWARD), PendingIntent.FLAG_UPDATE_CURRENT));
            updateViews.setOnClickPendingIntent(R.id.episode_forward, PendingIntent.getBroadcast(context, 0,
                    new Intent(NotificationIntentReceiver.ACTION_NEXT_EPISODE), PendingIntent.FLAG_UPDATE_CURRENT));

            // The skip and next buttons cannot be pressed while loading.
            updateViews.setBoolean(R.id.seconds_backward, "setEnabled", !status.isShowLoadingProgress());
            updateViews.setBoolean(R.id.seconds_forward, "setEnabled", !status.isShowLoadingProgress());
            updateViews.setBoolean(R.id.episode_forward, "setEnabled", !status.isShowLoadingProgress());

            // Disabled buttons are dimmed to alpha (int)(0.3 * 255) = 76 instead of the full 255.
            updateViews.setInt(R.id.seconds_backward, "setAlpha", status.isShowLoadingProgress() ? (int)(.3 * 255) : 255);
            updateViews.setInt(R.id.seconds_forward, "setAlpha", status.isShowLoadingProgress() ? (int)(.3 * 255) : 255);
            updateViews.setInt(R.id.episode_forward, "setAlpha", status.isShowLoadingProgress() ? (int)(.3 * 255) : 255);

            // Starts an icon load only when the episode differs from the last one requested; the
            // field is set first so repeated refreshes for the same episode don't queue more
            // requests.
            if (!episode.equals(mLastEpisodeOfIcon)) {
                mLastEpisodeOfIcon = episode;
                refreshWidgetIcon(context, episode);
            }

            // The icon is not part of these views; it arrives in a separate partial update once
            // loaded.
            updateWidgetControls(context, widgetIds, updateViews);
        }
    }

    /**
     * Loads the episode artwork and hands it to updateWidgetIcon; an episode without an image URL
     * leaves the current icon unchanged. The request runs on the main looper, where Picasso
     * requires into(Target) to be called.
     */
    public static void refreshWidgetIcon(final Context context, Episode episode) {
        final String iconUrl = episode.imageUrl();
        if (iconUrl != null) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final RequestCreator imageRequest = App.services().getPicasso().load(iconUrl);
                    // Off Wi-Fi, the OFFLINE policy limits the load to Picasso's caches, so an
                    // uncached image fails instead of using mobile data.
                    if (!App.services().isWifiActive())
                        imageRequest.networkPolicy(NetworkPolicy.OFFLINE);
                    if (mIconTarget == null) {
                        mIconTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // Skips the update when the icon state was reset, for example by
                                // clearWidget, while the load was running, so the default icon
                                // isn't overwritten.
                                if (mLastEpisodeOfIcon != null)
                                    updateWidgetIcon(context, bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // Resetting lets the next refreshWidget retry the load; meanwhile
                                // the launcher icon is shown.
                                mLastEpisodeOfIcon = null;
                                updateWidgetIcon(context, BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.ic_launcher_wecast));
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        };
                    }
                    // A new request into the same target cancels any earlier one still pending for
                    // it.
                    imageRequest.into(mIconTarget);
                }
            });
        }
    }

    /**
     * Pushes a bitmap as the artwork of all placed widgets, leaving the controls untouched.
     */
    public static void updateWidgetIcon(Context context, Bitmap bitmap) {
        int[] widgetIds = allWidgetIds(context);

        if (widgetIds.length > 0) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.player_widget);
            // An immutable copy goes into the views, not the bitmap instance that was passed in.
            Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), false);
            updateViews.setImageViewBitmap(R.id.icon, bitmapCopy);

            updateWidgetControls(context, widgetIds, updateViews);
        }
    }

    /**
     * Shows the empty state: default icon, hidden buttons, and a tap that opens the app. Resetting
     * mLastEpisodeOfIcon makes the next refreshWidget load artwork again and makes a load still in
     * flight skip its update.
     */
    public static void clearWidget(Context context) {
        int[] widgetIds = allWidgetIds(context);
        if (widgetIds.length > 0) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.player_widget);
            setMainActivityIntent(context, updateViews);
            updateViews.setImageViewBitmap(R.id.icon, BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_widget_icon));
            updateViews.setViewVisibility(R.id.buttons_layout, View.GONE);
            mLastEpisodeOfIcon = null;

            updateWidgetControls(context, widgetIds, updateViews);
        }
    }
}
