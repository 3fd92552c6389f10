/*
 * Result of a media upload or deletion: the media id, image id and message.
 */
package com.garrero.wecast.api.response;

public class EpisodeMediaInfoResponse {
    public long episodeMediaId;
    public long imageId;
    public String message;
}
