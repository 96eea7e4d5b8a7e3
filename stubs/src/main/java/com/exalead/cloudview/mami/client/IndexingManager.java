// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.cloudview.mami.client;

import com.exalead.mercury.mami.indexing.v10.GetIndexedCheckpointsList;
import com.exalead.mercury.mami.indexing.v10.IndexedCheckpoints;
import com.exalead.mercury.mami.indexing.v10.IndexedCheckpointsList;

import exa.bee.KeyValue;

import stubs.engine.Engine;

public class IndexingManager {
    private final Engine engine;

    IndexingManager(Engine engine) {
        this.engine = engine;
    }

    /** The engine's checkpoints (one entry, ok) for the asked target. */
    public IndexedCheckpointsList getIndexedCheckpointsList(GetIndexedCheckpointsList request) {
        IndexedCheckpointsList list = new IndexedCheckpointsList();
        IndexedCheckpoints ic = new IndexedCheckpoints();
        ic.ok = true;
        engine.checkpoints().forEach((k, v) -> ic.getCheckpoints().getKeyValue().add(new KeyValue(k, v)));
        list.getIndexedCheckpoints().add(ic);
        return list;
    }
}
