package com.lanvebex.federated_search.navigate_utils;

/**
 * One navigation step as requested. The name is the primitive id given in the request; it is
 * written back in matches and errors.
 */
public abstract class ParsedNavigatePrimitive {
    public final String name;
    public final ParsedNavigateFilter filter;

    protected ParsedNavigatePrimitive(String name, ParsedNavigateFilter filter) {
        this.name = name;
        this.filter = filter;
    }

    /** True when the step returns links (relations or paths) rather than objects. */
    public boolean isReturnLink() {
        return false;
    }
}
