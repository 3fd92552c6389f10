/*
 * Wraps the episode list returned by the episode paging and update calls.
 */
package com.garrero.wecast.api.response;

import java.util.List;

public class EpisodesResponse {
    public List<EpisodeResponse> episodes;
}
