/*
 * Episode update reply that adds nothing to the base podcast, subscription and episode lists.
 */
package com.garrero.wecast.api.response;

public class PodcastsUpdatesResponse extends BaseEpisodesResponse{

}
