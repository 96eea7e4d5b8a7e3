package com.lanvebex.federated_search.navigate_utils;

import java.util.List;

/**
 * A requested pattern: its orders run one after the other. nr is its position in the request, which
 * tags its queries and hits.
 */
public class ParsedNavigatePattern {
    public final String id;
    public final int nr;
    public final List<ParsedNavigateOrder> orders;
    public final PatternFlags flags;

    public ParsedNavigatePattern(String id, int nr, List<ParsedNavigateOrder> orders, PatternFlags flags) {
        this.id = id;
        this.nr = nr;
        this.orders = orders;
        this.flags = flags;
    }
}
