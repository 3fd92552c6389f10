/*
 * Fills the shared searched-subscriptions list with podcasts from a server search and stores the
 * reply's lastDocId. Unlike the episode search callback, it clears the searching flag before
 * posting Loaded or Failed, so listeners already see the search as finished.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.SearchedSubscriptionsResponse;
import com.garrero.wecast.events.discover.SearchedSubscriptionsEvent;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class SearchedSubscriptionsCallback implements Callback<SearchedSubscriptionsResponse> {

    @Override
    @Background
    public void success(SearchedSubscriptionsResponse searchedSubscriptionsResponse, Response response) {

        final boolean receivedNewRecords = App.data().loadReceivedPodcasts(
                App.services().getSearchedSubscriptions(),
                searchedSubscriptionsResponse,
                false);

        // The id is set before Loaded goes out; on failure it keeps its previous value.
        App.services().setLastPodcastDocId(searchedSubscriptionsResponse.lastDocId);

        App.services().setSearchingSubscriptions(false);
        App.getBus().post(new SearchedSubscriptionsEvent.Loaded(receivedNewRecords));
    }

    @Override
    public void failure(RetrofitError error) {
        App.services().setSearchingSubscriptions(false);
        App.getBus().post(new SearchedSubscriptionsEvent.Failed());
    }
}
