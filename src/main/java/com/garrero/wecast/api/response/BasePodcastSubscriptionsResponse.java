/*
 * Shared reply shape with podcast and subscription lists, extended by the featured, popular and
 * searched replies.
 */
package com.garrero.wecast.api.response;

import java.util.List;

public class BasePodcastSubscriptionsResponse {
    public List<PodcastResponse> podcasts;
    public List<SubscriptionResponse> subscriptions;
}
