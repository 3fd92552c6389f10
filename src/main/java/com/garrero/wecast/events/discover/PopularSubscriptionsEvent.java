/*
 * Groups small value classes for the popular subscriptions list: a subscribe action tied to a list
 * position, a finished load that records whether new records arrived, and a field-less failure
 * marker.
 */
package com.garrero.wecast.events.discover;

public class PopularSubscriptionsEvent {

    /* Interaction events */

    public static class Subscribed {
        /**
         * Stored exactly as passed to the constructor, with no range check, so any int is kept.
         */
        private int position;

        public int getPosition() {
            return position;
        }

        public Subscribed(int position) {
            this.position = position;
        }
    }

    /* Loading events */

    public static class Loaded {
        /**
         * Set only by the constructor, since there is no setter; a false value still means the
         * load finished.
         */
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

}
