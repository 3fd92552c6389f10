/*
 * Merges popular podcasts from the server into the shared popular-subscriptions list held by the
 * services singleton and posts Loaded with whether any record was new. It then clears the loading
 * flag. Failure posts Failed before clearing it.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.PopularSubscriptionsResponse;
import com.garrero.wecast.events.discover.PopularSubscriptionsEvent;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class PopularSubscriptionsCallback implements Callback<PopularSubscriptionsResponse> {

    @Override
    @Background
    public void success(PopularSubscriptionsResponse popularSubscriptionsResponse, Response response) {

        // The argument order is list first and response second, the reverse of
        // loadReceivedEpisodes. The final flag is true here but false for the featured and
        // searched podcast lists.
        final boolean receivedNewRecords = App.data().loadReceivedPodcasts(
                App.services().getPopularSubscriptions(),
                popularSubscriptionsResponse,
                true);

        App.getBus().post(new PopularSubscriptionsEvent.Loaded(receivedNewRecords));
        App.services().setLoadingPopularSubscriptions(false);
    }

    @Override
    public void failure(RetrofitError error) {
        App.getBus().post(new PopularSubscriptionsEvent.Failed());
        App.services().setLoadingPopularSubscriptions(false);
    }
}
