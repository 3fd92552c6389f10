/*
 * Episode detail page that keeps its playback and download controls current by redrawing them
 * whenever an Otto bus event names an episode.
 */
package com.garrero.wecast.app.episodes;

import android.os.Bundle;
import android.view.View;

import com.garrero.wecast.events.player.EpisodeEvent;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.squareup.otto.Subscribe;

public class EpisodeDetailFragment extends BaseEpisodeDetailFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the superclass's
        // creation code runs.
        usedInPlaylist = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActivityElevation(false);
    }

    @Subscribe
    public void episodeAddedToPlaylist(EpisodeEvent.AddedToPlaylist event) {
        updateControls(event.getEpisode());
    }

    @Subscribe
    public void episodePlayed(EpisodeEvent.Played event) {
        updateControls(event.getEpisode());
    }

    @Subscribe
    public void episodeRemovedFromPlaylist(EpisodeEvent.RemovedFromPlaylist event) {
        updateControls(event.getEpisode());
    }

    /**
     * Fully qualified because a second EpisodeEvent class, from the events.episodes package, is
     * needed here beside the imported player one.
     */
    @Subscribe
    public void episodeDeleted(com.garrero.wecast.events.episodes.EpisodeEvent.Deleted event) {
        updateControls(event.getEpisode());
    }

    @Subscribe
    public void playlistDownloadStatusChanged(PlaylistEvent.DownloadStatusChanged event) {
        updateControls(event.getEpisode());
    }
}
