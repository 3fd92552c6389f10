/*
 * Handles the server's reply to an episode media upload. On success it copies the returned ids
 * onto the media held by this callback, saves that media, clears the services upload flag and
 * posts UploadCompleted. On failure it only clears the flag and posts UploadFailed. The caller
 * must set both the episode and the media before the request finishes, because success reads both.
 * Success runs off the main thread through the bean generated by AndroidAnnotations.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.EpisodeMediaInfoResponse;
import com.garrero.wecast.api.response.EpisodeMediaUploadResponse;
import com.garrero.wecast.events.media.EpisodeMediaUpdateEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.EpisodeMedia;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class EpisodeMediaUploadCallback implements Callback<EpisodeMediaUploadResponse> {
    private Episode episode;
    private EpisodeMedia episodeMedia;


    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    public EpisodeMedia getEpisodeMedia() {
        return episodeMedia;
    }

    public void setEpisodeMedia(EpisodeMedia episodeMedia) {
        this.episodeMedia = episodeMedia;
    }

    @Override
    @Background
    public void success(EpisodeMediaUploadResponse episodeMediaUploadResponse, Response response) {
        final EpisodeMediaInfoResponse info = episodeMediaUploadResponse.result;
        // An id of zero or less marks media the server has not seen yet, so its id comes from the
        // reply. For example, id 0 with a reply id of 42 becomes 42 and sends one analytics event.
        final boolean newFile = episodeMedia.id <= 0;

        if(newFile){
            episodeMedia.id = info.episodeMediaId;

            final Podcast podcast = App.data().getPodcastById(episode.podcastId);
            App.analytics().eventOcurred("Adição de Conteúdo", podcast.title, episode.title, 1L);
        }
        if(info.imageId > 0) {
            episodeMedia.imageId = info.imageId;
        }
        App.data().addOrUpdateEpisodeMedia(episodeMedia);
        App.services().setUpdatingEpisodeMedia(false);
        App.getBus().post(new EpisodeMediaUpdateEvent.UploadCompleted(episodeMedia));
    }

    @Override
    public void failure(RetrofitError error) {
        App.services().setUpdatingEpisodeMedia(false);
        App.getBus().post(new EpisodeMediaUpdateEvent.UploadFailed());
    }
}
