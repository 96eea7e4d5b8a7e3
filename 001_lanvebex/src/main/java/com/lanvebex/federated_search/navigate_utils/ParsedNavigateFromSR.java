package com.lanvebex.federated_search.navigate_utils;

/** From objects to the owners of the semantic relations that start with, end with or contain them. */
public class ParsedNavigateFromSR extends ParsedNavigatePrimitiveSR {
    public final String content;

    public ParsedNavigateFromSR(String name, ParsedNavigateFilter filter, String type, String content) {
        super(name, filter, type);
        this.content = content;
    }
}
