/*
 * Drives the home-screen player widget. It builds RemoteViews with play/pause, skip and
 * next-episode buttons that broadcast intents, and applies them as partial updates to every placed
 * widget. refreshWidget runs from the player service on each state change and from onUpdate, which
 * shows the playlist's current episode or clears the widget when nothing is playable. Episode
 * artwork is loaded by Picasso on the main looper into one shared Target and sent in a separate
 * update. mLastEpisodeOfIcon limits reloads to episode changes, and setting it to null forces the
 * next refresh to reload.
 */
package com.garrero.wecast.services;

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
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class PlayerWidgetProvider extends AppWidgetProvider {
	/**
	 * Static and created once, so the Target stays strongly held for Picasso, which references
	 * targets weakly. Each new load into it replaces any pending request.
	 */
	private static Target mIconTarget;
    /**
     * Episode whose icon was last requested; null makes the next refreshWidget reload. Reset by
     * onUpdate, clearWidget, a failed load, and when no widgets are placed.
     */
    private static Episode mLastEpisodeOfIcon;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Forgets the last icon so a system-driven update also redraws the artwork.
        mLastEpisodeOfIcon = null;
        if (App.playlist().isCurrentItemPlayable()) {
            refreshWidget(
                    context,
                    App.playlist().getPlayerState(),
                    App.playlist().currentEpisode()
            );
        } else {
            clearWidget(context);
        }
	}
	
	/**
	 * With no widgets placed, the icon record is reset so a widget added later gets artwork on its
	 * first refresh.
	 */
	private static int[] allWidgetIds(Context context) {
		ComponentName widget = new ComponentName(context, PlayerWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] widgetIds = manager.getAppWidgetIds(widget);
        if (widgetIds.length == 0) {
            mLastEpisodeOfIcon = null;
        }
        return widgetIds;
	}
	
	private static void updateWidgetControls(Context context, int[] allWidgetIds, RemoteViews updateViews) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		// Update every widget with the given views. Each update sets only part of the widget (the
		// controls, or the icon), so it is merged into what the widget already has.
		for (int widgetId: allWidgetIds) {
			manager.partiallyUpdateAppWidget(widgetId, updateViews);
		}
	}
	
	private static void setMainActivityIntent(Context context, RemoteViews updateViews) {
        // Create an intent that opens the main activity when the icon is tapped.
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes the same PendingIntent on
        // every call.
        PendingIntent mainActivityIntent = PendingIntent.getActivity(
                context,
                0,
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

		// Attach an on-click listener to the podcast icon.
        updateViews.setOnClickPendingIntent(R.id.icon, mainActivityIntent);
	}
	
	public static void refreshWidget(Context context, PlayerState playerState, Episode episode) {
		int[] allWidgetIds = allWidgetIds(context);
		if (allWidgetIds.length > 0) {
			// Get the layout for the App Widget and attach on-click listeners
			// to the buttons
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.player_widget);

            setMainActivityIntent(context, updateViews);
			
			// While seeking or starting, a spinner replaces play/pause, and the skip buttons are
			// disabled and dimmed to alpha 76 of 255, about 30%.
			boolean is_SEEKING_or_STARTING = playerState == PlayerState.MEDIA_SEEKING || playerState == PlayerState.MEDIA_STARTING;
            updateViews.setViewVisibility(R.id.buttons_layout, View.VISIBLE);
			updateViews.setViewVisibility(R.id.play_pause, is_SEEKING_or_STARTING ? View.GONE : View.VISIBLE);
			updateViews.setViewVisibility(R.id.progress_bar, is_SEEKING_or_STARTING ? View.VISIBLE : View.GONE);
			// All broadcasts use request code 0, but their actions differ, so each button gets its
			// own PendingIntent.
			updateViews.setOnClickPendingIntent(R.id.seconds_backward, PendingIntent.getBroadcast(context, 0, new Intent("com.garrero.wecast.playerservice.SKIPBACKWARDS"), PendingIntent.FLAG_UPDATE_CURRENT));
			// The button shows and sends the opposite of the state: PAUSE while playing, PLAY in
			// every other state.
			if (playerState == PlayerState.MEDIA_PLAYING) {
                updateViews.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getBroadcast(context, 0, new Intent("com.garrero.wecast.playerservice.PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.play_pause, R.drawable.ic_episode_pause);
			} else {
                updateViews.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getBroadcast(context, 0, new Intent("com.garrero.wecast.playerservice.PLAY"), PendingIntent.FLAG_UPDATE_CURRENT));
				updateViews.setImageViewResource(R.id.play_pause, R.drawable.ic_episode_play);
			}
			updateViews.setOnClickPendingIntent(R.id.seconds_forward, PendingIntent.getBroadcast(context, 0, new Intent("com.garrero.wecast.playerservice.SKIPFORWARD"), PendingIntent.FLAG_UPDATE_CURRENT));
			updateViews.setOnClickPendingIntent(R.id.episode_forward, PendingIntent.getBroadcast(context, 0, new Intent("com.garrero.wecast.playerservice.NEXTEPISODE"), PendingIntent.FLAG_UPDATE_CURRENT));

			updateViews.setBoolean(R.id.seconds_backward, "setEnabled", !is_SEEKING_or_STARTING);
			updateViews.setBoolean(R.id.seconds_forward, "setEnabled", !is_SEEKING_or_STARTING);
            updateViews.setInt(R.id.seconds_backward, "setAlpha", is_SEEKING_or_STARTING ? 76 : 255);
			updateViews.setInt(R.id.seconds_forward, "setAlpha", is_SEEKING_or_STARTING ? 76 : 255);
			
			// Update widget icon (refresh only when the icon is different than last)
            if (! episode.equals(mLastEpisodeOfIcon)) {
                // Recorded before the asynchronous load, so refreshes during loading don't start
                // another. The controls go out now, and the bitmap follows in its own partial
                // update.
                mLastEpisodeOfIcon = episode;
                refreshWidgetIcon(context, episode);
            }

			updateWidgetControls(context, allWidgetIds, updateViews);
		}
	}

    /**
     * Loads on the main looper, using the network on Wi-Fi and the cache only otherwise. A null
     * image URL leaves the current icon in place.
     */
    public static void refreshWidgetIcon(final Context context, Episode episode) {
        final String iconUrl = episode.imageUrl();
        if (iconUrl != null) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RequestCreator imageRequest = App.services().getPicasso().load(iconUrl);
                    if (!App.services().isWifiActive()) {
                        imageRequest.networkPolicy(NetworkPolicy.OFFLINE);
                    }
                    if (mIconTarget == null) {
                        mIconTarget = new Target() {
                            @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // A load that finishes after clearWidget or after all widgets were
                                // removed finds null here and is dropped.
                                if (mLastEpisodeOfIcon != null) {
                                    updateWidgetIcon(context, bitmap);
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {
                                // Shows the launcher icon and forgets the episode, so the next
                                // refresh retries the load.
                                mLastEpisodeOfIcon = null;
                                updateWidgetIcon(context, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_wecast));
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                // do nothing
                            }
                        };
                    }
                    imageRequest.into(mIconTarget);
                }
            });
        }
    }
	
	public static void updateWidgetIcon(Context context, Bitmap bitmap) {
		int[] allWidgetIds = allWidgetIds(context);
		if (allWidgetIds.length > 0) {
			// Get the layout for the App Widget
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.player_widget);
			
			// An immutable copy goes into the RemoteViews, which are sent across processes to the
			// widget host.
			Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), false);
			updateViews.setImageViewBitmap(R.id.icon, bitmapCopy);
			updateWidgetControls(context, allWidgetIds, updateViews);
		}
	}
	
	/**
	 * Resets every widget to the placeholder icon with the controls hidden, keeping the
	 * tap-to-open intent. Clearing mLastEpisodeOfIcon makes any pending load be ignored and the
	 * next refreshWidget reload artwork.
	 */
	public static void clearWidget(Context context) {
		int[] allWidgetIds = allWidgetIds(context);
		if (allWidgetIds.length > 0) {			
			// Get the layout for the App Widget and attach an on-click listener
			// to the icon
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.player_widget);

            setMainActivityIntent(context, updateViews);
			
			updateViews.setImageViewBitmap(R.id.icon, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_widget_icon));
            updateViews.setViewVisibility(R.id.buttons_layout, View.GONE);
            mLastEpisodeOfIcon = null;
			updateWidgetControls(context, allWidgetIds, updateViews);
		}
	}
}
