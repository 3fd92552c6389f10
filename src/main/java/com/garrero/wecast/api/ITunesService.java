/*
 * Retrofit declaration of a podcast search on the iTunes search endpoint; encodeValue false sends
 * the term as given, so callers must URL-encode it first.
 */
package com.garrero.wecast.api;

import com.garrero.wecast.api.response.ITunesSearchResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ITunesService {
    @GET("/search?media=podcast&entity=podcast")
    public void searchPodcastsInITunes(@Query(value = "term", encodeValue = false) String searching, @Query("lang") String language, Callback<ITunesSearchResponse> callback);
}
