package com.lanvebex.federated_search.navigate_utils;

import com.lanvebex.federated_search.exceptions.ParsingException;

/** Flags of one pattern, from its "flags" list. */
public class PatternFlags {
    public boolean returnPaths;
    public boolean returnMatches;
    /** Where to resume a cut-off step; null starts every step at its first input. */
    public Pagigation pagigation;

    /**
     * A resume point: the step (order index, call count, query or post-filter) and the first input
     * to take. Sent back in "pattern_next_starts" as "page:order:call:start:postFilter"; the client
     * puts that string into the pattern's flags to get the next page.
     */
    public static class Pagigation {
        static final String PREFIX = "page:";

        public final int order;
        public final int call;
        public final int start;
        public final boolean postFilter;

        public Pagigation(int order, int call, int start, boolean postFilter) {
            this.order = order;
            this.call = call;
            this.start = start;
            this.postFilter = postFilter;
        }

        public boolean applies(int order, int call, boolean postFilter) {
            return this.order == order && this.call == call && this.postFilter == postFilter;
        }

        public static String toStr(int order, int call, int start, boolean postFilter) {
            return PREFIX + order + ":" + call + ":" + start + ":" + postFilter;
        }

        static Pagigation fromStr(String s) throws ParsingException {
            String[] parts = s.substring(PREFIX.length()).split(":");
            try {
                if (parts.length == 4 && (parts[3].equals("true") || parts[3].equals("false"))) {
                    return new Pagigation(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]), Boolean.parseBoolean(parts[3]));
                }
            } catch (NumberFormatException e) {
                // reported below
            }
            throw new ParsingException("bad pattern flag '" + s + "': expected page:order:call:start:postFilter");
        }
    }
}
