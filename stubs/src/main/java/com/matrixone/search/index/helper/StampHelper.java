// Stand-in for the PLM search-indexing library: not the real product. Stamps of pushed documents.
package com.matrixone.search.index.helper;

import java.util.concurrent.atomic.AtomicLong;

public final class StampHelper {
    private static final AtomicLong LAST = new AtomicLong();

    private StampHelper() {
    }

    /** A stamp greater than every one before: the current time in ms, or the last stamp plus one. */
    public static String generateDocumentStamp() {
        long now = System.currentTimeMillis();
        return Long.toString(LAST.accumulateAndGet(now, (last, t) -> Math.max(last + 1, t)));
    }
}
