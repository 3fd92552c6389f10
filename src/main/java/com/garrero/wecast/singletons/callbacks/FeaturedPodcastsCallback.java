/*
 * Loads featured podcasts into the shared list held by the services singleton, shuffles that list,
 * posts Loaded and then clears the loading flag. Failure posts Failed and clears the flag as well.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.FeaturedPodcastsResponse;
import com.garrero.wecast.events.discover.FeaturedPodcastsEvent;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class FeaturedPodcastsCallback implements Callback<FeaturedPodcastsResponse> {

    @Override
    @Background
    public void success(FeaturedPodcastsResponse featuredPodcastsResponse, Response response) {
        // The top count is stored before the list is filled and shuffled, so it is already set
        // when listeners receive Loaded.
        App.services().setTopCountFeaturedPodcasts(featuredPodcastsResponse.topCount);
        App.data().loadReceivedPodcasts(
                App.services().getFeaturedPodcasts(),
                featuredPodcastsResponse,
                false);
        App.services().shuffleFeaturedPodcasts();
        App.getBus().post(new FeaturedPodcastsEvent.Loaded());
        App.services().setLoadingFeaturedPodcasts(false);
    }

    @Override
    public void failure(RetrofitError error) {
        App.getBus().post(new FeaturedPodcastsEvent.Failed());
        App.services().setLoadingFeaturedPodcasts(false);
    }
}
