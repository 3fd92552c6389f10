/*
 * Page of popular subscriptions, with lastPodcastId as the cursor for the after request.
 */
package com.garrero.wecast.api.response;

public class PopularSubscriptionsResponse extends BasePodcastSubscriptionsResponse
{
    public long lastPodcastId;
}
