/*
 * Applies a batch of podcast updates from the server and then refreshes the new-episodes view. If
 * any records were new, the local new-episodes list is reloaded in the background; otherwise
 * ReloadedLocal(false) is posted directly. Both flags set before the request are echoed back in
 * the final Loaded event.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.PodcastsUpdatesResponse;
import com.garrero.wecast.events.episodes.NewEpisodesEvent;
import com.garrero.wecast.events.episodes.PodcastsUpdatesEvent;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class PodcastsUpdatesCallback implements Callback<PodcastsUpdatesResponse> {

    /**
     * Both fields default to false, so a caller that skips the setters reports false for them in
     * Loaded.
     */
    private boolean listWasEmpty;
    private boolean notificationReceived;

    public void setListWasEmpty(boolean listWasEmpty) {
        this.listWasEmpty = listWasEmpty;
    }

    public void setNotificationReceived(boolean notificationReceived) {
        this.notificationReceived = notificationReceived;
    }

    @Override
    @Background
    public void success(PodcastsUpdatesResponse podcastsUpdatesResponse, Response response) {
        final boolean receivedNewRecords = App.data().loadReceivedPodcastsUpdates(podcastsUpdatesResponse);
        // The flag is cleared right after the data is stored, ahead of the reload and both bus
        // posts.
        App.services().setLoadingPodcastsUpdates(false);

        if(receivedNewRecords) {
            App.data().loadNewEpisodesLocalInBackground(false);
        }
        else {
            App.getBus().post(new NewEpisodesEvent.ReloadedLocal(false));
        }

        App.getBus().post(new PodcastsUpdatesEvent.Loaded(receivedNewRecords, listWasEmpty, notificationReceived));
    }

    @Override
    public void failure(RetrofitError error) {
        App.services().setLoadingPodcastsUpdates(false);
        App.getBus().post(new PodcastsUpdatesEvent.Failed());
    }
}
