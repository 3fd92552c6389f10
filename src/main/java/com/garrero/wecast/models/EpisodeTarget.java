/*
 * Subclasses supply the Target callbacks; the episode field is the only state and stays null until
 * setEpisode is called.
 */
package com.garrero.wecast.models;

import com.squareup.picasso.Target;

/**
 * A Picasso target that remembers which episode the requested image belongs to, so a bitmap that
 * arrives after the episode changed can be recognised.
 */
public abstract class EpisodeTarget implements Target {

    private Episode episode;

    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }
}
