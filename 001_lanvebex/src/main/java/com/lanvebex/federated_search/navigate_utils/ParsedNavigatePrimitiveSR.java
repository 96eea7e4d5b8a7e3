package com.lanvebex.federated_search.navigate_utils;

/** Step through semantic relations of the given path type. */
public abstract class ParsedNavigatePrimitiveSR extends ParsedNavigatePrimitive {
    public final String type;

    protected ParsedNavigatePrimitiveSR(String name, ParsedNavigateFilter filter, String type) {
        super(name, filter);
        this.type = type;
    }
}
