/*
 * Wrapper whose result field holds the outcome of an upload or deletion.
 */
package com.garrero.wecast.api.response;

public class EpisodeMediaUploadResponse {
    public EpisodeMediaInfoResponse result;
}
