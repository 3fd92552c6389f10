/*
 * Wrapper whose result field holds the per-user media info.
 */
package com.garrero.wecast.api.response;

import com.garrero.wecast.models.EpisodeMediaUser;

public class EpisodeMediaUserResponse {
    public EpisodeMediaUser result;
}
