/*
 * Shared reply shape carrying podcast, subscription and episode lists, extended by the paging,
 * update and search replies.
 */
package com.garrero.wecast.api.response;

import java.util.List;

public class BaseEpisodesResponse {
    public List<PodcastResponse> podcasts;
    public List<SubscriptionResponse> subscriptions;
    public List<EpisodeResponse> episodes;
}
