/*
 * A list of episode media plus the nextUrl string returned with it.
 */
package com.garrero.wecast.api.response;

import java.util.List;

public class EpisodeMediasResponse {
    public String nextUrl;
    public List<EpisodeMediaResponse> episodeMedia;
}
