/*
 * Requests a media screen change with a stack-clearing flag and optional Bundle extras. The two
 * constructors differ only in extras, and the two-argument form leaves extras null.
 */
package com.garrero.wecast.events.media;

import android.os.Bundle;

import com.garrero.wecast.app.media.MediaScreen;

public class MediaScreenEvent {

    /* Change Events */

    public static class Changed {
        MediaScreen mediaScreen;
        boolean clearStack;
        /**
         * Null when the two-argument constructor is used, so readers of getExtras must handle that
         * case.
         */
        Bundle extras;

        public MediaScreen getMediaScreen() {
            return mediaScreen;
        }

        public boolean isClearStack() {
            return clearStack;
        }

        public Bundle getExtras() {
            return extras;
        }

        public Changed(MediaScreen mediaScreen, boolean clearStack, Bundle extras) {
            this.mediaScreen = mediaScreen;
            this.clearStack = clearStack;
            this.extras = extras;
        }

        /**
         * Same as the three-argument constructor called with null extras.
         */
        public Changed(MediaScreen mediaScreen, boolean clearStack) {
            this.mediaScreen = mediaScreen;
            this.clearStack = clearStack;
            this.extras = null;
        }
    }

}
