/*
 * Relays each connectivity broadcast it receives to the app's event bus as a
 * ConnectivityEvent.Changed, carrying no details from the intent.
 */
package com.garrero.wecast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrero.wecast.events.services.ConnectivityEvent;
import com.garrero.wecast.singletons.App;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        App.getBus().post(new ConnectivityEvent.Changed());
    }
}
