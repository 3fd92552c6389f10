/*
 * Merges popular episodes from the server into the shared list held by the services singleton and
 * posts Loaded with whether anything new arrived. Only after that does it clear the loading flag.
 * Failure posts Failed and clears the flag.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.PopularEpisodesResponse;
import com.garrero.wecast.events.episodes.PopularEpisodesEvent;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class PopularEpisodesCallback implements Callback<PopularEpisodesResponse> {

    @Override
    @Background
    public void success(PopularEpisodesResponse popularEpisodesResponse, Response response) {

        // The final false argument differs from the searched-episodes callback, which passes true
        // in the same call.
        final boolean receivedNewRecords = App.data().loadReceivedEpisodes(
                popularEpisodesResponse,
                App.services().getPopularEpisodes(),
                false);

        App.getBus().post(new PopularEpisodesEvent.Loaded(receivedNewRecords));
        App.services().setLoadingPopularEpisodes(false);
    }

    @Override
    public void failure(RetrofitError error) {
        App.getBus().post(new PopularEpisodesEvent.Failed());
        App.services().setLoadingPopularEpisodes(false);
    }
}
