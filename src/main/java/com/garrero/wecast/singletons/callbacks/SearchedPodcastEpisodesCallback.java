/*
 * Retrofit callback for a page of episode search results: on success the reply is passed to
 * loadReceivedEpisodes along with the services' episode list, whose entries are then merged into
 * the data store's searched episodes. It saves lastDocId as the paging cursor, posts Loaded and
 * clears the searching flag. HTTP errors and transport failures both post Failed and clear the
 * flag instead.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.SearchedEpisodesResponse;
import com.garrero.wecast.events.episodes.SearchedEpisodesEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.singletons.App;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EBean
public class SearchedPodcastEpisodesCallback implements Callback<SearchedEpisodesResponse> {

    @Override
    @Background
    public void onResponse(Call<SearchedEpisodesResponse> call, Response<SearchedEpisodesResponse> response) {
        if (response.isSuccessful()) {
            int foundEpisodesCount = 0;
            List<Episode> localEpisodes = App.data().getSearchedEpisodes();
            List<Episode> remoteEpisodes = App.services().getSearchedPodcastEpisodes();
            App.data().loadReceivedEpisodes(response.body(), remoteEpisodes, true);
            for (Episode remoteEpisode: remoteEpisodes) {
                // indexOf compares with Episode.equals, so episodes already listed from earlier
                // pages are not added twice; for example, a page of 10 with 3 already present
                // appends 7 and posts Loaded(true), while a page of only repeats posts
                // Loaded(false).
                int existingEpisodeIndex = localEpisodes.indexOf(remoteEpisode);
                if (existingEpisodeIndex < 0) {
                    localEpisodes.add(remoteEpisode);
                    foundEpisodesCount++;
                }
            }
            App.services().setLastPodcastEpisodeDocId(response.body().lastDocId);
            App.getBus().post(new SearchedEpisodesEvent.Loaded(foundEpisodesCount > 0));
            App.services().setSearchingPodcastEpisodes(false);
        } else handleError();
    }

    private void handleError() {
        App.getBus().post(new SearchedEpisodesEvent.Failed());
        App.services().setSearchingPodcastEpisodes(false);
    }

    @Override
    public void onFailure(Call<SearchedEpisodesResponse> call, Throwable t) {
        handleError();
    }
}
