/*
 * Reply to adding a subscription: the saved subscription, its podcast, recent episodes, a message
 * and whether the podcast is new.
 */
package com.garrero.wecast.api.response;

import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.models.Subscription;

import java.util.List;

public class AddedSubscriptionResponse
{
    public Subscription subscription;
    public Podcast podcast;
    public List<EpisodeResponse> lastEpisodes;
    public String message;
    public boolean isNewPodcast;
}
