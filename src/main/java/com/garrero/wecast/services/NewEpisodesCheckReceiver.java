package com.garrero.wecast.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrero.wecast.singletons.App;

/**
 * Fired by the daily alarm that AppState.scheduleNewEpisodesCheck sets. The check is forced,
 * because scheduled checks turn off the automatic ones.
 */
public class NewEpisodesCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        App.services().tryLoadPodcastsUpdates(true);
    }
}
