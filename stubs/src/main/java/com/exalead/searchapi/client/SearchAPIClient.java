// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.client;

import com.exalead.searchapi.xmlv10.client.SearchClient;

import stubs.engine.Engine;
import stubs.engine.EngineClient;

public class SearchAPIClient {
    private final String base;

    SearchAPIClient(String base) {
        this.base = base;
    }

    /** The client of one search logic (e.g. "search-api"). */
    public SearchClient searchClient(String name) {
        return new EngineClient(base + "/" + name, Engine.get());
    }
}
