package com.lanvebex.federated_search.search_utils.query;

import java.util.List;

/**
 * One refinement on a 6W predicate, as a request gives it under "refine":
 * {@code {"field": ["implicit"], "type": "string", "object": ["VPMReference"], "excluded": false}}.
 * The object is the category value path under each field; an excluded tagger removes the objects
 * it matches instead of keeping only them.
 */
public class RefineTagger {
    private final List<String> field;
    private final String type;
    private final List<String> object;
    private final boolean excluded;

    public RefineTagger(List<String> field, String type, List<String> object, boolean excluded) {
        this.field = field;
        this.type = type;
        this.object = object;
        this.excluded = excluded;
    }

    public List<String> getField() {
        return field;
    }

    public String getType() {
        return type;
    }

    public List<String> getObject() {
        return object;
    }

    public boolean isExcluded() {
        return excluded;
    }
}
