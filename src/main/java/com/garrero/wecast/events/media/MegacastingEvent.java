/*
 * Reports a loaded description string, or a load failure as a field-less marker.
 */
package com.garrero.wecast.events.media;

public class MegacastingEvent {

    public static class Loaded {

        /**
         * Holds the string exactly as passed to the constructor, including null.
         */
        private String description;

        public String getDescription() {
            return description;
        }

        public Loaded(String description) {
            this.description = description;
        }
    }

    public static class Failed {

    }

}
