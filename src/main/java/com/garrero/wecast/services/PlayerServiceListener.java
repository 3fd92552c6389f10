/*
 * Callbacks from the player service to its bound client: player events, plus pause and play
 * requested by focus handling.
 */
package com.garrero.wecast.services;

public interface PlayerServiceListener {
    void onMediaPlayerPrepared();
    void onMediaPlayerCompletion();
    void onMediaPlayerSeekComplete();
    void onMediaPlayerError();
    void onMediaPlayerStateChanged();
    void pause();
    void play();
    void updateMediaImage();
}
