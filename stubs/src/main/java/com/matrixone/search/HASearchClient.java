// Stand-in for the PLM search client: not the real product. A search client on the search engine
// stand-in at the indexing config's default connection.
package com.matrixone.search;

import com.exalead.searchapi.xmlv10.client.SearchAPIVersion;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchClientFactory;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.index.config.Config;
import com.matrixone.search.index.config.Connection;

import java.io.IOException;
import java.io.InputStream;

import matrix.db.Context;
import matrix.util.MatrixException;

public class HASearchClient implements SearchClient {
    private final SearchClient client;

    private HASearchClient(SearchClient client) {
        this.client = client;
    }

    /** A client of the search service at http(s)://BASE/search-api/search of the first default connection. */
    public static HASearchClient makeHASearchClient(Context context) throws MatrixException {
        Connection c = Config.getInstance(context).getCrawlerConfig().getDefaultConnections().get(0);
        String url = (c.isHttps() ? "https://" : "http://") + c.getBaseUrl() + "/search-api/search";
        return new HASearchClient(SearchClientFactory.createSearchClient(url, SearchAPIVersion.V6R2016X));
    }

    @Override
    public SearchAnswer getResults(SearchQuery query) throws SearchClientException {
        return client.getResults(query);
    }

    @Override
    public InputStream getResultsAsStream(SearchQuery query) throws SearchClientException {
        return client.getResultsAsStream(query);
    }

    @Override
    public SearchQuery newSearchQuery() {
        return client.newSearchQuery();
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
