/*
 * Remote subscription reply with podcast and subscription lists.
 */
package com.garrero.wecast.api.response;

import java.util.List;

public class RemoteSubscriptionsResponse {
    public List<PodcastResponse> podcasts;
    public List<SubscriptionResponse> subscriptions;
}
