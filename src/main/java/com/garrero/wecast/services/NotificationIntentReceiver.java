/*
 * Receives the broadcasts sent by the player notification's buttons and passes them to the
 * playlist, ignoring all of them while the player service is unbound. The two close actions are
 * handled even when there is no current item. Every transport action needs a current item, and any
 * action not listed falls through with no effect. Each action string must match the one
 * PlayerNotification wraps in its pending intents.
 */
package com.garrero.wecast.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrero.wecast.singletons.App;

public class NotificationIntentReceiver extends BroadcastReceiver {
    private static final String TAG = PlayerService.class.getName();

    public static final String ACTION_CLOSE_MINI_PLAYER =
            "com.garrero.wecast.playerservice.CLOSEMINIPLAYER";
    public static final String ACTION_MINI_PLAYER_CLOSED =
            "com.garrero.wecast.playerservice.MINIPLAYERCLOSED";
    public static final String ACTION_PLAY =
            "com.garrero.wecast.playerservice.PLAY";
    public static final String ACTION_PAUSE =
            "com.garrero.wecast.playerservice.PAUSE";
    public static final String ACTION_SKIP_BACKWARDS =
            "com.garrero.wecast.playerservice.SKIPBACKWARDS";
    public static final String ACTION_SKIP_FORWARD =
            "com.garrero.wecast.playerservice.SKIPFORWARD";
    public static final String ACTION_PRIOR_EPISODE =
            "com.garrero.wecast.playerservice.PRIOREPISODE";
    public static final String ACTION_NEXT_EPISODE =
            "com.garrero.wecast.playerservice.NEXTEPISODE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (App.playlist().isPlayerServiceBound()) {
            String action = intent.getAction();
            if (NotificationIntentReceiver.ACTION_CLOSE_MINI_PLAYER.equals(action)) {
                // Pausing before closing means the close button also stops the audio, instead of
                // leaving it playing with no notification controls.
                App.playlist().pauseCurrent();
                App.playlist().closeNotification();
            } else if (NotificationIntentReceiver.ACTION_MINI_PLAYER_CLOSED.equals(action)) {
                // This arrives through the notification's delete intent after the user dismisses
                // it, so only the playlist's record is updated and nothing is cancelled.
                App.playlist().notificationClosed();
            } else if (App.playlist().currentItem() != null) {
                if (NotificationIntentReceiver.ACTION_PLAY.equals(action)) {
                    App.playlist().playCurrentNow();
                } else if (NotificationIntentReceiver.ACTION_PAUSE.equals(action)) {
                    App.playlist().pauseCurrent();
                } else if (NotificationIntentReceiver.ACTION_SKIP_BACKWARDS.equals(action)) {
                    App.playlist().skipSecondsBackwards();
                } else if (NotificationIntentReceiver.ACTION_SKIP_FORWARD.equals(action)) {
                    App.playlist().skipSecondsForward();
                } else if (NotificationIntentReceiver.ACTION_PRIOR_EPISODE.equals(action)) {
                    App.playlist().skipPrevious();
                } else if (NotificationIntentReceiver.ACTION_NEXT_EPISODE.equals(action)) {
                    App.playlist().skipNext();
                }
            }
        }
    }
}
