/*
 * Turns results from an external podcast search into unsaved entries appended to the shared
 * searched-subscriptions list, then posts Loaded and clears the searching flag. Each entry pairs a
 * placeholder Podcast, titled from the collection and artist names, with a Subscription built from
 * the feed URL. Failure logs the error message to Crashlytics at IMMEDIATE priority, posts Failed
 * and clears the flag.
 */
package com.garrero.wecast.singletons.callbacks;

import com.crashlytics.android.Crashlytics;
import com.garrero.wecast.api.response.ITunesSearchResponse;
import com.garrero.wecast.api.response.ITunesSubscriptionResponse;
import com.garrero.wecast.events.discover.SearchedSubscriptionsEvent;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.models.Subscription;
import com.garrero.wecast.singletons.App;

import io.fabric.sdk.android.services.concurrency.Priority;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class SearchedSubscriptionsInITunesCallback implements Callback<ITunesSearchResponse> {

    private static final String TAG = SearchedSubscriptionsInITunesCallback.class.getName();

    @Override
    @Background
    public void success(ITunesSearchResponse iTunesSearchResponse, Response response) {

        final List<PodcastSubscription> results = App.services().getSearchedSubscriptions();
        // Whether new records arrived is judged by the reported resultCount, not by how many
        // entries were actually added.
        final boolean receivedNewRecords = iTunesSearchResponse.resultCount > 0;

        // The id uses the list size before each add. With 3 entries already present, the ids run
        // -4, -5 and so on, so they stay distinct within the list.
        for(ITunesSubscriptionResponse result : iTunesSearchResponse.results){
            // The feed URL fills both URL fields and each result gets its own negative id. Nothing
            // is saved to storage here; only the shared list changes.
            final Subscription subscription = new Subscription(
                    -1L - results.size(), result.feedUrl, result.feedUrl, -1L, null, 999999);

            // The title joins the two names with a hyphen: collection "Show" and artist "Studio"
            // give "Show - Studio". Every other field is a fixed default.
            final Podcast podcast = new Podcast(
                    -1L, "", result.collectionName + " - " + result.artistName, "",
                    false, "", 0d, 0d,
                    0d, 0d,0d, 0d,
                    0d, 0d, 0d, 0L, "", null);

            results.add(new PodcastSubscription(podcast, subscription));

        }

        App.getBus().post(new SearchedSubscriptionsEvent.Loaded(receivedNewRecords));
        App.services().setSearchingSubscriptions(false);
    }

    @Override
    public void failure(RetrofitError error) {
        Crashlytics.getInstance().core.log(Priority.IMMEDIATE.ordinal(), TAG, error.getMessage());
        App.getBus().post(new SearchedSubscriptionsEvent.Failed());
        App.services().setSearchingSubscriptions(false);
    }
}
