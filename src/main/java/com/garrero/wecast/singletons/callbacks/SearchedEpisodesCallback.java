/*
 * Appends one batch of episode search results to the shared searched-episodes list and stores the
 * reply's lastDocId in the services singleton. It then posts Loaded and clears the searching flag.
 * Failure posts Failed and clears the flag without touching the stored id.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.SearchedEpisodesResponse;
import com.garrero.wecast.events.episodes.SearchedEpisodesEvent;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class SearchedEpisodesCallback implements Callback<SearchedEpisodesResponse> {

    @Override
    @Background
    public void success(SearchedEpisodesResponse searchedEpisodesResponse, Response response) {

        final boolean receivedNewRecords = App.data().loadReceivedEpisodes(
                searchedEpisodesResponse,
                App.services().getSearchedEpisodes(),
                true);

        // The id is saved before Loaded is posted, so listeners already see the new value.
        App.services().setLastEpisodeDocId(searchedEpisodesResponse.lastDocId);

        App.getBus().post(new SearchedEpisodesEvent.Loaded(receivedNewRecords));
        App.services().setSearchingEpisodes(false);
    }

    @Override
    public void failure(RetrofitError error) {
        App.getBus().post(new SearchedEpisodesEvent.Failed());
        App.services().setSearchingEpisodes(false);
    }
}
