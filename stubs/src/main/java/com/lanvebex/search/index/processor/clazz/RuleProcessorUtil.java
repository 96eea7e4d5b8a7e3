// Stand-in for the maker's search-indexing library: not the real product. Only what the code calls.
package com.lanvebex.search.index.processor.clazz;

import com.matrixone.search.index.impl.IndexingUtils;

public final class RuleProcessorUtil {
    private RuleProcessorUtil() {
    }

    /** A field name as the index stores it: the same escaping as the PLM indexing helpers. */
    public static String escapeFieldName(String name) {
        return IndexingUtils.escapeFieldName(name);
    }
}
