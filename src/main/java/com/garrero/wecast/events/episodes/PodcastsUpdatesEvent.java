/*
 * Groups the phases of a podcast updates load: a field-less Loading marker, a Loaded result with
 * three flags, and a field-less Failed marker.
 */
package com.garrero.wecast.events.episodes;

public class PodcastsUpdatesEvent {

    /* Loading events */

    public static class Loading {

    }

    public static class Loaded {
        /**
         * The three flags are independent, and nothing stops a combination such as new records
         * with an empty list.
         */
        private boolean receivedNewRecords;
        private boolean listWasEmpty;
        private boolean notificationReceived;

        public boolean isReceivedNewRecords() {
            return receivedNewRecords;
        }

        public boolean isListWasEmpty() {
            return listWasEmpty;
        }

        public boolean isNotificationReceived() {
            return notificationReceived;
        }

        /**
         * All three arguments are booleans matched only by position, so swapping two of them still
         * compiles and silently changes meaning.
         */
        public Loaded(boolean receivedNewRecords, boolean listWasEmpty, boolean notificationReceived) {
            this.receivedNewRecords = receivedNewRecords;
            this.listWasEmpty = listWasEmpty;
            this.notificationReceived = notificationReceived;
        }
    }

    public static class Failed {

    }
}
