// Stand-in for the search engine management client: not the real product. Only the members the program calls.
package com.exalead.mercury.mami.indexing.v10;

import java.util.ArrayList;
import java.util.List;

public class IndexedCheckpointsList {
    private final List<IndexedCheckpoints> indexedCheckpoints = new ArrayList<>();

    public List<IndexedCheckpoints> getIndexedCheckpoints() {
        return indexedCheckpoints;
    }
}
