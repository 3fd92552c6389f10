/*
 * Groups new-episode events: a local reload result with a flag for whether a server load should
 * follow, plus playlist-add and hide actions keyed by list position. Every field is private and
 * set only through its constructor.
 */
package com.garrero.wecast.events.episodes;

public class NewEpisodesEvent {

    /* Loading Events */

    public static class ReloadedLocal {
        /**
         * Set once in the constructor; isShouldLoadFromServer returns this value unchanged.
         */
        private boolean shouldLoadFromServer;

        public boolean isShouldLoadFromServer() {
            return shouldLoadFromServer;
        }

        public ReloadedLocal(boolean shouldLoadFromServer) {
            this.shouldLoadFromServer = shouldLoadFromServer;
        }
    }

    /* Interaction events */

    public static class AddedToPlaylist {
        /**
         * Taken as given, with no range check; it is the receiver that has to map it to an item.
         */
        private int position;

        public int getPosition() {
            return position;
        }

        public AddedToPlaylist(int position) {
            this.position = position;
        }
    }

    /**
     * Same shape as AddedToPlaylist; only the class type tells the actions apart.
     */
    public static class Hidden {
        private int position;

        public int getPosition() {
            return position;
        }

        public Hidden(int position) {
            this.position = position;
        }
    }

}
