/*
 * Groups trash-list events: two field-less markers that request and confirm a reload, and two
 * actions that carry the list position they target. A listener tells the cases apart only by
 * class, since the markers hold no data.
 */
package com.garrero.wecast.events.episodes;

public class EpisodesInTrashEvent {

    /* Loading events */

    public static class Reload {

    }

    public static class Reloaded {

    }

    /* Interaction events */

    public static class AddedToPlaylist {
        /**
         * Any int is accepted and stored unchanged; nothing here ties it to a valid index.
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
     * Same layout as AddedToPlaylist; the class type alone decides whether the item is queued or
     * deleted.
     */
    public static class Deleted {
        private int position;

        public int getPosition() {
            return position;
        }

        public Deleted(int position) {
            this.position = position;
        }
    }

}
