// Stand-in for the maker's search-indexing library: not the real product. Only what the code calls.
package com.lanvebex.search.index.processor;

import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;

import java.util.Locale;

public final class StructureSearch {
    private StructureSearch() {
    }

    /** The meta holding the semantic-relation paths of a path type: internal_path_<type>, escaped. */
    public static String createInternalPathMetaName(String pathType) {
        return RuleProcessorUtil.escapeFieldName("internal_path_" + pathType.toLowerCase(Locale.ROOT));
    }
}
