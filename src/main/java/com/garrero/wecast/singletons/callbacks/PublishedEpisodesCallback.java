/*
 * Stores the episodes the server reports for one podcast, passing along the last published episode
 * the caller already had. It then removes the podcast from both the published-episodes and
 * more-episodes loading sets before posting the result. Failure removes it from the same two sets
 * and posts PublishedEpisodesFailed. The caller must set the podcast before the request completes,
 * because it is the key for both sets and for the event.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.EpisodesResponse;
import com.garrero.wecast.events.podcasts.LatestEpisodesEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class PublishedEpisodesCallback implements Callback<EpisodesResponse> {

    boolean listWasEmpty = false;
    Podcast podcast;
    Episode lastPublishedEpisode;

    public void setPodcast(Podcast podcast) {
        this.podcast = podcast;
    }

    public void setListWasEmpty(boolean listWasEmpty) {
        this.listWasEmpty = listWasEmpty;
    }

    public void setLastPublishedEpisode(Episode lastPublishedEpisode) {
        this.lastPublishedEpisode = lastPublishedEpisode;
    }

    @Override
    @Background
    public void success(EpisodesResponse episodesResponse, Response response) {
        final boolean receivedNewRecords = App.data().loadReceivedEpisodes(
                podcast,
                episodesResponse.episodes,
                true,
                lastPublishedEpisode);

        // The podcast is removed from both sets no matter which one the request was tracked in, so
        // neither set keeps it marked as loading.
        App.services().getLoadingPublishedEpisodesPodcastsSet().remove(podcast);
        App.services().getLoadingMoreEpisodesPodcastsSet().remove(podcast);
        App.getBus().post(new LatestEpisodesEvent.PublishedEpisodesLoaded(receivedNewRecords, listWasEmpty, podcast));
    }

    @Override
    public void failure(RetrofitError error) {
        App.services().getLoadingPublishedEpisodesPodcastsSet().remove(podcast);
        App.services().getLoadingMoreEpisodesPodcastsSet().remove(podcast);
        App.getBus().post(new LatestEpisodesEvent.PublishedEpisodesFailed(podcast));
    }
}
