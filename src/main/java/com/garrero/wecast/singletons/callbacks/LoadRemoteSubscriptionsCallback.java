/*
 * Receives the user's subscriptions saved on the server and hands them to the data singleton.
 * Success itself neither clears the syncing flag nor posts an event, while failure clears the flag
 * and posts a sync event.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.RemoteSubscriptionsResponse;
import com.garrero.wecast.events.podcasts.SubscriptionsEvent;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class LoadRemoteSubscriptionsCallback implements Callback<RemoteSubscriptionsResponse> {

    @Override
    @Background
    public void success(RemoteSubscriptionsResponse remoteSubscriptionsResponse, Response response) {
        App.data().loadReceivedRemoteSubscriptions(remoteSubscriptionsResponse);
    }

    @Override
    public void failure(RetrofitError error) {
        App.services().setSyncingSubscriptions(false);

        // An HTTP 401 reply gets its own SyncUnauthorized event. Network errors, which carry no
        // response, and every other status go to SyncFailed.
        if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 401) {
            App.getBus().post(new SubscriptionsEvent.SyncUnauthorized());
        }
        else {
            App.getBus().post(new SubscriptionsEvent.SyncFailed());
        }
    }
}
