/*
 * Callbacks a client gives the player service: media player events with the current item, plus
 * play and pause commands issued on audio focus changes.
 */
package com.garrero.wecast.player;

import com.garrero.wecast.models.PlayerItem;

public interface PlayerServiceListener {

    void updateMediaImage();

    void onMediaPlayerPrepared(PlayerItem currentItem);

    void onMediaPlayerStateChanged();

    void onMediaPlayerSeekComplete();

    void onMediaPlayerCompletion(PlayerItem currentItem);

    void onMediaPlayerError(PlayerItem currentItem);

    void play();
    void pause();
}
