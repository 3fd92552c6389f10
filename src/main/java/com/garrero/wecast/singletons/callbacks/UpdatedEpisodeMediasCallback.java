/*
 * Loads the episode media list the server returns for the episode the caller set. When anything
 * new was stored it first posts ShouldRefresh, then it always clears the loading flag and posts
 * Loaded. Failure clears the flag and posts Failed.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.EpisodeMediasResponse;
import com.garrero.wecast.events.player.EpisodeMediaEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class UpdatedEpisodeMediasCallback implements Callback<EpisodeMediasResponse> {

    Episode episode;

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    @Override
    @Background
    public void success(EpisodeMediasResponse episodeMediasResponse, Response response) {
        final boolean receivedNewRecords = App.data().loadReceivedEpisodeMedias(
                episode,
                episodeMediasResponse.episodeMedia);

        // ShouldRefresh is posted ahead of Loaded and only when records were new; otherwise Loaded
        // is the only event.
        if(receivedNewRecords) {
            App.getBus().post(new EpisodeMediaEvent.ShouldRefresh());
        }

        App.services().setLoadingEpisodeMedias(false);
        App.getBus().post(new EpisodeMediaEvent.Loaded());
    }

    @Override
    public void failure(RetrofitError error) {
        App.services().setLoadingEpisodeMedias(false);
        App.getBus().post(new EpisodeMediaEvent.Failed());
    }
}
