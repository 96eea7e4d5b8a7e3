// Stand-in for the search engine client: not the real product. A search client bound to a URL,
// answering from the in-memory engine, with no network.
package stubs.engine;

import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers each query from the in-memory engine given to the constructor, without any network, and
 * the constructor registers its URL with that engine first.
 */
public final class EngineClient implements SearchClient {
    private static final Logger logger = LoggerFactory.getLogger(EngineClient.class);

    private final String url;
    private final Engine engine;

    public EngineClient(String url, Engine engine) {
        this.url = url;
        this.engine = engine;
        engine.registerUrl(url);
    }

    @Override
    public SearchAnswer getResults(SearchQuery query) throws SearchClientException {
        logger.debug("[ENGINE][{}] search {}", url, query);
        return engine.search(query);
    }

    @Override
    public InputStream getResultsAsStream(SearchQuery query) throws SearchClientException {
        logger.debug("[ENGINE][{}] stream {}", url, query);
        return engine.stream(query);
    }

    @Override
    public SearchQuery newSearchQuery() {
        return new SearchQuery();
    }

    @Override
    public void close() {
        // nothing held
    }

    @Override
    public String toString() {
        return "search client " + url;
    }
}
