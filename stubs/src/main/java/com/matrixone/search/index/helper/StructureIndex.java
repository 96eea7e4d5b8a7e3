// Stand-in for the PLM search-indexing library: not the real product. Index names of fields.
package com.matrixone.search.index.helper;

import com.matrixone.search.index.impl.IndexingUtils;

public final class StructureIndex {

    private StructureIndex() {
    }

    /** The name the engine stores the field under (see IndexingUtils.escapeFieldName). */
    public static String getCVName(String name) {
        return IndexingUtils.escapeFieldName(name);
    }
}
