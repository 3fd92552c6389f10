/*
 * Episode reply with a two-part cursor: the last podcast id and the last episode id.
 */
package com.garrero.wecast.api.response;

public class RetrievedEpisodesResponse extends BaseEpisodesResponse {
    public long lastPodcastId;
    public long lastEpisodeId;
}
