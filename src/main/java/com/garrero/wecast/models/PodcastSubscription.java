/*
 * Pairs a podcast with its subscription; Lombok generates the two-argument constructor and
 * equality over both fields.
 */
package com.garrero.wecast.models;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class PodcastSubscription {

    public Podcast podcast;
    public Subscription subscription;
}
