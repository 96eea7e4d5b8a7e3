// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** A client of one search service. */
public interface SearchClient extends Closeable {
    SearchAnswer getResults(SearchQuery query) throws SearchClientException;

    /** The raw answer: the flea encoding for expand queries, JSON for progressive expand. */
    InputStream getResultsAsStream(SearchQuery query) throws SearchClientException;

    SearchQuery newSearchQuery();

    @Override
    void close() throws IOException;
}
