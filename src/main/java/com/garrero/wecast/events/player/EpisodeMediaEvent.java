/*
 * Groups episode media player events: field-less markers for reload, load, failure, image requests
 * and refreshes, along with value classes that carry an EpisodeMedia or a loaded Bitmap. Markers
 * are told apart only by class type, since they hold no data.
 */
package com.garrero.wecast.events.player;

import android.graphics.Bitmap;

import com.garrero.wecast.models.EpisodeMedia;

public class EpisodeMediaEvent {

    /* Loading events */

    public static class Reloaded {

    }

    public static class Loaded {

    }

    public static class Failed {

    }

    public static class Changed {

        /**
         * Private with no setter, so the reference is fixed at construction.
         */
        private EpisodeMedia episodeMedia;

        public EpisodeMedia getEpisodeMedia() {
            return episodeMedia;
        }

        public Changed(EpisodeMedia episodeMedia) {
            this.episodeMedia = episodeMedia;
        }

    }

    /* Image Events */

    public static class ImageLoaded {

        /**
         * Keeps the Bitmap reference passed in; nothing here copies or recycles it.
         */
        private Bitmap bitmap;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public ImageLoaded(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    public static class LoadImage {

    }

    public static class ClearArtwork {

    }

    /* Interaction events */

    public static class ShouldRefresh {

    }

    /**
     * Has no fields, just like ShouldRefresh; only the class type separates the two.
     */
    public static class ForceRefresh {

    }

    public static class ForceDownload {

        /**
         * The media to download, stored as given with no null check.
         */
        private EpisodeMedia episodeMedia;

        public EpisodeMedia getEpisodeMedia() {
            return episodeMedia;
        }

        public ForceDownload(EpisodeMedia episodeMedia) {
            this.episodeMedia = episodeMedia;
        }
    }

}
