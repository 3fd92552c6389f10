/*
 * Podcast and subscription lists plus an integer topCount.
 */
package com.garrero.wecast.api.response;

public class FeaturedPodcastsResponse extends BasePodcastSubscriptionsResponse
{
    public int topCount;
}
