// Stand-in for the search engine client: not the real product. Part of the expand answer encoding
// (see com.exalead.flea.FleaInputStream); each class reads itself and writes itself.
package com.exalead.search.internal.answer;

import com.exalead.flea.FleaInputStream;
import com.exalead.flea.FleaOutputStream;

import java.io.IOException;

/** Status (0 ok, 1 error, 2 timeout, 3 limited) and times (ms) and counters of one query. */
public class SearchStats {
    public int status;
    public long queueTime, queryProcessingElapsedTime, queryProcessingCPUTime, queryExecElapsedTime,
            queryExecSearcherCPUTime, queryExecIndexCPUTime, synthesisAndFullHitsElapsedTime,
            synthesisSearcherCPUTime, synthesisIndexCPUTime, fullHitsSearcherCPUTime, fullHitsIndexCPUTime,
            totalTime, ilistsNumber, ilistsTotalSize, ilistsUsedSize, ilistsIOs, ilistsIOSize, ilistsCacheHits,
            categorySynthesisTotalDidCids, categorySynthesisUsedDidCids, categorySynthesisRetrievedCids,
            categorySynthesisSelectedCids, cache;

    public SearchStats() {
    }

    private long[] values() {
        return new long[] {queueTime, queryProcessingElapsedTime, queryProcessingCPUTime, queryExecElapsedTime,
                queryExecSearcherCPUTime, queryExecIndexCPUTime, synthesisAndFullHitsElapsedTime,
                synthesisSearcherCPUTime, synthesisIndexCPUTime, fullHitsSearcherCPUTime, fullHitsIndexCPUTime,
                totalTime, ilistsNumber, ilistsTotalSize, ilistsUsedSize, ilistsIOs, ilistsIOSize, ilistsCacheHits,
                categorySynthesisTotalDidCids, categorySynthesisUsedDidCids, categorySynthesisRetrievedCids,
                categorySynthesisSelectedCids, cache};
    }

    SearchStats(FleaInputStream in) throws IOException {
        status = in.readInt();
        long[] v = new long[values().length];
        for (int i = 0; i < v.length; i++) v[i] = in.readLong();
        queueTime = v[0]; queryProcessingElapsedTime = v[1]; queryProcessingCPUTime = v[2]; queryExecElapsedTime = v[3];
        queryExecSearcherCPUTime = v[4]; queryExecIndexCPUTime = v[5]; synthesisAndFullHitsElapsedTime = v[6];
        synthesisSearcherCPUTime = v[7]; synthesisIndexCPUTime = v[8]; fullHitsSearcherCPUTime = v[9];
        fullHitsIndexCPUTime = v[10]; totalTime = v[11]; ilistsNumber = v[12]; ilistsTotalSize = v[13];
        ilistsUsedSize = v[14]; ilistsIOs = v[15]; ilistsIOSize = v[16]; ilistsCacheHits = v[17];
        categorySynthesisTotalDidCids = v[18]; categorySynthesisUsedDidCids = v[19];
        categorySynthesisRetrievedCids = v[20]; categorySynthesisSelectedCids = v[21]; cache = v[22];
    }

    void write(FleaOutputStream out) {
        out.writeLong(status);
        for (long v : values()) out.writeLong(v);
    }
}
