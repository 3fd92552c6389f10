/*
 * Subscription as sent by the server; subscribed is a boxed Boolean, so it can be null when
 * absent.
 */
package com.garrero.wecast.api.response;

import java.util.Date;

public class SubscriptionResponse
{
    public long id;
    public long podcastId;
    public String feedUrl;
    public Boolean subscribed;

    public Date syncUpdatedAt;

    public Date updatedAt;
}
