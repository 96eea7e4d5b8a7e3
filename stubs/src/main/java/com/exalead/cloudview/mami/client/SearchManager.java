// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.cloudview.mami.client;

import com.exalead.mercury.mami.search.v20.PredicateLineage;

import stubs.engine.Engine;

public class SearchManager {
    private final Engine engine;

    SearchManager(Engine engine) {
        this.engine = engine;
    }

    /** Keeps the lineage of the tenant in the engine (the last one sent wins). */
    public void predicateLineage(PredicateLineage lineage) {
        engine.lineage(lineage.getTenantName(), lineage.getJsonLineage());
    }
}
