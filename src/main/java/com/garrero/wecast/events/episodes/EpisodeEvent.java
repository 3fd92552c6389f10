/*
 * Groups four episode actions (cover image saved, mark changed, deleted, hidden), each wrapping
 * the Episode it concerns. Each class stores the reference handed to its constructor and returns
 * that same object from getEpisode, so later changes to the Episode show through the event. There
 * is no null check, so a null Episode is stored and returned as given.
 */
package com.garrero.wecast.events.episodes;

import com.garrero.wecast.models.Episode;

public class EpisodeEvent {

    /* Interaction events */

    public static class CoverImageSaved {
        /**
         * Same object the caller passed in; assigning a reference makes no copy.
         */
        private Episode episode;

        public Episode getEpisode() {
            return episode;
        }

        public CoverImageSaved(Episode episode) {
            this.episode = episode;
        }
    }

    /**
     * Has the same shape as CoverImageSaved; only the class type tells the two actions apart.
     */
    public static class MarkChanged {
        private Episode episode;

        public Episode getEpisode() {
            return episode;
        }

        public MarkChanged(Episode episode) {
            this.episode = episode;
        }
    }

    public static class Deleted {
        private Episode episode;

        public Episode getEpisode() {
            return episode;
        }

        public Deleted(Episode episode) {
            this.episode = episode;
        }
    }

    public static class Hidden {
        private Episode episode;

        public Episode getEpisode() {
            return episode;
        }

        public Hidden(Episode episode) {
            this.episode = episode;
        }
    }

}
