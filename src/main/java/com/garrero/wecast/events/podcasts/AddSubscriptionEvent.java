/*
 * Bus event pair for adding a podcast subscription: Completed carries the new subscription and
 * Failed carries a message. Both are plain holders filled once by the constructor.
 */
package com.garrero.wecast.events.podcasts;

import com.garrero.wecast.models.PodcastSubscription;

public class AddSubscriptionEvent {

    public static class Completed {
        private PodcastSubscription podcastSubscription;

        public PodcastSubscription getPodcastSubscription() {
            return podcastSubscription;
        }

        public Completed(PodcastSubscription podcastSubscription) {
            this.podcastSubscription = podcastSubscription;
        }
    }

    /**
     * Carries a message ready to show. Every subscriber receives the same instance, so the first
     * one that shows the message marks it handled and the others skip it.
     */
    public static class Failed {
        private String message;
        /**
         * Starts false for each new event; subscribers read it with isHandled and set it with
         * setHandled.
         */
        private boolean handled = false;

        public String getMessage() {
            return message;
        }

        public boolean isHandled() {
            return handled;
        }

        public void setHandled(boolean handled) {
            this.handled = handled;
        }

        public Failed(String message) {
            this.message = message;
        }
    }
}
