/*
 * Page of episode search results, with lastDocId for fetching the next page.
 */
package com.garrero.wecast.api.response;

public class SearchedEpisodesResponse extends BaseEpisodesResponse {
    public String lastDocId;
}
