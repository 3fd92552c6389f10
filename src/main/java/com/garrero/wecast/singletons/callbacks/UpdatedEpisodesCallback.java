/*
 * Stores the updated episodes the server returns for one podcast and removes that podcast from the
 * updated-episodes loading set. It then posts UpdatedEpisodesLoaded with whether records were new,
 * the caller's listWasEmpty flag and the podcast. Failure removes the podcast from the set and
 * posts UpdatedEpisodesFailed.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.EpisodesResponse;
import com.garrero.wecast.events.podcasts.LatestEpisodesEvent;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class UpdatedEpisodesCallback implements Callback<EpisodesResponse> {

    boolean listWasEmpty = false;
    Podcast podcast;

    public void setPodcast(Podcast podcast) {
        this.podcast = podcast;
    }

    public void setListWasEmpty(boolean listWasEmpty) {
        this.listWasEmpty = listWasEmpty;
    }

    @Override
    @Background
    public void success(EpisodesResponse episodesResponse, Response response) {
        // Unlike the published-episodes callback, this call passes no last published episode and
        // touches only the updated-episodes set.
        final boolean receivedNewRecords = App.data().loadReceivedEpisodes(
                podcast,
                episodesResponse.episodes,
                true);

        App.services().getLoadingUpdatedEpisodesPodcastsSet().remove(podcast);
        App.getBus().post(new LatestEpisodesEvent.UpdatedEpisodesLoaded(receivedNewRecords, listWasEmpty, podcast));
    }

    @Override
    public void failure(RetrofitError error) {
        App.services().getLoadingUpdatedEpisodesPodcastsSet().remove(podcast);
        App.getBus().post(new LatestEpisodesEvent.UpdatedEpisodesFailed(podcast));
    }
}
