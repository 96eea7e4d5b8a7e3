// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.cloudview.mami.client;

import stubs.engine.Engine;

public class MAMIManagers {
    private final Engine engine;

    MAMIManagers(Engine engine) {
        this.engine = engine;
    }

    public IndexingManager getIndexingManager() {
        return new IndexingManager(engine);
    }

    public SearchManager getSearchManager() {
        return new SearchManager(engine);
    }
}
