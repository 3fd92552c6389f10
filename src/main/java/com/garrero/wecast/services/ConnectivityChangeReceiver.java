/*
 * Posts a ConnectivityEvent.Changed on the app bus for every broadcast it receives, without
 * reading the intent's action or extras.
 */
package com.garrero.wecast.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrero.wecast.events.services.ConnectivityEvent;
import com.garrero.wecast.singletons.App;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        App.getBus().post(new ConnectivityEvent.Changed());
    }
}
