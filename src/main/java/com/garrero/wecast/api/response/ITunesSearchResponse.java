/*
 * iTunes search reply: a result count and the matching podcast entries.
 */
package com.garrero.wecast.api.response;

import java.util.List;

public class ITunesSearchResponse {
    public int resultCount;
    public List<ITunesSubscriptionResponse> results;
}
