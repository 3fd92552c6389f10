/*
 * Groups results of episode media work: an upload that finished with the resulting EpisodeMedia,
 * plus field-less markers for a failed upload and for delete and denounce outcomes.
 */
package com.garrero.wecast.events.media;

import com.garrero.wecast.models.EpisodeMedia;

public class EpisodeMediaUpdateEvent {

    public static class UploadCompleted {

        /**
         * Package-private, so code in this package may change it after construction.
         */
        EpisodeMedia episodeMedia;

        public EpisodeMedia getEpisodeMedia() {
            return episodeMedia;
        }

        public UploadCompleted(EpisodeMedia episodeMedia) {
            this.episodeMedia = episodeMedia;
        }
    }

    /**
     * The failure markers carry no error detail; only the class type distinguishes them.
     */
    public static class UploadFailed {

    }

    public static class DeleteCompleted {

    }

    public static class DeleteFailed {

    }

    public static class DenounceCompleted {

    }

    public static class DenounceFailed {

    }

}
