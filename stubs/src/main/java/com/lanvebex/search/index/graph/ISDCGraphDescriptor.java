// Stand-in for the maker's search-indexing library: not the real product. Only what the code calls.
package com.lanvebex.search.index.graph;

import com.matrixone.search.index.helper.StructureGraph;

/** Names the nodes of the indexed graph. */
public interface ISDCGraphDescriptor {
    String createNodeType(StructureGraph.DocumentType type);

    String createURI(StructureGraph.DocumentType type, String id, String tenant);
}
