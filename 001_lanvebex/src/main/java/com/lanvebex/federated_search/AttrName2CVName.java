package com.lanvebex.federated_search;

import com.matrixone.search.index.impl.IndexingUtils;

import java.util.Locale;

/**
 * An attribute name as the query gives it (e.g. "ds6w:modified") with its index field name, the
 * escaped form the engine knows it by.
 */
public class AttrName2CVName {
    private final String attrName;
    private final String cvName;

    public AttrName2CVName(String attrName) {
        this(attrName, false);
    }

    /** With lowerCase, the field name is lower-cased as the index stores it. */
    public AttrName2CVName(String attrName, boolean lowerCase) {
        this.attrName = attrName;
        String escaped = IndexingUtils.escapeFieldName(attrName);
        this.cvName = lowerCase ? escaped.toLowerCase(Locale.ROOT) : escaped;
    }

    public String getAttrName() {
        return attrName;
    }

    public String getCVName() {
        return cvName;
    }
}
