/*
 * Requests a change of image media screen, together with a flag for whether the screen stack
 * should be cleared.
 */
package com.garrero.wecast.events.media;

import com.garrero.wecast.app.media.image.ImageMediaScreen;

public class ImageMediaScreenEvent {

    /* Change Events */

    public static class Changed {
        /**
         * Both fields are package-private with no setters; the constructor must be given both,
         * since there is no default for clearStack.
         */
        ImageMediaScreen mediaScreen;
        boolean clearStack;

        public ImageMediaScreen getMediaScreen() {
            return mediaScreen;
        }

        public boolean isClearStack() {
            return clearStack;
        }

        public Changed(ImageMediaScreen mediaScreen, boolean clearStack) {
            this.mediaScreen = mediaScreen;
            this.clearStack = clearStack;
        }
    }

}
