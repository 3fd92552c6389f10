/*
 * Receives player control broadcasts, such as those from the widget's buttons, and calls the
 * matching playlist operation. Nothing happens unless the player service is bound. The two close
 * actions run even without a current item, while the play, pause, skip and episode actions need
 * one. Unrecognized actions are ignored.
 */
package com.garrero.wecast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrero.wecast.services.PlayerService;
import com.garrero.wecast.singletons.App;

public class NotificationIntentReceiver extends BroadcastReceiver {
    /**
     * Senders must use these action strings exactly, since onReceive compares them with equals.
     */
    public static final String ACTION_CLOSE_MINI_PLAYER =
            "com.garrero.wecast.playerservice.CLOSEMINIPLAYER";
    public static final String ACTION_PLAY_PAUSE =
            "com.garrero.wecast.playerservice.PLAY_PAUSE";
    public static final String ACTION_MINI_PLAYER_CLOSED =
            "com.garrero.wecast.playerservice.MINIPLAYERCLOSED";
    public static final String ACTION_PRIOR_EPISODE =
            "com.garrero.wecast.playerservice.PRIOREPISODE";
    public static final String ACTION_NEXT_EPISODE =
            "com.garrero.wecast.playerservice.NEXTEPISODE";
    public static final String ACTION_SKIP_BACKWARDS =
            "com.garrero.wecast.playerservice.SKIPBACKWARDS";
    public static final String ACTION_SKIP_FORWARD =
            "com.garrero.wecast.playerservice.SKIPFORWARD";
    public static final String ACTION_PLAY =
            "com.garrero.wecast.playerservice.PLAY";
    public static final String ACTION_PAUSE =
            "com.garrero.wecast.playerservice.PAUSE";

    private static final String TAG = PlayerService.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (App.playlist().isPlayerServiceBound()) {
            String action = intent.getAction();
            // Closing pauses playback before removing the notification, whereas MINI_PLAYER_CLOSED
            // only tells the playlist it has already closed.
            if (ACTION_CLOSE_MINI_PLAYER.equals(action)) {
                App.playlist().pauseCurrent();
                App.playlist().closeNotification();
            } else if (ACTION_MINI_PLAYER_CLOSED.equals(action)) {
                App.playlist().notificationClosed();
            } else if (App.playlist().currentItem() != null) {
                if (ACTION_PLAY.equals(action)) {
                    App.playlist().playCurrentNow();
                } else if (ACTION_PAUSE.equals(action)) {
                    App.playlist().pauseCurrent();
                } else if (ACTION_PLAY_PAUSE.equals(action)) {
                    // PLAY_PAUSE toggles, whereas PLAY and PAUSE set a fixed state, so repeated
                    // PLAY broadcasts never pause.
                    App.playlist().playPause();
                } else if (ACTION_SKIP_BACKWARDS.equals(action)) {
                    App.playlist().skipSecondsBackwards();
                } else if (ACTION_SKIP_FORWARD.equals(action)) {
                    App.playlist().skipSecondsForward();
                } else if (ACTION_PRIOR_EPISODE.equals(action)) {
                    App.playlist().skipPrevious();
                } else if (ACTION_NEXT_EPISODE.equals(action)) {
                    App.playlist().skipNext();
                }
            }
        }
    }
}
