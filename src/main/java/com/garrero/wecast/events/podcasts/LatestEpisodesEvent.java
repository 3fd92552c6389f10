/*
 * Message types for an episode list load. Loading and the two failure types mark states. Loaded
 * and its two subclasses carry a new-records flag, a list-was-empty flag and the podcast
 * concerned. Each value is set through a constructor and read only through a getter.
 */
package com.garrero.wecast.events.podcasts;

import com.garrero.wecast.models.Podcast;

public class LatestEpisodesEvent {

    public static class Loading {
    }

    public static class Loaded {
        /**
         * The no-argument constructor keeps these defaults: no new records, list empty, podcast
         * null.
         */
        private boolean receivedNewRecords = false;
        private boolean listWasEmpty = true;
        private Podcast podcast;

        public Loaded() {
        }

        public Loaded(boolean receivedNewRecords, boolean listWasEmpty, Podcast podcast) {
            this.receivedNewRecords = receivedNewRecords;
            this.listWasEmpty = listWasEmpty;
            this.podcast = podcast;
        }

        public boolean isReceivedNewRecords() {
            return receivedNewRecords;
        }

        public boolean isListWasEmpty() {
            return listWasEmpty;
        }

        public Podcast getPodcast() {
            return podcast;
        }
    }

    /**
     * Both subclasses pass all three values to Loaded unchanged. A check with instanceof Loaded
     * therefore matches them too, while the class itself tells updated results from published
     * ones.
     */
    public static class UpdatedEpisodesLoaded extends Loaded {
        public UpdatedEpisodesLoaded(boolean receivedNewRecords, boolean listWasEmpty, Podcast podcast) {
            super(receivedNewRecords, listWasEmpty, podcast);
        }
    }

    public static class PublishedEpisodesLoaded extends Loaded {
        public PublishedEpisodesLoaded(boolean receivedNewRecords, boolean listWasEmpty, Podcast podcast) {
            super(receivedNewRecords, listWasEmpty, podcast);
        }
    }

    public static class UpdatedEpisodesFailed {
        private Podcast podcast;

        public Podcast getPodcast() {
            return podcast;
        }

        public UpdatedEpisodesFailed(Podcast podcast) {
            this.podcast = podcast;
        }
    }

    public static class PublishedEpisodesFailed {
        private Podcast podcast;

        public Podcast getPodcast() {
            return podcast;
        }

        public PublishedEpisodesFailed(Podcast podcast) {
            this.podcast = podcast;
        }
    }
}
