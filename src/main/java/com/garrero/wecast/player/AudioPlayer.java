package com.garrero.wecast.player;

import android.content.Context;

import org.antennapod.audio.MediaPlayer;

/**
 * Audio player that uses Sonic, which allows changing the playback speed.
 */
public class AudioPlayer extends MediaPlayer {

    public AudioPlayer(Context context) {
        super(context);
    }

    public AudioPlayer(Context context, boolean useService) {
        super(context, useService);
    }

    /**
     * Always true, so speed control works whichever constructor created the player.
     */
    @Override
    protected boolean useSonic() {
        return true;
    }
}
