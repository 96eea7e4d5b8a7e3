// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.client;

public final class SearchAPIClientFactory {
    private SearchAPIClientFactory() {
    }

    /** A client of the search API at this host (or URL), over the in-memory engine. */
    public static SearchAPIClient build(String hostOrUrl) {
        return new SearchAPIClient(hostOrUrl);
    }
}
