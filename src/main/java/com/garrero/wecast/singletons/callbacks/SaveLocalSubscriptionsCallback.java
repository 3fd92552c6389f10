/*
 * Completes the upload of local subscriptions. Success passes the reply to washSubscriptions,
 * clears the syncing flag, records that a sync has run and posts Synced. Failure only clears the
 * flag and posts SyncFailed, and leaves the already-called mark unchanged.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.SaveSubscriptionsResponse;
import com.garrero.wecast.events.podcasts.SubscriptionsEvent;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class SaveLocalSubscriptionsCallback implements Callback<SaveSubscriptionsResponse> {

    @Override
    @Background
    public void success(SaveSubscriptionsResponse saveSubscriptionsResponse, Response response) {
        App.data().washSubscriptions(saveSubscriptionsResponse);
        App.services().setSyncingSubscriptions(false);
        App.services().setSubscriptionsSyncAlreadyCalled(true);
        App.getBus().post(new SubscriptionsEvent.Synced());
    }

    /**
     * Unlike the remote-load callback, failures here are not split by HTTP status.
     */
    @Override
    public void failure(RetrofitError error) {
        App.services().setSyncingSubscriptions(false);
        App.getBus().post(new SubscriptionsEvent.SyncFailed());
    }
}
