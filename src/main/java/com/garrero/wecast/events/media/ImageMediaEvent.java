/*
 * Reports a temporary image save, either with the saved filename or as a field-less failure
 * marker.
 */
package com.garrero.wecast.events.media;

public class ImageMediaEvent {

    /* Interaction events */

    public static class TempSaveCompleted {

        /**
         * Stored exactly as passed in; there is no check for null or empty values.
         */
        private String filename;

        public String getFilename() {
            return filename;
        }

        public TempSaveCompleted(String filename) {
            this.filename = filename;
        }
    }

    public static class TempSaveFailed {

    }

}
