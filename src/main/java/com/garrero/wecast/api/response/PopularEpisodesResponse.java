/*
 * Popular episode reply, inheriting the lists and the lastPodcastId and lastEpisodeId cursor.
 */
package com.garrero.wecast.api.response;

public class PopularEpisodesResponse extends RetrievedEpisodesResponse {
}
