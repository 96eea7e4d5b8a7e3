// Stand-in for the PLM search-indexing config: not the real product. An indexed field: an attribute
// or a ds6w predicate of the sample world.
package com.matrixone.search.index.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Field {
    private final Map<String, String> attributes = new LinkedHashMap<>();

    /** sixw: the ds6w predicate name or null; type: DATE, INTEGER, DOUBLE, BOOLEAN or STRING. */
    public Field(String name, String sixw, String type) {
        attributes.put("name", name);
        attributes.put("type", type);
        if (sixw != null) {
            attributes.put("sixw", sixw);
        }
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getSixw() {
        return attributes.get("sixw");
    }

    /** Predicates are parametric (refinable). */
    public boolean isParametric() {
        return getSixw() != null;
    }

    public boolean isTaxonomy() {
        return false;
    }

    public boolean isRamBased() {
        return false;
    }

    public boolean isOnlyForSDC() {
        return false;
    }

    public boolean isOnlyForSXI() {
        return false;
    }
}
