/*
 * Groups popular-episode events: a finished load that records whether new records arrived, a
 * field-less failure marker, and a removal keyed by list position.
 */
package com.garrero.wecast.events.episodes;

public class PopularEpisodesEvent {

    /* Loading events */

    public static class Loaded {
        private boolean receivedNewRecords;

        public boolean isReceivedNewRecords() {
            return receivedNewRecords;
        }

        public Loaded(boolean receivedNewRecords) {
            this.receivedNewRecords = receivedNewRecords;
        }
    }

    public static class Failed {

    }

    public static class Removed {
        /**
         * Stored unchanged from the constructor, with no bounds check against any list.
         */
        private int position;

        public int getPosition() {
            return position;
        }

        /**
         * Only a list index is carried, not the Episode, so the receiver has to look the item up
         * itself.
         */
        public Removed(int position) {
            this.position = position;
        }
    }

}
