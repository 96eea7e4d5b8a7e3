/*
 * Holds three limits that TimeOutsParser reads, each -1 until set; the fields are package-private
 * so the parser can write them directly.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter.timouts;

public class TimeOutsParam {
    int maxTotalTimeMS = -1;
    int maxQueryTimeMS = -1;
    int maxHitsPerSlice = -1;

    public int getMaxTotalTimeMS() {
        return maxTotalTimeMS;
    }

    public int getMaxQueryTimeMS() {
        return maxQueryTimeMS;
    }

    public int getMaxHitsPerSlice() {
        return maxHitsPerSlice;
    }

}
