/*
 * Page of podcast search results, with lastDocId for fetching the next page.
 */
package com.garrero.wecast.api.response;

public class SearchedSubscriptionsResponse extends BasePodcastSubscriptionsResponse {
    public String lastDocId;
}
