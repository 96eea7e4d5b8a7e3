// Stand-in for the maker's search-indexing library: not the real product. Only what the code calls.
package com.lanvebex.search.index.graph;

import com.matrixone.search.index.helper.StructureGraph;

import java.util.Locale;

/**
 * Node type: the document type in lower case ({@code bo}, {@code visuanswer}...). URI:
 * {@code <node type>/<tenant>/<id>}, or {@code <node type>/<id>} without a tenant.
 */
public class SDCGraphDescriptorV1 implements ISDCGraphDescriptor {

    @Override
    public String createNodeType(StructureGraph.DocumentType type) {
        return type.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String createURI(StructureGraph.DocumentType type, String id, String tenant) {
        String node = createNodeType(type) + "/";
        return tenant == null || tenant.isEmpty() ? node + id : node + tenant + "/" + id;
    }
}
