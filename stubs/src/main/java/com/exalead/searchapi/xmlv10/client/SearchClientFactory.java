// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

import java.util.Properties;

import stubs.engine.Engine;
import stubs.engine.EngineClient;

/** Clients of the in-memory engine (stubs.engine.Engine), one per URL; no connection is made. */
public final class SearchClientFactory {
    private SearchClientFactory() {
    }

    public static SearchClient createSearchClient(String url, SearchAPIVersion version) {
        return new EngineClient(url, Engine.get());
    }

    /** The properties (timeouts) have no effect here. */
    public static SearchClient createSearchClient(String url, SearchAPIVersion version, Properties properties) {
        return createSearchClient(url, version);
    }
}
