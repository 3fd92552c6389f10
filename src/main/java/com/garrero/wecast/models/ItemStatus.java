/*
 * Works out, once in its constructor, how one episode's play button and progress indicators should
 * look. It uses whether the episode is downloaded or streaming, whether it is the active one, the
 * player state and the item's download status. Playable episodes are judged by the player state,
 * all others by the download status. Any case the branches don't reach keeps the defaults: no
 * progress indicator, drawable ids of 0 and a null content description. The results are fixed
 * fields read through the getters.
 */
package com.garrero.wecast.models;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

public class ItemStatus {

    /**
     * False means nothing to show; each path through the constructor sets at most one of these
     * three flags.
     */
    private boolean showPlaybackProgress = false;
    private boolean showLoadingProgress = false;
    private boolean showDownloadProgress = false;

    /**
     * 0 means the constructor picked no drawable for that variant of the play button.
     */
    private int playButtonBackgroundResource = 0;
    private int playButtonTransparentBackgroundResource = 0;
    private int playButtonPlaylistBackgroundResource = 0;

    private String playButtonContentDescription = null;

    public boolean isShowPlaybackProgress() {
        return showPlaybackProgress;
    }

    public boolean isShowLoadingProgress() {
        return showLoadingProgress;
    }

    public boolean isShowDownloadProgress() {
        return showDownloadProgress;
    }

    public int getPlayButtonBackgroundResource() {
        return playButtonBackgroundResource;
    }

    public int getPlayButtonTransparentBackgroundResource() {
        return playButtonTransparentBackgroundResource;
    }

    public int getPlayButtonPlaylistBackgroundResource() {
        return playButtonPlaylistBackgroundResource;
    }

    public String getPlayButtonContentDescription() {
        return playButtonContentDescription;
    }

    /**
     * episode must be non-null; playerItem is read only on the paths that check its playback or
     * download status, and it must be non-null there.
     */
    public ItemStatus(
            Episode episode,
            PlayerItem playerItem,
            PlayerState mediaPlayerState,
            boolean isActiveEpisode) {

        // A playable episode gets a status only when it is the active one; a downloaded or
        // streaming episode that is not active keeps every default.
        if (episode.downloaded || episode.isStreaming) {
            if (isActiveEpisode) {
                // Seeking or starting shows only the loading indicator and sets no icon.
                if (mediaPlayerState == PlayerState.MEDIA_SEEKING || mediaPlayerState == PlayerState.MEDIA_STARTING) {
                    showLoadingProgress = true;
                } else if (mediaPlayerState == PlayerState.MEDIA_PLAYING) {
                    playButtonBackgroundResource = R.drawable.ic_episode_pause;
                    playButtonTransparentBackgroundResource = R.drawable.ic_pause;
                    playButtonPlaylistBackgroundResource = R.drawable.ic_playlist_playing;
                    playButtonContentDescription = App.state().getResourceString(R.string.pause);
                    showPlaybackProgress = true;
                } else if (mediaPlayerState == PlayerState.MEDIA_NONE || mediaPlayerState == PlayerState.MEDIA_PAUSED) {
                    // With no player state or a paused player, the item's own playback status
                    // chooses between the interrupted icon and the play icon.
                    if (playerItem.playbackStatus == PlaybackStatus.ERROR) {
                        playButtonBackgroundResource = R.drawable.ic_interrupted;
                        playButtonTransparentBackgroundResource = playButtonBackgroundResource;
                        playButtonPlaylistBackgroundResource = playButtonBackgroundResource;
                    } else {
                        // The playlist drawable stays 0 on this path, unlike the playing case.
                        playButtonBackgroundResource = R.drawable.ic_episode_play;
                        playButtonTransparentBackgroundResource = R.drawable.ic_play;
                        playButtonContentDescription = App.state().getResourceString(R.string.play);
                        showPlaybackProgress = true;
                    }
                } else if (mediaPlayerState == PlayerState.MEDIA_ERROR) {
                    playButtonBackgroundResource = R.drawable.ic_interrupted;
                    playButtonTransparentBackgroundResource = playButtonBackgroundResource;
                    playButtonPlaylistBackgroundResource = playButtonBackgroundResource;
                } else {
                    // Any player state not matched above falls back to the waiting icon.
                    playButtonBackgroundResource = R.drawable.ic_waiting;
                    playButtonTransparentBackgroundResource = playButtonBackgroundResource;
                    playButtonPlaylistBackgroundResource = playButtonBackgroundResource;
                }
            }
        } else {
            // Not yet playable: running or moving downloads show the download progress, and any
            // download status not listed below keeps the defaults.
            if (playerItem.downloadStatus == DownloadStatus.RUNNING ||
                    playerItem.downloadStatus == DownloadStatus.MOVING) {
                showDownloadProgress = true;
            } else if (playerItem.downloadStatus == DownloadStatus.INTERRUPTED ||
                    playerItem.downloadStatus == DownloadStatus.PAUSED) {
                playButtonBackgroundResource = R.drawable.ic_interrupted;
                playButtonTransparentBackgroundResource = playButtonBackgroundResource;
                playButtonPlaylistBackgroundResource = playButtonBackgroundResource;
            } else if (playerItem.downloadStatus == DownloadStatus.WAITING) {
                playButtonBackgroundResource = R.drawable.ic_waiting;
                playButtonTransparentBackgroundResource = playButtonBackgroundResource;
                playButtonPlaylistBackgroundResource = playButtonBackgroundResource;
            } else if (playerItem.downloadStatus == DownloadStatus.WITHOUT_DISK_SPACE) {
                playButtonBackgroundResource = R.drawable.ic_waiting_disk_space;
                playButtonTransparentBackgroundResource = playButtonBackgroundResource;
                playButtonPlaylistBackgroundResource = playButtonBackgroundResource;
            }
        }
    }
}
